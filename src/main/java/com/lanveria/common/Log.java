/*
 * Static Android logging front end. Each call first checks one level bit in the shared debug_level
 * mask, and most numbered overloads also check a level against num. The message is then stamped by
 * one of the catInfo variants with the shared sequence counter and thread id, and passed to
 * android.util.Log under a tag taken from the caller's class name or given directly. init must run
 * first, since until then the mask is 0 and every call returns at once. When external storage is
 * mounted, init also prepares a log directory and files.
 */
package com.lanveria.common;

import android.content.Context;
import android.os.Environment;

import com.lanveria.engine.made.SystemInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Log {

	/**
	 * Each level is a separate bit, so tests like (debug_level & LOG_LEVEL_DEBUG) pick out one
	 * level.
	 */
	public static final int LOG_LEVEL_VERBOSE = 1 << 0;
	
	public static final int LOG_LEVEL_ERROR = 1 << 1;
	
	public static final int LOG_LEVEL_INFO = 1 << 2;
	
	public static final int LOG_LEVEL_DEBUG = 1 << 3;
	
	public static final int LOG_LEVEL_WARNING = 1 << 4;
	
	/**
	 * Union of all five bits, 1|2|4|8|16 = 31; init sets this whenever logging is enabled at all.
	 */
	public static final int LOG_LEVEL_ALL = LOG_LEVEL_VERBOSE |
			LOG_LEVEL_ERROR | LOG_LEVEL_INFO | LOG_LEVEL_DEBUG
			| LOG_LEVEL_WARNING;
	
	/**
	 * Only 0 or LOG_LEVEL_ALL are ever assigned in the shown code, so levels are enabled all
	 * together or not at all.
	 */
	private static int debug_level = 0;

	/**
	 * Set by init to the main log file path, or to the bare log path when no storage is mounted.
	 */
	private static String fullPath;

	private static final String DOT = ".";

	/**
	 * Exclusive upper bound for the level argument of the numbered overloads, and the count of
	 * numbered files created by init; stays 0 until init gets a nonzero fileNum.
	 */
	private static int num = 0;

	private static boolean bSDCard = false;

	private static final String LOG_FILE_EXT = ".txt";

	private static final String LOG_FILE = "log";

	/**
	 * Public and non-final, so changing it before init or getLogPath changes the directory name
	 * under the package folder.
	 */
	public static String LOG_PATH = LOG_FILE;

	private static final String LOG_STRIP = " ";

	/**
	 * Shared by every catInfo variant and advanced once per stamped message; init resets it to 0.
	 */
	private static int sequence = 0;

	public static String catInfo(String msg) {
		// Post-increment stamps the current value and then advances it, e.g. sequence 12 on thread
		// 1 gives "[seq=00000012] [ThreadID=0001] msg".
		return String.format("[seq=%08d] [ThreadID=%04d]", sequence++, Thread
				.currentThread().getId())
				+ LOG_STRIP + msg;
	}

	public static String catInfo(Object... msgs) {
		StringBuilder builder = new StringBuilder();
		builder.append(String.format("[seq=%08d] [ThreadID=%04d]", sequence++,
				Thread.currentThread().getId()));
		builder.append(LOG_STRIP);

		// Every element, including the last, is followed by a space, and a null element becomes
		// "null" through String.valueOf.
		for (Object obj : msgs) {
			builder.append(String.valueOf(obj));
			builder.append(LOG_STRIP);
		}
		return builder.toString();
	}

	public static String catInfoE(String msg, Throwable tr) {
		// Appends whatever Debug.genStackTrace returns for tr after the message.
		return String.format("[seq=%08d] [ThreadID=%04d]", sequence++, Thread
				.currentThread().getId())
				+ LOG_STRIP + msg + LOG_STRIP + Debug.genStackTrace(tr);
	}

	private static void createFile(String path) {
		File lf = new File(path);
		// IOExceptions from creation and writing are swallowed, so a file that cannot be made or
		// written leaves no trace.
		if (!lf.exists()) {
			try {
				lf.createNewFile();
			} catch (IOException e) {
			}
		}
		try {
			// Opened in append mode, so each init adds another separator line rather than
			// truncating earlier content.
			FileOutputStream fos = new FileOutputStream(lf, true);
			fos.write("=============================================\n"
					.getBytes());
			fos.flush();
			fos.close();
		} catch (IOException e) {

		}
	}

	// / debug
	/**
	 * Logs only when -1 <= level < num.
	 */
	public static void d(int level, Object src, String msg) {
		if ((debug_level & LOG_LEVEL_DEBUG) == 0)
			return;

		// With num 3, levels -1, 0, 1 and 2 pass and anything else is dropped; with num 0 only -1
		// would pass.
		if (level < -1 || level >= num)
			return;
		msg = catInfo(msg);
		android.util.Log.d(src.getClass().getName(), msg);
	}

	public static void d(int level, String tag, String msg) {
		if ((debug_level & LOG_LEVEL_DEBUG) == 0)
			return;
		if (level < -1 || level >= num)
			return;
		msg = catInfo(msg);
		android.util.Log.d(tag, msg);
	}

	public static void d(Object src, String msg) {
		if ((debug_level & LOG_LEVEL_DEBUG) == 0)
			return;

		msg = catInfo(msg);
		android.util.Log.d(src.getClass().getName(), msg);
	}

	public static void d(Object src, Object... msgs) {
		if ((debug_level & LOG_LEVEL_DEBUG) == 0)
			return;

		String msg = catInfo(msgs);
		android.util.Log.d(src.getClass().getName(), msg);

	}

	public static void d(String tag, Exception ex) {
		if ((debug_level & LOG_LEVEL_DEBUG) == 0)
			return;
		String msg = catInfo(Debug.genStackTrace(ex));
		android.util.Log.d(tag, msg);
	}

	public static void d(String tag, String msg) {
		if ((debug_level & LOG_LEVEL_DEBUG) == 0)
			return;
		msg = catInfo(msg);
		android.util.Log.d(tag, msg);
	}

	// / error
	public static void e(int level, Object src, Exception ex) {
		if ((debug_level & LOG_LEVEL_ERROR) == 0)
			return;

		if (level < -1 || level >= num)
			return;
		String msg = catInfo(Debug.genStackTrace(ex));
		android.util.Log.e(src.getClass().getName(), msg);

	}

	public static void e(int level, Object src, String msg) {
		if ((debug_level & LOG_LEVEL_ERROR) == 0)
			return;

		if (level < -1 || level >= num)
			return;
		// A fresh Throwable records the stack at this point, so the message carries the call path
		// of the logging caller.
		msg = catInfoE(msg, new Throwable());
		android.util.Log.e(src.getClass().getName(), msg);
	}

	public static void e(int level, String tag, Exception ex) {
		if ((debug_level & LOG_LEVEL_ERROR) == 0)
			return;

		if (level < -1 || level >= num)
			return;
		String msg = catInfo(Debug.genStackTrace(ex));
		android.util.Log.e(tag, msg);
	}

	public static void e(int level, String tag, String msg) {
		if ((debug_level & LOG_LEVEL_ERROR) == 0)
			return;

		if (level < -1 || level >= num)
			return;
		msg = catInfoE(msg, new Throwable());
		android.util.Log.e(tag, msg);
	}

	/**
	 * Logs an empty message without catInfo, so the sequence counter does not advance here.
	 */
	public static void e(Object src) {
		if ((debug_level & LOG_LEVEL_ERROR) == 0)
			return;

		String msg = "";
		android.util.Log.e(src.getClass().getName(), msg);
	}

	public static void e(Object src, Exception ex) {
		if ((debug_level & LOG_LEVEL_ERROR) == 0)
			return;

		String msg = catInfo(Debug.genStackTrace(ex));
		android.util.Log.e(src.getClass().getName(), msg);
	}

	public static void e(Object src, String msg) {
		if ((debug_level & LOG_LEVEL_ERROR) == 0)
			return;

		msg = catInfoE(msg, new Throwable());
		android.util.Log.e(src.getClass().getName(), msg);
	}

	public static void e(Object src, Object... msgs) {
		if ((debug_level & LOG_LEVEL_ERROR) == 0)
			return;

		String msg = catInfo(msgs);
		android.util.Log.e(src.getClass().getName(), msg);
	}

	public static void e(String tag, Exception ex) {
		if ((debug_level & LOG_LEVEL_ERROR) == 0)
			return;

		String msg = catInfo(Debug.genStackTrace(ex));
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg) {
		if ((debug_level & LOG_LEVEL_ERROR) == 0)
			return;

		msg = catInfoE(msg, new Throwable());
		android.util.Log.e(tag, msg);
	}

	public static void f(String id, String msg) {
		// Nothing is written anywhere; when the warning bit is set the call only advances sequence
		// through catInfo.
		if ((debug_level & LOG_LEVEL_WARNING) == 0) {
			return;
		}

		// result is discarded; only the sequence counter advances
		catInfo(msg);
	}

	public static String getLogPath(String packageName) {
		// The base directory comes from SystemInfo.getOuterStoragePath, and LOG_PATH is added
		// under the package folder.
		return SystemInfo.getOuterStoragePath() + File.separator + packageName
				+ File.separator + LOG_PATH;
	}

	// / info
	public static void i(int level, Object src, String msg) {
		if ((debug_level & LOG_LEVEL_INFO) == 0)
			return;

		if (level < -1 || level >= num)
			return;
		msg = catInfo(msg);
		android.util.Log.i(src.getClass().getName(), msg);
	}

	public static void i(int level, String tag, String msg) {
		if ((debug_level & LOG_LEVEL_INFO) == 0)
			return;

		if (level < -1 || level >= num)
			return;
		msg = catInfo(msg);
		android.util.Log.i(tag, msg);
	}

	public static void i(Object obj) {
		// Null is rejected before the level check, and a non-null obj goes through the varargs
		// catInfo, so the output ends with a space.
		if (null == obj) {
			return;
		}
		if ((debug_level & LOG_LEVEL_INFO) == 0)
			return;

		android.util.Log.i("sysout", catInfo(obj).toString());
	}

	public static void i(Object src, String msg) {
		if ((debug_level & LOG_LEVEL_INFO) == 0)
			return;

		msg = catInfo(msg);
		android.util.Log.i(src.getClass().getName(), msg);
	}

	public static void i(Object src, Object... msgs) {
		if ((debug_level & LOG_LEVEL_INFO) == 0)
			return;

		String msg = catInfo(msgs);
		android.util.Log.i(src.getClass().getName(), msg);
	}

	public static void i(String tag, Exception ex) {
		if ((debug_level & LOG_LEVEL_INFO) == 0)
			return;

		String msg = catInfo(Debug.genStackTrace(ex));
		android.util.Log.i(tag, msg);
	}

	public static void i(String tag, String msg) {
		if ((debug_level & LOG_LEVEL_INFO) == 0)
			return;
		msg = catInfo(msg);
		android.util.Log.i(tag, msg);
	}

	public static void init(Context context, int fileNum) {
		// Any nonzero fileNum, even a negative one, enables every level; zero disables logging and
		// returns before num, sequence or paths are touched.
		debug_level = fileNum == 0 ? 0:LOG_LEVEL_ALL;
		if(debug_level == 0){
			return;
		}
		sequence = 0;
		num = fileNum;
		// Refreshes bSDCard, which decides whether files are created below.
		testSDCard();
		if (bSDCard) {

			fullPath = getLogPath(context.getApplicationContext()
					.getPackageName());

			File dir = new File(fullPath);
			// Creates the whole directory chain so that createFile can create files in it.
			dir.mkdirs();

			fullPath = fullPath + File.separator + LOG_FILE + LOG_FILE_EXT;

			createFile(fullPath);
			// With fileNum 2 this creates log.txt, log.txt.0 and log.txt.1, each given one
			// separator line; a negative num creates only log.txt.
			for (int i = 0; i < num; i++) {
				createFile(fullPath + DOT + i);
			}
		} else {
			// Without mounted storage no directory or file is created and the path ends in "log"
			// without the extension.
			fullPath = getLogPath(context.getApplicationContext()
					.getPackageName()) + File.separator + LOG_FILE;
		}

	}

	public static boolean testSDCard() {
		// Reset first so that an unmounted state clears a true result from an earlier call.
		bSDCard = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			bSDCard = true;
		}
		return bSDCard;
	}

	// / verbose
	public static void v(int level, Object src, String msg) {
		if ((debug_level & LOG_LEVEL_VERBOSE) == 0)
			return;

		if (level < -1 || level >= num)
			return;
		msg = catInfo(msg);
		android.util.Log.v(src.getClass().getName(), msg);
	}

	public static void v(int level, String tag, String msg) {
		if ((debug_level & LOG_LEVEL_VERBOSE) == 0)
			return;
		if (level < -1 || level >= num)
			return;
		msg = catInfo(msg);
		android.util.Log.v(tag, msg);
	}

	public static void v(Object src, String msg) {
		if ((debug_level & LOG_LEVEL_VERBOSE) == 0)
			return;
		msg = catInfo(msg);
		android.util.Log.v(src.getClass().getName(), msg);
	}

	public static void v(Object src, Object... msgs) {
		if ((debug_level & LOG_LEVEL_VERBOSE) == 0)
			return;

		String msg = catInfo(msgs);
		android.util.Log.v(src.getClass().getName(), msg);
	}

	public static void v(String tag, Exception ex) {
		if ((debug_level & LOG_LEVEL_VERBOSE) == 0)
			return;
		String msg = catInfo(Debug.genStackTrace(ex));
		android.util.Log.v(tag, msg);
	}

	public static void v(String tag, String msg) {
		if ((debug_level & LOG_LEVEL_VERBOSE) == 0)
			return;

		msg = catInfo(msg);
		android.util.Log.v(tag, msg);
	}

	// / warning
	public static void w(int tagNum, Object src, String msg) {
		if ((debug_level & LOG_LEVEL_WARNING) == 0) {
			return;
		}

		// Same -1 <= tagNum < num window as the level checks of the other numbered overloads.
		if (tagNum < -1 || tagNum >= num) {
			return;
		}

		msg = catInfo(msg);
		android.util.Log.w(src.getClass().getName(), msg);
	}

	public static void w(int tagNum, String tagStr, String msg) {
		if ((debug_level & LOG_LEVEL_WARNING) == 0) {
			return;
		}

		if (tagNum < -1 || tagNum >= num) {
			return;
		}

		msg = catInfo(msg);
		android.util.Log.w(tagStr, msg);
	}

	public static void w(Object src, String msg) {
		if ((debug_level & LOG_LEVEL_WARNING) == 0) {
			return;
		}

		msg = catInfo(msg);
		android.util.Log.w(src.getClass().getName(), msg);
	}

	public static void w(Object src, Object... msgs) {
		if ((debug_level & LOG_LEVEL_WARNING) == 0) {
			return;
		}

		String msg = catInfo(msgs);
		android.util.Log.w(src.getClass().getName(), msg);
	}

	public static void w(String tag, Exception ex) {
		if ((debug_level & LOG_LEVEL_WARNING) == 0) {
			return;
		}

		String msg = catInfo(Debug.genStackTrace(ex));
		android.util.Log.w(tag, msg);
	}

	public static void w(String tag, String msg) {
		if ((debug_level & LOG_LEVEL_WARNING) == 0) {
			return;
		}

		msg = catInfo(msg);
		android.util.Log.w(tag, msg);
	}

}
