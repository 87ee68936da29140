/*
 * Subclasses supply the title, folder and tap action. initView builds a vertical RecyclerView with
 * a DocumentListAdapter filled from listFiles. The folder is read once when the screen is set up,
 * so files recovered later appear only after the screen is reopened.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pribevel.wechatrestore.core.services.commonfinder.ExtFile;
import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.ui.adapters.DocumentListAdapter;
import com.xsl.unqlite.UnqliteArray;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the files of one recovered-files folder; a tap calls onFileClick.
 */
public abstract class RecoveredFileListActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recovered_list;
    }

    @Override
    protected void initView() {
        super.initView();
        setToolbarTitle(getListTitle())
                .setToolbarLeftIcon(R.drawable.ic_arrow_back_white);

        RecyclerView rvFileList = findViewById(R.id.rvFileList);
        rvFileList.setLayoutManager(new LinearLayoutManager(this));
        DocumentListAdapter adapter = new DocumentListAdapter(true);
        adapter.setDocumentClickListener(this::onFileClick);
        adapter.addFiles(listFiles(getRecoveredDir()));
        rvFileList.setAdapter(adapter);
    }

    /**
     * The files of dir as ExtFiles, sorted by name.
     */
    static UnqliteArray listFiles(String dir) {
        UnqliteArray list = new UnqliteArray("recoveredlist");
        // listFiles returns null when dir does not exist or is not a directory. The check below
        // then gives an empty list.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            // File sorts by path, and within one folder that means by name, case-sensitively on
            // Android. For example, B.mp4 sorts before a.mp4.
            Arrays.sort(files);
            for (File f : files) {
                // Subfolders are skipped. Only plain files are listed.
                if (f.isFile()) {
                    list.add(new ExtFile(f.getAbsolutePath()));
                }
            }
        }
        return list;
    }

    protected abstract String getListTitle();

    protected abstract String getRecoveredDir();

    protected abstract void onFileClick(ExtFile file);
}
