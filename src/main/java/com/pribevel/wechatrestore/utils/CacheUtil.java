/*
 * Keeps the login session and VIP rights in one private SharedPreferences file and answers
 * permission questions from it. setLoginData writes each login field as its own key and also a
 * JSON copy of the VIP info under "vipinfo". getLoginData rebuilds the object from the flat keys,
 * while the can* checks read only the JSON copy. isLogin needs both an in-memory flag set during
 * this process and an unexpired token. logout wipes the file and the flag.
 */
package com.pribevel.wechatrestore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.pribevel.wechatrestore.constants.SysConfigEnum;
import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.http.response.VipInfoData;
import com.pribevel.wechatrestore.login.TimeUnitEnum;
import com.pribevel.wechatrestore.login.TimeUtils;
import com.pribevel.wechatrestore.ui.WxRApplication;
import com.pribevel.wechatrestore.utils.gson.GsonUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheUtil {
    private final static String SHARED_PREFERENCE_KEY = "com.pribevel.wxhf";

    /**
     * False at each process start; only setLoginData sets it and logout clears it, so a stored
     * token alone does not make isLogin true.
     */
    private static AtomicBoolean logined = new AtomicBoolean(false);

    private static SharedPreferences getSharedPreferences(String name) {
        return WxRApplication.getContext().getSharedPreferences(name,
                Context.MODE_PRIVATE);
    }

    private static SharedPreferences getPublicPreferences(){
        return getSharedPreferences(SHARED_PREFERENCE_KEY);
    }

    /**
     * All fields go out in one synchronous commit, and any stored login.password key is removed.
     */
    public static void setLoginData(LoginData loginData, String password){
        getPublicPreferences().edit()
                .putString("login.username", loginData.getUsername())
                .remove("login.password")
                .putString("login.kefuqq", loginData.getKefuqq())
                .putString("login.token", loginData.getToken())
                .putString("login.appurl", loginData.getAppUrl())
                .putString("login.huaweiBackupApkUrl", loginData.getHuaweiBackupApkUrl())
                .putBoolean("vip.isvip", loginData.getVipinfo().getVip())
                .putString("vip.vipname", loginData.getVipinfo().getVipname())
                .putString("vip.starttime", loginData.getVipinfo().getStarttime())
                .putString("vip.endtime", loginData.getVipinfo().getEndtime())
                .putInt("vip.viptypeno", loginData.getVipinfo().getViptypeno())
                .putString("login.configs", GsonUtil.toJson(loginData.getConfigs()))
                .commit();

        setVipInfo(loginData.getVipinfo());

        logined.set(true);
    }

    public static LoginData getLoginData(){
        SharedPreferences sp = getPublicPreferences();
        // login.username is the marker that setLoginData has run since the last logout; this local
        // shadows the static flag.
        boolean logined = sp.contains("login.username");
        if(!logined){
            return null;
        }

        String username = sp.getString("login.username", "");

        String kefuqq = sp.getString("login.kefuqq", "");
        String token = sp.getString("login.token", "");
        String appurl = sp.getString("login.appurl", "");
        String huaweiBackupApkUrl = sp.getString("login.huaweiBackupApkUrl", "");

        boolean isvip = sp.getBoolean("vip.isvip", false);
        String vipname = sp.getString("vip.vipname", "");
        String starttime = sp.getString("vip.starttime", "");
        String endtime = sp.getString("vip.endtime", "");
        int viptypeno = sp.getInt("vip.viptypeno", 0);

        String configmapstr = sp.getString("login.configs", "");
        // Configs round-trip as a JSON map of strings written by setLoginData.
        Map<String, String> configs = (Map<String, String>) GsonUtil.fromJson(configmapstr, new TypeToken<Map<String, String>>(){}.getType());

        LoginData data = new LoginData();
        data.setUsername(username).setToken(token).setKefuqq(kefuqq).setAppUrl(appurl)
                .setHuaweiBackupApkUrl(huaweiBackupApkUrl);

        VipInfoData vipInfoData = new VipInfoData();
        vipInfoData.setVip(isvip).setVipname(vipname).setStarttime(starttime).setEndtime(endtime)
                .setViptypeno(viptypeno);

        data.setVipinfo(vipInfoData);
        data.setConfigs(configs);

        return data;
    }

    public static String getToken(){
        SharedPreferences sp = getPublicPreferences();
        return sp.getString("login.token", "");
    }

    public static VipInfoData getVipInfo(){
        SharedPreferences sp = getPublicPreferences();
        // Reads the JSON copy written by setVipInfo, not the flat vip.* keys; null means it was
        // never written.
        String vipinfojson = sp.getString("vipinfo", "");
        if(TextUtils.isEmpty(vipinfojson)){
            return null;
        }
        VipInfoData vipInfoData = GsonUtil.fromJson(vipinfojson, VipInfoData.class);
        return vipInfoData;
    }

    public static void setVipInfo(VipInfoData vipInfoData){
        if(vipInfoData == null){
            getPublicPreferences().edit().remove("vipinfo");
        }
        String vipinfojson = GsonUtil.toJson(vipInfoData);
        getPublicPreferences().edit().putString("vipinfo", vipinfojson).commit();
    }


    // 判断是否可以查看聊天记录
    public static boolean canViewChat(){
        VipInfoData vipInfoData = getVipInfo();
        if(vipInfoData == null || !vipInfoData.isCanViewChat()){
            return false;
        }

        if(TextUtils.isEmpty(vipInfoData.getEndtime())){
            return true;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date d1 = sdf.parse(vipInfoData.getEndtime());
            if (d1.getTime() > System.currentTimeMillis()) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    // 判断是否可以导出聊天记录
    public static boolean canExportChat(){
        // Same end-time rule as canViewChat, applied to the export right.
        VipInfoData vipInfoData = getVipInfo();
        if(vipInfoData == null || !vipInfoData.isCanExportChat()){
            return false;
        }

        if(TextUtils.isEmpty(vipInfoData.getEndtime())){
            return true;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date d1 = sdf.parse(vipInfoData.getEndtime());
            if (d1.getTime() > System.currentTimeMillis()) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    // 判断是否可以恢复图片
    public static boolean canRecoverImage(){
        // Unlike the chat checks, the recover checks look only at the right and ignore the end
        // time.
        VipInfoData vipInfoData = getVipInfo();
        if(vipInfoData == null || !vipInfoData.isCanRecoverImage()){
            return false;
        }
        return true;
    }

    // 判断是否可以恢复视频
    public static boolean canRecoverVideo(){
        VipInfoData vipInfoData = getVipInfo();
        if(vipInfoData == null || !vipInfoData.isCanRecoverVideo()){
            return false;
        }
        return true;
    }

    // 判断是否可以恢复语音
    public static boolean canRecoverVoice(){
        VipInfoData vipInfoData = getVipInfo();
        if(vipInfoData == null || !vipInfoData.isCanRecoverVoice()){
            return false;
        }
        return true;
    }

    // 判断是否可以恢复文件
    public static boolean canRecoverFile(){
        VipInfoData vipInfoData = getVipInfo();
        if(vipInfoData == null || !vipInfoData.isCanRecoverFile()){
            return false;
        }
        return true;
    }

    public static boolean isFreeTime(){
        // Expects stored login data, since getLoginData returns null otherwise; with no IS_CHARGE
        // config the default false makes the app count as free.
        LoginData loginData = CacheUtil.getLoginData();
        boolean isCharging = loginData.getConfigBoolean(SysConfigEnum.IS_CHARGE.getName(), false);
        return !isCharging;
    }


    public static boolean isLogin(){
        return logined.get() && isTokenValid();
    }

    /**
     * Expects three dot-separated parts, with the middle one URL-safe Base64 JSON holding exp in
     * seconds.
     */
    private static boolean isTokenValid(){
        String token = getToken();
        if(TextUtils.isEmpty(token)){
            return false;
        }

        String[] arr = token.split("\\.");
        if(arr.length !=3 ){
            return false;
        }

        byte[] output = Base64.decode(arr[1], Base64.URL_SAFE);
        CharBuffer cb = Charset.forName("utf-8").decode(ByteBuffer.wrap(output));
        String payload = cb.toString();

        try {
            Log.d("lhp", "token payload: "+payload);
            JSONObject jsonObj = new JSONObject(payload);
            // When the payload has no exp, the value from TimeUtils.getTimeAfterNow for one day
            // ahead is used instead.
            long exp = jsonObj.optLong("exp", TimeUtils.getTimeAfterNow(1, TimeUnitEnum.DAY).getTime());
            // exp is turned into milliseconds, and the token stays valid up to 20 seconds past it;
            // for example exp 1000 gives 1,000,000 ms, valid while now is below 1,020,000 ms.
            if((exp *1000) > (System.currentTimeMillis() - 1000 * 20)){
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    public static void logout(){
        // Clears every key in the shared file, not just the login fields.
        getPublicPreferences().edit().clear().commit();
        logined.set(false);
    }

    // 自动登录
    public static boolean isAutoLogin(){
        return true;
    }

}
