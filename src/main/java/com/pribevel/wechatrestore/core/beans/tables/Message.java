/*
 * Holds one chat message as UserData reads it from the message table: text, creation time, whether
 * this account sent it, and the raw type number.
 */
package com.pribevel.wechatrestore.core.beans.tables;

public class Message {
    private String content;
    private long createTime;
    private boolean isSend;
    private int type;

    public Message(String content, long createTime, boolean isSend, int type) {
        this.content = content;
        this.createTime = createTime;
        this.isSend = isSend;
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public boolean isSend() {
        return isSend;
    }

    public int getType() {
        return type;
    }
}
