package com.pribevel.wechatrestore.core.services.commonfinder;

import java.io.File;

public class ExtFile extends File {

    private String extension;

    public ExtFile(String pathname) {
        super(pathname);
    }

    /**
     * The real extension with its dot: for a picture the one its first bytes show, else the one
     * in the name ("" when the name has none).
     */
    public String getExtension() {
        if (extension == null) {
            extension = ImageFinder.getImageExtension(this);
            if (extension == null) {
                extension = FileFinder.getNameExtension(this);
            }
        }
        return extension;
    }
}
