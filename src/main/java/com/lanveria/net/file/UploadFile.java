/*
 * Compresses a file on a background task and sends the archive to a server as a
 * multipart/form-data POST, then reads the server's JSON reply. onThreadRun calls Utility.zipFile
 * and then upLoadFileRequest, which writes its outcome into a shared PHPResult. The PHPResult and
 * the zip path are fields of one anonymous task: the worker step writes them, and the two
 * finishing callbacks read them. In PHPResult.code, 0 means the reply flag was 1, -3 means any
 * other flag, and -2 means a missing file, an I/O error or a JSON error.
 */
package com.lanveria.net.file;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import com.lanveria.common.Log;
import com.lanveria.common.thread.OnThreadTask;
import com.lanveria.common.thread.ThreadTask;
import com.lanveria.lordland.sina.LuaCallManager;
import com.lanveria.lordland.sina.Utility;
import com.lanveria.net.http.PHPResult;
import com.lanveria.util.StringUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFile {

	private static final String TAG = "UploadFile";
	private UpFileCallback mCallback;

	/**
	 * 添加参数
	 */
	private static final String addParam(String key, String value, String head,
			String big, String tail) {
		// Builds one text part of the multipart body. For example, head "--", big "*****", tail
		// "\r\n", key "api" and value "v" give "--*****\r\nContent-Disposition: form-data;
		// name=\"api\"\r\n\r\nv\r\n". The doubled tail is the blank line that separates the part
		// headers from the value.
		StringBuilder sb = new StringBuilder();
		sb.append(head);
		sb.append(big);
		sb.append(tail);
		sb.append("Content-Disposition: form-data; name=\"");
		sb.append(key);
		sb.append("\"");
		sb.append(tail);
		sb.append(tail);
		sb.append(value);
		sb.append(tail);
		return sb.toString();
	}

	public static final String METHOD_VISITOR_UPLOADICON = "other#upcrashfile";

	/**
	 * 男
	 */
	public static final int SEX_MAIL = 0;
	/**
	 * 女
	 */
	public static final int SEX_FEMAIL = 1;
	/**
	 * 保密
	 */
	public static final int SEX_SECRET = 2;

	private String getPath(Activity activity, Uri uri) {
		if (uri == null) {
			Log.e("" + this, "null uri!");
			return null;
		}

		String[] projection = { Media.DATA };
		@SuppressWarnings("deprecation")
		Cursor cursor = activity.managedQuery(uri, projection,
				null, null, null);
		if (cursor == null) {
			String url = uri.toString();
			Log.d(TAG, "uri = " + url);
			String url2 = url.replace("file://", "");
			Log.d(TAG, "uri2 = " + url2);
			return url2;
		}

		int column_index = cursor.getColumnIndexOrThrow(Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Returns false for a missing path or a directory. A true result means delete() was called on
	 * an existing regular file, not that the delete succeeded.
	 */
	public boolean deleteFile(String d) {
		File deleteFile = new File(d);
		if (deleteFile.isFile() && deleteFile.exists()) {
			deleteFile.delete();
			return true;
		}
		return false;
	}

	public void onThreadRun(final Activity ctx, final String filepath,
			final String api, final String url) {
		// ThreadTask.start receives the anonymous task whose fields carry state from its worker
		// step to its finishing callbacks.
		ThreadTask.start(ctx, "", false, new OnThreadTask() {
			PHPResult result = new PHPResult();
			String zipFilePath = "";

			@Override
			public void onAfterUIRun() {

				Log.i("result.code", "result.code:" + result.code);
				// Both finishing callbacks delete the temporary zip and report 1 to Lua whatever
				// result.code holds. If zipping never assigned zipFilePath, its initial empty path
				// is not a file, so nothing is deleted.
				deleteFile(zipFilePath);
				LuaCallManager.onDumpFileUpload(1);
			}

			@Override
			public void onThreadRun() {
				// The zipped copy is the file that gets sent, not the original at filepath.
				zipFilePath = Utility.zipFile(filepath);
				Log.i("uploadPhoto", "开始上传  onThreadRun");
				Log.i("uploadPhoto", "开始上传" + filepath);
				Log.i("uploadPhoto", "filePathZip = " + zipFilePath + ", url = "
						+ url + ", api = " + api);
				upLoadFileRequest(zipFilePath, url, api, result);
			}

			@Override
			public void onUIBackPressed() {
				Log.i("result.code", "result.code:" + result.code);
				deleteFile(zipFilePath);
				LuaCallManager.onDumpFileUpload(1);
			}
		});
	}

	public void setCallback(UpFileCallback c) {
		mCallback = c;
	}

	public interface UpFileCallback {
		public void onFailed();

		public void onSuccessed(String aa);
	}

	public boolean upLoadFileRequest(String fileAbsolutePath, String url,
			String api, PHPResult phpResult) {
		// The part filename is the text after the last "/", so "/data/x/dump.zip" gives
		// "dump.zip". A path with no "/" skips the upload and returns false without setting
		// phpResult.code.
		int last = fileAbsolutePath.lastIndexOf("/");
		if (last != -1) {
			String filename = fileAbsolutePath.substring(last + 1);
			FileInputStream fileInputStream = null;
			DataOutputStream dataOutputStream = null;
			HttpURLConnection httpURLConnection;
			try {
				try {
					File mUploadFile = new File(fileAbsolutePath);
					Log.i(TAG, "将要上传的文件：" + mUploadFile.getAbsolutePath());
					fileInputStream = new FileInputStream(mUploadFile);
					Log.i(TAG, "获得文件输入流成功，文件大小："
							+ fileInputStream.available());
				} catch (FileNotFoundException e) {
					Log.e(TAG, "[FileNotFoundException]");
					// A missing file is reported with the same -2 code as network failures.
					phpResult.code = -2;
					return false;
				}
				Log.i(TAG, "请求url:" + url);
				java.net.URL mURL = new java.net.URL(url);
				httpURLConnection = (HttpURLConnection) mURL
						.openConnection();
				// Connecting and reading each time out after 10 seconds.
				httpURLConnection.setConnectTimeout(10000);
				httpURLConnection.setReadTimeout(10000);
				// 参数设置
				// 是否允许输入流，表示本次连接是从服务器获取输入流数据
				httpURLConnection.setDoInput(true);
				// 是否允许输出流，表示本次连接输从客户端输出数据到服务器
				httpURLConnection.setDoOutput(true);
				// 是否使用缓存
				httpURLConnection.setUseCaches(false);
				// 请求方式为POST
				httpURLConnection.setRequestMethod("POST");
				// 请求头,保持连接不断
				httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
				// POST请求方式上传文件
				httpURLConnection.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + "*****");

				// The boundary "*****" in the Content-Type header must match the "--*****" part
				// delimiters and the closing "--*****--" written below. Otherwise the server
				// cannot split the parts.
				dataOutputStream = new DataOutputStream(
						httpURLConnection.getOutputStream());
				// 上传发送请求报文
				String string = StringUtil.nonAsciiToUnicode(api);
				Log.i(TAG, "参数：" + string);
				String crashfile = addParam("api", string, "--",
						"*****", "\r\n");
				Log.i(TAG, "crashfile = " + crashfile);
				// writeBytes keeps only the low byte of each char, which is why api went through
				// nonAsciiToUnicode first.
				dataOutputStream.writeBytes(crashfile);

				// file(文件)数据规范的最后一项内容
				dataOutputStream.writeBytes("--" + "*****" + "\r\n");
				// The file part's headers, under the form field name "crashfile". The bare "\r\n"
				// that follows ends the headers before the raw bytes.
				dataOutputStream
						.writeBytes("Content-Disposition: form-data; name=\"crashfile\";"
								+ "filename=\""
								+ filename
								+ "\""
								+ "\r\n"
								+ "Content-Type: image/png"
								+ "\r\n"
								+ "Content-Transfer-Encoding: binary" + "\r\n");
				dataOutputStream.writeBytes("\r\n");

				// 获取可读字节数
				int bytesAvailable = fileInputStream.available();
				// The copy buffer is min(available, 1 MiB). A 3,500,000-byte file gets a
				// 1,048,576-byte buffer, filled repeatedly until read returns 0 or -1. An empty
				// file gives a zero-length buffer and an empty file part.
				Log.i(TAG, "文件大小：" + bytesAvailable);
				// 设置读入缓冲大小
				int maxBufferSize = 1024 * 1024;
				// 设置最小字节缓冲数组
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				// 以最小字节缓冲数组为大小，作为缓冲数组的大小
				byte[] buffer = new byte[bufferSize];

				// 读取数据
				int length = fileInputStream.read(buffer, 0, bufferSize);

				// 判定是否读完
				while (length > 0) {
					// 向服务器写入数据
					dataOutputStream.write(buffer, 0, length);
					// 重新获取可读字节数
					bytesAvailable = fileInputStream.available();
					// 继续设置最小字节数组
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					// 继续读取数据
					length = fileInputStream.read(buffer, 0, bufferSize);
				}
				// 给数据加上文件结尾分割符
				dataOutputStream.writeBytes("\r\n");
				// 这部分为文件数据之后的结尾内容，表示请求数据的结尾
				dataOutputStream
						.writeBytes("--" + "*****" + "--" + "\r\n");

				// 关闭流
				fileInputStream.close();
				// 糅合传送
				dataOutputStream.flush();
				// 数据传送完成
				dataOutputStream.close();
				Log.i(TAG, "往服务器写数据完成");

			} catch (MalformedURLException e) {
				phpResult.code = -2;
				Log.e(TAG, "[MalformedURLException while sending a picture]");
				return false;
			} catch (IOException e) {
				phpResult.code = -2;
				Log.e(TAG, "[IOException while sending a picture]");
				return false;
			} finally {
				// These quiet closes run on every path out of the write phase, including the early
				// returns and after the explicit closes above.
				Utility.closeQuietly(fileInputStream);
				Utility.closeQuietly(dataOutputStream);
			}

			try {
				// A status other than 200 falls through to return false and leaves phpResult.code
				// unchanged.
				int code = httpURLConnection.getResponseCode();
				BufferedReader reader;
				String line;
				StringBuilder result = new StringBuilder();
				Log.i(TAG, "上传头像，服务器返回：" + code);

				if (code == HttpURLConnection.HTTP_OK) {
					InputStream in = httpURLConnection.getInputStream();
					reader = new BufferedReader(new InputStreamReader(in));
					while ((line = reader.readLine()) != null) {
						result.append(line);
					}
					reader.close();
					Log.i(TAG, "读数据完成");
					httpURLConnection.disconnect();

					Log.i(TAG, "结果：" + result.toString());

					JSONObject js = new JSONObject(result.toString());
					// The method returns true for both flag outcomes, so callers must check
					// phpResult.code as well as the return value.
					if (js.getInt("flag") == 1) {
						phpResult.code = 0;
					} else {
						phpResult.code = -3;
					}
					phpResult.json = result.toString();
					return true;
				}
			} catch (IOException e) {
				phpResult.code = -2;
			} catch (JSONException e1) {
				phpResult.code = -2;
				e1.printStackTrace();
			} finally {
				httpURLConnection.disconnect();
			}

		}
		return false;
	}
}
