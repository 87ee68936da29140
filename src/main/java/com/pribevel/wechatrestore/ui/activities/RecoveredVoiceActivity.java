/*
 * Lists the recovered voice folder and plays a tapped note with one VoicePlayer that serves the
 * whole screen and is released when the screen is destroyed.
 */
package com.pribevel.wechatrestore.ui.activities;

import com.pribevel.wechatrestore.core.services.PathUtil;
import com.pribevel.wechatrestore.core.services.commonfinder.ExtFile;
import com.pribevel.wechatrestore.utils.VoicePlayer;

public class RecoveredVoiceActivity extends RecoveredFileListActivity {

    private final VoicePlayer voicePlayer = new VoicePlayer();

    @Override
    protected String getListTitle() {
        return "已恢复的语音";
    }

    @Override
    protected String getRecoveredDir() {
        return PathUtil.getRecoveredVoiceDir();
    }

    @Override
    protected void onFileClick(ExtFile file) {
        // Plays straight away, with no free-play count like the one VoiceListActivity keeps.
        voicePlayer.play(file.getAbsolutePath());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the screen goes. The field must not be used after this.
        voicePlayer.release();
    }
}
