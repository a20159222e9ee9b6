/*
 * Computes wheel items from the index rather than storing them: item i is minValue + i, written
 * with the optional String.format pattern and followed by the label.
 */
package com.lanveria.customer.service.widget.wheel;

import android.content.Context;

/**
 * The numbers from min to max, each written with format and followed by the label.
 */
public class NumericWheelAdapter implements WheelViewAdapter {
	private final int minValue;
	private final int maxValue;
	private final String format;
	private String label = "";

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public void setLabel(String label) {
		this.label = label == null ? "" : label;
	}

	@Override
	public int getItemsCount() {
		// Both ends count, e.g. min 1 and max 12 give 12 items.
		return maxValue - minValue + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		// Out-of-range indexes give null, which the wheel skips when drawing.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = minValue + index;
		// E.g. format "%02d", value 5 and label "h" give "05h"; with no format the plain number is
		// used.
		return (format != null ? String.format(format, value) : Integer.toString(value)) + label;
	}
}
