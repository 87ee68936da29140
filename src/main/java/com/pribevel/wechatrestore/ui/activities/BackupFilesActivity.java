/*
 * Lists backup files found by the backup finder and opens a chosen one for scanning, or offers a
 * file chooser when none are found. A hand-picked file is passed to resolveWxData on a worker
 * thread, which unpacks and parses it. It then posts progress, success or error events, which the
 * main-thread subscribers turn into progress-dialog text, an account picker or a toast. The
 * activity is registered with EventBus from initView until onDestroy, so events reach it only in
 * that span. The picked account is stored in AppData before RecoverMainActivity opens.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obsez.android.lib.filechooser.ChooserDialog;
import com.pribevel.wechatrestore.core.beans.BackupFileItem;
import com.pribevel.wechatrestore.core.beans.UserData;
import com.pribevel.wechatrestore.core.beans.WxData;
import com.pribevel.wechatrestore.core.services.TextProcessor;
import com.pribevel.wechatrestore.core.services.VipTextProcessor;
import com.pribevel.wechatrestore.core.services.backupfilefinder.BackupFinderFactory;
import com.pribevel.wechatrestore.core.services.backupfilefinder.IBackupFinder;
import com.pribevel.wechatrestore.ui.AppData;
import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.utils.EnvironmentUtil;
import com.pribevel.wechatrestore.utils.NavigateUtil;
import com.pribevel.wechatrestore.utils.PublicUtil;
import com.pribevel.wechatrestore.utils.ThreadUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackupFilesActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Message code for progress text posted with postUIMessage; processUIMessage ignores every
     * other code.
     */
    private static final int MSG_UPDATE_PGDIALOG = 340;
    /**
     * Holds the same order as the adapter rows, so a clicked row position indexes straight into
     * this list.
     */
    List<BackupFileItem> backupFiles;
    private ListView lvBackupFiles;
    private TextView tvbtnManualSelectBakFile;
    private TextView tvTopTip;

    /**
     * Used in resolveSuccess to transform each account's username before it is shown in the
     * picker.
     */
    TextProcessor textProcessor;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_backup_list;
    }

    private ArrayAdapter<String> adapter;

    @Override
    protected void initView() {
        super.initView();
        setToolbarTitle(PublicUtil.getAppName())
                .setToolbarLeftIcon(R.drawable.ic_arrow_back_white);

        textProcessor = new VipTextProcessor();

        // Subscriber methods below receive events only while this registration lasts; onDestroy
        // removes it.
        EventBus.getDefault().register(this);

        lvBackupFiles = findViewById(R.id.lvBackupFiles);
        tvbtnManualSelectBakFile = findViewById(R.id.tvbtnManualSelectBakFile);
        tvTopTip = findViewById(R.id.tvTopTip);

        // Each row inflates lv_backup_file and shows its text in tvBackupFileTitle.
        adapter = new ArrayAdapter<>(this, R.layout.lv_backup_file, R.id.tvBackupFileTitle);
        lvBackupFiles.setAdapter(adapter);
        lvBackupFiles.setOnItemClickListener(this);
        // Runs after the adapter is attached, and the finder is queried synchronously here.
        loadBackupFiles();

        tvbtnManualSelectBakFile.setOnClickListener(v -> {
            onButtonManualSelectBakFileClick();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void loadBackupFiles() {
        IBackupFinder backupFinder = BackupFinderFactory.getBackupFinder();
        backupFiles = backupFinder.listBackupFiles();
        // With no backups the tip is hidden and the manual-selection button is shown; otherwise it
        // is the reverse, and display names are added in list order.
        if (backupFiles.size() == 0) {
            tvTopTip.setVisibility(View.GONE);
            tvbtnManualSelectBakFile.setVisibility(View.VISIBLE);
        } else {

            tvTopTip.setVisibility(View.VISIBLE);
            tvbtnManualSelectBakFile.setVisibility(View.GONE);
            for (BackupFileItem bf : backupFiles) {
                adapter.add(bf.getDisplayname());
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void onButtonManualSelectBakFileClick() {
        // The chooser starts at the storage path from EnvironmentUtil; the chosen file's absolute
        // path and the base context go into MsgResolveWxData.
        new ChooserDialog().with(this)
                .withStartFile(EnvironmentUtil.getSDPath())
                .withChosenListener(new ChooserDialog.Result() {
                    @Override
                    public void onChoosePath(String path, File file) {
                        // Shown before the work starts; resolveSuccess or resolveError dismisses
                        // it later.
                        showPgDialog("请稍后", "正在解析微X数据，请稍后...");
                        ThreadUtil.runDbThread(() -> resolveWxData(new MsgResolveWxData(file.getAbsolutePath(),
                                getBaseContext()
                        )));
                    }
                })
                .build()
                .show();
    }

    @Override
    public void processUIMessage(Message msg) {
        if (msg.what == MSG_UPDATE_PGDIALOG) {
            MsgUpdatePgDialogContent data = (MsgUpdatePgDialogContent) msg.obj;
            updatePgDialogContent(data.getContent());
        }
    }

    /**
     * Carries the backup path to resolveWxData and holds the context weakly, so a pending job does
     * not keep it alive.
     */
    public class MsgResolveWxData {

        private String bakFilePath;
        private WeakReference<Context> context;

        public MsgResolveWxData(String wxbakFilePath, Context context) {
            this.bakFilePath = wxbakFilePath;
            this.context = new WeakReference<Context>(context);
        }

        public String getBakFilePath() {
            return bakFilePath;
        }

        public WeakReference<Context> getContext() {
            return context;
        }
    }

    /**
     * Progress text arrives either as a UI message or as an event; both paths end in
     * updatePgDialogContent on the main thread.
     */
    public class MsgUpdatePgDialogContent {
        private String content;

        public MsgUpdatePgDialogContent(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }


    public class MsgResolveWxDataSuccess {
        private WxData wxData;

        public MsgResolveWxDataSuccess(WxData wxData) {
            this.wxData = wxData;
        }

        public WxData getWxData() {
            return wxData;
        }
    }

    public class MsgResolveWxDataError {
        private String errMsg;

        public MsgResolveWxDataError(String errMsg) {
            this.errMsg = errMsg;
        }

        public String getErrMsg() {
            return errMsg;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions outside backupFiles.
        if (position >= 0 && position < backupFiles.size()) {
            NavigateUtil.goDoScanActivity(this, backupFiles.get(position).getBakfilePath());
        }
    }

    /**
     * Called directly on a database thread by the chooser, and in ASYNC mode on a background
     * thread when posted as an event. It unpacks the file, checks the result, then parses it, and
     * each failure posts MsgResolveWxDataError and stops.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void resolveWxData(MsgResolveWxData data) {

        postUIMessage(MSG_UPDATE_PGDIALOG, 0, 0,
                new MsgUpdatePgDialogContent("正在解压文件,请稍候..."));
        File unpackedDir = null;
        try {
            // Any exception while unpacking is reported with its message appended to the error
            // text.
            unpackedDir = BackupFinderFactory.getBackupFinder().processBackupFile(data.getBakFilePath());
        } catch (Exception ex) {
            postEvent(new MsgResolveWxDataError("无法处理文件.\n" + ex.getMessage()));
            return;
        }

        // A null result or a directory that doesn't exist also counts as failure.
        if (unpackedDir == null || !unpackedDir.exists()) {
            postEvent(new MsgResolveWxDataError("无法处理文件"));
            return;
        }

        // If the context has already been collected, nothing further is posted.
        Context ctx = data.getContext().get();
        if (ctx != null) {
            WxData wxData;
            postEvent(new MsgUpdatePgDialogContent("正在解析数据库,请稍候..."));
            try {
                // Parsing happens in the WxData constructor; if it throws, the exception message
                // becomes the error text.
                wxData = new WxData(ctx, unpackedDir.getAbsolutePath());
                postEvent(new MsgResolveWxDataSuccess(wxData));
            } catch (Exception e) {
                e.printStackTrace();
                postEvent(new MsgResolveWxDataError(e.getMessage()));
            }
        }
    }


    /**
     * MAIN_ORDERED queues delivery on the main thread, so these handlers can touch views and the
     * dialog, and they run in posting order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void updatePgDialog(MsgUpdatePgDialogContent data) {
        updatePgDialogContent(data.getContent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void resolveSuccess(MsgResolveWxDataSuccess data) {
        dismissPgDialog();
        AppData.setWxData(data.getWxData());
        final List<String> arr = new ArrayList<>();
        // One label per account, built in getUserdatas order, so the selected index maps back to
        // the same account in the positive handler.
        for (UserData userData : data.getWxData().getUserdatas()) {
            arr.add(String.format("%s(微X号：%s)", userData.getNickname(), textProcessor.processUsername(userData.getUsername())));
        }

        new MaterialDialog.Builder(BackupFilesActivity.this)
                .title("微X账号")
                .items(arr)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        return true;
                    }
                })
                .positiveText("查看内容")
                .onPositive((dialog, which) -> {
                    int index = dialog.getSelectedIndex();
                    if (index >= 0) {
                        AppData.setCurrentUserData(AppData.getWxData().getUserdatas().get(index));
                        goActivity(RecoverMainActivity.class);
                    }
                })
                .autoDismiss(false)
                .negativeText("取消")
                .onNegative((dialog, which) -> {
                    // Dismissed explicitly, because autoDismiss is off.
                    dialog.dismiss();
                })
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();

    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void resolveError(MsgResolveWxDataError data) {
        // The progress dialog closes before the error text is shown as a toast.
        dismissPgDialog();
        showToast(data.getErrMsg());
    }



}
