/*
 * Counts how often each distinct crash text has been seen and rejects a crash once its count
 * passes a threshold. analyse hashes the text into a fingerprint, ifExceedsThreshold bumps a
 * per-fingerprint counter kept in the "fingerprint" preferences, and an IllegalAccessException
 * carrying EX_THRESHOLD signals the overflow, which callers can recognise with isThresholdEx.
 */
package com.pelvador.crash.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CrashAnalyzer {
	public static final String EX_THRESHOLD = "fingerprint exceeds threshold";
	private static final String CACHE_NAME = "fingerprint";
	private static String[] TAGS_STREAMMEDIA = {
			"com.pelvador.dispatchswitch",
			"com.pelvador.jni",
			"com.pelvador.vhalllivenative",
			"org.vhwebrtc",
			"org.webrtc",
			"com.pelvador.vhallrtc"
	};
	
	/**
	 * Crash 分析器 
	 * */
	public static void analyse(Context context, int threshold, String ex) throws IllegalAccessException {
		if (null == context) return;
		// A threshold of 0 turns the check off, and no counter is touched.
		if (0 == threshold) return;
		String fingerPrint = exToHex(ex);
		if (null != fingerPrint) {
			if (ifExceedsThreshold(context, fingerPrint, threshold)) {
				 throw new IllegalAccessException(EX_THRESHOLD);
			}
		}
	}
	
	public static boolean isThresholdEx(String ex) {
		return TextUtils.equals(EX_THRESHOLD, ex);
	}
	
	public static boolean isFromStreamMedia(String ex) {
		if (null == ex) return false;
		for (String pkgTag: TAGS_STREAMMEDIA) {
			if (ex.contains(pkgTag)) {
				return true;
			}
		}
		
		return false;
	}
	
	/************************************** 私有方法 ********************************************/
	private static String exToHex(String ex) {
		// Spaces are dropped before hashing, so texts that differ only in spaces share one
		// fingerprint.
		ex = ex.replace(" ", "");
		String hexResult = null;
		try {
			byte[] result = MessageDigest.getInstance("MD5").digest(ex.getBytes());
			StringBuffer stringBuffer = new StringBuffer();
			
			for (byte tempByte: result) {
				// Masking with 0xFF turns a byte of -1 into 255 ("ff"), and the padding turns 10
				// into "0a", so each byte gives two characters and the result is 32 uppercase hex
				// digits.
				String str = Integer.toHexString(tempByte & 0xFF);
				if (1 == str.length()) {
					str = '0' + str;
				}
				stringBuffer.append(str);
			}
			hexResult = stringBuffer.toString().toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return hexResult;
	}
	
	@SuppressLint("ApplySharedPref")
	private static boolean ifExceedsThreshold(Context context, String exHex, int threshold) {
		int hits = CacherManager.getInstance(context).getCacher(CACHE_NAME).getInt(exHex, 0);
		hits += 1;
		incHits(context, exHex, hits);
		// With threshold 3 the stored count goes 1, 2, 3, 4, and only the fourth and later
		// occurrences return true.
		return hits > threshold;
		
	}
	
	private static void incHits(Context context, String exHex, int hits) {
		CacherManager.getInstance(context).getCacher(CACHE_NAME).putInt(exHex, hits);
	}
}
