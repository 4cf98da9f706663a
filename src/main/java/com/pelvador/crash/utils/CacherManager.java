/*
 * Gives out per-name handles onto private SharedPreferences files through a single process-wide
 * instance. getInstance builds the instance once, and each ICacher that getCacher returns routes
 * every read and write through getCacherByName, which opens a file on first use and keeps it in
 * cacherMap for later calls. Writes go through commit, so they finish before the call returns.
 */
package com.pelvador.crash.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class CacherManager {
	/**
	 * volatile pairs with the double check in getInstance so other threads see the fully built
	 * instance.
	 */
	private static volatile CacherManager mInstance;
	private Context mContext;
	private HashMap<String, SharedPreferences> cacherMap = new HashMap<String, SharedPreferences>();
	
	private CacherManager(Context context) {
		this.mContext = context;
	}
	/**
	 * Only the context of the first call is kept; contexts passed to later calls are ignored.
	 */
	public static CacherManager getInstance(Context context) {
		if (null == mInstance) {
			synchronized (CacherManager.class) {
				if (null == mInstance) {
					mInstance = new CacherManager(context);
				}
			}
		}
		return mInstance;
	}
	/**
	 * Every call builds a new ICacher. The returned object looks up its preferences on each method
	 * call.
	 */
	public ICacher getCacher(final String cacherName) {
		return new ICacher() {

			@Override
			public Map<String, ?> getAllEvent() {
				return getCacherByName(cacherName).getAll();
			}

			@SuppressLint("ApplySharedPref")
			@Override
			public void putString(String timestamp, String type) {
				getCacherByName(cacherName).edit().putString(timestamp, type).commit();
			}

			@Override
			public String getString(String key) {
				// A missing key reads as the empty string.
				return getCacherByName(cacherName).getString(key, "");
			}

			@SuppressLint("ApplySharedPref")
			@Override
			public void removeEvent(String key) {
				getCacherByName(cacherName).edit().remove(key).commit();
			}

			@SuppressLint("ApplySharedPref")
			@Override
			public void clearEvent() {
				getCacherByName(cacherName).edit().clear().commit();
			}

			@SuppressLint("ApplySharedPref")
			@Override
			public void putInt(String key, int value) {
				getCacherByName(cacherName).edit().putInt(key, value).commit();
			}

			@SuppressLint("ApplySharedPref")
			@Override
			public int getInt(String key, int defValue) {
				return getCacherByName(cacherName).getInt(key, defValue);
			}

		};
	}
	private SharedPreferences createCacher(String cacherName) {
		// Without a context there is no file to open, and null is what gets cached for the name.
		if (null == mContext) return null;
		return mContext.getSharedPreferences(cacherName, Context.MODE_PRIVATE);
	}
	private SharedPreferences getCacherByName(String cacherName) {
		if (!cacherMap.containsKey(cacherName)) {
			cacherMap.put(cacherName, createCacher(cacherName));
		}
		return cacherMap.get(cacherName);
	}
}
