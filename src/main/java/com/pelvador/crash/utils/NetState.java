/*
 * Reads the active network from ConnectivityManager to tell whether the device is online and what
 * kind of link it uses. Both public methods go through getActiveNetworkInfo, so a missing service
 * and no active network are treated alike, as no connection.
 */
package com.pelvador.crash.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetState {
	public static boolean hasNetWorkConnection(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// A network that exists but is not connected, such as one still connecting, counts the
		// same as no network at all.
		return null != info && info.isConnected();
	}

	/**
	 * "WIFI", "2G", "3G", "4G", "5G", "UNKNOWN" for another network, or "NONE" with no connection.
	 */
	public static String getNetWorkClass(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (null == info || !info.isConnected()) return "NONE";
		if (ConnectivityManager.TYPE_WIFI == info.getType()) return "WIFI";
		// Any type other than Wi-Fi or mobile, such as Ethernet, returns "UNKNOWN" here, before
		// any subtype is read.
		if (ConnectivityManager.TYPE_MOBILE != info.getType()) return "UNKNOWN";
		// Mobile subtypes are grouped by generation. For example, NETWORK_TYPE_LTE, as
		// DeviceInfoTest sets it, gives "4G". A subtype that isn't listed, such as
		// NETWORK_TYPE_UNKNOWN, falls through to the default.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_IWLAN:
			return "4G";
		case TelephonyManager.NETWORK_TYPE_NR:
			return "5G";
		default:
			return "UNKNOWN";
		}
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return null == cm ? null : cm.getActiveNetworkInfo();
	}
}
