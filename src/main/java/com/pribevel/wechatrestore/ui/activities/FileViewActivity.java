package com.pribevel.wechatrestore.ui.activities;

import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.utils.FileUtil;

import java.io.File;
import java.util.Locale;

/**
 * Shows a document's name and size; the button hands it to an installed viewer.
 */
public class FileViewActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_file_view;
    }

    @Override
    protected void initView() {
        super.initView();
        setToolbarTitle("查看文档")
                .setToolbarLeftIcon(R.drawable.ic_arrow_back_white);
        // A missing extra gives a null path, and new File(null) throws NullPointerException.
        File file = new File(getIntent().getStringExtra("filepath"));
        ((TextView) findViewById(R.id.tvFileName)).setText(file.getName());
        ((TextView) findViewById(R.id.tvFileSize)).setText(FileUtil.formatFileSize(file.length()));
        findViewById(R.id.tvbtnOpen).setOnClickListener(v -> openFile(file));
    }

    private void openFile(File file) {
        String name = file.getName();
        // Uses the last dot, so report.tar.gz gives gz. A name with no dot skips the type lookup.
        int index = name.lastIndexOf(".");
        String mimeType = index == -1 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(index + 1).toLowerCase(Locale.ROOT));
        if (mimeType == null) {
            mimeType = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file:// uri may not leave the app from Android 7 on, so the file goes through the
        // FileProvider declared in the manifest.
        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file), mimeType);
        // Grants the receiving app temporary read access to the content uri. Without it the viewer
        // could not open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Checking first avoids the ActivityNotFoundException that startActivity would throw when
        // nothing can view this type.
        if (intent.resolveActivity(getPackageManager()) == null) {
            showToast("没有可以打开该文件的应用");
            return;
        }
        startActivity(intent);
    }
}
