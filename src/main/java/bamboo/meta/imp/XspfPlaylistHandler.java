/*
 * Reads XSPF playlists into JSON, while writePlaylist throws. The XML is parsed from the content's
 * bytes using its declared charset, then a visitor walks every element. Each <track> adds an
 * object to the "track" array, built from the track's child elements, and each direct child of
 * <playlist> is copied onto the top-level object. Only names in the two pass-through sets are
 * copied: text names as trimmed strings, and duration and trackNum as integers. This singleton
 * uses one SAX reader for all calls, so parsing is serialized on that reader.
 */
package bamboo.meta.imp;

import bamboo.core.helpers.LittleHelpers;
import bamboo.core.util.Content;
import bamboo.core.util.InternalException;
import bamboo.meta.ConverterException;
import bamboo.meta.PlaylistHandler;
import bamboo.meta.SaxReaderProvider;
import bamboo.web.util.HttpContent;

import com.google.common.collect.Lists;
import com.google.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.VisitorSupport;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class XspfPlaylistHandler implements PlaylistHandler {

	public static final String EXTENSION = "xspf";
	public static final String MIME_TYPE = "application/xspf+xml";

	private static final Logger log = LoggerFactory.getLogger(XspfPlaylistHandler.class);

	/**
	 * Used by every call on the singleton, so each read synchronizes on it.
	 */
	private final SAXReader saxReader;
	private final Set<String> textPassThroughs;
	private final Set<String> numericPassThroughs;

	public XspfPlaylistHandler() {
		saxReader = new SaxReaderProvider().get();
		// Any element name outside the two sets, such as trackList, is ignored by add.
		textPassThroughs = LittleHelpers.setOf(new String[]{"title", "creator", "annotation", "info", "location", "date", "identifier", "image", "date", "license", "album"});
		numericPassThroughs = LittleHelpers.setOf(new String[]{"duration", "trackNum"});
	}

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
		} catch (DocumentException exc) {
			log.warn("cannot read playlist", exc);
			throw new ConverterException(ConverterException.Type.PARSE_ERROR, exc);
		}
	}

	public JSONObject _readPlaylist(Content content) throws IOException, JSONException, DocumentException {
		final JSONObject playlist = new JSONObject();
		Document document;
		synchronized (saxReader) {
			// Only the parse runs under the reader's lock. The visitor walk that follows works on
			// this call's own document outside the lock.
			document = saxReader.read(new InputStreamReader(new ByteArrayInputStream(content.getBytes()), content.getCharsetName()));
		}
		document.accept(new VisitorSupport() {

			@Override
			public void visit(Element element) {
				try {
					// this is a track
					if (element.getName().equals("track")) {
						// The array is created when the first track is seen, so a playlist without
						// tracks has no "track" key at all.
						JSONArray tracks = playlist.optJSONArray("track");
						if (tracks == null) {
							tracks = new JSONArray();
							playlist.put("track", tracks);
						}
						JSONObject track = new JSONObject();
						// Only direct children of <track> are read. dom4j's getName gives the
						// local name, so namespaced XSPF elements still match by name.
						for (Element property : element.elements()) {
							log.debug("adding " + property);
							add(track, property);
						}
						tracks.put(track);
					}

					// a direct playlist property
					Element parent = element.getParent();
					if (parent != null && parent.getName().equals("playlist")) {
						add(playlist, element);
					}
				} catch (JSONException exc) {
					log.warn("cannot serialize node " + element.asXML(), exc);
				}
			}

			private void add(JSONObject target, Element property) throws JSONException {
				String name = property.getName();
				if (textPassThroughs.contains(name)) {
					// JSONObject.put replaces earlier values, so when a track has two <location>
					// children, the last one wins.
					target.put(name, property.getText().trim());
				} else if (numericPassThroughs.contains(name)) {
					try {
						// A value with decimals or above Integer.MAX_VALUE, about 24.8 days in
						// milliseconds, fails to parse. It is logged and the field is left out.
						target.put(name, Integer.parseInt(property.getText().trim()));
					} catch (NumberFormatException exc) {
						log.warn("invalid number for '" + name + "'", exc);
					}
				}
			}
		});
		return playlist;
	}

	@Override
	public HttpContent writePlaylist(JSONObject playlist) {
		// not supported
		throw new InternalException("not supported");
	}

	/**
	 * Fetches a sample XSPF from a local server and prints the parsed result as indented JSON.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(new XspfPlaylistHandler().readPlaylist(new HttpContent((HttpURLConnection) new URL("http://localhost:8080/sample.xspf").openConnection(), "sample.xspf")).toString(2));
	}

}
