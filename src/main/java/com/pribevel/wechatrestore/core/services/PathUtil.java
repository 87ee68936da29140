package com.pribevel.wechatrestore.core.services;

import com.pribevel.wechatrestore.ui.WxRApplication;
import com.pribevel.wechatrestore.utils.EnvironmentUtil;

import java.io.File;

/**
 * Folders the app writes to: the recovered files on the card, and the unpacked backups in the
 * app's own storage. Each is made when missing.
 */
public class PathUtil {

    public static final String RECOVER_ROOT_NAME = "wxrecover";

    public static String getRecoverRootDir() {
        return dir(EnvironmentUtil.getSDPath() + File.separator + RECOVER_ROOT_NAME);
    }

    public static String getRecoveredImageDir() {
        return dir(getRecoverRootDir() + File.separator + "image");
    }

    public static String getFileRecoverDir() {
        return dir(getRecoverRootDir() + File.separator + "document");
    }

    public static String getRecoveredVideoDir() {
        return dir(getRecoverRootDir() + File.separator + "video");
    }

    public static String getRecoveredVoiceDir() {
        return dir(getRecoverRootDir() + File.separator + "voice");
    }

    public static String getWxBackupUnzipDir() {
        return dir(WxRApplication.getContext().getFilesDir() + File.separator + "wxbackup");
    }

    private static String dir(String path) {
        new File(path).mkdirs();
        return path;
    }
}
