/*
 * Reads the app's version name from the package manager; any exception, such as an unknown
 * package, gives an empty string.
 */
package com.beldalin.library.bloock.utils;

import android.content.Context;

public class DeviceUtils {

    /**
     * 应用的版本名，取不到时为空串
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
