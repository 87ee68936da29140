/*
 * Builds the grid from the recovered image folder, using RecoveredFileListActivity.listFiles for
 * the same name-sorted file listing as the other recovered screens.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pribevel.wechatrestore.core.services.PathUtil;
import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.ui.adapters.ImageListAdapter;

/**
 * Shows the recovered pictures in a four-column grid; the adapter opens the viewer on a tap.
 */
public class RecoveredImageActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recovered_list;
    }

    @Override
    protected void initView() {
        super.initView();
        setToolbarTitle("已恢复的图片")
                .setToolbarLeftIcon(R.drawable.ic_arrow_back_white);

        RecyclerView rvFileList = findViewById(R.id.rvFileList);
        rvFileList.setLayoutManager(new GridLayoutManager(this, 4));
        // Each cell is a quarter of the screen width in pixels, matching the four grid columns.
        // For example, 1080 px gives 270 px, and integer division drops any remainder.
        ImageListAdapter adapter = new ImageListAdapter(true, getResources().getDisplayMetrics().widthPixels / 4);
        // Reuses the static listing rather than subclassing RecoveredFileListActivity, since this
        // screen needs a grid and an image adapter.
        adapter.addImages(RecoveredFileListActivity.listFiles(PathUtil.getRecoveredImageDir()));
        rvFileList.setAdapter(adapter);
    }
}
