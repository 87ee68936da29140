/*
 * Holds the login answer's data: the account, its token, kefuqq, two download URLs, VIP info and a
 * configs map of string values keyed by SysConfigEnum names or any other key. Setters return this
 * so calls can be chained. The config readers tolerate a missing map: getConfig then returns null
 * and getConfigBoolean its default.
 */
package com.pribevel.wechatrestore.http.response;

import android.text.TextUtils;

import com.pribevel.wechatrestore.constants.SysConfigEnum;

import java.util.Map;

public class LoginData {
    private String username;
    private String token;
    private String kefuqq;
    private String appUrl;
    private String huaweiBackupApkUrl;
    private VipInfoData vipinfo;
    private Map<String, String> configs;

    public String getUsername() {
        return username;
    }

    public LoginData setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getToken() {
        return token;
    }

    public LoginData setToken(String token) {
        this.token = token;
        return this;
    }

    public String getKefuqq() {
        return kefuqq;
    }

    public LoginData setKefuqq(String kefuqq) {
        this.kefuqq = kefuqq;
        return this;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public LoginData setAppUrl(String appUrl) {
        this.appUrl = appUrl;
        return this;
    }

    public String getHuaweiBackupApkUrl() {
        return huaweiBackupApkUrl;
    }

    public LoginData setHuaweiBackupApkUrl(String huaweiBackupApkUrl) {
        this.huaweiBackupApkUrl = huaweiBackupApkUrl;
        return this;
    }

    public VipInfoData getVipinfo() {
        return vipinfo;
    }

    public LoginData setVipinfo(VipInfoData vipinfo) {
        this.vipinfo = vipinfo;
        return this;
    }

    public Map<String, String> getConfigs() {
        return configs;
    }

    public LoginData setConfigs(Map<String, String> configs) {
        this.configs = configs;
        return this;
    }

    /**
     * Looks up by the enum's name string, e.g. WX_APPID reads key "WX_APPID"; null when the map or
     * key is absent.
     */
    public String getConfig(SysConfigEnum config) {
        if (configs == null) {
            return null;
        }
        return configs.get(config.getName());
    }

    public boolean getConfigBoolean(SysConfigEnum config) {
        // A missing or empty value reads as false.
        return getConfigBoolean(config.getName(), false);
    }

    public boolean getConfigBoolean(String name, boolean def) {
        String value = configs == null ? null : configs.get(name);
        if (TextUtils.isEmpty(value)) {
            return def;
        }
        // Only "true" in any case gives true: "TRUE" is true, but "1" or "yes" is false.
        return "true".equalsIgnoreCase(value);
    }
}
