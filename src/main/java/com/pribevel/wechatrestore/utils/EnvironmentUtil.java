package com.pribevel.wechatrestore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.pribevel.wechatrestore.ui.WxRApplication;

import java.util.UUID;

public class EnvironmentUtil {

    public static String getSDPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The device's ANDROID_ID; where the system gives none, an id made once and kept in the
     * app's preferences, so the user name derived from it stays the same.
     */
    public static String getUniqueId() {
        Context context = WxRApplication.getContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        id = sp.getString("uniqueid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("uniqueid", id).commit();
        }
        return id;
    }
}
