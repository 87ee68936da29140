/*
 * Gets the MD5 of the app package's signing signatures as a lowercase string, or an empty string
 * when the package is not found.
 */
package com.pribevel.wechatrestore.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class ApkUtils {
    public static String getApkSignaureMd5(Context context){
        // The package name comes from PublicUtil, not from the passed context.
        String packageName = PublicUtil.getAppPackage();
        PackageManager pm = context.getPackageManager();
        try {
            // signatures are only filled in when requested
            PackageInfo localPackageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Hashing of the signature array is done by SignaturesMsg.signatureMD5.
            String md5= SignaturesMsg.signatureMD5(localPackageInfo.signatures).toLowerCase();
            Log.d("lhp", "apk md5: "+md5);
            return md5;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
