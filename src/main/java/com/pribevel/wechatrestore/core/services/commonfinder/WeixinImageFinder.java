/*
 * Searches for images under the same two app storage roots, and startFind resets rootDirs before
 * handing them to the inherited search. findUserDirs can add more roots by listing a folder's
 * subdirectories. filterDirectory rejects five named folders before deferring to the base rule.
 */
package com.pribevel.wechatrestore.core.services.commonfinder;

import com.pribevel.wechatrestore.utils.EnvironmentUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;

public class WeixinImageFinder extends ImageFinder {

    /**
     * Arrays.asList builds a fixed-size list, so calling add or remove on it throws.
     */
    static final List<String> imgdirs = Arrays.asList(new String[]{"image", "image2", "video"});


    public WeixinImageFinder(String listName) {
        super(listName);
    }

    public void startFind() {
        rootDirs.clear();
        String sdPath = EnvironmentUtil.getSDPath();
        rootDirs.add(sdPath + "/tencent/MicroMsg/");
        rootDirs.add(sdPath + "/Android/data/com.tencent.mm/");
        startFind(rootDirs);
    }

    public void findUserDirs(File parent) {
        // Adds every subdirectory of parent; if there is none, searches deeper.
        File[] dirs = parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory();
            }
        });

        // Paths are appended to rootDirs as they stand, with no check for duplicates.
        if (dirs != null && dirs.length > 0) {
            for (File d : dirs) {
                rootDirs.add(d.getAbsolutePath());
            }
        } else {
            File[] files = parent.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    if (f.isDirectory())
                        findUserDirs(f);
                }
            }
        }
    }

    @Override
    public boolean filterDirectory(File f) {
        // Names compare case-insensitively, so Emoji or EMOJI is rejected just like emoji.
        if (f.getName().equalsIgnoreCase("emoji"))
            return false;
        if (f.getName().equalsIgnoreCase("brandicon"))
            return false;
        if (f.getName().equalsIgnoreCase("wallet"))
            return false;
        if (f.getName().equalsIgnoreCase("openapi"))
            return false;
        if (f.getName().equalsIgnoreCase("sns_ad_landingpages"))
            return false;
        return super.filterDirectory(f);
    }

}
