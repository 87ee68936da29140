/*
 * Asks the package manager about another installed app, and starts the system uninstall prompt for
 * a given package.
 */
package com.pribevel.wechatrestore.utils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pribevel.wechatrestore.ui.WxRApplication;

public class PhoneSystemUtil {

    public static class AppInfo {
        public String packageName;
        public int versionCode;
    }

    /**
     * Returns null when the named backup app is not installed; otherwise returns its package name
     * and version code.
     */
    public static AppInfo getHuaweiBackupAppInfo() {
        try {
            PackageInfo packageInfo = WxRApplication.getContext().getPackageManager()
                    .getPackageInfo("com.huawei.KoBackup", 0);
            AppInfo appInfo = new AppInfo();
            appInfo.packageName = packageInfo.packageName;
            appInfo.versionCode = packageInfo.versionCode;
            return appInfo;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void deleteOtherApp(String pkg) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg));
        // Needed because the activity is started from the application context, which has no task
        // of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WxRApplication.getContext().startActivity(intent);
    }
}
