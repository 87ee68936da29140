/*
 * Opens the system settings page for this app, where the user can grant permissions by hand.
 */
package com.pribevel.wechatrestore.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.pribevel.wechatrestore.ui.WxRApplication;

public class PermissionPageUtils {

    public static void jumpPermissionPage() {
        // Uses the application context, so it works without an activity, but it needs
        // WxRApplication.onCreate to have run first.
        Context context = WxRApplication.getContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK is required when an activity is started from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
