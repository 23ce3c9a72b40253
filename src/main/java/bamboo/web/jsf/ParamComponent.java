/*
 * Captures the rendered body of a nested param tag and hands its trimmed text to the enclosing
 * message component as its next parameter value. encodeBegin swaps the response writer for one
 * that writes into a private buffer. encodeEnd restores the original writer and then appends the
 * captured text to the parent's values.
 */
package bamboo.web.jsf;

import bamboo.core.util.InternalException;

import java.io.IOException;
import java.io.StringWriter;

import javax.faces.component.UIComponent;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSF tag for grabbing param data for the message component.
 * Must be nested in a message tag.
 */
public class ParamComponent extends UIComponentBase {
	public static final String COMPONENT_TYPE = "bamboo.param";

	private static final Logger log = LoggerFactory.getLogger(ParamComponent.class);

	private StringWriter myWriter = new StringWriter();
	private ResponseWriter oldResponseWriter;

	public ParamComponent() {
		setTransient(true);
		setRendered(true);
		setRendererType(null);
	}

	@Override
	public String getFamily() {
		return MessageComponent.COMPONENT_FAMILY;
	}

	@Override
	public void encodeBegin(FacesContext faces) throws IOException {
		// The writer in place before this tag is saved so that encodeEnd can put it back. Until
		// then, child output goes only to myWriter.
		oldResponseWriter = faces.getResponseWriter();
		faces.setResponseWriter(oldResponseWriter.cloneWithWriter(myWriter));
	}

	@Override
	public void encodeEnd(FacesContext faces) throws IOException {
		myWriter.flush();
		String innerHtml = myWriter.toString();

		if (oldResponseWriter != null) {
			faces.setResponseWriter(oldResponseWriter);
		}

		UIComponent parent = getParent();
		// Values are appended in render order. A param's text therefore lands after the message
		// tag's param attributes and before the message's own body text, which is added later in
		// the message's encodeEnd.
		if (parent instanceof MessageComponent) {
			((MessageComponent) parent).addParamValue(innerHtml.trim());
		} else {
			throw new InternalException("param tag must be nested in message tag");
		}
	}

}
