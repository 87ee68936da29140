/*
 * Holds one rconversation row: the talker's username, the content column and conversationTime, by
 * which UserData sorts conversations newest first.
 */
package com.pribevel.wechatrestore.core.beans.tables;

public class RConversation {
    private String username;
    private String content;
    private long conversationTime;

    public RConversation(String username, String content, long conversationTime) {
        this.username = username;
        this.content = content;
        this.conversationTime = conversationTime;
    }

    public String getUsername() {
        return username;
    }

    public String getContent() {
        return content;
    }

    public long getConversationTime() {
        return conversationTime;
    }
}
