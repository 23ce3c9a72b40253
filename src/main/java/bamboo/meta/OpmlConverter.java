package bamboo.meta;

import bamboo.meta.imp.OpmlConverterImp;
import bamboo.web.util.HttpContent;

import com.google.inject.ImplementedBy;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Scrapes stream metadata from OPML files.
 */
@ImplementedBy(OpmlConverterImp.class)
public interface OpmlConverter {
  /**
   * Returns a JSON object with a "streams" field that's an array of stream JSON objects.
   * @param in OPML file input
   * @param playlistId if not zero this playlist will have URLs for the source
   * @return JSON object with streams in a channel array
   */
  public JSONObject toJson(HttpContent in, int playlistId) throws ConverterException, IOException;
}
