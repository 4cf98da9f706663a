/*
 * Checks the JSON that VHDeviceUtils.getDeviceInfo builds for the Robolectric application, and how
 * its network fields follow the shadowed ConnectivityManager. It also checks the fallbacks of the
 * battery and version helpers. The active NetworkInfo is swapped between calls, so each call must
 * read the current network state rather than an earlier result.
 */
package com.pelvador.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pelvador.crash.utils.VHDeviceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void deviceInfoDescribesAppDeviceScreenAndNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject info = VHDeviceUtils.getDeviceInfo(app);
        assertEquals(app.getPackageName(), info.getString("pkgName"));
        assertEquals(VHDeviceUtils.getAppName(app), info.getString("appName"));
        assertEquals(Build.MODEL, info.getString("model"));
        // The test expects the emulated SDK level, 35.
        assertEquals(35, info.getInt("sdk_api"));
        // Before anything is shadowed, Robolectric's default active network is expected to count
        // as connected.
        assertTrue(info.getBoolean("hasConnected"));
        assertTrue(info.getInt("widthPixels") > 0 && info.getInt("heightPixels") > 0);
        // Only the shape is checked: four-digit year, then two-digit month, day, hour, minute and
        // second, in yyyy-MM-dd HH:mm:ss form.
        assertTrue(info.getString("currentTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network with subtype 0 must give "WIFI", whatever its subtype.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WIFI", VHDeviceUtils.getDeviceInfo(app).getString("netType"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals("4G", VHDeviceUtils.getDeviceInfo(app).getString("netType"));
        // With no active network, "hasConnected" must be false and "netType" must be "NONE".
        shadowOf(cm).setActiveNetworkInfo(null);
        info = VHDeviceUtils.getDeviceInfo(app);
        assertFalse(info.getBoolean("hasConnected"));
        assertEquals("NONE", info.getString("netType"));
    }

    @Test
    public void batteryAndVersionFallBack() {
        Application app = RuntimeEnvironment.getApplication();
        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        // Capacity 80 and a charging status must produce exactly this text, double spaces and
        // trailing newline included.
        assertEquals("battery_cur  :80\nbattery_chr  :正在充电\n", VHDeviceUtils.getBatterySimpInfo(app));

        // The wrapper reports a package that isn't installed, so the version lookup fails and
        // getVerName must return "-1.0".
        Context missing = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.missing";
            }
        };
        assertEquals("-1.0", VHDeviceUtils.getVerName(missing));
    }
}
