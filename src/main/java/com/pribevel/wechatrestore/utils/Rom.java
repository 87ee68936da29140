/*
 * Tells from a system property, or from the reported manufacturer name, which of two vendor system
 * builds the device runs.
 */
package com.pribevel.wechatrestore.utils;

import android.os.Build;
import android.text.TextUtils;

public class Rom {

    public static boolean isEmui() {
        return !TextUtils.isEmpty(getProp("ro.build.version.emui"))
                || "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)
                || "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMiui() {
        return !TextUtils.isEmpty(getProp("ro.miui.ui.version.name"))
                || "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static String getProp(String name) {
        try {
            // SystemProperties is not public API, so it is reached by reflection. Any failure
            // yields null, which leaves only the manufacturer check.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            return (String) clazz.getMethod("get", String.class).invoke(null, name);
        } catch (Exception e) {
            return null;
        }
    }
}
