/*
 * Mutable holder for a start and an end value as longs; neither setter checks their order.
 */
package com.lanveria.customer.service.utils;

public class TimeRange {
	private long end;
	private long start;

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

}
