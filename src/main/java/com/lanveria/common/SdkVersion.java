/*
 * Parses and caches the platform API level from Build.VERSION.SDK; Above16 reports whether it
 * exceeds 4.
 */
package com.lanveria.common;

import android.os.Build;

public class SdkVersion {
	private static int sdkVersion;

	public static boolean Above16() {
		return getSdkVersion() > 4;
	}

	public static int getSdkVersion() {
		if (sdkVersion == 0) {
			sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		}
		return sdkVersion;
	}
}
