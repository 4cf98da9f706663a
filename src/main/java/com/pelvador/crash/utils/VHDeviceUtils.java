/*
 * Collects device, screen and app details into one JSON object and offers small helpers for
 * version, app name and battery state. getDeviceInfo fills the static sDeviceMessages in three
 * steps and returns that same object, so each call overwrites its keys in place and every caller
 * holds the one shared instance.
 */
package com.pelvador.crash.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.pelvador.crash.BuildConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class VHDeviceUtils {
	private static JSONObject sDeviceMessages = new JSONObject();
	
	public static JSONObject getDeviceInfo(Application application) {
		// A runtime exception in one step skips the steps after it, while keys already written
		// stay in the object.
		try {
			injectBaseParams(application);
			injectScreenParams(application);
			injectApkParams(application);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sDeviceMessages;
	}
	
	private static void injectApkParams(Application application) {
		try {
			PackageInfo packageInfo = getPackageInfo(application);
			// When package info can't be read, verCode and version keep whatever an earlier call
			// stored, or stay absent.
			if (packageInfo == null) {
				return;
			}
			sDeviceMessages.put("verCode", packageInfo.versionCode);
			sDeviceMessages.put("version", packageInfo.versionName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private static void injectBaseParams(Application application) {
		try {
			sDeviceMessages.put("pkgName", application.getPackageName());
			sDeviceMessages.put("appName", getAppName(application));
			sDeviceMessages.put("crashVersion", BuildConfig.libVersionName);
			sDeviceMessages.put("model", Build.MODEL);
			sDeviceMessages.put("product", Build.PRODUCT);
			sDeviceMessages.put("vendor", Build.MANUFACTURER);
			sDeviceMessages.put("sdk_api", Build.VERSION.SDK_INT);
			sDeviceMessages.put("cpu", Build.CPU_ABI);
			sDeviceMessages.put("hasConnected", NetState.hasNetWorkConnection(application));
			sDeviceMessages.put("netType", NetState.getNetWorkClass(application));
			sDeviceMessages.put("currentTime", InternalUtils.getCurrentDate());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	static void injectScreenParams(Application application) {
		try {
			WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			sDeviceMessages.put("widthPixels", dm.widthPixels);
			sDeviceMessages.put("heightPixels", dm.heightPixels);
			// density holds densityDpi, the screen density in dots per inch, not the scale factor.
			sDeviceMessages.put("density", dm.densityDpi);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static PackageInfo getPackageInfo(Context application) {
		PackageInfo packageInfo = null;
		try {
			// Returns null when the package name is not found; getVerName relies on its own catch
			// for that case.
			packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return packageInfo;
	}
	
	public static String getVerName(Context context) {
		try {
			// A null package info throws here and lands in the catch, giving "-1.0".
			return getPackageInfo(context).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "-1.0";
	}
	
	public static String getAppName(Context application) {
		try {
			return application.getApplicationInfo().loadLabel(application.getPackageManager()).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "UNKONWN";
	}
	
	public static String getBatterySimpInfo(Context context) {
		// A null context or an API level below Lollipop gives "NONE"; an exception before info is
		// set returns null.
		if (null == context || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return "NONE";
		BatteryManager batteryManager;
		String info = null;
		try {
			batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
			info = "battery_cur  :" + batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
			// The status line is added only from Oreo on, so older devices get e.g. "battery_cur
			// :85" alone.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				info += "\nbattery_chr  :" + parseChargingType(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS)) + "\n";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return info;
	}
	
	private static String parseChargingType(int type) {
		String charging = null;
		switch (type) {
		case BatteryManager.BATTERY_STATUS_CHARGING:
			charging = "正在充电";
			break;
		// Not-charging and discharging share one label; full has its own, and any other status
		// maps to "UNKNOWN".
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			charging = "未充电";
			break;
		case BatteryManager.BATTERY_STATUS_FULL:
			charging = "已充满";
			break;

		default:
			charging = "UNKNOWN";
			break;
		}
		
		return charging;
	}
}
