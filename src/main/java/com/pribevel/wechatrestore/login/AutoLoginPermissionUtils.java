/*
 * Obtains three runtime permissions, then logs in to the server and reports the outcome through
 * optional callbacks. A caller builds one with of(...), chains the setters, and calls
 * showNeedLoginPermissionDialog. If every permission is already granted it goes straight to
 * registerLogin. Otherwise an explanatory dialog either starts a PermissionRequest, whose success
 * also leads to registerLogin, or ends in onRejectPermission. registerLogin runs the static
 * login() in the SafeHandler chain's beginOnDb step and handles the result in continueOnUI.
 */
package com.pribevel.wechatrestore.login;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.response.DataResponse;
import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.ui.SafeHandler;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.Linq;
import com.pribevel.wechatrestore.utils.UserUtil;

public class AutoLoginPermissionUtils {

    FragmentActivity activity;
    SafeHandler safeHandler;

    /**
     * These callbacks may stay null; every use checks for null first, so unset ones are simply
     * skipped.
     */
    Runnable onRejectPermission;
    Runnable onLoginSuccess;
    Runnable onLoginFailed;
    /**
     * This is the label for the first dialog's negative button only; the PermissionRequest uses
     * its own fixed cancel text.
     */
    String cancelText = "暂不使用";

    /**
     * hasAllPermissions passes only if every entry is granted, so one missing permission brings up
     * the dialog.
     */
    String[] ALL_PERMISSIONS = new String[]{
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE",
    };

    public AutoLoginPermissionUtils(Fragment fragment, SafeHandler safeHandler) {
        // The activity is read once, here. Fragment.getActivity returns null when the fragment is
        // not attached, so build this while it is attached.
        this.activity = fragment.getActivity();
        this.safeHandler = safeHandler;
    }

    public AutoLoginPermissionUtils(FragmentActivity activity, SafeHandler safeHandler) {
        this.activity = activity;
        this.safeHandler = safeHandler;
    }

    public static AutoLoginPermissionUtils of(Fragment fragment, SafeHandler safeHandler) {
        return new AutoLoginPermissionUtils(fragment, safeHandler);
    }

    public static AutoLoginPermissionUtils of(FragmentActivity activity, SafeHandler safeHandler) {
        return new AutoLoginPermissionUtils(activity, safeHandler);
    }

    public AutoLoginPermissionUtils setOnRejectPermission(Runnable onRejectPermission) {
        this.onRejectPermission = onRejectPermission;
        return this;
    }

    public AutoLoginPermissionUtils setOnLoginSuccess(Runnable onLoginSuccess) {
        this.onLoginSuccess = onLoginSuccess;
        return this;
    }

    public AutoLoginPermissionUtils setOnLoginFailed(Runnable onLoginFailed) {
        this.onLoginFailed = onLoginFailed;
        return this;
    }

    public AutoLoginPermissionUtils setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    private boolean hasAllPermissions() {
        // Below API 23 permissions are granted at install, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Linq.of(ALL_PERMISSIONS)
                    .all(p -> activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED);
        } else {
            return true;
        }
    }

    public void showNeedLoginPermissionDialog() {
        if (hasAllPermissions()) {
            registerLogin();
            return;
        }


        String permissionDesc =
                "使用软件功能需授权以下权限：\n\n" +
                        "存储权限：存储用户数据，生成本地数据库。\n" +
                        "电话权限：生成用户ID，登录服务器。\n\n" +
                        "没有这些权限将无法正常使用本软件。";


        // The dialog is not cancelable, so back or outside taps do not close it and only the two
        // buttons lead on.
        new AlertDialog.Builder(activity)
                .setMessage(permissionDesc)
                .setCancelable(false)
                .setPositiveButton("去授权", (dlg, which) -> {
                    dlg.dismiss();
                    // This second dialog repeats the explanation. Its success path joins
                    // registerLogin, the same path taken when permissions were already held.
                    // Cancelling it reaches onRejectPermission, just like the first dialog's
                    // negative button.
                    PermissionRequest.of(activity)
                            .setAllPermissions(ALL_PERMISSIONS)
                            .setTitle("软件运行基本权限申请")
                            .setPermissionDesc("存储权限：存储用户数据，生成本地数据库。\n" +
                                    "电话权限：生成用户ID。\n\n" +
                                    "没有这些权限将无法正常使用本软件。")
                            .setCancelText("取消")
                            .setSuccessCallback(() -> registerLogin())
                            .setCancelCallback(() -> {
                                if (onRejectPermission != null) {
                                    onRejectPermission.run();
                                }
                            })
                            .requestPermission();
                })
                .setNegativeButton(cancelText, (dlg, which) -> {
                    dlg.dismiss();
                    if (onRejectPermission != null) {
                        onRejectPermission.run();
                    }
                })
                .show();

    }

    /**
     * Runs synchronously with the stored username and password and makes at most two login
     * attempts. Whichever attempt succeeds has its data cached together with the password. For
     * example, if the first attempt fails and the second succeeds, the data is cached and the
     * second response is returned. If both fail, the second failed response is returned and
     * nothing is cached.
     */
    public static DataResponse<LoginData> login() {
        HttpManager.register();

        String username = UserUtil.getUsername();
        String password = UserUtil.getPassword();
        DataResponse<LoginData> res = HttpManager.login(username, password);
        if (res.isOk()) {
            CacheUtil.setLoginData(res.getData(), password);
            return res;
        } else {
            DataResponse<LoginData> retryResponse = HttpManager.login(username, password);
            if (retryResponse.isOk())
                CacheUtil.setLoginData(retryResponse.getData(), password);
            return retryResponse;
        }
    }

    void registerLogin() {
        safeHandler.newChainRunBuilder()
                .beginOnDb(() -> login())
                .continueOnUI(res -> {
                    // The chain passes the beginOnDb value on untyped, so this cast relies on that
                    // step returning login()'s response.
                    DataResponse<LoginData> login = (DataResponse<LoginData>) res;
                    if (login.isOk()) {
                        if (onLoginSuccess != null) {
                            onLoginSuccess.run();
                        }
                    } else {
                        // The failure dialog cannot be cancelled, so onLoginFailed runs only after
                        // the user presses its button.
                        new AlertDialog.Builder(activity)
                                .setTitle("温馨提示")
                                .setMessage("非常抱歉，登录服务器失败，应用程序即将关闭， 请重新打开使用。")
                                .setPositiveButton("确定", (dlg, which) -> {
                                    dlg.dismiss();
                                    if (onLoginFailed != null) {
                                        onLoginFailed.run();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                })
                .start();
    }



}
