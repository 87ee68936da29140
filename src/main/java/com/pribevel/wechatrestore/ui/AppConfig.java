/*
 * App-wide constants: the free-use expiry value and the free voice-play count.
 */
package com.pribevel.wechatrestore.ui;

public class AppConfig {

    public static final long FREE_EXPIRE_TIME = 1572070497l;


    public static final int VOICE_FREE_PALY_COUNT = 3; //语音播放免费次数阀值

}
