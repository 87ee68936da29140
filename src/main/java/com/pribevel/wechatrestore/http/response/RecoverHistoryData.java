/*
 * Read-only record of one recovery request: a contact phone, a description and a long time value.
 */
package com.pribevel.wechatrestore.http.response;

public class RecoverHistoryData {
    private String contactPhone;
    private String recoverDesc;
    private long time;

    public String getContactPhone() {
        return contactPhone;
    }

    public String getRecoverDesc() {
        return recoverDesc;
    }

    public long getTime() {
        return time;
    }
}
