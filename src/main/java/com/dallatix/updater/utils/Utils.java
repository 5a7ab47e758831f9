/*
 * Static helpers used around update checks: network state, system properties, the running build's
 * incremental, a user agent string, and a form body describing the device and this app.
 */
package com.dallatix.updater.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.dallatix.updater.BuildConfig;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

public class Utils {

    public static boolean isOnline(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives a null info and so false; the test triggers this by clearing it.
        return info != null && info.isConnected();
    }

    public static String getPropValue(String key, String def) {
        String value = SystemProperties.get(key);
        // Missing and empty properties both yield def.
        return TextUtils.isEmpty(value) ? def : value;
    }

    public static String getIncremental() {
        String[] keys = {BuildConfig.INCREMENTAL_PROP_KEY_O, BuildConfig.INCREMENTAL_PROP_KEY_N,
                BuildConfig.INCREMENTAL_PROP_KEY_M, BuildConfig.INCREMENTAL_PROP_KEY_L};
        int sdk = Build.VERSION.SDK_INT;
        // SDK 25 (N_MR1) starts at index 1, SDK 23 (M) at index 2, and anything below M at index
        // 3.
        int i = sdk >= Build.VERSION_CODES.O ? 0 : sdk >= Build.VERSION_CODES.N ? 1 : sdk == Build.VERSION_CODES.M ? 2 : 3;
        // A key left null in BuildConfig falls through to the next older release's key: on N with
        // KEY_N null, i goes from 1 to 2 and KEY_M is read.
        while (keys[i] == null) {
            i++;
        }
        return getPropValue(keys[i], "");
    }

    public static String getUserAgentString(Context context) {
        try {
            String packageName = context.getPackageName();
            return packageName + "/" + context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Null when the package manager doesn't know this package.
            return null;
        }
    }

    public static RequestBody buildTrackingPayload() {
        // The device field falls back to Build.PRODUCT when the DEVICE_PROP_KEY property is empty.
        return new FormEncodingBuilder()
                .add("device", getPropValue(BuildConfig.DEVICE_PROP_KEY, Build.PRODUCT))
                .add("model", Build.MODEL)
                .add("incremental", getIncremental())
                .add("version", BuildConfig.VERSION_NAME)
                .build();
    }
}
