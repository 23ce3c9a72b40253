/*
 * Converts M3U text to and from a JSON object whose "track" array holds objects with "location",
 * an optional "title" and an optional "duration" in milliseconds. Reading walks the lines and
 * keeps the title and length from the latest #EXTINF directive, then attaches them to each
 * location line that follows. Writing emits an #EXTM3U header, then an #EXTINF line and a location
 * line per track, ending each line with CRLF. The text is returned as UTF-8 bytes in an
 * HttpContent named audio.m3u. readPlaylist turns I/O and JSON failures into PARSE_ERROR.
 */
package bamboo.meta.imp;

import bamboo.core.util.InternalException;
import bamboo.meta.ConverterException;
import bamboo.meta.PlaylistHandler;
import bamboo.web.util.HttpContent;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class M3uPlaylistHandler implements PlaylistHandler {

	public static final String EXTENSION = "m3u";
	public static final String MIME_TYPE = "audio/x-mpegurl";

	private static final Logger log = LoggerFactory.getLogger(M3uPlaylistHandler.class);

	@Override
	public List<String> getSupportedExtensions() {
		return Lists.newArrayList(EXTENSION);
	}

	@Override
	public List<String> getSupportedMimeTypes() {
		return Lists.newArrayList(MIME_TYPE);
	}

	@Override
	public JSONObject readPlaylist(HttpContent content) throws ConverterException {
		try {
			return _readPlaylist(content);
		} catch (IOException exc) {
			log.warn("cannot read playlist", exc);
			throw new ConverterException(ConverterException.Type.PARSE_ERROR, exc);
		} catch (JSONException exc) {
			log.warn("cannot read playlist", exc);
			throw new ConverterException(ConverterException.Type.PARSE_ERROR, exc);
		}
	}

	/**
	 * songName and songLength are not reset after a track is emitted. One #EXTINF therefore
	 * applies to every following location until a later #EXTINF overwrites these values.
	 */
	public JSONObject _readPlaylist(HttpContent content) throws JSONException, IOException {
		BufferedReader reader = new BufferedReader(content.getReader());
		JSONObject result = new JSONObject();
		JSONArray tracks = new JSONArray();
		String songName = null;
		String songLength = null;
		for (;;) {
			String line = reader.readLine();
			if (line == null) {
				break;
			}
			line = line.trim();
			if (line.length() > 0) {
				char firstChar = line.charAt(0);
				// Lines beginning with '<' or '[' are skipped, so a line such as "[playlist]"
				// never becomes a location.
				if (firstChar != '<' && firstChar != '[') {
					// Every other '#' line is ignored. Only #EXTINF, matched without regard to
					// case, sets values.
					if (firstChar == '#') {
						if (line.toUpperCase(Locale.ENGLISH).startsWith("#EXTINF")) {
							// handle title
							int commaIndex = line.indexOf(',', 0);
							if (commaIndex >= 0) {
								songName = line.substring(commaIndex + 1, line.length());
							}
							int colonIndex = line.indexOf(':', 0);
							if (colonIndex >= 0 && colonIndex < commaIndex) {
								songLength = line.substring(colonIndex + 1, commaIndex).trim();
							}
						}
						continue;
					}
					JSONObject track = new JSONObject();
					track.put("location", line);
					if (songName != null) {
						track.put("title", songName);
					}
					if (songLength != null) {
						try {
							// Seconds are stored as milliseconds, as PLS and XSPF give them. A
							// non-integer such as "12.5" is logged, and that track gets no duration.
							track.put("duration", 1000 * Long.parseLong(songLength));
						} catch (NumberFormatException exc) {
							log.warn("cannot read duration", exc);
						}
					}
					tracks.put(track);
				}
			}
		}
		// Empty input still produces {"track": []}.
		result.put("track", tracks);
		return result;
	}

	@Override
	public HttpContent writePlaylist(JSONObject playlist) throws ConverterException {
		String charset = Charsets.UTF_8.name();
		String cr = "\r\n";
		StringBuilder text = new StringBuilder();
		try {
			JSONArray tracks = playlist.getJSONArray("track");
			int nTracks = tracks.length();
			text.append("#EXTM3U").append(cr);
			for (int i = 0; i < nTracks; i++) {
				JSONObject track = tracks.getJSONObject(i);
				String location = track.getString("location");
				// org.json's optString returns "" rather than null for a missing key, so this test
				// passes for every track. Each track therefore gets an #EXTINF line, with an empty
				// title when none is given.
				String title = track.optString("title");
				// The value is null only when "duration" is missing or JSON null, and then "-1" is
				// written. Other values are divided by 1000 and truncated, so 12500 ms is written
				// as 12.
				Long duration = track.isNull("duration") ? null : track.optLong("duration");
				if (title != null) {
					text.append("#EXTINF:")
							.append(duration == null ? "-1" : duration / 1000)
							.append(",")
							.append(title)
							.append(cr);
				}
				text.append(location).append(cr);
			}
		} catch (JSONException exc) {
			throw new ConverterException(ConverterException.Type.INVALID_JSON, exc);
		}
		// The text is encoded as UTF-8 and labelled with the same charset name and the M3U MIME
		// type. Every JVM must support UTF-8, so the encoding exception cannot occur here.
		try {
			HttpContent result = new HttpContent(text.toString().getBytes(charset), charset, MIME_TYPE, "audio.m3u");
			result.setConnectionClose(true);
			return result;
		} catch (UnsupportedEncodingException exc) {
			throw new InternalException("cannot encode string", exc);
		}
	}

	/**
	 * Fetches a sample M3U from a local server and prints the parsed result as indented JSON.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(new M3uPlaylistHandler().readPlaylist(new HttpContent((HttpURLConnection) new URL("http://localhost:8080/sample.m3u").openConnection(), "sample.m3u")).toString(2));
	}
}
