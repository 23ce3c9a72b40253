/*
 * Ready-made ContentTransformer instances and helpers that decode a Content's bytes to text. The
 * JSON transformer decodes to text first and then hands that text to JsonHelpers.parse.
 */
package bamboo.web.util;

import bamboo.core.helpers.JsonHelpers;
import bamboo.core.util.Content;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class ContentTransformers {

    public static final ContentTransformer<String> STRING = new ContentTransformer<String>() {
        public String transform(Content content) {
            return asString(content);
        }
    };

    public static final ContentTransformer<JSONObject> JSON = new ContentTransformer<JSONObject>() {
        public JSONObject transform(Content content) {
            return JsonHelpers.parse(asString(content));
        }
    };

    /**
     * Decodes with the content's own charset name. Null bytes give null, and a null or unsupported
     * charset name falls back to the platform default charset. So "UTF-8" decodes as UTF-8, while
     * an unknown name decodes with the JVM default.
     */
    public static String asString(Content content) {

        String result;
        byte[] bytes = content.getBytes();

        if (bytes == null) {
            result = null;
        } else {

            result = null;

            try {

                String charsetName = content.getCharsetName();

                if (charsetName != null) {
                    result = new String(bytes, charsetName);
                }

            } catch (UnsupportedEncodingException ignored) {
                // Fall back to the platform default charset below
            }

            if (result == null) {
                result = new String(bytes);
            }

        }

        return result;
    }

    /**
     * Same as above, but with a charset chosen by the caller; the content's own charset name is
     * ignored.
     */
    public static String asString(Content content, Charset charset) {
        byte[] bytes = content.getBytes();
        return bytes == null ? null : new String(bytes, charset);
    }

}
