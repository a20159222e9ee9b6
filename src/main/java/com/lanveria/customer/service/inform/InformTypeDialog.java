package com.lanveria.customer.service.inform;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.comments.CommentTypePickerDialog;
import com.lanveria.customer.service.widget.WheelView;

import java.util.ArrayList;

/**
 * Bottom wheel dialog for the report type: the comment type picker with the report types and
 * their title; hands the chosen label to the listener.
 */
public class InformTypeDialog extends CommentTypePickerDialog {

	public InformTypeDialog(Activity activity, OnTypeSelectedListener listener) {
		super(activity, listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.lanveria_kefu_dialog_picker_title)).setText(R.string.lanveria_kefu_picker_dialog_inform_hint);
		ArrayList<String> types = new ArrayList<String>();
		for (InformType type : InformType.values()) {
			if (type != InformType.OTHER) {
				types.add(type.toString());
			}
		}
		((WheelView) findViewById(R.id.lanveria_kefu_dialog_inform_type)).setData(types);
	}

	public interface OnTypeSelectedListener extends CommentTypePickerDialog.OnTypeSelectedListener {
	}
}
