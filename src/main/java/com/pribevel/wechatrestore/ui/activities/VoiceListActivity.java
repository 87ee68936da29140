/*
 * Supplies DocumentListActivity's hooks for voice notes and routes every row tap through
 * playVoice. One VoicePlayer serves all taps and is released in onDestroy.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.content.SharedPreferences;

import com.pribevel.wechatrestore.core.services.PathUtil;
import com.pribevel.wechatrestore.core.services.commonfinder.FileFinder;
import com.pribevel.wechatrestore.core.services.commonfinder.VoiceFinder;
import com.pribevel.wechatrestore.core.services.commonfinder.WeixinVoiceFinder;
import com.pribevel.wechatrestore.http.ProductTypeEnum;
import com.pribevel.wechatrestore.ui.AppConfig;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.NavigateUtil;
import com.pribevel.wechatrestore.utils.VoicePlayer;

/**
 * The document list screen for voice notes; a tap on a row plays the note. Without voice rights
 * each note plays at most AppConfig.VOICE_FREE_PALY_COUNT times, counted per path in
 * SharedPreferences.
 */
public class VoiceListActivity extends DocumentListActivity {

    private final VoicePlayer voicePlayer = new VoicePlayer();

    @Override
    protected void initView() {
        super.initView();
        adapter.setDocumentClickListener(f -> playVoice(f.getAbsolutePath()));
    }

    /**
     * With a limit of 3, for example, taps with stored counts 0, 1 and 2 play and raise the count
     * to 1, 2 and 3. The fourth tap sees 3, shows the buy tip and plays nothing.
     */
    private void playVoice(String path) {
        // With voice rights or during the free period, the count is neither read nor raised.
        if (!canRecover()) {
            // Keys are full file paths, so the same note under two paths has two counts. Counts
            // persist across app restarts.
            SharedPreferences sp = getSharedPreferences("voice_play_count", MODE_PRIVATE);
            int playCount = sp.getInt(path, 0);
            // The >= comparison means a limit of N allows exactly N plays per path.
            if (playCount >= AppConfig.VOICE_FREE_PALY_COUNT) {
                NavigateUtil.showBuyVoiceVipTip(this);
                return;
            }
            // The count rises before playback starts, so a play that does not finish still uses
            // one. apply writes the value asynchronously.
            sp.edit().putInt(path, playCount + 1).apply();
        }
        voicePlayer.play(path);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        voicePlayer.release();
    }

    @Override
    protected FileFinder createFinder(boolean scanAll) {
        // When scanAll is true, VoiceFinder is used, otherwise WeixinVoiceFinder. Each gets its
        // own list name.
        return scanAll ? new VoiceFinder("allvoicelist") : new WeixinVoiceFinder("wxvoicelist");
    }

    @Override
    protected String getTypeName() {
        return "语音";
    }

    @Override
    protected boolean canRecover() {
        // Also decides in playVoice whether free plays are counted.
        return CacheUtil.isFreeTime() || CacheUtil.canRecoverVoice();
    }

    @Override
    protected ProductTypeEnum getProductType() {
        return ProductTypeEnum.TYPE_VOICE_RECOVER;
    }

    @Override
    protected String getRecoverDir() {
        return PathUtil.getRecoveredVoiceDir();
    }

    @Override
    protected void goRecoveredList() {
        NavigateUtil.goRecoveredVoiceActivity(this);
    }
}
