/*
 * Accepts files whose lower-cased name extension is in WeixinVideoFinder.videoExts, reusing that
 * list.
 */
package com.pribevel.wechatrestore.core.services.commonfinder;

import java.io.File;

public class VideoFinder extends FileFinder {

    public VideoFinder(String listName) {
        super(listName);
    }

    @Override
    protected boolean accept(File f) {
        return WeixinVideoFinder.videoExts.contains(getNameExtension(f));
    }
}
