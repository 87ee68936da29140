/*
 * Implements IBackupFinder with only empty results, so callers need no special case for
 * unsupported systems.
 */
package com.pribevel.wechatrestore.core.services.backupfilefinder;

import com.pribevel.wechatrestore.core.beans.BackupFileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Used on systems whose backups cannot be read: finds nothing and has no help page.
 */
public class DonothingBackupFinder implements IBackupFinder {

    @Override
    public BackupFileItem getNewestBackup() {
        // Null rather than an item, so callers must check before use.
        return null;
    }

    @Override
    public List<BackupFileItem> listBackupFiles() {
        // A new list on each call.
        return new ArrayList<>();
    }

    @Override
    public File processBackupFile(String backupFile) {
        // Returns null for any path; nothing is unpacked.
        return null;
    }

    @Override
    public String getHelpIndexPath() {
        // An empty path and empty image list stand for no help page.
        return "";
    }

    @Override
    public List<List<String>> getHelpImagePaths() {
        return new ArrayList<>();
    }
}
