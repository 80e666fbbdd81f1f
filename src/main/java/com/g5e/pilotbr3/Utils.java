/*
 * Wraps logging under App.TAG, with debug traces gated by MarketUtils.TRACE and event lines gated
 * by App.LOG_GA. It also holds small device checks and the process-wide full-version flag.
 */
package com.g5e.pilotbr3;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

public class Utils {

	/**
	 * Set only by the billing provider once the store confirmed the unlock.
	 */
	private static boolean fullVersion;

	public static void trace(String msg) {
		if (MarketUtils.TRACE)
			Log.d(App.TAG, msg);
	}

	public static void info(String msg) {
		Log.i(App.TAG, msg);
	}

	public static void error(String msg) {
		Log.e(App.TAG, msg);
	}

	public static void error(String msg, Throwable e) {
		Log.e(App.TAG, msg, e);
	}

	public static void traceLog(String event, String message, int value) {
		if (App.LOG_GA)
			Log.i(App.TAG, event + ": " + message + " (" + value + ")");
	}

	public static void traceFreeMemory() {
		Runtime runtime = Runtime.getRuntime();
		// Both figures are bytes divided by 1024, so 2097152 free bytes print as 2048 KB.
		trace("free memory: " + runtime.freeMemory() / 1024 + " of " + runtime.totalMemory() / 1024 + " KB");
	}

	public static String getPackageName() {
		return App.sActivity.getPackageName();
	}

	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public static boolean isNook() {
		// The literal comes first, so a null MANUFACTURER gives false rather than an exception;
		// case is ignored.
		return "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isAmazon() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isFullVersion() {
		return fullVersion;
	}

	/**
	 * The flag is static, so it outlives an activity and stays until it is set again.
	 */
	public static void setFullVersion(boolean value) {
		fullVersion = value;
	}

	public static void rateComplete(String link) {
		trace("rateComplete: " + link);
	}
}
