// Stand-in for the maker's log-reporting module, which no registry serves (see README): sends
// one statistics event as a JSON POST and tells the callback whether the server took it.
package com.pelvador.logmanager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LogReporter {
	private static final LogReporter sInstance = new LogReporter();
	private final OkHttpClient mClient = new OkHttpClient();
	private volatile IReportCallbcak mCallback;

	public static LogReporter getInstance() {
		return sInstance;
	}

	public void setReportRawCallback(IReportCallbcak callback) {
		mCallback = callback;
	}

	/**
	 * Sends {"key", "time", "extra"} to url off the calling thread. flag is not used.
	 */
	public void onCollection(String url, long time, String key, boolean flag, JSONObject extra) throws JSONException {
		JSONObject event = new JSONObject().put("key", key).put("time", time).put("extra", extra);
		Request request = new Request.Builder().url(url)
				.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), event.toString()))
				.build();
		final IReportCallbcak callback = mCallback;
		mClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				complete(false);
			}

			@Override
			public void onResponse(Call call, Response response) {
				response.close();
				complete(response.isSuccessful());
			}

			private void complete(boolean isSuccess) {
				if (null != callback) callback.onComplete(isSuccess);
			}
		});
	}
}
