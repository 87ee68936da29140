/*
 * Shows a short toast with the given message, using the application context.
 */
package com.pribevel.wechatrestore.utils;

import android.widget.Toast;

import com.pribevel.wechatrestore.ui.WxRApplication;

public class ToastUtil {

    public static void showToast(String msg) {
        Toast.makeText(WxRApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
