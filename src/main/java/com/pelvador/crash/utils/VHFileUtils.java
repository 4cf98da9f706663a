/*
 * Saves crash text to two files, one under the app's internal files directory and one under
 * external storage, both ending in a crash day folder and crash file name. writeFileToStorage
 * writes both copies and reports the internal file's name, falling back to the external one.
 */
package com.pelvador.crash.utils;

import android.content.Context;
import android.os.Environment;

import com.pelvador.crash.VHCrashHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class VHFileUtils {
	public static String writeFileToStorage(Context context, String content) {
		String internalName = write(content, getInternalCrashPath(context));
		
		String externalName = write(content, getSDCardCrashPath(context));
		// Returns only a bare file name, not a path; null means both writes failed.
		if (null == internalName && null != externalName) {
			internalName = externalName;
		}
		
		return internalName;
	}
	public static String getInternalCrashPath(Context context) {
		return String.format("%s/%s/%s/%s", context.getFilesDir(), "crash", InternalUtils.getCurrentDay(), InternalUtils.getSpecialCrashName(context));
	}
	public static String getSDCardCrashPath(Context context) {
		return String.format("%s/%s/%s/%s/%s/%s", Environment.getExternalStorageDirectory(), VHCrashHandler.mCrashRootDir, "crash", context.getPackageName(), InternalUtils.getCurrentDay(), InternalUtils.getSpecialCrashName(context));
	}
	public static String write(String content, String path) {
		String fileName = null;
		try { 
			File destPath = new File(path);
			if (!destPath.getParentFile().exists()) {
				destPath.getParentFile().mkdirs();
			}
			// The stream truncates any existing file at the path, and fileName is set only after
			// the write and flush succeed, so any failure returns null.
			try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path)))) {
				writer.write(content);  
				writer.flush(); 
				fileName = destPath.getName();
			}
		} catch (Exception e) { 
			e.printStackTrace();
		} 
		return fileName;
	}
}
