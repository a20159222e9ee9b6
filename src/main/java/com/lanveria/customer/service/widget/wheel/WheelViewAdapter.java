package com.lanveria.customer.service.widget.wheel;

/**
 * Items shown by a WheelView.
 */
public interface WheelViewAdapter {
	int getItemsCount();

	CharSequence getItemText(int index);
}
