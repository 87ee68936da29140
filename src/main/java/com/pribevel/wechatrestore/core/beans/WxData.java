/*
 * Walks an unpacked backup folder recursively for files named in
 * BackupFileNames.shouldCopyFileNames and loads each as a UserData; a database that fails to load
 * is skipped, and the constructor throws only when none loads.
 */
package com.pribevel.wechatrestore.core.beans;

import android.content.Context;

import com.pribevel.wechatrestore.core.services.backupfilefinder.BackupFileNames;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The WeChat accounts found in an unpacked backup folder, one per account database.
 */
public class WxData {
    private List<UserData> userdatas = new ArrayList<>();

    public WxData(Context context, String dir) throws Exception {
        List<File> dbFiles = new ArrayList<>();
        findDbFiles(new File(dir), dbFiles);
        for (File dbFile : dbFiles) {
            try {
                userdatas.add(new UserData(dbFile.getAbsolutePath()));
            } catch (Exception e) {
                // 加密或损坏的数据库无法读取, 跳过
                e.printStackTrace();
            }
        }
        // Reached both for a folder with no databases and for one whose databases all failed.
        if (userdatas.isEmpty()) {
            throw new Exception("没有找到可读取的微X聊天记录");
        }
    }

    private static void findDbFiles(File dir, List<File> result) {
        File[] files = dir.listFiles();
        // listFiles gives null for a non-folder or unreadable folder, which counts as empty.
        if (files == null) {
            return;
        }
        // Sorting by path keeps the account order the same on every run.
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                findDbFiles(f, result);
            } else if (BackupFileNames.shouldCopyFileNames.contains(f.getName())) {
                result.add(f);
            }
        }
    }

    public List<UserData> getUserdatas() {
        return userdatas;
    }
}
