/*
 * Turns a Throwable into plain strings for crash reports: the full stack trace in a map, the
 * cause, and the message.
 */
package com.pelvador.crash.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class CrashUtils {
	public static final String K_CRASH = "k_crash";
	public static final String K_TAG = "k_tag";
	public static final String TYPE_NONVHALL = "nonvhall";
	
	/**
	 * 捕获Crash信息
	 */
	public static Map<String, String> dumpCrashInfo(Throwable ex) {
		Map<String, String> resultMap = new HashMap<String, String>();
		String stackTrace = null;
		// A null throwable yields an empty map, not null.
		if (null != ex) {
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			ex.setStackTrace(ex.getStackTrace());
			ex.printStackTrace(printWriter);
			printWriter.close();
			stackTrace = result.toString();
			
			// Traces that never mention "com.pelvador" are logged and tagged TYPE_NONVHALL. The full
			// trace goes under K_CRASH either way.
			if (!stackTrace.contains("com.pelvador")) {
				VLog.d(stackTrace);
				resultMap.put(K_TAG, TYPE_NONVHALL);
			}
			
		}
		
		if (null != stackTrace) {
			resultMap.put(K_CRASH, stackTrace);
		}
		
		return resultMap;
	}
	
	public static String dumpCrashCause(Throwable ex) {
		String result = null;
		if (null != ex) {
			// Only the direct cause is read; a throwable with no cause gets a fixed marker string,
			// and a null throwable gives null.
			Throwable innerT = ex.getCause();
			if (null != innerT) {
				result = innerT.toString();
			}else {
				result = "Non-Chained Exception[pelvador tips]";
			}
		}
		
		return result;
	}
	
	public static String dumpCrashMessage(Throwable ex) {
		String result = null;
		if (null != ex) {
			// Null either when ex is null or when the throwable carries no message.
			result = ex.getMessage();
		}
		return result;
	}
}
