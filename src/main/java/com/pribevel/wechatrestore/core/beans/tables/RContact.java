/*
 * Holds one rcontact row as UserData reads it: username, alias, remark, nickname and the raw type
 * number. UserData.getContactName prefers conRemark, then nickname, then username.
 */
package com.pribevel.wechatrestore.core.beans.tables;

public class RContact {
    private String username;
    private String alias;
    private String conRemark;
    private String nickname;
    private int type;

    public RContact(String username, String alias, String conRemark, String nickname, int type) {
        this.username = username;
        this.alias = alias;
        this.conRemark = conRemark;
        this.nickname = nickname;
        this.type = type;
    }

    public String getUsername() {
        return username;
    }

    public String getAlias() {
        return alias;
    }

    public String getConRemark() {
        return conRemark;
    }

    public String getNickname() {
        return nickname;
    }

    public int getType() {
        return type;
    }
}
