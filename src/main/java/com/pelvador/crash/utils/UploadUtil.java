package com.pelvador.crash.utils;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Uploads crash files with one shared OkHttpClient.
 */
public class UploadUtil {
	private static final UploadUtil sInstance = new UploadUtil();
	private final OkHttpClient mClient = new OkHttpClient();

	public static UploadUtil getInstance() {
		return sInstance;
	}

	/**
	 * POSTs the file as multipart/form-data, part "file", and waits for the answer. A network
	 * failure throws.
	 */
	public ResponseBody upload(String url, File file) throws IOException {
		RequestBody body = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
				.build();
		Request request = new Request.Builder().url(url).post(body).build();
		return mClient.newCall(request).execute().body();
	}
}
