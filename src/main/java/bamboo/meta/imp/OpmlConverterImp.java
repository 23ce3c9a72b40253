package bamboo.meta.imp;

import bamboo.core.helpers.StringHelpers;
import bamboo.meta.ConverterException;
import bamboo.meta.OpmlConverter;
import bamboo.meta.SaxReaderProvider;
import bamboo.web.util.HttpContent;

import com.google.inject.Singleton;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *<p>
 * Simple OPML converter class.
 *</p>
 */
@Singleton
public class OpmlConverterImp implements OpmlConverter {

	/**
	 * One reader serves every conversion made by this singleton, one conversion at a time.
	 */
	private final SAXReader saxReader;

	public OpmlConverterImp() {
		saxReader = new SaxReaderProvider().get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JSONObject toJson(HttpContent content, int maxItems) throws ConverterException, IOException {
		// I/O, JSON and XML failures all surface as PARSE_ERROR.
		try {
			OpmlConversion conversion = new OpmlConversion(maxItems);
			conversion.convert(content);
			return conversion.getResult();
		} catch (IOException exc) {
			log.warn("cannot read playlist", exc);
			throw new ConverterException(ConverterException.Type.PARSE_ERROR, exc);
		} catch (JSONException exc) {
			log.warn("cannot read Opml", exc);
			throw new ConverterException(ConverterException.Type.PARSE_ERROR, exc);
		} catch (DocumentException exc) {
			log.warn("cannot read Opml", exc);
			throw new ConverterException(ConverterException.Type.PARSE_ERROR, exc);
		}
	}

	/**
	 * Convert an OPML file.
	 *
	 * @param url
	 * @throws Exception
	 */
	public static void convert(String url) throws Exception {
		HttpContent httpContent = new HttpContent((HttpURLConnection) new URL(url).openConnection());
		System.out.println(httpContent.asString());
		System.out.println(new OpmlConverterImp().toJson(httpContent, 1000).toString(2));
	}

	/**
	 * Main - convert an OPML file.
	 *
	 * @param args command arguments
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		convert("http://www.radio.de/export/opml/");
	}

	/**
	 * Encapsulates OPML to JSON conversion.
	 */
	class OpmlConversion {

		/**
		 * Holds the item count and the result for one document, so each conversion needs a fresh
		 * instance.
		 */
		OpmlConversion(int maxItems) {
			this.maxItems = maxItems;
		}

		/**
		 * The document is decoded with the content's charset. Only "head" and "body" children of
		 * the root are read.
		 */
		void convert(HttpContent content) throws JSONException, DocumentException, IOException {
			Document document;
			synchronized (saxReader) {
				document = saxReader.read(content.getReader());
			}
			Element root = document.getRootElement();
			for (Element el : root.elements()) {
				if ("head".equals(el.getName())) {
					parseHead(el);
				} else if ("body".equals(el.getName())) {
					parseOutlines(result, el);
				}
			}
		}

		/**
		 * Each head child with non-blank trimmed text becomes a top-level key. A repeated element
		 * name overwrites the earlier value.
		 */
		void parseHead(Element head) throws JSONException {
			for (Element el : head.elements()) {
				String value = el.getTextTrim();
				if (!StringHelpers.isEmpty(value)) {
					result.put(el.getName(), value);
				}
			}
		}

		/**
		 * The item count is shared across all nesting levels. Children are counted before their
		 * parent, since the increment follows the recursive call. Once the limit is reached, the
		 * remaining siblings at every level are skipped. Empty lists leave no "outline" key.
		 */
		void parseOutlines(JSONObject target, Element parent) throws JSONException {
			JSONArray outlines = new JSONArray();
			for (Element el : parent.elements("outline")) {
				if (itemCount >= maxItems) {
					break;
				}
				outlines.put(parseOutline(el));
				itemCount++;
			}
			if (outlines.length() > 0) {
				target.put("outline", outlines);
			}
		}

		JSONObject parseOutline(Element el) throws JSONException {
			JSONObject outline = new JSONObject();
			for (Attribute attr : el.attributes()) {
				// Every attribute is copied as a string. Nested outlines go under "outline".
				outline.put(attr.getName(), attr.getStringValue());
			}
			parseOutlines(outline, el);
			return outline;
		}

		public JSONObject getResult() {
			return result;
		}

		private int itemCount;
		private JSONObject result = new JSONObject();
		private int maxItems;

	}

	private static final Logger log = LoggerFactory.getLogger(OpmlConverterImp.class);

}
