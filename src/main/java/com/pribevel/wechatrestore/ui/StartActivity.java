/*
 * Launch screen that shows a privacy-policy dialog, asks for runtime permissions on API 23 and
 * above, then registers and logs in on a background thread before opening the main screen.
 * Declining the policy closes the activity. The login worker reports its outcome as a message to
 * UIHandler, which forwards it to processUIMessage on the main thread. Success caches the login
 * data and moves on to the main screen, while failure shows a dialog that closes the activity. A
 * denied permission shows an explanation dialog that offers to ask again.
 */
package com.pribevel.wechatrestore.ui;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.response.DataResponse;
import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.NavigateUtil;
import com.pribevel.wechatrestore.utils.PrivacyUtils;
import com.pribevel.wechatrestore.utils.ThreadUtil;
import com.pribevel.wechatrestore.utils.UserUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class StartActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 0x108;
    /**
     * Message codes sent from the login worker to uiHandler; processUIMessage switches on them and
     * ignores any other value.
     */
    private static final int MSG_LOGIN_FAILED = 0x274;
    private static final int MSG_LOGIN_SUCCESS = 0x2e8;
    UIHandler uiHandler;
    /**
     * Requested together in one call, and the same array is requested again when the user chooses
     * to grant from the denial dialog.
     */
    String[] allPermissions = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.INTERNET",
    };

    /**
     * Readable labels for the denial dialog; permissions not listed here are shown by their raw
     * name instead.
     */
    static final HashMap<String, String> permissionDescMap = new HashMap<String, String>() {{
        put("android.permission.WRITE_EXTERNAL_STORAGE", "写入外部存储");
        put("android.permission.READ_PHONE_STATE", "读取手机状态");
        put("android.permission.READ_EXTERNAL_STORAGE", "读取外部存储");
        put("android.permission.INTERNET", "访问网络");
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_start);

        // Created in onCreate on the main thread, so handleMessage runs on the main thread even
        // though register posts to it from a worker.
        uiHandler = new UIHandler(this);

        PrivacyUtils.showPrivacyPolicyDialog(StartActivity.this,
                () -> {
                    // Runtime permission requests exist only from API 23; below that, login starts
                    // straight away and onRequestPermissionsResult is never reached.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        this.requestPermissions(allPermissions, PERMISSION_REQUEST_CODE);
                    } else {
                        startAfterPermissionGranted();
                    }
                },
                () -> finish()
        );

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Reached from onCreate on older API levels, and from onRequestPermissionsResult once no
     * permission in the result is denied.
     */
    void startAfterPermissionGranted() {
        register();
    }


    private void gomain() {
        NavigateUtil.goMainActivity(this);
    }

    private void register() {
        // Network calls run off the main thread, and results come back only as uiHandler messages
        // because dialogs and navigation must run on the main thread.
        ThreadUtil.runOnMulti(() -> {
            HttpManager.register();
            String username = UserUtil.getUsername();
            String password = UserUtil.getPassword();

            // Login is tried at most twice with the same credentials: the first success caches the
            // data and posts MSG_LOGIN_SUCCESS, and two failures post MSG_LOGIN_FAILED.
            DataResponse<LoginData> dataResponse = HttpManager.login(username, password);
            if (dataResponse.isOk()) {
                CacheUtil.setLoginData(dataResponse.getData(), password);
                uiHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
            } else {
                // second attempt
                DataResponse<LoginData> retryResponse = HttpManager.login(username, password);
                if (retryResponse.isOk()) {
                    CacheUtil.setLoginData(retryResponse.getData(), password);
                    uiHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
                } else {
                    uiHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
                }
            }
        });

    }

    /**
     * Finishing after navigation keeps this launch screen off the back stack.
     */
    void startAfterLogin() {
        gomain();
        finish();
    }


    public void processUIMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOGIN_SUCCESS:
                //登录成功
                startAfterLogin();
                break;
            case MSG_LOGIN_FAILED:

                // The dialog can't be dismissed by touching outside it; its only button closes the
                // activity.
                new MaterialDialog.Builder(StartActivity.this)
                        .title("温馨提示")
                        .content("非常抱歉，登录服务器失败，应用程序即将关闭， 请重新打开使用。")
                        .positiveText("确定")
                        .onPositive((MaterialDialog dlg, DialogAction which) -> {
                            dlg.dismiss();
                            finish();
                        })
                        .autoDismiss(true)
                        .canceledOnTouchOutside(false)
                        .show();
                break;

        }
    }

    /**
     * 验证错误权限
     *
     * @param permission 需要授权的权限
     */
    private void validatePermission(final String permission) {
        // Falls back to the raw permission string, so the message still names the permission when
        // it has no label.
        String desc = permission;
        if (permissionDescMap.containsKey(permission)) {
            desc = permissionDescMap.get(permission);
        }
        new MaterialDialog.Builder(StartActivity.this)
                .title("温馨提示")
                .content("本应用程序登录服务器，需要【" + desc + "】权限,请允许该权限。")
                .positiveText("去授权")
                .negativeText("暂不登录")
                .onPositive((MaterialDialog dlg, DialogAction which) -> {
                    // Re-requests the whole set rather than only the denied permission, and the
                    // answer arrives in onRequestPermissionsResult again.
                    requestPermissions(allPermissions, PERMISSION_REQUEST_CODE);
                })
                .onNegative((MaterialDialog dlg, DialogAction which) -> {
                    // Declining closes this activity and still calls startAfterLogin, which opens
                    // the main screen without running register.
                    dlg.dismiss();
                    finish();
                    startAfterLogin();
                })
                .autoDismiss(true)
                .canceledOnTouchOutside(false)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Stops at the first denied entry, so one dialog appears per result. For example, if
            // storage is granted but phone state is denied, the dialog names phone state and login
            // does not start. If the arrays are empty, the loop does nothing and login starts.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    validatePermission(permissions[i]);
                    return;
                }
            }
            startAfterPermissionGranted();
        }
    }

    /**
     * Static, with a weak reference, so queued messages don't hold the activity; a message
     * arriving after the activity has been collected is dropped.
     */
    public static class UIHandler extends Handler {
        public WeakReference<StartActivity> activityWeakReference;

        public UIHandler(StartActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            StartActivity activity = activityWeakReference.get();
            if (activity != null) {
                activity.processUIMessage(msg);
            }
        }
    }
}
