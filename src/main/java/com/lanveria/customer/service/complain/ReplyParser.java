package com.lanveria.customer.service.complain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the appeal reply templates into a map keyed "status" + N. The data is either an object
 * of such keys or an array of {status, content}. Never returns null.
 */
class ReplyParser {
	static Map<String, String> parse(String json) {
		Map<String, String> replies = new HashMap<String, String>();
		try {
			JSONObject object = new JSONObject(json);
			JSONObject data = object.optJSONObject("data");
			if (data != null) {
				Iterator<String> keys = data.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					replies.put(key, data.optString(key));
				}
			}
			JSONArray list = object.optJSONArray("data");
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject item = list.optJSONObject(i);
				replies.put("status" + item.optString("status"), item.optString("content"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return replies;
	}
}
