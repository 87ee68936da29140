/*
 * Searches for videos under the same two app storage roots, and startFind resets rootDirs before
 * the inherited search. findUserDirs walks down from a folder until it reaches a level that holds
 * a folder named in videoDirs, then adds those folders as roots.
 */
package com.pribevel.wechatrestore.core.services.commonfinder;

import com.pribevel.wechatrestore.utils.EnvironmentUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;

public class WeixinVideoFinder extends VideoFinder {

    /**
     * Matched with List.contains, so the check is case-sensitive and a folder named Video would
     * not match.
     */
    static final List<String> videoDirs = Arrays.asList(new String[]{"video"});
    /**
     * Extensions carry the leading dot and are lower case.
     */
    static final List<String> videoExts = Arrays.asList(new String[]{".vob", ".flv", ".mkv", ".mp2", ".mpe", ".mpg",
            ".mpeg", ".mpv", ".mp4", ".m4p", ".m4v", ".3gp", ".mov", ".rm", ".ram", ".rmvb", ".wmv", ".avi", ".as"});

    public WeixinVideoFinder(String listName) {
        super(listName);
    }

    @Override
    public void startFind() {
        rootDirs.clear();
        String sdPath = EnvironmentUtil.getSDPath();
        rootDirs.add(sdPath + "/tencent/MicroMsg/");
        rootDirs.add(sdPath + "/Android/data/com.tencent.mm/");
        startFind(rootDirs);
    }

    public void findUserDirs(File parent) {
        // Adds the subdirectories of parent named in videoDirs; if there is none, searches deeper.
        File[] dirs = parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Only folders whose name is exactly one of videoDirs become roots.
                return f.isDirectory() && videoDirs.contains(f.getName());
            }
        });

        // Once a level has a match, its other subfolders are not searched further. For example,
        // parent/a/video is found by recursing into a, because parent itself has no video folder.
        if (dirs != null && dirs.length > 0) {
            for (File d : dirs) {
                rootDirs.add(d.getAbsolutePath());
            }
        } else {

            File[] files = parent.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory())
                        findUserDirs(f);
                }
            }
        }
    }
}
