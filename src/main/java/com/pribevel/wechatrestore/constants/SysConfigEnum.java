package com.pribevel.wechatrestore.constants;

/**
 * Keys of the configs map sent with the login answer.
 */
public enum SysConfigEnum {
    IS_CHARGE("IS_CHARGE"),
    DISABLE_ALIPAY("DISABLE_ALIPAY"),
    WX_APPID("WX_APPID");

    private final String name;

    SysConfigEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
