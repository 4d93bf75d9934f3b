package com.tutk.kalay;

import android.util.Log;

/**
 * The app's log: messages reach android.util.Log only while isDebug is set (InitCamActivity sets
 * it at start, ChannelViewActivity follows the device's debug mode).
 */
public class Debug_Log {

	public static boolean isDebug = false;

	public static void i(String tag, String msg) {
		if (isDebug)
			Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (isDebug)
			Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (isDebug)
			Log.e(tag, msg);
	}
}
