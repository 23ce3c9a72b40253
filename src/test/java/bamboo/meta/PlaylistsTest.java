/*
 * Tests reading M3U, PLS and XSPF playlists and OPML outlines into JSON, and writing M3U and PLS
 * back out. Each case writes text to a temporary file and reads the bytes back as an HttpContent
 * with a charset and a name. It then hands the content to the PlaylistHandler that Guice supplies,
 * so one entry point has to tell the formats apart. The JSON form has a top-level "title" and a
 * "track" array whose entries hold "location", "title" and "duration" in milliseconds. Plain text
 * under a .txt name is rejected as an unknown format. Other cases cover charsets given only by the
 * content's charset argument and the OPML item limit.
 */
package bamboo.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bamboo.meta.imp.M3uPlaylistHandler;
import bamboo.meta.imp.PlsPlaylistHandler;
import bamboo.web.util.HttpContent;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlaylistsTest {

    /**
     * TemporaryFolder creates a fresh directory for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Injector injector = Guice.createInjector();
    /**
     * The handler comes from the injector, so the test exercises whatever implementation is bound
     * for the interface.
     */
    private final PlaylistHandler playlists = injector.getInstance(PlaylistHandler.class);

    /** A playlist file as a user has it, read back as the content of a download. */
    private HttpContent file(String name, String text) throws Exception {
        // The text is written as UTF-8 and declared as "UTF-8", so the bytes and the declared
        // charset agree.
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new HttpContent(Files.readAllBytes(file.toPath()), "UTF-8", null, name);
    }

    @Test
    public void m3uReadAndWrittenBack() throws Exception {
        // The blank line between entries and the -1 length of the stream entry still yield exactly
        // two tracks.
        JSONObject playlist = playlists.readPlaylist(file("mix.m3u",
                "#EXTM3U\n#EXTINF:215,First Song\nhttp://a.example/1.mp3\n\n#EXTINF:-1,Radio\nhttp://a.example/live\n"));
        assertEquals(2, playlist.getJSONArray("track").length());
        JSONObject first = playlist.getJSONArray("track").getJSONObject(0);
        assertEquals("http://a.example/1.mp3", first.getString("location"));
        assertEquals("First Song", first.getString("title"));
        // milliseconds, as PLS and XSPF give them
        assertEquals(215000, first.getLong("duration"));
        // Writing back uses CRLF line ends and drops the blank line. The 215000 ms duration
        // becomes 215 seconds again: 215000 / 1000 = 215.
        String written = new M3uPlaylistHandler().writePlaylist(playlist).asString();
        assertTrue(written, written.startsWith("#EXTM3U\r\n#EXTINF:215,First Song\r\nhttp://a.example/1.mp3\r\n#EXTINF:-1,Radio\r\n"));
        // a track without a duration
        playlist = new JSONObject().put("track", new JSONArray().put(new JSONObject().put("location", "http://a.example/x").put("title", "X")));
        written = new M3uPlaylistHandler().writePlaylist(playlist).asString();
        assertTrue(written, written.contains("#EXTINF:-1,X\r\n"));
    }

    @Test
    public void plsReadAndWrittenBack() throws Exception {
        // The second entry uses a lower-case "file2" key and a length of -1; both are still
        // expected to be read.
        JSONObject playlist = playlists.readPlaylist(file("mix.pls",
                "[playlist]\nFile1=http://a.example/1.mp3\nTitle1=One\nLength1=215\nfile2=http://a.example/live\nLength2=-1\nNumberOfEntries=2\n"));
        JSONObject first = playlist.getJSONArray("track").getJSONObject(0);
        assertEquals("One", first.getString("title"));
        // Length1=215 is in seconds and comes out as 215 × 1000 = 215000 ms.
        assertEquals(215000, first.getLong("duration"));
        // A length of -1 leaves the track without a "duration" key instead of storing a negative
        // value.
        assertTrue(!playlist.getJSONArray("track").getJSONObject(1).has("duration"));
        // PLS is written with bare CR separators and Title before File. The missing duration of
        // track 2 comes back as Length2=-1, and the lower-case key comes back as "File2".
        String written = new PlsPlaylistHandler().writePlaylist(playlist).asString();
        assertTrue(written, written.contains("Title1=One\rFile1=http://a.example/1.mp3\rLength1=215\r"));
        assertTrue(written, written.contains("File2=http://a.example/live\rLength2=-1\r"));
    }

    @Test
    public void xspfAndOpmlToJson() throws Exception {
        // The XSPF content has a namespace, and its duration is already in milliseconds. The
        // unknown <meta> element is dropped rather than copied into the track.
        JSONObject playlist = playlists.readPlaylist(file("mix.xspf", "<?xml version='1.0' encoding='UTF-8'?>"
                + "<playlist version='1' xmlns='http://xspf.org/ns/0/'><title>Mix</title><trackList>"
                + "<track><location>http://a.example/1.mp3</location><title>One</title><duration>215000</duration><meta>x</meta></track>"
                + "</trackList></playlist>"));
        assertEquals("Mix", playlist.getString("title"));
        JSONObject track = playlist.getJSONArray("track").getJSONObject(0);
        assertEquals(215000, track.getInt("duration"));
        assertTrue(!track.has("meta"));

        // Text that is none of the formats must raise ConverterException with the UNKNOWN_FORMAT
        // type; reaching fail() means no exception was thrown.
        try {
            playlists.readPlaylist(file("mix.txt", "hello"));
            fail();
        } catch (ConverterException exc) {
            assertEquals(ConverterException.Type.UNKNOWN_FORMAT, exc.getErrorType());
        }

        // The last argument is the maximum number of items; 1000 is far above the three outlines
        // here. Outline attributes keep their own names, such as "URL".
        JSONObject opml = injector.getInstance(OpmlConverter.class).toJson(file("radios.opml",
                "<opml version='1.0'><head><title>Radios</title></head><body>"
                + "<outline text='Jazz'><outline text='Station' URL='http://a.example/jazz'/></outline>"
                + "<outline text='Rock'/></body></opml>"), 1000);
        assertEquals("Radios", opml.getString("title"));
        JSONObject jazz = opml.getJSONArray("outline").getJSONObject(0);
        assertEquals("http://a.example/jazz", jazz.getJSONArray("outline").getJSONObject(0).getString("URL"));
        // Only the two top-level outlines count; "Station" sits inside "Jazz", and "Rock" counts
        // although it has no children.
        assertEquals(2, opml.getJSONArray("outline").length());

        // content in its charset without an encoding declaration, and at most maxItems outlines
        playlist = playlists.readPlaylist(new HttpContent("<playlist><title>Gr\u00fcn</title></playlist>"
                .getBytes(StandardCharsets.ISO_8859_1), "ISO-8859-1", null, "mix.xspf"));
        // In ISO-8859-1, ü is a single byte that would be invalid as UTF-8. The title can only
        // come out right if the declared charset is used to decode it.
        assertEquals("Gr\u00fcn", playlist.getString("title"));
        opml = injector.getInstance(OpmlConverter.class).toJson(new HttpContent(("<opml><head><title>Gr\u00fcn</title></head><body>"
                + "<outline text='1'/><outline text='2'/><outline text='3'/></body></opml>")
                .getBytes(StandardCharsets.ISO_8859_1), "ISO-8859-1", null, "radios.opml"), 2);
        assertEquals("Gr\u00fcn", opml.getString("title"));
        // With a limit of 2, the three outlines are cut to the first two.
        assertEquals(2, opml.getJSONArray("outline").length());
    }
}
