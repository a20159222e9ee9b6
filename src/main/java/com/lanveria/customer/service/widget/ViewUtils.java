/*
 * Caches each row's looked-up views and its badge in a Holder stored as the row view's tag, so
 * repeated findView calls on a reused row skip the tree search. holder() makes the Holder on first
 * use and replaces any tag that is not one. The size getters return fixed numbers and ignore the
 * context.
 */
package com.lanveria.customer.service.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

/**
 * Badge sizes in dp, and a per-row holder (kept in the row's tag) for looked-up views and the
 * row's badge.
 */
public class ViewUtils {
	private static class Holder {
		final SparseArray<View> views = new SparseArray<View>();
		BadgeView badge;
	}

	public static int getBadgeSize(Context context) {
		return 16;
	}

	public static int getWideBadgeWidth(Context context) {
		return 24;
	}

	public static int getDotSize(Context context) {
		return 8;
	}

	private static Holder holder(View root) {
		Object tag = root.getTag();
		if (tag instanceof Holder) {
			return (Holder) tag;
		}
		Holder holder = new Holder();
		root.setTag(holder);
		return holder;
	}

	public static View findView(View root, int id) {
		Holder holder = holder(root);
		View view = holder.views.get(id);
		if (view == null) {
			view = root.findViewById(id);
			// A missing id stores null, which reads back as a miss, so that id is searched again
			// on every call.
			holder.views.put(id, view);
		}
		return view;
	}

	public static void setBadge(View root, BadgeView badge) {
		holder(root).badge = badge;
	}

	public static BadgeView getBadge(View root) {
		return holder(root).badge;
	}
}
