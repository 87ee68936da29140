// Stand-in for com.obsez.android.lib.filechooser.ChooserDialog (android-file-chooser, not available here):
// a plain AlertDialog that browses folders and reports the file picked.
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChooserDialog {

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private Context context;
    private File currentDir;
    private Result result;
    private AlertDialog dialog;

    public ChooserDialog with(Context context) {
        this.context = context;
        return this;
    }

    public ChooserDialog withStartFile(String startFile) {
        currentDir = new File(startFile);
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        this.result = result;
        return this;
    }

    public ChooserDialog build() {
        if (currentDir == null) {
            currentDir = Environment.getExternalStorageDirectory();
        }
        final List<File> entries = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        if (currentDir.getParentFile() != null) {
            entries.add(currentDir.getParentFile());
            names.add("..");
        }
        File[] files = currentDir.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                    ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            for (File f : files) {
                entries.add(f);
                names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(currentDir.getAbsolutePath())
                .setItems(names.toArray(new String[0]), (d, which) -> {
                    File chosen = entries.get(which);
                    if (chosen.isDirectory()) {
                        currentDir = chosen;
                        build().show();
                    } else if (result != null) {
                        result.onChoosePath(chosen.getAbsolutePath(), chosen);
                    }
                })
                .create();
        return this;
    }

    public ChooserDialog show() {
        dialog.show();
        return this;
    }
}
