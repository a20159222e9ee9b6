/*
 * Feeds the base wheel from a string list: setData installs an adapter that reads the list field
 * through WheelView.this, so it always follows the list set last. getSelectedText returns the
 * entry at the current item, so it needs a non-empty list set first.
 */
package com.lanveria.customer.service.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.lanveria.customer.service.widget.wheel.WheelViewAdapter;

import java.util.ArrayList;

/**
 * A wheel of strings, for the type pickers.
 */
public class WheelView extends com.lanveria.customer.service.widget.wheel.WheelView {
	private ArrayList<String> data = new ArrayList<String>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(ArrayList<String> data) {
		// The list itself is kept, not copied, so later changes to it show on the next draw.
		this.data = data;
		setViewAdapter(new WheelViewAdapter() {
			@Override
			public int getItemsCount() {
				return WheelView.this.data.size();
			}

			@Override
			public CharSequence getItemText(int index) {
				return WheelView.this.data.get(index);
			}
		});
	}

	public String getSelectedText() {
		return data.get(getCurrentItem());
	}
}
