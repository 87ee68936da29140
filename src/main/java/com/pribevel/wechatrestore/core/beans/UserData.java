/*
 * Opens one WeChat account database read-only and, in the constructor alone, copies the account's
 * own name, its contacts, conversations, messages and thumbnail URLs into lists and maps, then
 * closes the database, so no getter touches the file. Every table but userinfo goes through query,
 * which turns a missing table into a null cursor so that part stays empty. Messages are grouped by
 * talker in time order.
 */
package com.pribevel.wechatrestore.core.beans;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.pribevel.wechatrestore.core.beans.tables.Message;
import com.pribevel.wechatrestore.core.beans.tables.RContact;
import com.pribevel.wechatrestore.core.beans.tables.RConversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One WeChat account, read fully from its database into memory.
 */
public class UserData {
    private String username;
    private String nickname;
    private List<RContact> contacts = new ArrayList<>();
    /**
     * The same contacts keyed by username for getrContact; a duplicate username keeps the last row
     * read.
     */
    private Map<String, RContact> contactMap = new HashMap<>();
    private List<RConversation> conversations = new ArrayList<>();
    /**
     * Messages per talker, each list in createTime then msgId order because the query sorts before
     * grouping.
     */
    private Map<String, List<Message>> messages = new HashMap<>();
    private Map<String, String> thumImgUrls = new HashMap<>();

    public UserData(String dbPath) {
        // A failure to open throws here, outside the try, and WxData's catch then skips this
        // database.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        try {
            // userinfo is queried directly, not through query, so a missing userinfo table throws
            // and this account is not loaded; id 2 gives the username and id 4 the nickname.
            Cursor c = db.rawQuery("SELECT id, value FROM userinfo", null);
            while (c.moveToNext()) {
                if (c.getInt(0) == 2) {
                    username = c.getString(1);
                } else if (c.getInt(0) == 4) {
                    nickname = c.getString(1);
                }
            }
            c.close();

            c = query(db, "SELECT username, alias, conRemark, nickname, type FROM rcontact");
            while (c != null && c.moveToNext()) {
                RContact contact = new RContact(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4));
                contacts.add(contact);
                contactMap.put(contact.getUsername(), contact);
            }
            close(c);

            // Newest conversation first.
            c = query(db, "SELECT username, content, conversationTime FROM rconversation ORDER BY conversationTime DESC");
            while (c != null && c.moveToNext()) {
                conversations.add(new RConversation(c.getString(0), c.getString(1), c.getLong(2)));
            }
            close(c);

            c = query(db, "SELECT talker, content, createTime, isSend, type FROM message ORDER BY createTime, msgId");
            while (c != null && c.moveToNext()) {
                // A talker's first row creates its list.
                List<Message> list = messages.get(c.getString(0));
                if (list == null) {
                    list = new ArrayList<>();
                    messages.put(c.getString(0), list);
                }
                // isSend is true only when the column holds 1.
                list.add(new Message(c.getString(1), c.getLong(2), c.getInt(3) == 1, c.getInt(4)));
            }
            close(c);

            c = query(db, "SELECT username, reserved2 FROM img_flag");
            while (c != null && c.moveToNext()) {
                thumImgUrls.put(c.getString(0), c.getString(1));
            }
            close(c);
        } finally {
            db.close();
        }
    }

    // 旧版本数据库可能缺少某些表, 缺少的表按空表处理
    private static Cursor query(SQLiteDatabase db, String sql) {
        try {
            return db.rawQuery(sql, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void close(Cursor c) {
        if (c != null) {
            c.close();
        }
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public List<RContact> getContacts() {
        return contacts;
    }

    public List<RConversation> getConversations() {
        return conversations;
    }

    public RContact getrContact(String username) {
        return contactMap.get(username);
    }

    /**
     * Uses the remark when non-empty, else the nickname, else the username itself, which is also
     * the answer for an unknown username.
     */
    public String getContactName(String username) {
        RContact contact = getrContact(username);
        if (contact != null) {
            if (!TextUtils.isEmpty(contact.getConRemark())) {
                return contact.getConRemark();
            }
            if (!TextUtils.isEmpty(contact.getNickname())) {
                return contact.getNickname();
            }
        }
        return username;
    }

    public String getUserThumImgUrl(String username) {
        return thumImgUrls.get(username);
    }

    public List<Message> getMessages(String talker) {
        List<Message> list = messages.get(talker);
        // An unknown talker gets a fresh empty list, never null; adding to it leaves the stored
        // messages unchanged.
        return list != null ? list : new ArrayList<>();
    }
}
