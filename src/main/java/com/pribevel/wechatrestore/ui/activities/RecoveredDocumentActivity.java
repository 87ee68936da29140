/*
 * Lists the document recovery folder and opens a tapped file in the document viewer through
 * NavigateUtil.goFileViewActivity.
 */
package com.pribevel.wechatrestore.ui.activities;

import com.pribevel.wechatrestore.core.services.PathUtil;
import com.pribevel.wechatrestore.core.services.commonfinder.ExtFile;
import com.pribevel.wechatrestore.utils.NavigateUtil;

public class RecoveredDocumentActivity extends RecoveredFileListActivity {

    @Override
    protected String getListTitle() {
        return "已恢复的文档";
    }

    @Override
    protected String getRecoveredDir() {
        return PathUtil.getFileRecoverDir();
    }

    @Override
    protected void onFileClick(ExtFile file) {
        NavigateUtil.goFileViewActivity(this, file.getAbsolutePath(), true, true);
    }
}
