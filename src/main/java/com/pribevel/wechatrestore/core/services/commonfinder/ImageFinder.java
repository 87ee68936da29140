package com.pribevel.wechatrestore.core.services.commonfinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Finds pictures by their first bytes, because WeChat stores them without an extension.
 */
public class ImageFinder extends FileFinder {

    public ImageFinder(String listName) {
        super(listName);
    }

    @Override
    protected boolean accept(File f) {
        return getImageExtension(f) != null;
    }

    /**
     * The extension matching the picture format in the file's first bytes, or null when the file
     * is not a JPEG, PNG, GIF, BMP or WEBP picture.
     */
    static String getImageExtension(File f) {
        byte[] head = new byte[12];
        int n;
        try (FileInputStream in = new FileInputStream(f)) {
            n = in.read(head);
        } catch (IOException e) {
            return null;
        }
        if (n >= 3 && head[0] == (byte) 0xFF && head[1] == (byte) 0xD8 && head[2] == (byte) 0xFF) {
            return ".jpg";
        }
        if (n >= 8 && head[0] == (byte) 0x89 && startsWith(head, 1, "PNG\r\n\u001a\n")) {
            return ".png";
        }
        if (n >= 6 && (startsWith(head, 0, "GIF87a") || startsWith(head, 0, "GIF89a"))) {
            return ".gif";
        }
        // "BM" is followed by the file size and four reserved zero bytes.
        if (n >= 10 && startsWith(head, 0, "BM") && head[6] == 0 && head[7] == 0 && head[8] == 0 && head[9] == 0) {
            return ".bmp";
        }
        if (n >= 12 && startsWith(head, 0, "RIFF") && startsWith(head, 8, "WEBP")) {
            return ".webp";
        }
        return null;
    }

    private static boolean startsWith(byte[] head, int offset, String ascii) {
        for (int i = 0; i < ascii.length(); i++) {
            if (head[offset + i] != (byte) ascii.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
