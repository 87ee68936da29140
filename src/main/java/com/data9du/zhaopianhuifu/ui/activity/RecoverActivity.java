package com.data9du.zhaopianhuifu.ui.activity;

import com.pribevel.wechatrestore.core.services.commonfinder.ImageFinder;
import com.pribevel.wechatrestore.ui.activities.ImageListActivity;

/**
 * The picture list screen over the whole SD card.
 */
public class RecoverActivity extends ImageListActivity {

    @Override
    protected ImageFinder createImageFinder() {
        return new ImageFinder("allimagelist");
    }
}
