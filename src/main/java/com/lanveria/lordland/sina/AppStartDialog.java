/*
 * Full-screen start-up dialog that uses the transparent style looked up through AppGame. It lets
 * the window extend into the notch area, inflates the start_screen layout as its content, and
 * consumes Back presses so Back does not dismiss it.
 */
package com.lanveria.lordland.sina;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.lanveria.notch.NotchUtils;

public class AppStartDialog extends AlertDialog {
	public AppStartDialog(Activity context) {
		super(context, AppGame.GetStyle("boyaaddz_Transparent"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotchUtils.getInstance().setNotchEnable(getWindow(), true);
		LayoutInflater i = LayoutInflater.from(getContext());
		View v = i.inflate(AppGame.GetLayout("start_screen"), null);
		setContentView(v);
	}

	@Override
	public boolean onKeyDown(int iKeyCode, KeyEvent event) {
		// Repeat events from a held Back key and all other keys fall through to the default dialog
		// handling.
		if (iKeyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		}

		return super.onKeyDown(iKeyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
