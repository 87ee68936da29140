/*
 * Fills DocumentListActivity's hooks for videos: a finder chosen by scanAll, the type label,
 * whether recovery is allowed, the product to buy, the folder recovered files go to, and the
 * screen that lists them.
 */
package com.pribevel.wechatrestore.ui.activities;

import com.pribevel.wechatrestore.core.services.PathUtil;
import com.pribevel.wechatrestore.core.services.commonfinder.FileFinder;
import com.pribevel.wechatrestore.core.services.commonfinder.VideoFinder;
import com.pribevel.wechatrestore.core.services.commonfinder.WeixinVideoFinder;
import com.pribevel.wechatrestore.http.ProductTypeEnum;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.NavigateUtil;

/**
 * The document list screen for videos; a tap on a row plays the video.
 */
public class VideoListActivity extends DocumentListActivity {

    @Override
    protected void initView() {
        super.initView();
        // Set after super.initView, which must have created adapter. Passes false, where the
        // recovered video list passes true.
        adapter.setDocumentClickListener(f -> NavigateUtil.goVideoViewActivity(this, f.getAbsolutePath(), false));
    }

    @Override
    protected FileFinder createFinder(boolean scanAll) {
        // When scanAll is true, VideoFinder is used, otherwise WeixinVideoFinder. Each gets its
        // own list name.
        return scanAll ? new VideoFinder("allvideolist") : new WeixinVideoFinder("wxvideolist");
    }

    @Override
    protected String getTypeName() {
        return "视频";
    }

    @Override
    protected boolean canRecover() {
        // True during the free period or with video recovery rights. Either one is enough.
        return CacheUtil.isFreeTime() || CacheUtil.canRecoverVideo();
    }

    @Override
    protected ProductTypeEnum getProductType() {
        return ProductTypeEnum.TYPE_VIDEO_RECOVER;
    }

    @Override
    protected String getRecoverDir() {
        return PathUtil.getRecoveredVideoDir();
    }

    @Override
    protected void goRecoveredList() {
        NavigateUtil.goRecoveredVideoActivity(this);
    }
}
