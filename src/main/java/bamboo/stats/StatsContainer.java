/*
 * Contract for statistics that can be cleared and flattened into prefixed name-to-number pairs.
 */
package bamboo.stats;

import java.util.Map;

interface StatsContainer {
	void reset();
	void collect(String prefix, Map<String, Number> container);
}
