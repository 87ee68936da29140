package com.pribevel.wechatrestore.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

public class ImageUtil {

    /**
     * Lets the media scanner add the picture at path to the gallery.
     */
    public static void saveImageToGallery(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }
}
