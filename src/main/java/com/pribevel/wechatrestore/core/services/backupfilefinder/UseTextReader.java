/*
 * Collects the picture assets of one asset folder, sorted by name, as the single inner list of a
 * nested list, the shape IBackupFinder.getHelpImagePaths returns.
 */
package com.pribevel.wechatrestore.core.services.backupfilefinder;

import com.pribevel.wechatrestore.ui.WxRApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UseTextReader {

    public static List<List<String>> getHelpImages(String assetDir) {
        List<String> images = new ArrayList<>();
        try {
            String[] names = WxRApplication.getContext().getAssets().list(assetDir);
            // Sorted so pages come in file-name order, e.g. 01.png before 02.png.
            Arrays.sort(names);
            for (String name : names) {
                String lower = name.toLowerCase();
                // The extension test ignores case, so a.PNG counts.
                if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
                    images.add(assetDir + "/" + name);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Even after a listing failure the result holds one inner list, then empty.
        List<List<String>> result = new ArrayList<>();
        result.add(images);
        return result;
    }
}
