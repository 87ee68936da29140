/*
 * Makes sure the user is logged in before continuing. Both constructors are private, so instances
 * come from of(...), and callbacks and cancel text are collected through chained setters.
 * ensureLogin either runs the success callback at once when the cache already reports a login, or
 * hands every setting to AutoLoginPermissionUtils, which asks for permissions and then logs in.
 */
package com.pribevel.wechatrestore.login;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.pribevel.wechatrestore.ui.SafeHandler;
import com.pribevel.wechatrestore.utils.CacheUtil;

public class LoginUtil {

    FragmentActivity activity;
    SafeHandler safeHandler;

    /**
     * Unset callbacks stay null and are passed on as they are; AutoLoginPermissionUtils checks
     * them for null before running them.
     */
    Runnable permissionRejectCallback;
    Runnable loginSuccessCallback;
    Runnable loginFailedCallback;
    /**
     * Forwarded as the label of the first permission dialog's negative button; the default matches
     * AutoLoginPermissionUtils' own default.
     */
    String cancelText = "暂不使用";

    private LoginUtil(Fragment fragment, SafeHandler safeHandler) {
        this.activity = fragment.getActivity();
        this.safeHandler = safeHandler;
    }

    private LoginUtil(FragmentActivity activity, SafeHandler safeHandler) {
        this.activity = activity;
        this.safeHandler = safeHandler;
    }

    public static LoginUtil of(Fragment fragment, SafeHandler safeHandler) {
        return new LoginUtil(fragment, safeHandler);
    }

    public static LoginUtil of(FragmentActivity activity, SafeHandler safeHandler) {
        return new LoginUtil(activity, safeHandler);
    }

    public LoginUtil setLoginSuccessCallback(Runnable loginSuccessCallback) {
        this.loginSuccessCallback = loginSuccessCallback;
        return this;
    }

    public LoginUtil setLoginFailedCallback(Runnable loginFailedCallback) {
        this.loginFailedCallback = loginFailedCallback;
        return this;
    }

    public LoginUtil setPermissionRejectCallback(Runnable permissionRejectCallback) {
        this.permissionRejectCallback = permissionRejectCallback;
        return this;
    }

    public LoginUtil setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    /**
     * When already logged in, loginSuccessCallback runs without a null check, so it must be set
     * before this call.
     */
    public void ensureLogin() {
        // A cached login skips both the permission check and the network call.
        if (CacheUtil.isLogin()) {
            loginSuccessCallback.run();
        } else {
            AutoLoginPermissionUtils.of(activity, safeHandler)
                    .setOnRejectPermission(permissionRejectCallback)
                    .setOnLoginSuccess(loginSuccessCallback)
                    .setOnLoginFailed(loginFailedCallback)
                    .setOnRejectPermission(permissionRejectCallback)
                    .setCancelText(cancelText)
                    .showNeedLoginPermissionDialog();
        }
    }


}
