package bamboo.web.jsf;

import bamboo.core.helpers.Safe;
import bamboo.core.i18n.MessageFormatting;
import bamboo.core.util.InternalException;

import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSF tag for formatting a message.
 * 
 * &lt;h:message key="your.key" param0="value" param1="${some.expression}" /&gt;
 * 
 * Content can also be passed (this is useful with param tags):
 * 
 * &lt;h:message key="mail.body"&gt; Hello ${user.name} &lt;/h:message&gt;
 * 
 * When content is passed, it is counted as the last param (param3 in this
 * example) AFTER any other params (param0, param1, param2).
 */
public class MessageComponent extends JsfIntegration.StandardComponent {
	public static final String COMPONENT_FAMILY = "facelets";
	public static final String COMPONENT_TYPE = "bamboo.message";

	private static final Logger log = LoggerFactory.getLogger(MessageComponent.class);

	/**
	 * Holds "param0" to "param99", so at most 100 attribute params are read.
	 */
	private static final String[] PARAM_KEYS = new String[100];
	static {
		for (int i = 0; i < PARAM_KEYS.length; i++) {
			PARAM_KEYS[i] = "param" + i;
		}
	}

	private String key;
	private List<Object> values = Lists.newArrayList();

	private StringWriter myWriter = new StringWriter();
	private ResponseWriter oldResponseWriter;

	@Inject
	private MessageFormatting messageFormatting;

	public MessageComponent() {
		log.debug("creating cache component");
		// Transient, so the component is not saved with the view state.
		setTransient(true);
		setRendered(true);
		setRendererType(null);
	}

	@Override
	public String getFamily() {
		return COMPONENT_FAMILY;
	}

	@Override
	public void encodeChildren(FacesContext context) throws IOException {
		super.encodeChildren(context);
	}

	@Override
	public void decode(FacesContext context) {
		super.decode(context);
	}

	/**
	 * True, so this component renders its own children. That lets nested param tags add values
	 * between encodeBegin and encodeEnd.
	 */
	public boolean getRendersChildren() {
		return true;
	}

	public void addParamValue(Object paramValue) {
		values.add(paramValue);
	}

	@Override
	public void encodeBegin(FacesContext faces) throws IOException {
		key = Safe.toString(getActualAttributes().get("key"));
		if (key == null) {
			throw new InternalException("message tag has no key");
		}

		// values stays on the instance between renders. Order is attribute params, then nested
		// param tags, then the body text.
		values.clear();
		for (String paramKey : PARAM_KEYS) {
			Object paramValue = getActualAttributes().get(paramKey);
			// The first missing index ends the scan. param0 and param2 without param1 give only
			// param0.
			if (paramValue == null) {
				break;
			}
			addParamValue(paramValue);
		}

		// Child output goes into the emptied myWriter, so the body text is captured instead of
		// written to the page.
		myWriter.getBuffer().setLength(0);
		oldResponseWriter = faces.getResponseWriter();
		faces.setResponseWriter(oldResponseWriter.cloneWithWriter(myWriter));
	}

	@Override
	public void encodeEnd(FacesContext faces) throws IOException {
		myWriter.flush();
		String innerHtml = myWriter.toString();

		// Restore first, so getResponseWriter below writes the message to the page.
		if (oldResponseWriter != null) {
			faces.setResponseWriter(oldResponseWriter);
		}

		// The body text is always added last, even when it trims to an empty string.
		addParamValue(innerHtml.trim());
		String message = messageFormatting.format(key, values.toArray());

		ResponseWriter writer = faces.getResponseWriter();
		writer.write(message);
	}

}
