package com.pelvador.crash.utils;

import android.util.Log;

import com.pelvador.crash.VHCrashHandler;

/**
 * Logs under VHCrashHandler.TAG. d() logs only while the handler exists in debug mode.
 */
public class VLog {
	public static void e(String msg) {
		Log.e(VHCrashHandler.TAG, msg);
	}

	public static void d(String msg) {
		VHCrashHandler handler = VHCrashHandler.share();
		if (null != handler && handler.debug) {
			Log.d(VHCrashHandler.TAG, msg);
		}
	}
}
