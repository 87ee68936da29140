/*
 * Finds per-app backup archives made by the phone system on external storage and unpacks a chosen
 * one. listBackupFiles scans each subfolder of the AllBackup directory for a .bak file with one
 * fixed name, and getNewestBackup picks from that list. processBackupFile turns the .bak into a
 * .tar under the app's unzip directory and then extracts selected entries beside it, so the tar
 * step must come first. The help methods point the UI at bundled asset pages.
 */
package com.pribevel.wechatrestore.core.services.backupfilefinder;

import com.pribevel.wechatrestore.core.beans.BackupFileItem;
import com.pribevel.wechatrestore.core.services.FileComparator;
import com.pribevel.wechatrestore.core.services.PathUtil;
import com.pribevel.wechatrestore.utils.EnvironmentUtil;
import com.pribevel.wechatrestore.utils.TarUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MIUIBackupFinder implements IBackupFinder {

    @Override
    public BackupFileItem getNewestBackup() {
        List<BackupFileItem> backupFiles = listBackupFiles();

        if (backupFiles.size() == 0) {
            return null;
        }

        Collections.sort(backupFiles, new Comparator<BackupFileItem>() {
            @Override
            public int compare(BackupFileItem o1, BackupFileItem o2) {
                // The arguments are swapped so the newest comes first: times 100 and 200 give
                // Long.compare(200, 100) = 1, so 200 lands at index 0. Equal times keep the
                // FileComparator order because the sort is stable.
                return Long.compare(o2.getLastModified(), o1.getLastModified());
            }
        });

        return backupFiles.get(0);
    }

    @Override
    public List<BackupFileItem> listBackupFiles() {
        String backupRootDir = EnvironmentUtil.getSDPath() + "/MIUI/backup/AllBackup/";

        File d = new File(backupRootDir);

        if (!d.exists())
            return new ArrayList<>();


        File[] files = d.listFiles();

        if (files == null)
            return new ArrayList<>();

        Arrays.sort(files, new FileComparator());

        ArrayList<BackupFileItem> result = new ArrayList<>();

        for (File f : files) {
            // listFiles on a plain file returns null, so loose files in the root are skipped by
            // the check below.
            File[] bkfs = f.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.equals("微信(com.tencent.mm).bak"))
                        return true;

                    return false;
                }
            });
            if (bkfs != null && bkfs.length > 0) {
                // Stores the backup folder's modification time, not the .bak file's.
                BackupFileItem bf = new BackupFileItem(f.getName(), f.lastModified(), bkfs[0].getAbsolutePath());
                result.add(bf);
            }
        }

        //列出bak文件并生成BackupFileItem列表
        //根据包名找到bak file.
        return result;
    }

    @Override
    public File processBackupFile(String backupFile) {
        File unpackedDir = null;
        try {
            File bakfile = new File(backupFile);
            File tarfile = unpackBak2Tar(bakfile);
            unpackedDir = unpackTar2Dir(tarfile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return unpackedDir;
    }

    @Override
    public String getHelpIndexPath() {
        String prefix = "file:///android_asset/";
        return prefix + "help/miui/index.html";
    }

    @Override
    public List<List<String>> getHelpImagePaths() {
        return UseTextReader.getHelpImages("help/miui");
    }

    public File unpackBak2Tar(File bakFile) {
        // For example, X.bak becomes <unzip dir>/X.bak.tar.
        String tarFile = PathUtil.getWxBackupUnzipDir() + File.separator + bakFile.getName() + ".tar";
        TarUtil.unpackBak2Tar(bakFile.getAbsolutePath(), tarFile);
        return new File(tarFile);
    }

    public File unpackTar2Dir(File tarFile) {
        // Every backup extracts into this one fixed folder next to the tar.
        File dir = new File(tarFile.getParentFile().getAbsoluteFile() + File.separator + "weixintar_unpacks");
        dir.mkdirs();
        TarUtil.unpackTar2Dir(tarFile.getAbsolutePath(), dir.getAbsolutePath(), BackupFileNames.shouldCopyFileNames);
        return dir;
    }
}
