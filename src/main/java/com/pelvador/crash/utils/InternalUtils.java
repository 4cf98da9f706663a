package com.pelvador.crash.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InternalUtils {
	/**
	 * The name of this process among ActivityManager's running app processes, or null.
	 */
	public static String getCurrentProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = null == am ? null : am.getRunningAppProcesses();
		if (null != processes) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.pid == pid) {
					return info.processName;
				}
			}
		}
		return null;
	}

	public static String getCurrentDate() {
		return format("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 崩溃文件按天存放的目录名
	 */
	public static String getCurrentDay() {
		return format("yyyy-MM-dd");
	}

	/**
	 * The name of one crash log, to the second, so that calls made while one crash is written agree.
	 */
	public static String getSpecialCrashName(Context context) {
		return "crash-" + format("yyyyMMdd-HHmmss") + ".log";
	}

	private static String format(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}
}
