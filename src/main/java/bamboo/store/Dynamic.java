/*
 * Exposes an object's extra properties as a name-to-value map.
 */
package bamboo.store;

import java.util.Map;

public interface Dynamic {
	Map<String, Object> getDynamicProperties();
}
