/*
 * Prepares an OnThreadTask by storing tips and clearing its dialog, then runs it through
 * SyncTaskSimpleWrap. Returns early if AsyncTask cannot be loaded.
 */
package com.lanveria.common.thread;

import android.app.Activity;

public final class ThreadTask {

	public static void start(Activity activity, String tips,
			boolean backPressEnable, OnThreadTask task) {
		task.tips = tips;
		task.progressDialog = null;
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return;
		}
		new SyncTaskSimpleWrap(activity, task, backPressEnable)
				.execute(new Void[0]);
	}
}
