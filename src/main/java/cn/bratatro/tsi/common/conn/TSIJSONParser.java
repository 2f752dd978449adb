/*
 * Converts response text into nested maps and lists. parse reads one top-level value with
 * JSONTokener and passes it to toMap only if it is an object. toMap walks the keys and has toJava
 * convert each value, and toJava recurses through toMap and toList for nested objects and arrays.
 */
package cn.bratatro.tsi.common.conn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Turns a JSON object into plain Java values: objects become Map<String, Object>, arrays
 * List<Object>, integers Integer (Long when too big for int), other numbers Double, true/false
 * Boolean and null Java null.
 */
public class TSIJSONParser {

	/**
	 * Returns null for null, empty or unparsable text, and when the text is not a JSON object.
	 */
	public Map<String, Object> parse(String jsonStr) {
		if (jsonStr == null || jsonStr.trim().length() == 0) {
			return null;
		}
		try {
			// nextValue reads only the first complete value, so any text after it is not examined.
			Object value = new JSONTokener(jsonStr).nextValue();
			if (value instanceof JSONObject) {
				return toMap((JSONObject) value);
			}
		} catch (JSONException e) {
			// Malformed text is printed and then falls through to the null return.
			e.printStackTrace();
		}
		return null;
	}

	private Map<String, Object> toMap(JSONObject jsonObject) {
		// LinkedHashMap keeps the keys in the order keys() yields them.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// opt returns the stored value as is. JSONObject.NULL becomes Java null in toJava, so
			// a key whose value is null stays in the map with a null value.
			map.put(key, toJava(jsonObject.opt(key)));
		}
		return map;
	}

	private List<Object> toList(JSONArray jsonArray) {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < jsonArray.length(); i++) {
			list.add(toJava(jsonArray.opt(i)));
		}
		return list;
	}

	private Object toJava(Object value) {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		} else if (value instanceof JSONArray) {
			return toList((JSONArray) value);
		} else if (value instanceof Integer || value instanceof Long) {
			// Example: a Long 5 comes back as Integer 5, while 3000000000 is above
			// Integer.MAX_VALUE and stays a Long.
			long l = ((Number) value).longValue();
			if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
				return Integer.valueOf((int) l);
			}
			return Long.valueOf(l);
		} else if (value instanceof Number) {
			// Any other Number type, such as Double or BigDecimal, is returned as a Double.
			return Double.valueOf(((Number) value).doubleValue());
		} else if (value == JSONObject.NULL) {
			return null;
		}
		// String and Boolean stay as they are.
		return value;
	}
}
