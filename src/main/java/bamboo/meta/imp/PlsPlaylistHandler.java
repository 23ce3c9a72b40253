/*
 * Converts PLS text to and from the JSON shape the other handlers use: a "track" array of objects
 * with "location", "title" and "duration" in milliseconds. Reading parses key=value lines and
 * groups File, Title and Length entries by the text after the key word, so "File2" and "Title2"
 * fill the same track. Tracks are listed in the order in which their first entry appeared. Writing
 * numbers tracks from 1, emits the [playlist] header with NumberOfEntries and Version=2, and
 * returns UTF-8 bytes as an HttpContent named audio.pls. I/O and JSON failures while reading
 * become PARSE_ERROR.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlsPlaylistHandler implements PlaylistHandler {

	public static final String EXTENSION = "pls";
	public static final String MIME_TYPE = "audio/x-scpls";

	private static final Logger log = LoggerFactory.getLogger(PlsPlaylistHandler.class);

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

	public JSONObject _readPlaylist(HttpContent content) throws JSONException, IOException, ConverterException {
		BufferedReader reader = new BufferedReader(content.getReader());
		JSONObject result = new JSONObject();
		JSONArray tracks = new JSONArray();
		// A LinkedHashMap keeps first-seen order, not numeric order: if Title10 comes before
		// File2, track 10 is listed first. Suffixes are compared as strings, so "2" and "02" make
		// two separate tracks.
		Map<String, JSONObject> entries = new LinkedHashMap<>();
		for (;;) {
			String line = reader.readLine();
			if (line == null) {
				break;
			}
			line = line.trim();
			if (line.length() > 0) {
				// Lines with no '=' or with '=' first are skipped, which drops the "[playlist]"
				// header. NumberOfEntries and Version lines do parse, but match none of the three
				// key words, so they are ignored.
				int idx = line.indexOf('=');
				if (idx > 0) {
					// Only the key is lower-cased, so "File1" and "FILE1" fill the same track
					// while the value keeps its case.
					String key = line.substring(0, idx).trim().toLowerCase();
					String value = line.substring(idx + 1).trim();
					if (key.startsWith("file")) {
						// "File1=a.mp3" gives suffix "1" and location "a.mp3". A later File1 line
						// overwrites that location.
						key = key.substring(4);
						JSONObject track = entries.get(key);
						if (track == null) {
							track = new JSONObject();
							entries.put(key, track);
						}
						track.put("location", value);
					} else if (key.startsWith("title")) {
						key = key.substring(5);
						JSONObject track = entries.get(key);
						if (track == null) {
							track = new JSONObject();
							entries.put(key, track);
						}
						track.put("title", value);
					} else if (key.startsWith("length")) {
						key = key.substring(6);
						// A value that fails to parse leaves length at 0. It is then treated like
						// zero and negative values, so "Length1=-1" neither stores a duration nor
						// creates a track.
						long length = 0;
						try {
							length = Long.parseLong(value);
						} catch (NumberFormatException exc) {
							// ignore
						}

						// don't allow empty timestamps
						if (length > 0) {
							JSONObject track = entries.get(key);
							if (track == null) {
								track = new JSONObject();
								entries.put(key, track);
							}
							// Seconds become milliseconds: 245 is stored as 245000.
							track.put("duration", 1000 * length);
						}
					}
				}
			}
		}
		// A track has no "location" when only Title or Length lines use its suffix.
		for (JSONObject track : entries.values()) {
			tracks.put(track);
		}
		result.put("track", tracks);
		return result;
	}

	@Override
	public HttpContent writePlaylist(JSONObject playlist) throws ConverterException {
		String charset = Charsets.UTF_8.name();
		// Each line ends with a bare carriage return and no line feed, and a blank line follows
		// each track.
		char cr = '\r';
		StringBuilder text = new StringBuilder();
		try {
			JSONArray tracks = playlist.getJSONArray("track");
			int nTracks = tracks.length();
			// NumberOfEntries is the length of the "track" array.
			text.append("[playlist]").append(cr)
					.append("NumberOfEntries=").append(nTracks).append(cr)
					.append("Version=2").append(cr);
			for (int i = 0; i < nTracks; i++) {
				String pos = Integer.toString(i + 1);
				JSONObject track = tracks.getJSONObject(i);
				String location = track.getString("location");
				// org.json's optLong returns 0 for a missing key, and 0 is written as Length -1.
				// Other values are truncated to whole seconds, so 1500 ms is written as 1.
				// optString with a null default returns null when "title" is missing, so the Title
				// line is written only when a title exists.
				long duration = track.optLong("duration");
				String title = track.optString("title", null);
				if (title != null) {
					text.append("Title").append(pos).append('=').append(title).append(cr);
				}
				text.append("File").append(pos).append('=').append(location).append(cr)
						.append("Length").append(pos).append('=').append(duration == 0 ? -1 : duration / 1000).append(cr)
						.append(cr);
			}
		} catch (JSONException exc) {
			throw new ConverterException(ConverterException.Type.INVALID_JSON, exc);
		}
		// Every JVM must support UTF-8, so the encoding exception cannot occur here.
		try {
			HttpContent result = new HttpContent(text.toString().getBytes(charset), charset, MIME_TYPE, "audio.pls");
			result.setConnectionClose(true);
			return result;
		} catch (UnsupportedEncodingException exc) {
			throw new InternalException("cannot encode string", exc);
		}
	}

	/**
	 * Fetches a sample PLS from a local server and prints the parsed result as indented JSON.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(new PlsPlaylistHandler().readPlaylist(new HttpContent((HttpURLConnection) new URL("http://localhost:8080/sample.pls").openConnection(), "sample.pls")).toString(2));
	}

}
