/*
 * Reads JSON values by a dotted path through JsonHelpers.deepOpt, and leaves type conversion to
 * TolerantGetter.
 */
package bamboo.core.attr.imp;

import bamboo.core.helpers.JsonHelpers;

import org.json.JSONObject;

public class JsonGetter extends TolerantGetter<JSONObject> {

	public Iterable<String> keys(JSONObject source) {
		return JsonHelpers.keys(source);
	}

	@Override
	protected Object get(JSONObject source, String param) {
		return JsonHelpers.deepOpt(source, param);
	}
}
