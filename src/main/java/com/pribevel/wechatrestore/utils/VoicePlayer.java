package com.pribevel.wechatrestore.utils;

import android.media.MediaPlayer;

/**
 * Plays one voice note at a time; a new play stops the one before.
 */
public class VoicePlayer {

    private MediaPlayer mediaPlayer;

    public void play(String path) {
        release();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            release();
            ToastUtil.showToast("无法播放该语音");
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
