/*
 * Accepts a file when its lower-cased name extension is one of the office, PDF, text and RTF types
 * in documentExts; a name without an extension never matches.
 */
package com.pribevel.wechatrestore.core.services.commonfinder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class DocumentFinder extends FileFinder {

    static final List<String> documentExts = Arrays.asList(".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx",
            ".pdf", ".txt", ".wps", ".et", ".dps", ".rtf");

    public DocumentFinder(String listName) {
        super(listName);
    }

    @Override
    protected boolean accept(File f) {
        return documentExts.contains(getNameExtension(f));
    }
}
