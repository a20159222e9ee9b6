/*
 * Runs the system logcat command as a child process that writes all log output into a new
 * timestamped file under external storage, through a lazily created singleton. startLogcat clears
 * the log buffer and starts recording. rotateLogFile stops the process, rewrites the finished file
 * with a device and app header in front, and starts a new file. With autoRotate set, a one-shot
 * timer calls rotateLogFile, which restarts logcat and with it the timer, so rotation repeats.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class LogcatRecorder {
	
    public boolean autoRotate = false;
	/**
	 * Minutes between rotations; 2 gives a timer delay of 2 × 60 × 1000 = 120000 ms.
	 */
	static private int rotationMinutes = 2;

	private final String logDirectory =
			Environment.getExternalStorageDirectory() + "/GODSDK/logcat/";

	/**
	 * Element 4, the -f output path, is filled in by startLogcat before each launch.
	 */
	private String[] logcatCommand ={"logcat", "-v", "time", "-f", "", "*:V"};

	private final String[] clearCommand ={"logcat", "-c"};

	private Process logcatProcess = null;

	private static LogcatRecorder instance = null;


	private Timer rotationTimer = null;

	private TimerTask rotationTask = null;

	private Context context = null;

	private String packageName;
	private String fileName;

	private LogcatRecorder() {	}
	
	/**
	 * Synchronized and re-checking null, so two threads racing in getInstance still create only
	 * one object.
	 */
	private static synchronized void createInstance() {
		
		if (instance == null)
			instance = new LogcatRecorder();
		
	}

	public static LogcatRecorder getInstance() {
		if (instance == null)
			createInstance();
		return instance;
	}

	private static String currentTimestamp() {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		return sdf.format(new Date());
	}

	private void startTimer() {

		synchronized (LogcatRecorder.class) {
			if (rotationTimer != null)
				rotationTimer.cancel();
			rotationTimer = new Timer();
			rotationTask = new TimerTask() {
				@Override
				public void run() {
					rotateLogFile();
				}
			};

			rotationTimer.schedule(rotationTask, rotationMinutes * 60 * 1000);
		}
	}

	private void cancelTimer() {
		synchronized (LogcatRecorder.class) {
			if (rotationTimer != null) {
				rotationTimer.cancel();
				rotationTimer = null;
			}
			rotationTask = null;
		}
	}

	/**
	 * Order matters here. The process is destroyed before the file is rewritten, so logcat is no
	 * longer appending to it, and the old timer is cancelled before startLogcat schedules a new
	 * one. Recording only restarts once startLogcat has stored a context.
	 */
	public synchronized void rotateLogFile() {
		if (logcatProcess != null) {
			logcatProcess.destroy();
			logcatProcess = null;
		}
		cancelTimer();

		if (prependDeviceInfo()) {
			onRotateDone();
		}

		if (context != null) {
			startLogcat(context);
		}
	}

	private static void onRotateDone() {
	}

	// Rewrites the log file with a device and app info header in front of its content
	private boolean prependDeviceInfo() {

		final File logcatFile = new File(logDirectory + fileName);
		
		if (!logcatFile.exists()) {
			System.out.println("doExtraWork do error,cause logcatFile is not exists.");
			return false;
		}

		String appVersionName = "";
		try {
			// Uses the context and package name stored by startLogcat, so startLogcat must have
			// run first.
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			appVersionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
		}

		try {
			final RandomAccessFile writer = new RandomAccessFile(logcatFile, "rw");
			// The whole file is read into memory, so its length must fit in an int and in the
			// heap.
			final byte[] existing = new byte[(int)logcatFile.length()];
			writer.read(existing);
			writer.seek(0);
			final String deviceInfo =
					"=====================================================\r\nINFOMATION: \r\n"
							+ "\r\nPHONE MODEL: " + Build.MODEL + "\r\nPHONE VERSION: "
							+ Build.VERSION.RELEASE + "\r\nAPP PACKAGE: " + packageName
							+ "\r\nAPP VERSION: " + appVersionName
							+ "\r\n=====================================================\r\n\r\n";
			writer.writeBytes(deviceInfo);
			// writeBytes writes one byte per character, so the string length equals the header's
			// byte count, and the old content goes right after it.
			writer.seek(deviceInfo.length());
			writer.write(existing);
			writer.close();
			System.out.println("doExtraWork do success.");
		} catch (Exception e) {
			System.out.println("doExtraWork exception: " + e.getMessage());
			return false;
		}

		return true;
	}

	public synchronized boolean startLogcat(Context appContext) {
		System.out.println("do startLogCat.");
		// A running process makes this call return success without doing anything, so the same
		// file keeps growing.
		if (logcatProcess != null) {
			System.out.println("Debuger has launch.");
			return true;
		}
		try {
			final File destinationDir = new File(logDirectory);
			if (!destinationDir.exists())
				destinationDir.mkdirs();
		} catch (SecurityException e) {
			return false;
		}
		context = appContext;

		packageName = context.getPackageName();
		fileName = packageName + "_" + currentTimestamp()+"_"+UUID.randomUUID().toString();
		logcatCommand[4] = logDirectory + fileName;

		try {
			// Waiting for the clear to finish keeps old buffered lines out of the new file.
			logcatProcess = Runtime.getRuntime().exec(clearCommand);
			logcatProcess.waitFor();
			logcatProcess = Runtime.getRuntime().exec(logcatCommand);
		} catch (Exception e) {
			logcatProcess = null;
			return false;
		}

		if (autoRotate) {
			startTimer();
		}
		return true;
	}


}
