package com.tutk.Logger;

import android.util.Log;

/**
 * Logger of the camera library (com.tutk.IOTC), which logs through android.util.Log because it does
 * not depend on the app's Debug_Log.
 */
public class Glog {
	public static void I(String tag, String msg) {
		Log.i(tag, msg);
	}
}
