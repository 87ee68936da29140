/*
 * Builds and runs a runtime-permission request through RxPermissions for an activity or a
 * fragment. Callers chain setters for the permissions, dialog title, explanation text and
 * callbacks, then call requestPermissionAfterAlert or requestPermission. Below API 23 both go
 * straight to the success callback. Otherwise a denial opens an explanation dialog: its confirm
 * button asks again or opens the permission settings page, and its cancel button runs the cancel
 * callback. A setAllPermissions overload must run first, since both request methods read
 * allPermissions.
 */
package com.pribevel.wechatrestore.login;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.pribevel.wechatrestore.utils.Linq;

import java.util.List;

public class PermissionRequest {
    RxPermissions rxPermissions;
    private Context context;
    List<String> allPermissions;
    String permissionDesc;
    String title = "权限说明";
    PermissionCallback successCallback;
    PermissionCallback cancelCallback;
    String cancelText = "取消";

    public interface PermissionCallback {
        void action();
    }

    private PermissionRequest(Fragment fragment) {
        rxPermissions = new RxPermissions(fragment);
        context = fragment.getContext();
    }

    private PermissionRequest(FragmentActivity activity) {
        rxPermissions = new RxPermissions(activity);
        context = activity;
    }

    public static PermissionRequest of(FragmentActivity activity) {
        return new PermissionRequest(activity);
    }

    public static PermissionRequest of(Fragment fragment) {
        return new PermissionRequest(fragment);
    }

    /**
     * Reads permissions from a string-array resource and keeps only those also in
     * ShellCommandUtils.getAllDangerPermissions(), so the others are never requested. Every
     * overload replaces the list instead of adding to it.
     */
    public PermissionRequest setAllPermissions(int arrResId) {
        final String[] arr = context.getResources().getStringArray(arrResId);
        final List<String> allDangerPermissions = ShellCommandUtils.getAllDangerPermissions();
        this.allPermissions = Linq.of(arr).where(p -> allDangerPermissions.contains(p)).toList();
        return this;
    }

    public PermissionRequest setAllPermissions(String... permissions) {
        final List<String> allDangerPermissions = ShellCommandUtils.getAllDangerPermissions();
        this.allPermissions = Linq.of(permissions).where(p -> allDangerPermissions.contains(p)).toList();
        return this;
    }

    public PermissionRequest setAllPermissions(Iterable<String> permissions) {
        final List<String> allDangerPermissions = ShellCommandUtils.getAllDangerPermissions();
        this.allPermissions = Linq.of(permissions).where(p -> allDangerPermissions.contains(p)).toList();
        return this;
    }


    public PermissionRequest setPermissionDesc(String permissionDesc) {
        this.permissionDesc = permissionDesc;
        return this;
    }

    /**
     * Joins the array items with newlines, so a three-item array becomes a three-line dialog
     * message.
     */
    public PermissionRequest setPermissionDesc(int arrResId) {
        final String[] arr = context.getResources().getStringArray(arrResId);
        this.permissionDesc = Linq.of(arr).stringJoin("\n", c -> c);
        return this;
    }


    public PermissionRequest setTitle(String title) {
        this.title = title;
        return this;
    }

    public PermissionRequest setSuccessCallback(PermissionCallback successCallback) {
        this.successCallback = successCallback;
        return this;
    }

    public PermissionRequest setCancelCallback(PermissionCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
        return this;
    }

    public PermissionRequest setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public void requestPermissionAfterAlert() {
        // Runtime permissions start at API 23 (M); older versions grant them at install, so
        // success is reported without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (this.successCallback != null) this.successCallback.action();
            return;
        }
        // When every permission is already granted, no dialog appears; otherwise the explanation
        // comes first, and its confirm button starts the real request.
        if (Linq.of(allPermissions).all(p -> rxPermissions.isGranted(p))) {
            if (this.successCallback != null) this.successCallback.action();
        } else {
            showPermissionAlert(false);
        }
    }


    public void requestPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (this.successCallback != null) this.successCallback.action();
            return;
        }
        String[] ps = new String[allPermissions.size()];
        allPermissions.toArray(ps);

        // requestEachCombined folds all results into one Permission. It is granted only if all
        // were granted, and it is flagged for rationale if at least one denied permission may
        // still be asked again. A denial routed through the dialog's confirm button comes back
        // here, so the prompt repeats until the user grants or cancels.
        rxPermissions.requestEachCombined(ps)
                .subscribe(permission -> {
                    if (permission.granted) {
                        // `permission.name` is granted !
                        if (successCallback != null) successCallback.action();
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        // Denied permission without ask never again
                        showPermissionAlert(false);
                    } else {
                        // Denied permission with ask never again
                        // Need to go to the settings
                        showPermissionAlert(true);
                    }
                });
    }

    private void showPermissionAlert(boolean shouldGoPermissionPage) {
        new AlertDialog.Builder(context)
                .setTitle(this.title)
                .setMessage(this.permissionDesc)
                .setNegativeButton(cancelText, (dialog, i) -> {
                    dialog.dismiss();
                    // This is the only path to cancelCallback. The dialog is built non-cancelable,
                    // so a back-press or an outside tap cannot close it without a choice.
                    if (cancelCallback != null) cancelCallback.action();
                })
                .setPositiveButton("去授权", (dialog, i) -> {
                    dialog.dismiss();
                    if (shouldGoPermissionPage) {
                        PermissionPageUtils.jumpPermissionPage();
                    } else {
                        requestPermission();
                    }

                })
                .setCancelable(false)
                .show();
    }

}
