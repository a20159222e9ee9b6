/*
 * A dialog anchored to the bottom of the screen holds five wheels for year, month, day, hour and
 * minute, all starting at the current time. On OK it hands a Date built from the wheel positions
 * to a listener. The yearFirst flag, read from the conversation config when the dialog is
 * constructed, swaps the year and day roles. When it is false, the wheel in the view with id year
 * shows days and the one with id day shows years, and setupDateWheels, initWheels, the scroll
 * listener and getSelectedDate all read the swapped wheel. Scrolling the year or month wheel
 * rebuilds the day adapter so its length follows the month. onCreate runs initViews before
 * initWheels because the wheels must be bound first.
 */
package com.lanveria.customer.service.complain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.main.ConversationManager;
import com.lanveria.customer.service.widget.wheel.NumericWheelAdapter;
import com.lanveria.customer.service.widget.wheel.WheelScrollListener;
import com.lanveria.customer.service.widget.wheel.WheelView;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialog extends AlertDialog implements View.OnClickListener {
	private boolean yearFirst = true;

	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;
	private WheelView hourWheel;
	private WheelView minuteWheel;
	private TextView yearTitle;
	private TextView dayTitle;
	private Button okButton;

	private NumericWheelAdapter yearAdapter;
	private NumericWheelAdapter monthAdapter;
	private NumericWheelAdapter dayAdapter;
	private NumericWheelAdapter hourAdapter;
	private NumericWheelAdapter minuteAdapter;
	private WheelScrollListener scrollListener;

	private OnDateSelectedListener listener;
	
	private Activity activity;
	public DateTimePickerDialog(Activity activity, OnDateSelectedListener listener) {
		super(activity, R.style.lanveria_kefu_dialog);
		this.listener = listener;
		this.activity = activity;
		// The flag is read once here and stays fixed while the dialog exists.
		yearFirst = ConversationManager.getInstance().getConfig().isDefaultRole();
	}

	/**
	 * Uses the Date(year minus 1900, zero-based month, day, hour, minute) constructor. Example:
	 * year item 0 gives 2004 minus 1900, which is 104. Month item 0 is January, and day item 0 is
	 * day 1. Hour and minute items equal their values.
	 */
	private Date getSelectedDate() {
        if (yearFirst) {
            return new Date(yearWheel.getCurrentItem() + 2004 - 1900,
                    monthWheel.getCurrentItem(), dayWheel.getCurrentItem() + 1,
                    hourWheel.getCurrentItem(), minuteWheel.getCurrentItem());	
		}
        else {
        	// In the swapped layout, dayWheel holds years and yearWheel holds days, so the reads
        	// swap to match.
        	return new Date(dayWheel.getCurrentItem() + 2004 - 1900,
					monthWheel.getCurrentItem(), yearWheel.getCurrentItem() + 1,
					hourWheel.getCurrentItem(), minuteWheel.getCurrentItem());
		}

	}

	private void setupDateWheels(int year, int month) {
		// Years run from 2004 to the current year, so a year's index is the year minus 2004; 2024
		// is index 20.
		yearAdapter = new NumericWheelAdapter(getContext(), 2004, year);
		yearAdapter.setLabel(activity
				.getString(R.string.lanveria_kefy_time_picker_date_year));

		// updateDayWheel creates dayAdapter, so it must run before dayAdapter is used on the next
		// line.
		updateDayWheel(year, month, -1);
		dayAdapter.setLabel(activity
				.getString(R.string.lanveria_kefy_time_picker_date_day));
		
		if (yearFirst) {
			yearWheel.setViewAdapter(yearAdapter);
			dayWheel.setViewAdapter(dayAdapter);
		}
		else {
			yearTitle.setText(activity
					.getString(R.string.lanveria_kefy_time_picker_date_day));
			dayTitle.setText(activity
					.getString(R.string.lanveria_kefy_time_picker_date_year));
			yearWheel.setViewAdapter(dayAdapter);
			dayWheel.setViewAdapter(yearAdapter);
		}
		
		// 使年份和day可以滚动
		yearWheel.setCyclic(true);
		dayWheel.setCyclic(true);
	}

	private void updateDayWheel(int year, int month, int maxDay) {
		// A maxDay of -1 asks for the length of the given month; any other value is used directly
		// as the last day.
		if (maxDay == -1) {
			int days = getDaysInMonth(year, month);
			dayAdapter = new NumericWheelAdapter(getContext(), 1, days, "%02d");
		} else {
			dayAdapter = new NumericWheelAdapter(getContext(), 1, maxDay,
					"%02d");
		}
	}

	private int getDaysInMonth(int year, int month) {
		// month runs from 1 to 12. A year divisible by 4 counts as a leap year, so month 2 of 2024
		// gives 29 and month 2 of 2023 gives 28. Months 4, 6, 9 and 11 keep the default of 30.
		boolean validYear = year % 4 == 0 ? true : false;
		int days = 30;
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			days = 31;
			break;
		case 2:
			days = validYear ? 29 : 28;
			break;
		default:
			break;
		}
		return days;
	}

	private void initWheels() {
		// 获取当前时间
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so adding 1 gives the 1 to 12 month that getDaysInMonth
		// expects; March comes back as 2 and becomes 3.
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		setupDateWheels(year, month);

		monthAdapter = new NumericWheelAdapter(getContext(), 1, 12, "%02d");
		monthAdapter.setLabel(activity
				.getString(R.string.lanveria_kefy_time_picker_date_month));
		monthWheel.setViewAdapter(monthAdapter);
		monthWheel.setCyclic(true);
		
		// Hours are listed 0 to 23 and minutes 0 to 59, so wheel index equals value.
		hourAdapter = new NumericWheelAdapter(getContext(), 0, 23, "%02d");
		hourAdapter.setLabel(activity
				.getString(R.string.lanveria_kefy_time_picker_date_hour));
		hourWheel.setViewAdapter(hourAdapter);
		hourWheel.setCyclic(true);

		minuteAdapter = new NumericWheelAdapter(getContext(), 0, 59, "%02d");
		minuteAdapter.setLabel(activity
				.getString(R.string.lanveria_kefy_time_picker_date_min));
		minuteWheel.setViewAdapter(minuteAdapter);
		minuteWheel.setCyclic(true);

		// set current time
		yearWheel.setVisibleItems(7);
		monthWheel.setVisibleItems(7);
		dayWheel.setVisibleItems(7);
		hourWheel.setVisibleItems(7);
		minuteWheel.setVisibleItems(7);
		
		if (yearFirst) {
			// Positions are offsets from each adapter's start: the year minus 2004 and the day
			// minus 1, and below, the month minus 1.
			yearWheel.setCurrentItem(year - 2004);
			dayWheel.setCurrentItem(date - 1);
		}
		else {
			dayWheel.setCurrentItem(year - 2004);
			yearWheel.setCurrentItem(date - 1);
		}
		
		monthWheel.setCurrentItem(month - 1);
		hourWheel.setCurrentItem(hour);
		minuteWheel.setCurrentItem(minute);

		scrollListener = new WheelScrollListener() {
			@Override
			public void onScrollFinished(WheelView wheel) {
				// The listener reads the wheel holding years and turns its index back into a year.
				// It then rebuilds the day adapter for that year and month and installs it on the
				// wheel holding days. For example, February 2023 gives days 1 to 28.
				int year = (yearFirst ? yearWheel : dayWheel).getCurrentItem() + 2004;
				int month = monthWheel.getCurrentItem() + 1;
				updateDayWheel(year, month, -1);
				dayAdapter.setLabel(activity.getString(R.string.lanveria_kefy_time_picker_date_day));
				(yearFirst ? dayWheel : yearWheel).setViewAdapter(dayAdapter);
			}

			@Override
			public void onScrollStarted(WheelView wheel) {
			}
		};
		(yearFirst ? yearWheel : dayWheel).addScrollListener(scrollListener);
		monthWheel.addScrollListener(scrollListener);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.gravity = Gravity.BOTTOM;
		layoutParams.windowAnimations = R.style.lanveria_kefu_timer_picker;
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(layoutParams);
		setCanceledOnTouchOutside(true);

		yearTitle = (TextView) findViewById(R.id.lanveria_kefu_wheelview_title_year);
		dayTitle = (TextView) findViewById(R.id.lanveria_kefu_wheelview_title_day);
		yearWheel = (WheelView) findViewById(R.id.year);
		monthWheel = (WheelView) findViewById(R.id.month);
		dayWheel = (WheelView) findViewById(R.id.day);
		// The hour wheel is the view with id min, and the minute wheel is the view with id sec.
		hourWheel = (WheelView) findViewById(R.id.min);
		minuteWheel = (WheelView) findViewById(R.id.sec);
		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
        if (id == R.id.btn_ok) {
			if (listener != null) {
				listener.onDateSelected(getSelectedDate());
			}
			dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanveria_kefu_dialog_timer_picker);
		initViews();
		initWheels();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.AlertDialog#show()
	 */
	@Override
	public void show() {
		// 隐藏软键盘
		try {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus can return null when nothing has focus. The exception is caught and
			// printed, and the dialog is still shown.
			imm.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.show();
	}

	public interface OnDateSelectedListener {
		void onDateSelected(Date date);
	}
}
