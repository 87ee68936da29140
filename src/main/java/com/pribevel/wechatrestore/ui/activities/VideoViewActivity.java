/*
 * Plays the video whose path comes from the filepath extra in a VideoView with standard media
 * controls, starting as soon as the screen is set up.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.widget.MediaController;
import android.widget.VideoView;

import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;

public class VideoViewActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_view;
    }

    @Override
    protected void initView() {
        super.initView();
        setToolbarTitle("播放视频")
                .setToolbarLeftIcon(R.drawable.ic_arrow_back_white);
        VideoView videoView = findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("filepath"));
        // start may be called before the file is prepared. VideoView begins playback once
        // preparation finishes.
        videoView.start();
    }
}
