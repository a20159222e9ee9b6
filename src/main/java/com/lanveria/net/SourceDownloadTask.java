/*
 * Downloads one URL into a file in the manager's download directory on a background thread,
 * resuming from the length the manager reports as already stored. doInBackground unpacks the URL,
 * listener and key, derives the file name and runs doDownload. doDownload first opens one
 * connection only to learn the size, then opens a second with a Range request and streams the body
 * into a RandomAccessFile. Progress is published in steps of about 50K and turned into a
 * percentage on the UI thread. stop() clears a flag that the copy loop checks after each chunk,
 * and onPostExecute maps the integer result to listener callbacks before reporting back to the
 * manager.
 */
package com.lanveria.net;

import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.URLUtil;

import com.lanveria.net.SourceDownloadManager.SourceDownloadEventListener;
import com.lanveria.util.UtilTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SourceDownloadTask extends AsyncTask<Object, Long, Integer> {

	public static final String PARAM_TAG_URL = "url";
	public static final String PARAM_TAG_LISTENER = "listener";

	public static final String TAG = SourceDownloadTask.class.getSimpleName();

	/**
	 * Negative codes are failures or the already-complete case, 0 means paused and 1 means
	 * finished; onPostExecute routes each one to a listener callback.
	 */
	private static final int RET_CODE_ALREADY_DONE = -1;

	private static final int RET_CODE_OTHER_ERROR = -2;

	private static final int RET_CODE_NO_SDCARD = -3;

	private static final int RET_CODE_FILE_IO_ERROR = -4;

	private static final int RET_CODE_NETWORK_ERROR = -5;

	private static final int RET_CODE_PAUSED = 0;

	private static final int RET_CODE_FINISHED = 1;

	private static final int RECONNECT_TIMEOUT = 6000;

	// 延时回调onProgressUpdate的阈值
	private static final int NOTIFY_LISTENER_THRESHOLD = 1024 * 50;// 50K

	private String mFileName;
	private String mUrl;
	/**
	 * Cleared by stop() from another thread and read in the copy loop, both under synchronized
	 * (this).
	 */
	private boolean mContinuable = true;

	private long mFileSize = 0;

	private SourceDownloadEventListener mSourceDownloadEventListener;
	private int mStep = 0;
	private String key = "";

	private long mDownloadedBytes = 0;
	
	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		if(mFileSize!=0){
			// Multiplying before dividing keeps small fractions from truncating to 0, e.g. 25600
			// of 102400 bytes gives 2560000 / 102400 = 25.
			int progress=(int) (values[0]*100/mFileSize);
			if(mSourceDownloadEventListener!=null)
				mSourceDownloadEventListener.onProgressUpdate(mUrl, progress,key);
		}
	}

	public void stop() {
		synchronized (this) {
			mContinuable = false;
		}
	}

	/**
	 * The name is guessed from the URL, and the URL's MD5 encoding is the fallback when the guess
	 * is null or empty.
	 */
	static String getFileNameFromUrl(String url) {
		String fileName = URLUtil.guessFileName(url, null, null);
		if (null == fileName || fileName.equals("")) {
			fileName = UtilTool.encodeString("MD5", url);
		}
		return fileName;
	}

	// String url, SourceDownloadEventListener listener, String key
	@Override
	protected Integer doInBackground(Object... arg) {
		// These fields are later read on the UI thread by onProgressUpdate and onPostExecute.
		mUrl = (String) arg[0];
		mSourceDownloadEventListener = (SourceDownloadEventListener) arg[1];
		key = (String) arg[2];
		mFileName = getFileNameFromUrl(mUrl);
		return doDownload();
	}

	private int doDownload() {

		HttpURLConnection urlConnection = null;// 创建url连接
		InputStream is = null;// 创建一个输入流
		try {
			urlConnection = (HttpURLConnection) new URL(mUrl)
					.openConnection();
			urlConnection.setConnectTimeout(RECONNECT_TIMEOUT);// 设置网络连接的时间
			urlConnection.setReadTimeout(RECONNECT_TIMEOUT);
			// Asking for the identity encoding keeps Content-Length equal to the raw byte count
			// rather than a compressed length.
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
			urlConnection.setRequestProperty("Range", "bytes=0-");
			urlConnection.connect();// 打开连接

			mFileSize = urlConnection.getContentLength();

			// getContentLength returns -1 when the server sends no length, which is treated as a
			// network error.
			if (mFileSize <= 0) {
				return RET_CODE_NETWORK_ERROR;
			}
			SourceDownloadManager manager = SourceDownloadManager.getInstance();
			if (null != manager) {
				manager.onFileSize(mUrl, mFileSize);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return RET_CODE_NETWORK_ERROR;
		} catch (IOException e) {
			e.printStackTrace();
			return RET_CODE_NETWORK_ERROR;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
				urlConnection = null;
			}
		}

		mDownloadedBytes = 0;
		SourceDownloadManager manager = SourceDownloadManager.getInstance();
		mDownloadedBytes = (int) manager.queryDownloadedLength(mUrl);

		// An equal stored length means the file is complete, and a longer one cannot be resumed.
		if (mFileSize == mDownloadedBytes) {
			return RET_CODE_ALREADY_DONE;
		} else if (mFileSize < mDownloadedBytes) {
			return RET_CODE_OTHER_ERROR;
		}

		if (null != mSourceDownloadEventListener) {
			mSourceDownloadEventListener.onStart(mUrl, key);
		}

		RandomAccessFile bis = null;
		try {
			urlConnection = (HttpURLConnection) new URL(mUrl)
					.openConnection();
			urlConnection.setConnectTimeout(RECONNECT_TIMEOUT);// 设置网络连接的时间
			urlConnection.setReadTimeout(RECONNECT_TIMEOUT);
			// The download resumes at the stored offset, and seek below writes at the same
			// position, so the bytes already on disk are kept. A server that ignores Range answers
			// 200 with the whole file, which is then written from the start.
			urlConnection.setRequestProperty("Range", "bytes="
					+ mDownloadedBytes + "-");
			urlConnection.setDoInput(true);
			urlConnection.connect();// 打开连接

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {

				String fullPathName = SourceDownloadManager.getInstance()
						.getDownloadDir()
						+ "/" + mFileName;

				File file = new File(fullPathName);

				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						return RET_CODE_FILE_IO_ERROR;
					}
				}
				bis = new RandomAccessFile(file, "rw");

				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					mDownloadedBytes = 0;
				}
				bis.seek(mDownloadedBytes);
				byte bb[] = new byte[1024];
				is = urlConnection.getInputStream();
				int len = 0;// 每次读取到的字节数
				// A read returning -1 ends the loop, and a full pass without a pause or error
				// falls through to RET_CODE_FINISHED.
				while ((len = is.read(bb)) > 0) {
					try {
						bis.write(bb, 0, len);
					} catch (IOException e) {
						e.printStackTrace();
						return RET_CODE_FILE_IO_ERROR;
					}
					mDownloadedBytes += len;
					mStep += len;

					if (mStep >= NOTIFY_LISTENER_THRESHOLD) {
						mStep = 0;
						publishProgress(mDownloadedBytes);
					}

					// A pause returns right after the last chunk is written, so the file keeps
					// every byte counted so far and the finally block still closes the file and
					// stream.
					synchronized (this) {
						if (false == mContinuable) {
							return RET_CODE_PAUSED;
						}
					}
				}
				bis.close();
				is.close();
			} else {
				return RET_CODE_NO_SDCARD;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			
			return RET_CODE_OTHER_ERROR;
		} catch (FileNotFoundException e) {
			e.printStackTrace();

			return RET_CODE_FILE_IO_ERROR;
		} catch (IOException e) {
			e.printStackTrace();

			return RET_CODE_NETWORK_ERROR;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			try {
				if (bis != null) {
					bis.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return RET_CODE_FINISHED;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		
		if (null != mSourceDownloadEventListener) {
			// The already-complete case is reported the same way as a finished download, with 100
			// percent followed by onFinish.
			if (RET_CODE_FINISHED == result || RET_CODE_ALREADY_DONE == result) {
				mSourceDownloadEventListener.onProgressUpdate(mUrl,100,key);
				mSourceDownloadEventListener.onFinish(mUrl, mFileName,key);
			} else if (RET_CODE_PAUSED == result) {
				mSourceDownloadEventListener.onPause(mUrl, key);
			} else {
				mSourceDownloadEventListener.onError(mUrl, result, key);
			}
		}

		// The manager is notified after the listener for every result, including pauses and
		// errors.
		SourceDownloadManager.getInstance().onDownloadTaskFinish(mUrl, this);
	}
}
