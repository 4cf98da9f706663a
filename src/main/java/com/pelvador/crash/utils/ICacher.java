package com.pelvador.crash.utils;

import java.util.Map;

/**
 * A named key-value store handed out by CacherManager.getCacher.
 */
public interface ICacher {
	Map<String, ?> getAllEvent();

	void putString(String key, String value);

	String getString(String key);

	void removeEvent(String key);

	void clearEvent();

	void putInt(String key, int value);

	int getInt(String key, int defValue);
}
