/*
 * Searches for documents under two fixed app storage roots. startFind clears rootDirs so repeated
 * calls do not stack duplicates, then passes both paths to the inherited startFind(List).
 * Directory filtering uses the base rule unchanged.
 */
package com.pribevel.wechatrestore.core.services.commonfinder;

import com.pribevel.wechatrestore.utils.EnvironmentUtil;

import java.io.File;

public class WeixinDocumentFinder extends DocumentFinder {

    public WeixinDocumentFinder(String listName) {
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

    @Override
    public boolean filterDirectory(File f) {
        return super.filterDirectory(f);
    }

}
