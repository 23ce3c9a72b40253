package bamboo.meta;

import bamboo.meta.imp.GenericPlaylistHandler;
import bamboo.web.util.HttpContent;

import com.google.inject.ImplementedBy;

import java.util.List;

import org.json.JSONObject;

/**
 * Interface for reading and writing playlists.
 */
@ImplementedBy(GenericPlaylistHandler.class)
public interface PlaylistHandler {
  /**
   * Returns a list of extensions supported by this handler
   * @return list of supported extensions, or an empty list
   */
  public List<String> getSupportedExtensions();

  /**
   * Returns a list of mime types supported by this handler
   * @return a list of mime types supported by this handler
   */
  public List<String> getSupportedMimeTypes();

  /**
   * Read playlist from the binary input and create a playlist json with
   * a streams array containing a list of the streams in the playlist.
   * @param in playlist input
   * @return a playlist json document with stream array
   * @throws ConverterException if the playlist cannot be read
   */
  public JSONObject readPlaylist(HttpContent in) throws ConverterException;

  /**
   * Writes the given playlist using the playlist json to create the file.
   * @param playlist playlist to write
   * @return document representing the contents of the playlist
   * @throws ConverterException if a playlist could not be written
   */
  public HttpContent writePlaylist(JSONObject playlist) throws ConverterException;
}
