/*
 * Records app launches and crashes as entries in the "statistic" preferences and later reports
 * them one at a time. Each entry is keyed by the event time in Unix seconds, and a crash adds a
 * companion entry holding the room id. doReport snapshots every entry into the static mAllEvent
 * and mKeySet, then doSingleReport sends the first launch or crash entry and, from the report
 * callback, drops it from the snapshot and calls itself again until no reportable entry is left.
 */
package com.pelvador.crash.utils;

import android.content.Context;

import com.pelvador.crash.VHCrashHandler;
import com.pelvador.logmanager.IReportCallbcak;
import com.pelvador.logmanager.LogReporter;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class StatAnalyzer {
	private static final String STAT_NAME = "statistic";
	
	private static final String K_LAUNCH = "296001";
	private static final String K_CRASH = "296000";
	
	public static final String EVENT_TYPE_LAUNCH = "launch-";
	public static final String EVENT_TYPE_CRASH = "crash-";
	public static final String EVENT_TYPE_CRASH_AID = "crash_aid-";
	
	private static Set<String> mKeySet;
	private static Map<String, ?> mAllEvent;
	/**
	 * 统计App 启动
	 */
	public static void putLaunchEvent(Context context) {
		if (null == context) return;
		
		// Two events in the same second share a key, so the later write replaces the earlier one.
		String nowStr = String.valueOf(System.currentTimeMillis() / 1000);
		CacherManager.getInstance(context.getApplicationContext()).getCacher(STAT_NAME).putString(nowStr, EVENT_TYPE_LAUNCH);
	}
	/**
	 * 统计App Crash
	 */
	public static void putCrashEvent(Context context, String json) {
		if (null == context) return;

		long now = System.currentTimeMillis();
		String nowStr = String.valueOf(now / 1000);
		CacherManager.getInstance(context.getApplicationContext()).getCacher(STAT_NAME).putString(nowStr, EVENT_TYPE_CRASH + json);
		// The companion key is the crash key with the "crash_aid-" prefix, e.g. key 123 gets
		// companion key crash_aid-123, so the reporter can find it from the crash key alone.
		CacherManager.getInstance(context.getApplicationContext()).getCacher(STAT_NAME).putString(makeCrashRoomKey(nowStr), EVENT_TYPE_CRASH_AID + VHCrashHandler.getRoomId());
	}
	
	public static void doReport(Context context, String url) {
		ICacher cacher = CacherManager.getInstance(context.getApplicationContext()).getCacher(STAT_NAME);
		mAllEvent = cacher.getAllEvent();
		mKeySet = mAllEvent.keySet();
		
		doSingleReport(cacher, url);
	}
	
	private static String makeCrashRoomKey(String key) {
		return EVENT_TYPE_CRASH_AID + key;
	}
	
	private static void doSingleReport(final ICacher cacher, final String url) {
		if (null == mKeySet || mKeySet.size() <= 0) return;
		if (null == mAllEvent) return;
		
		String tempKey = null;
		String tempValue = null;
		String kKey = null;
		JSONObject tempExtra = null;
		
		for (String spKey: mKeySet) {
			try {
				tempValue = mAllEvent.get(spKey).toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (null == tempValue) continue;
			// Companion values start with "crash_aid-", which does not match "crash-", so they
			// fall to the else branch and are never sent on their own.
			if (tempValue.equals(EVENT_TYPE_LAUNCH)) {
				kKey = K_LAUNCH;
			}else if (tempValue.startsWith(EVENT_TYPE_CRASH)) {
				kKey = K_CRASH;
				try {
					tempExtra = new JSONObject();
					tempExtra.put("crash", new JSONObject(tempValue.substring(EVENT_TYPE_CRASH.length())));
					String crashAID = null;
					try {
						if (mAllEvent.containsKey(makeCrashRoomKey(spKey))) {
							crashAID = mAllEvent.get(makeCrashRoomKey(spKey)).toString().substring(EVENT_TYPE_CRASH_AID.length());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (null != crashAID) {
						tempExtra.put("aid", crashAID);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else {
				continue;
			}
			// Only the first matching entry is handled per call; the rest wait for the callback.
			tempKey = spKey;
			break;
		}
		
		if (null == kKey) return;
		
		try {
			final String rKey = tempKey;
			LogReporter.getInstance().setReportRawCallback(new IReportCallbcak() {
				
				@Override
				public void onComplete(boolean isSuccess) {
					// Keys leave the snapshot whether or not the upload worked, so a failed entry
					// stays stored but is not retried in this pass.
					mKeySet.remove(rKey);
					mKeySet.remove(makeCrashRoomKey(rKey));
					if (isSuccess) {
						cacher.removeEvent(rKey);
						cacher.removeEvent(makeCrashRoomKey(rKey));
					}
					
					doSingleReport(cacher, url);
				}
			});
			// The key doubles as the event time, parsed back from its seconds string.
			LogReporter.getInstance().onCollection(url, Long.parseLong(rKey), kKey, false, tempExtra);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
