package com.pribevel.wechatrestore.core.services.commonfinder;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pribevel.wechatrestore.core.services.PathUtil;
import com.pribevel.wechatrestore.utils.EnvironmentUtil;
import com.pribevel.wechatrestore.utils.ThreadUtil;
import com.xsl.unqlite.UnqliteArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Walks the root folders on a worker thread and keeps the files accept() takes as ExtFiles in an
 * UnqliteArray named by listName. The listener is called on the main thread: onFileFind at most
 * every NOTIFY_INTERVAL ms while walking, onFindComplete once at the end.
 */
public abstract class FileFinder {

    public interface FileFindListener {
        void onFileFind(File file, int totalCount, UnqliteArray list);

        void onFindComplete(UnqliteArray all);
    }

    private static final long NOTIFY_INTERVAL = 300;

    protected List<String> rootDirs = new ArrayList<>();
    protected String listName;

    private UnqliteArray files;
    private FileFindListener fileFindListener;
    private volatile boolean destroyed = false;
    private long lastNotifyTime = 0;
    private final Set<String> recoveredDirs = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FileFinder(String listName) {
        this.listName = listName;
    }

    protected abstract boolean accept(File f);

    /**
     * Searches the whole SD card.
     */
    public void startFind() {
        rootDirs.clear();
        rootDirs.add(EnvironmentUtil.getSDPath());
        startFind(rootDirs);
    }

    public void startFind(List<String> roots) {
        final List<String> dirs = new ArrayList<>(roots);
        final UnqliteArray list = new UnqliteArray(listName);
        files = list;
        ThreadUtil.runOnMulti(() -> {
            // The app's own copies are not found again.
            recoveredDirs.add(new File(PathUtil.getRecoveredImageDir()).getAbsolutePath());
            recoveredDirs.add(new File(PathUtil.getFileRecoverDir()).getAbsolutePath());
            recoveredDirs.add(new File(PathUtil.getRecoveredVideoDir()).getAbsolutePath());
            recoveredDirs.add(new File(PathUtil.getRecoveredVoiceDir()).getAbsolutePath());
            for (String dir : dirs) {
                findFiles(new File(dir), list);
            }
            mainHandler.post(() -> {
                if (!destroyed && fileFindListener != null) {
                    fileFindListener.onFindComplete(list);
                }
            });
        });
    }

    private void findFiles(File dir, UnqliteArray list) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (destroyed) {
                return;
            }
            if (f.isDirectory()) {
                if (filterDirectory(f)) {
                    findFiles(f, list);
                }
            } else if (accept(f)) {
                list.add(new ExtFile(f.getAbsolutePath()));
                notifyFileFind(f, list);
            }
        }
    }

    private void notifyFileFind(File f, UnqliteArray list) {
        long now = SystemClock.uptimeMillis();
        if (lastNotifyTime != 0 && now - lastNotifyTime < NOTIFY_INTERVAL) {
            return;
        }
        lastNotifyTime = now;
        final int totalCount = list.size();
        mainHandler.post(() -> {
            if (!destroyed && fileFindListener != null) {
                fileFindListener.onFileFind(f, totalCount, list);
            }
        });
    }

    /**
     * Returns false for folders not to be searched: hidden ones and the recovered-files folders.
     */
    public boolean filterDirectory(File f) {
        return !f.getName().startsWith(".") && !recoveredDirs.contains(f.getAbsolutePath());
    }

    /**
     * The lower-case extension of the file name with its dot, or "" when it has none.
     */
    static String getNameExtension(File f) {
        String name = f.getName();
        int index = name.lastIndexOf(".");
        return index == -1 ? "" : name.substring(index).toLowerCase(Locale.ROOT);
    }

    public void setFileFindListener(FileFindListener fileFindListener) {
        this.fileFindListener = fileFindListener;
    }

    public void destroy() {
        destroyed = true;
        if (files != null) {
            files.destroy();
        }
    }
}
