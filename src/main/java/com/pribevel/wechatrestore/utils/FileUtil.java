/*
 * Copies files, and formats byte counts for display.
 */
package com.pribevel.wechatrestore.utils;

import com.pribevel.wechatrestore.ui.LogUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class FileUtil {

    public static void copyFile(String src, String dst) {
        // Both streams close on return. An I/O error is only logged, so the caller cannot tell a
        // failed copy from a good one, and dst may be left partly written.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            LogUtils.d("复制文件失败: " + src + " -> " + dst + ", " + e.getMessage());
        }
    }

    /**
     * For example 512 gives "512B", 1536 gives "1.5KB".
     */
    public static String formatFileSize(long size) {
        DecimalFormat format = new DecimalFormat("0.##");
        // The unit is the largest threshold the size reaches, and at most two decimals are kept:
        // 1572864 gives "1.5MB". Sizes under 1024, negative ones included, print as whole bytes.
        if (size >= 1024L * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
        } else if (size >= 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        } else if (size >= 1024) {
            return format.format(size / 1024.0) + "KB";
        }
        return size + "B";
    }
}
