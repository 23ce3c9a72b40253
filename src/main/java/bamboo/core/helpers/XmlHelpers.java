/*
 * Parses XML from strings or streams into DOM documents, creates empty namespaced documents, and
 * writes nodes out as indented text. A static block builds one parser and one serializer when the
 * class first loads. A failure there stops class initialization, so later calls never see a
 * half-configured instance. Parse errors surface as IOException and serializer errors as
 * InternalException.
 */
package bamboo.core.helpers;

import bamboo.core.util.InternalException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One shared DocumentBuilder and Transformer serve every call. Neither JAXP class may be used by
 * two threads at once, so each use holds its lock.
 */
public class XmlHelpers {

    
    private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    private static final TransformerFactory transformerFactory = TransformerFactory.newInstance();
    private static final DocumentBuilder builder;
    private static final Transformer serializer;
    
    
    static { // static init
    	try {
			builder = factory.newDocumentBuilder();
    		// Each external entity, such as a DTD reference, gets empty input after its ids are
    		// printed, so the parser reads nothing from the referenced location.
    		builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
					System.out.println(publicId + " - " + systemId);
					return new InputSource(new StringReader(""));
				}
    		});
		} catch (ParserConfigurationException exc) {
			throw new InternalException("XML setup failure", exc);
		}
    	
    	try {
			serializer = transformerFactory.newTransformer();
			// INDENT turns on line breaks, and the indent-amount key is a vendor property that
			// sets two spaces per nesting level.
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		} catch (TransformerConfigurationException exc) {
			throw new InternalException("XML setup failure", exc);
		}
    }
    

	public static Document create(String rootTagName, String namespaceUri) {
		return builder.getDOMImplementation().createDocument(namespaceUri, rootTagName, null);
	}

	public static Document parse(String string) throws IOException {
		return parse(new InputSource(new StringReader(string)));
	}

	public static Document parse(InputStream in) throws IOException {
		return parse(new InputSource(in));
	}

	private static Document parse(InputSource in) throws IOException {
		try {
			// Only the parse call holds the lock; the InputSource is built outside it.
			synchronized (builder) {
				return builder.parse(in);
			}
		} 
		catch (SAXException exc) {
			// SAX errors become IOException, so callers handle one checked type for both bad
			// markup and failed reads.
			throw new IOException("XML parsing failure", exc);
		}
	}
	
	
	public static void prettyPrint(Document document, OutputStream out) {
		// Serialization starts from the root element.
		prettyPrint(document.getDocumentElement(), out);
	}
	
	public static void prettyPrint(Node node, OutputStream out) {
		try {
			synchronized (serializer) {
				serializer.transform(new DOMSource(node), new StreamResult(out));
			}
		} catch (TransformerConfigurationException exc) {
			throw new InternalException("XML setup failure", exc);
		} 
		catch (TransformerException exc) {
			throw new InternalException("XML processing failure", exc);
		}		
	}
	
}
