/*
 * Derives login credentials from EnvironmentUtil.getUniqueId.
 */
package com.pribevel.wechatrestore.utils;

import android.text.TextUtils;
import android.util.Log;

public class UserUtil {

    /**
     * An empty or null id is returned unchanged. Otherwise, a hash code of -123 becomes "a123".
     */
    public static String getUsername(){
        String imei = EnvironmentUtil.getUniqueId();
        if (TextUtils.isEmpty(imei)){
            return imei;
        }
        return String.valueOf(imei.hashCode()).replace("-", "a");
    }

    public static String getPassword(){
        String imei = EnvironmentUtil.getUniqueId();
        try {
            // A null id concatenates as "mmnull". On failure, the error is logged and an empty
            // string is returned.
            return TextUtil.md5("mm"+imei);
        }catch(Exception e){
            Log.e("http",e.getMessage(),e);
            return "";
        }
    }
}
