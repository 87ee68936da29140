/*
 * Orders files by lastModified descending; Long.compare avoids the overflow that subtracting the
 * two times could cause.
 */
package com.pribevel.wechatrestore.core.services;

import java.io.File;
import java.util.Comparator;

/**
 * Newest file first.
 */
public class FileComparator implements Comparator<File> {

    @Override
    public int compare(File o1, File o2) {
        return Long.compare(o2.lastModified(), o1.lastModified());
    }
}
