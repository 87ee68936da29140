/*
 * Shows one image file, whose path comes from the imgpath extra. Glide loads it, and fitCenter
 * scales it to fit the view while keeping its aspect ratio.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.widget.ImageView;

import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.ui.modules.GlideApp;

import java.io.File;

public class ImageViewActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image_view;
    }

    @Override
    protected void initView() {
        super.initView();
        setToolbarTitle("查看图片")
                .setToolbarLeftIcon(R.drawable.ic_arrow_back_white);
        ImageView ivImage = findViewById(R.id.ivImage);
        // Glide decodes off the main thread and ties the request to this activity's lifecycle, so
        // the load stops when the screen closes.
        GlideApp.with(this)
                .load(new File(getIntent().getStringExtra("imgpath")))
                .fitCenter()
                .into(ivImage);
    }
}
