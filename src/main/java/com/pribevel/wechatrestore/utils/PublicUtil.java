/*
 * Reads this app's label, package name and package info, and tells whether another package is
 * installed, all through the application context.
 */
package com.pribevel.wechatrestore.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pribevel.wechatrestore.ui.WxRApplication;

public class PublicUtil {

    public static String getAppName() {
        Context context = WxRApplication.getContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static PackageInfo getAppInfo() {
        Context context = WxRApplication.getContext();
        try {
            // The app's own package is expected to be found; null comes back only if the package
            // manager reports it missing.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean checkApkExist(String packageName) {
        try {
            // Only the outcome matters: a lookup that does not throw means the package is
            // installed.
            WxRApplication.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getAppPackage() {
        return WxRApplication.getContext().getPackageName();
    }
}
