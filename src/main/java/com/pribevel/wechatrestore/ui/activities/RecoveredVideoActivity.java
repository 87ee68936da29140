/*
 * Lists the recovered video folder and plays a tapped file in the video viewer.
 */
package com.pribevel.wechatrestore.ui.activities;

import com.pribevel.wechatrestore.core.services.PathUtil;
import com.pribevel.wechatrestore.core.services.commonfinder.ExtFile;
import com.pribevel.wechatrestore.utils.NavigateUtil;

public class RecoveredVideoActivity extends RecoveredFileListActivity {

    @Override
    protected String getListTitle() {
        return "已恢复的视频";
    }

    @Override
    protected String getRecoveredDir() {
        return PathUtil.getRecoveredVideoDir();
    }

    @Override
    protected void onFileClick(ExtFile file) {
        // Passes true to goVideoViewActivity, where VideoListActivity passes false for its files.
        NavigateUtil.goVideoViewActivity(this, file.getAbsolutePath(), true);
    }
}
