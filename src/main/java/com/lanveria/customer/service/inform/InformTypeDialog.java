package com.lanveria.customer.service.inform;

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
import com.lanveria.customer.service.widget.WheelView;

import java.util.ArrayList;

/**
 * Bottom wheel dialog for the report type; hands the chosen label to the listener.
 */
public class InformTypeDialog extends AlertDialog implements View.OnClickListener {
	private WheelView typePicker;
	private OnTypeSelectedListener listener;
	private Activity activity;

	public InformTypeDialog(Activity activity, OnTypeSelectedListener listener) {
		super(activity, R.style.lanveria_kefu_dialog);
		this.listener = listener;
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanveria_kefu_dialog_inform_type_picker);
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.gravity = Gravity.BOTTOM;
		layoutParams.windowAnimations = R.style.lanveria_kefu_timer_picker;
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(layoutParams);
		setCanceledOnTouchOutside(true);

		typePicker = (WheelView) findViewById(R.id.lanveria_kefu_dialog_inform_type);
		((TextView) findViewById(R.id.lanveria_kefu_dialog_picker_title)).setText(R.string.lanveria_kefu_picker_dialog_inform_hint);
		Button okButton = (Button) findViewById(R.id.lanveria_kefu_dialog_picker_ok_btn);
		okButton.setOnClickListener(this);

		ArrayList<String> types = new ArrayList<String>();
		for (InformType type : InformType.values()) {
			if (type != InformType.OTHER) {
				types.add(type.toString());
			}
		}
		typePicker.setData(types);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.lanveria_kefu_dialog_picker_ok_btn) {
			if (listener != null) {
				listener.onTypeSelected(typePicker.getSelectedText());
			}
			dismiss();
		}
	}

	@Override
	public void show() {
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.show();
	}

	public interface OnTypeSelectedListener {
		void onTypeSelected(String type);
	}
}
