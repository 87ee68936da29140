/*
 * The help link is hidden when the backup finder has no help path. Both buttons use the
 * View-parameter signature of layout click handlers. The help path is read from
 * BackupFinderFactory again on each tap rather than cached.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.text.TextUtils;
import android.view.View;

import com.pribevel.wechatrestore.core.services.backupfilefinder.BackupFinderFactory;
import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.utils.NavigateUtil;

/**
 * Explains how chat recovery works, links to the backup help and leads to the backup list.
 */
public class RecoverIntroActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recover_intro;
    }

    @Override
    protected void initView() {
        super.initView();
        setToolbarTitle("恢复聊天记录")
                .setToolbarLeftIcon(R.drawable.ic_arrow_back_white);
        // A null or empty path hides the link, so goBackupHelp is reachable only when a path
        // exists.
        if (TextUtils.isEmpty(BackupFinderFactory.getBackupFinder().getHelpIndexPath())) {
            findViewById(R.id.tvBackupHelp).setVisibility(View.GONE);
        }
    }

    public void goBackupHelp(View view) {
        NavigateUtil.goBackupHelpActivity(this, "如何备份微X数据",
                BackupFinderFactory.getBackupFinder().getHelpIndexPath());
    }

    public void goBackupFiles(View view) {
        // Opens the backup file list without passing any extras.
        goActivity(BackupFilesActivity.class);
    }
}
