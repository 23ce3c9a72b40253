package bamboo.net.http;

import bamboo.core.helpers.StringHelpers;
import bamboo.net.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateRequestHandler extends FileRequestHandler {
    private static final Logger log = LoggerFactory.getLogger(TemplateRequestHandler.class);

    /**
     * Replaces each "#{name}" with the HTML-escaped value of query parameter name. For example,
     * ?title=<b> inserts "&lt;b&gt;". Placeholders without a matching parameter stay as they are.
     */
    protected void writeContent(Request request, byte[] bytes, OutputStream out)
        throws IOException
    {
        Map<String,String> params = request.getParameters();
        // Decodes and re-encodes with the platform default charset.
        String template = new String(bytes);
        for (Map.Entry<String,String> param : params.entrySet())
            template =
                StringHelpers.replace(template, "#{" + param.getKey() + "}",
                    StringEscapeUtils.escapeHtml(param.getValue()));
        super.writeContent(request, template.getBytes(), out);
    }
}
