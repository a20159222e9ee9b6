package com.lanveria.customer.service.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.lanveria.customer.service.model.AdditionCommentDomain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read state of the complaint, feedback and report histories. Per list, ConfigPrefs keeps a JSON
 * object from record id to what was last read: the reply count when the record has replies, else
 * the reply text. A record is unread while it has a reply and that reply is not the one read.
 */
public class MenuUnreadHelper {
	public enum MenuType {
		COMPLAIN, COMMENT, INFORM
	}

	private final Context context;

	public MenuUnreadHelper(Context context) {
		this.context = context;
	}

	private JSONObject readState(MenuType type) {
		String state;
		if (type == MenuType.COMPLAIN) {
			state = ConfigPrefs.getComplainClickedNum(context);
		} else if (type == MenuType.COMMENT) {
			state = ConfigPrefs.getCommentClickedNum(context);
		} else {
			state = ConfigPrefs.getInformClickedNum(context);
		}
		try {
			return new JSONObject(TextUtils.isEmpty(state) ? "{}" : state);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private static String readMark(String reply, int count) {
		return count > 0 ? "#" + count : reply;
	}

	public void markRead(MenuType type, String id, String reply, int count) {
		JSONObject state = readState(type);
		try {
			state.put(id, readMark(reply, count));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (type == MenuType.COMPLAIN) {
			ConfigPrefs.setComplainClickedNum(context, state.toString());
		} else if (type == MenuType.COMMENT) {
			ConfigPrefs.setCommentClickedNum(context, state.toString());
		} else {
			ConfigPrefs.setInformClickedNum(context, state.toString());
		}
	}

	public void markAsRead(MenuType type, String id, String reply, int count) {
		markRead(type, id, reply, count);
	}

	public boolean checkUnread(MenuType type, String id, String reply, int count) {
		if (TextUtils.isEmpty(reply) && count == 0) {
			return false;
		}
		return !readMark(reply, count).equals(readState(type).optString(id, null));
	}

	public boolean isUnread(MenuType type, String id, String reply, int count) {
		return checkUnread(type, id, reply, count);
	}

	public boolean isUnread(MenuType type, String id, String reply, Map<Pair<Integer, String>, Boolean> replyMap,
			int replyCount) {
		return checkUnread(type, id, reply, replyCount);
	}

	/**
	 * Items are (record id, reply).
	 */
	public int countUnread(MenuType type, List<Pair<Integer, String>> items) {
		int unread = 0;
		for (Pair<Integer, String> item : items) {
			if (checkUnread(type, String.valueOf(item.first), item.second, 0)) {
				unread++;
			}
		}
		return unread;
	}

	/**
	 * One reply map per record, as buildReplyMap makes it (or (id, reply) alone when the record has
	 * no replies), with the reply count per record id.
	 */
	public int countUnread(MenuType type, List<Map<Pair<Integer, String>, Boolean>> replyMaps,
			Map<Integer, Integer> replyCounts) {
		int unread = 0;
		for (Map<Pair<Integer, String>, Boolean> replyMap : replyMaps) {
			for (Pair<Integer, String> key : replyMap.keySet()) {
				Integer count = replyCounts.get(key.first);
				if (checkUnread(type, String.valueOf(key.first), key.second, count == null ? 0 : count)) {
					unread++;
				}
				break;
			}
		}
		return unread;
	}

	/**
	 * The replies of one advice: {id, advise_id, reply, clock, from_client} each.
	 */
	public List parseReplies(int size, JSONArray replies, boolean fromClient) {
		List<AdditionCommentDomain> list = new ArrayList<AdditionCommentDomain>();
		for (int i = 0; i < size; i++) {
			JSONObject item = replies.optJSONObject(i);
			list.add(new AdditionCommentDomain(item.optInt("id"), item.optInt("advise_id"), item.optString("reply"),
					item.optLong("clock"), item.optInt("from_client")));
		}
		return list;
	}

	/**
	 * (advise id, reply) of each reply, true for the client's own follow-ups.
	 */
	public Map<Pair<Integer, String>, Boolean> buildReplyMap(int size, List replies) {
		Map<Pair<Integer, String>, Boolean> map = new HashMap<Pair<Integer, String>, Boolean>();
		for (int i = 0; i < size; i++) {
			AdditionCommentDomain reply = (AdditionCommentDomain) replies.get(i);
			map.put(new Pair<Integer, String>(reply.getAdviseId(), reply.getReply()), reply.getFromClient() == 1);
		}
		return map;
	}
}
