/*
 * Contract for finding a system's backups: list them, pick the newest, turn a chosen backup path
 * into a File, and supply help-page paths.
 */
package com.pribevel.wechatrestore.core.services.backupfilefinder;

import com.pribevel.wechatrestore.core.beans.BackupFileItem;

import java.io.File;
import java.util.List;

public interface IBackupFinder {

    BackupFileItem getNewestBackup();

    List<BackupFileItem> listBackupFiles();

    File processBackupFile(String backupFile);

    String getHelpIndexPath();

    List<List<String>> getHelpImagePaths();
}
