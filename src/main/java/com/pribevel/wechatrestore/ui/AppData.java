/*
 * Holds the parsed WX data and the current user's data in static fields, so screens can share them
 * without passing them in intents. Both start null and stay null until set, and they last only as
 * long as the process. ChatMessageActivity checks both for null and finishes if either is missing.
 */
package com.pribevel.wechatrestore.ui;

import com.pribevel.wechatrestore.core.beans.UserData;
import com.pribevel.wechatrestore.core.beans.WxData;

public class AppData {
    private static WxData wxData;
    private static UserData currentUserData;

    public static WxData getWxData() {
        return wxData;
    }

    public static void setWxData(WxData wxData) {
        AppData.wxData = wxData;
    }

    public static UserData getCurrentUserData() {
        return currentUserData;
    }

    public static void setCurrentUserData(UserData currentUserData) {
        AppData.currentUserData = currentUserData;
    }
}
