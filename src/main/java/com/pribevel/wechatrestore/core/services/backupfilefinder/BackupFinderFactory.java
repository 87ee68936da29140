/*
 * Picks a MIUIBackupFinder when Rom.isMiui() is true, otherwise a DonothingBackupFinder that finds
 * nothing.
 */
package com.pribevel.wechatrestore.core.services.backupfilefinder;

import com.pribevel.wechatrestore.utils.Rom;

public class BackupFinderFactory {

    public static IBackupFinder getBackupFinder() {
        if (Rom.isMiui()) {
            return new MIUIBackupFinder();
        }
        return new DonothingBackupFinder();
    }
}
