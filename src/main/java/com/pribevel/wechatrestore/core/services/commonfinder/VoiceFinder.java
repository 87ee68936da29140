/*
 * Accepts only files whose name ends in .amr in any letter case, since getNameExtension lowers it.
 */
package com.pribevel.wechatrestore.core.services.commonfinder;

import java.io.File;

public class VoiceFinder extends FileFinder {

    public VoiceFinder(String listName) {
        super(listName);
    }

    @Override
    protected boolean accept(File f) {
        return ".amr".equals(getNameExtension(f));
    }
}
