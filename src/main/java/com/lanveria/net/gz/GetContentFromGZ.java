/*
 * Fetches a gzip-compressed XML document on a new thread, decompresses it, converts it to JSON,
 * and hands the JSON to the Lua thread. The result goes through Dict entries under
 * "ContentGZDownloadComplete" followed by a call to NativeEvent.onContentGZDownloadComplete.
 */
package com.lanveria.net.gz;

import com.lanveria.common.Log;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;
import com.lanveria.util.Xml2Json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class GetContentFromGZ implements Runnable {

	private String surl = "";

	public GetContentFromGZ(String url) {
		surl = url;
	}

	private void postResult(final String json) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				// Both Dict entries are set before callLua so that the Lua handler can read the
				// url and the result.
				Dict.setString("ContentGZDownloadComplete", "url", surl);
				Dict.setString("ContentGZDownloadComplete", "result", json);

				Sys.callLua("NativeEvent.onContentGZDownloadComplete");
			}
		};

		AppActivity.getInstance().runOnLuaThread(run);
	}

	public void execute() {
		new Thread(this).start();
	}

	@Override
	public void run() {

		InputStream in = null;
		try {
			URL url = new URL(surl);
			HttpURLConnection uc = (HttpURLConnection) url.openConnection();
			uc.setConnectTimeout(10000);
			uc.setReadTimeout(10000);
			uc.connect();
			in = uc.getInputStream();
			GZIPInputStream gzipInputStream = new GZIPInputStream(in);
			BufferedReader in2 = new BufferedReader(new InputStreamReader(
					gzipInputStream));
			String decodedString;
			StringBuilder data = new StringBuilder();
			// readLine drops line breaks, so the lines are joined with no separator before
			// conversion.
			while ((decodedString = in2.readLine()) != null) {
				Log.d("GetContentFromGZ", decodedString);
				data.append(decodedString);
			}

			postResult(Xml2Json.convert(data.toString()).toString());

		} catch (Exception e) {
			// Any exception posts an empty result, so each run posts exactly one result to Lua.
			postResult("");
			Log.e("GetContentFromGZ", "", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}
}
