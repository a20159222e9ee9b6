/*
 * On the first launch only, copies six XML files bundled under assets/xml into SharedPreferences
 * as JSON strings. FirstRun clears a "firstrun" flag in the "Startup" preferences, so later
 * launches skip the copy. Each saveGZInfo reads assets/xml/<name>, converts it with Xml2Json, and
 * stores it under key "xml" in a preferences file of the same name.
 */
package com.lanveria.net.gz;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanveria.common.thread.OnThreadTask;
import com.lanveria.common.thread.ThreadTask;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.util.Xml2Json;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.json.JSONException;

public class GZUtil {
	private static GZUtil mInstance;

	/**
	 * Returns true only on the call that finds no stored flag, and it commits false before
	 * returning. Because of that, a failed asset copy afterwards is not retried on later launches.
	 */
	private boolean FirstRun() {
		SharedPreferences preferences = AppActivity.getInstance()
				.getSharedPreferences("Startup", Context.MODE_PRIVATE);
		boolean bFirstRun = preferences.getBoolean("firstrun", true);
		if (bFirstRun) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("firstrun", false);
			editor.commit();
			return true;
		} else {
			return false;
		}
	}

	public static GZUtil instance() {
		if (mInstance == null) {
			mInstance = new GZUtil();
		}

		return mInstance;
	}

	private void saveGZInfo(final String fileName) {
		ThreadTask.start(AppActivity.getInstance(), "", false,
				new OnThreadTask() {

					InputStream in = null;

					@Override
					public void onUIBackPressed() {
					}

					@Override
					public void onThreadRun() {
						try {
							SharedPreferences preferences = AppActivity
									.getInstance()
									.getSharedPreferences(fileName,
											Context.MODE_PRIVATE);
							// IOException and JSONException only print a stack trace, so a failed
							// asset leaves its preferences file without the "xml" key.
							SharedPreferences.Editor editor = preferences
									.edit();

							in = AppActivity
									.getInstance()
									.getResources()
									.getAssets()
									.open(new StringBuilder().append("xml/")
											.append(fileName).toString());
							byte[] buffer = new byte[in.available()];
							in.read(buffer);
							editor.putString(
									"xml",
									Xml2Json.convert(new String(buffer, "utf-8"))
											.toString());
							editor.commit();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onAfterUIRun() {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
	}

	public void initGZ() {
		// initGZ reads the static mInstance, so instance() must have been called before it.
		if (mInstance.FirstRun()) {
			mInstance.saveGZInfo("LEVELGZ");
			mInstance.saveGZInfo("MATCHGZ");
			mInstance.saveGZInfo("PRIVATEROOMGZ");
			mInstance.saveGZInfo("ROOMLISTGZ");
			mInstance.saveGZInfo("TABLEGZ");
			mInstance.saveGZInfo("TASKGZ");
		}
	}
}
