/*
 * Builds local-time ranges for whole days and turns dates into short chat-style labels. formatTime
 * picks a pattern by testing the date against today's and yesterday's ranges, which are rebuilt
 * from the current clock on each call, and by whether the device language is Chinese.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtils {

	/**
	 * Start is 00:00:00.000 and end is 23:59:59.999 of the current day, taken from two separate
	 * Calendar reads of the clock.
	 */
	public static TimeRange getTodayRange() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long start = c.getTime().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss S");
		Calendar c1 = Calendar.getInstance();
		c1.set(Calendar.HOUR_OF_DAY, 23);
		c1.set(Calendar.MINUTE, 59);
		c1.set(Calendar.SECOND, 59);
		c1.set(Calendar.MILLISECOND, 999);
		long end = c1.getTime().getTime();
		TimeRange range = new TimeRange();
		range.setStart(start);
		range.setEnd(end);
		return range;

	}
	/**
	 * For a Chinese locale, today's times use a 12-hour pattern with a period prefix chosen from
	 * the hour bands 0–6, 7–11, 12–17 and 18–23. For example, 14:05 falls in 12–17 and prints as
	 * 02:05 after the afternoon prefix. Other locales show HH:mm for today; for older dates they
	 * show MM-dd HH:mm only when datetimePattern is true, and dd-MM HH:mm otherwise.
	 */
	public static String formatTime(Context context, Date date,
			boolean datetimePattern) {
		String format = "dd-MM HH:mm";
		Boolean isZh = context.getResources().getConfiguration().locale
				.getLanguage().contains("zh");
		if (isToday(date.getTime())) {
			Calendar c = GregorianCalendar.getInstance();
			c.setTime(date);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			if (hour > 17) {
				format = isZh ? "晚上 hh:mm" : "HH:mm";
			} else if (hour >= 0 && hour <= 6) {
				format = isZh ? "凌晨 hh:mm" : "HH:mm";
			} else if (hour > 11 && hour <= 17) {
				format = isZh ? "下午 hh:mm" : "HH:mm";
			} else {
				format = isZh ? "上午 hh:mm" : "HH:mm";
			}

		} else {
			if (isYesterday(date.getTime())) {
				if (isZh) {
					format = "昨天 HH:mm";
				} else {
					if (datetimePattern)
						format = "MM-dd HH:mm";
				}
			} else {
				if (isZh) {
					format = "M月d日 HH:mm";
				} else {
					if (datetimePattern)
						format = "MM-dd HH:mm";
				}
			}
		}
		if (isZh) {
			return new SimpleDateFormat(format, Locale.CHINA).format(date);
		} else {
			return new SimpleDateFormat(format, Locale.US).format(date);

		}
	}

	private static boolean isToday(long date) {

		TimeRange todayRange = getTodayRange();
		// Both bounds are exclusive, the same as in isYesterday.
		return date > todayRange.getStart() && date < todayRange.getEnd();
	}

	/**
	 * True when the two millisecond times are less than 30 seconds (30000 ms) apart, in either
	 * order.
	 */
	public static boolean isNear(long t1, long t2) {
		long abs = t1 - t2;
		if (abs < 0) {
			abs = 0 - abs;
		}
		return abs < 1000 * 30;
	}

	public static TimeRange getYesterdayRange() {
		Calendar c = Calendar.getInstance();
		// Stepping back one DATE before setting the time fields lets month and year boundaries
		// roll over, so on the 1st the range covers the last day of the previous month.
		c.add(Calendar.DATE, -1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long start = c.getTime().getTime();
		Calendar c1 = Calendar.getInstance();
		c1.add(Calendar.DATE, -1);
		c1.set(Calendar.HOUR_OF_DAY, 23);
		c1.set(Calendar.MINUTE, 59);
		c1.set(Calendar.SECOND, 59);
		c1.set(Calendar.MILLISECOND, 999);
		long end = c1.getTime().getTime();
		TimeRange range = new TimeRange();
		range.setStart(start);
		range.setEnd(end);
		return range;
	}

	private static boolean isYesterday(long date) {
		TimeRange yesterdayRange = getYesterdayRange();
		return date > yesterdayRange.getStart()
				&& date < yesterdayRange.getEnd();
	}

}
