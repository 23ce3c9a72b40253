/*
 * Contract for objects that can render themselves as a JSONObject.
 */
package bamboo.core.util;

import org.json.JSONObject;

public interface Jsonifiable {
    JSONObject getJson();
}
