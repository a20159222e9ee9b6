package com.lanveria.customer.service.widget.wheel;

/**
 * Told when the user starts and stops dragging a wheel.
 */
public interface WheelScrollListener {
	void onScrollStarted(WheelView wheel);

	void onScrollFinished(WheelView wheel);
}
