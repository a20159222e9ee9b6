/*
 * Keeps the live download tasks in a static map keyed by URL. It stores each URL's expected file
 * size in SharedPreferences and derives status and progress by comparing that size with the length
 * of the partial file in the download directory. Launching a task registers a connectivity
 * receiver. Deleting or finishing tasks unregisters it once the map becomes empty. The singleton
 * is built lazily from the AppActivity instance, and the static pause and resume methods return at
 * once until it exists.
 */
package com.lanveria.net;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.lordland.sina.AppGame;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SourceDownloadManager {
	public static final String TAG = SourceDownloadManager.class
			.getSimpleName();
	
	public static final int DOWNLOAD_STATUS_NOT_STARTED = 0;

	public static final int DOWNLOAD_STATUS_DOWNLOADING = 1;
	public static final int DOWNLOAD_STATUS_PAUSED = 2;
	public static final int DOWNLOAD_STATUS_FINISHED = 3;
	private static final String SHARED_PREFERENCE_NAME = SourceDownloadManager.TAG;
	private Context mContext;
	

	/**
	 * Static and shared by every caller. Because launch refuses a URL that is already a key, there
	 * is at most one live task per URL.
	 */
	private static HashMap<String, SourceDownloadTask> mAliveTaskMap = new HashMap<String, SourceDownloadTask>();
	/**
	 * 单实例
	 */
	private static SourceDownloadManager sInstance = null;
	
	//临时存放下载文件的文件夹
	  private static final String DOWNLOAD_DIR = "download";
	  
	private String getFileNameFromUrl(String url) {
		return SourceDownloadTask.getFileNameFromUrl(url);
	}

	public static SourceDownloadManager getInstance() {
		if (sInstance == null) {
			sInstance = new SourceDownloadManager(AppActivity.getInstance());
		}
		return sInstance;
	}

	/**
	 * Stops every live task and removes each entry through the iterator, which avoids a
	 * ConcurrentModificationException while looping. The network receiver is left registered.
	 */
	public static void pauseDownloadTask() {
		if(sInstance == null){
			return;
		}
		Set<String> keys=mAliveTaskMap.keySet();
		for (Iterator it = keys.iterator(); it.hasNext();) {
			String key = (String) it.next();
			System.out.println("key:"+key);
			SourceDownloadTask task = mAliveTaskMap.get(key);
			if (task != null) {
				task.stop();
				it.remove();
			}
		}
	}
	
	private NetWorkStateReceiver receiver;

	/**
	 * The receiver field doubles as the registration flag, so repeated launches register only
	 * once.
	 */
	private void registNetworkReceiver() {

		if (receiver == null) {
			receiver = new NetWorkStateReceiver();

			// 注册intentFilter
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			if (AppActivity.getInstance() != null) {

				AppActivity.getInstance().registerReceiver(receiver,
						intentFilter);
			}
		}
	}

	public static void resumeDownloadTask() {

		if (sInstance == null) {
			return;
		}

	}

	/**
	 * Clearing the field lets the next launch register a fresh receiver.
	 */
	private void unregistNetworkReceiver() {
		if (receiver != null) {

			AppActivity.getInstance().unregisterReceiver(receiver);
			receiver = null;
		}
	}

	public static abstract class SourceDownloadEventListener {

		abstract public void onStart(String url, String taskInfo);

		abstract public void onProgressUpdate(String url, int progress,
				String data);

		abstract public void onPause(String url, String taskInfo);

		abstract public void onFinish(String url, String path, String md5);

		abstract public void onError(String url, int errorCode,
				String errorTips);
	}

	private SourceDownloadManager(Context context) {
		mContext = context;
	}

	/**
	 * Always returns true. It also deletes the partial file and the stored size, so
	 * queryDownloadStatus afterwards reports NOT_STARTED.
	 */
	public boolean deleteDownloadTask(String url) {
		SourceDownloadTask task = mAliveTaskMap.remove(url);
		if (task != null) {
			task.stop();
		}
		if (mAliveTaskMap.isEmpty()) {
			this.unregistNetworkReceiver();
		}
		String fileName = getFileNameFromUrl(url);
		File file = new File(getDownloadDir()+ "/" + fileName);
		file.delete();
		SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(url);
		editor.commit();
		return true;
	}

	/**
	 * Returns null when external storage is unavailable. Otherwise it resolves to a "download"
	 * directory beside mImagePath and creates it on first use.
	 */
	public String getDownloadDir() {
		if (mContext.getExternalFilesDir(null) == null) {
			return null;
		}
		String dir = AppGame.getInstance().mImagePath + "/../download/";
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return dir;
	}

	public boolean launchNewDownloadTask(String url,
			SourceDownloadEventListener listener, String LocalFileName) {
		// Returns false when a task for the URL is already live. In that case the receiver is not
		// registered and no listener is attached.
		if (mAliveTaskMap.get(url) != null) {
			// 下载任务已经存在,不创建新任务
			return false;
		}
		this.registNetworkReceiver();

		SourceDownloadTask task = new SourceDownloadTask();

		task.execute(url, listener, LocalFileName);

		mAliveTaskMap.put(url, task);

		return true;
	}

	/**
	 * The identity check keeps a finishing older task from removing a newer task stored under the
	 * same URL.
	 */
	protected void onDownloadTaskFinish(String url, SourceDownloadTask task) {
		if (mAliveTaskMap.get(url) == task) mAliveTaskMap.remove(url);
		if (mAliveTaskMap.isEmpty()) {
			this.unregistNetworkReceiver();
		}
	}

	/**
	 * 仅在尚未记录时保存文件大小
	 */
	protected void onFileSize(String url, long fileSize) {
		SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// A stored zero means no size was recorded, so only the first reported size is kept. The
		// long is narrowed to int before storing.
		int oldValue = sp.getInt(url, 0);
		if (oldValue != 0) {
			return;
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(url, (int) fileSize);
		editor.commit();
	}

	/**
	 * Stops and forgets a single task without unregistering the receiver. Returns false when no
	 * task is live for the URL.
	 */
	public boolean pauseDownloadTask(String url) {

		SourceDownloadTask task = mAliveTaskMap.get(url);
		if (task != null) {
			task.stop();
			mAliveTaskMap.remove(url);
			return true;
		}

		return false;
	}

	/**
	 * @param url
	 * @return 已下载的进度，0-100
	 */
	public int queryDownloadProgress(String url) {
		int progress = 0;
		int status = queryDownloadStatus(url);
		if (status == DOWNLOAD_STATUS_NOT_STARTED) {
			return 0;
		}
		SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		long fileSize = sp.getInt(url, 0);
		if (fileSize == 0) { // 文件大小为0，只可能是文件从未下载过
			return progress;
		}
		long downloadedDize = queryDownloadedLength(url);
		// Progress is integer-truncated. For example, with 2000 bytes expected and 500 downloaded,
		// 500*100/2000 gives 50.
		progress = (int) ((downloadedDize * 100) / fileSize);
		return progress;
	}

	public int queryDownloadStatus(String url) {

		SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// A missing size deletes any leftover file and gives NOT_STARTED. A matching length gives
		// FINISHED, and any other length gives PAUSED, even while a task is running. DOWNLOADING
		// is never returned here.
		long fileSize = sp.getInt(url, 0);
		
		long downloadedDize = getInstance().queryDownloadedLength(url);

		if (fileSize == 0) { // 文件大小为0，只可能是文件从未下载过
			String fileName = getFileNameFromUrl(url);
			File file = new File(this.getDownloadDir()+ "/" + fileName);
			file.delete();
			return DOWNLOAD_STATUS_NOT_STARTED;
		}
		if (fileSize == downloadedDize) {
			return DOWNLOAD_STATUS_FINISHED;
		}
		return DOWNLOAD_STATUS_PAUSED;
	}

	protected long queryDownloadedLength(String url) {
		String fileName = getFileNameFromUrl(url);
		File file = new File(getDownloadDir()+ "/" + fileName);
		// A file that was never created counts as zero bytes downloaded.
		if (!file.exists()) {
			return 0;
		}
		long length = file.length();
		return length;
	}

	public boolean resumeDownloadTask(String url,
			SourceDownloadEventListener listener, String LocalFileName) {

		// Resuming is the same as launching, so a URL that is already live returns false here too.
		return launchNewDownloadTask(url, listener, LocalFileName);

	}
}
