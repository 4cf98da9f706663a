package com.pelvador.crash.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One crash as reported to the statistics: its cause, message and crash file name.
 */
public class EXCrashInfo {
	private final String cause;
	private final String message;
	private final String fileName;

	public EXCrashInfo(String cause, String message, String fileName) {
		this.cause = cause;
		this.message = message;
		this.fileName = fileName;
	}

	/**
	 * A JSON object; a null value leaves its key out.
	 */
	public String toJsonString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cause", cause);
			jsonObject.put("message", message);
			jsonObject.put("fileName", fileName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
}
