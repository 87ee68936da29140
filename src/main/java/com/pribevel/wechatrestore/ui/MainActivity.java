/*
 * Home screen that requests storage and phone permissions, routes each recovery button through a
 * login check, and shows a rotating notice of recent recovery history. Every category click goes
 * through ensureLogin, which hands a callback to LoginUtil to run once login succeeds. On each
 * resume the history is fetched on a background thread. Success is posted as
 * MSG_GET_RECOVERHISTORY_SUCCESS, which processUIMessage turns into a run of updateNoticeRunner;
 * that runner then reposts itself every five seconds.
 */
package com.pribevel.wechatrestore.ui;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.data9du.zhaopianhuifu.ui.activity.RecoverActivity;
import com.pribevel.wechatrestore.core.services.backupfilefinder.BackupFinderFactory;
import com.pribevel.wechatrestore.core.services.backupfilefinder.DonothingBackupFinder;
import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.response.DataResponse;
import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.http.response.RecoverHistoryData;
import com.pribevel.wechatrestore.login.LoginUtil;
import com.pribevel.wechatrestore.ui.activities.DocumentListActivity;
import com.pribevel.wechatrestore.ui.activities.ImageListActivity;
import com.pribevel.wechatrestore.ui.activities.MeActivity;
import com.pribevel.wechatrestore.ui.activities.RecoverIntroActivity;
import com.pribevel.wechatrestore.ui.activities.VideoListActivity;
import com.pribevel.wechatrestore.ui.activities.VoiceListActivity;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.PhoneSystemUtil;
import com.pribevel.wechatrestore.utils.PublicUtil;
import com.pribevel.wechatrestore.utils.Rom;
import com.pribevel.wechatrestore.utils.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements SafeHandler.UIMessageCallback{

    /**
     * Message code for a successful history fetch, handled in processUIMessage.
     */
    private static final int MSG_GET_RECOVERHISTORY_SUCCESS = 611;


    /**
     * Created in initView and registered as a lifecycle observer so its state follows this
     * activity; it is also passed to LoginUtil.
     */
    private SafeHandler safeHandler;


    private TextView tvNotice;
    private TextView tvRecoverMessage;
    private ImageView recoverMessagePic;
    /**
     * Replaced wholesale by the background fetch; it starts empty so the runner returns early
     * before any data arrives.
     */
    private List<RecoverHistoryData> historyData = new ArrayList<>();
    /**
     * Counts notices shown and is taken modulo the list size, so it keeps cycling even after the
     * list is replaced by a shorter one.
     */
    private int noticeIndex = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_new;
    }

    @Override
    protected void initView() {
        super.initView();
        // Must exist before anything posts through it; observing the lifecycle lets it stop
        // dispatching once this activity is destroyed.
        safeHandler = new SafeHandler(this);
        getLifecycle().addObserver(safeHandler);
        // Runtime permission requests exist only from API 23 (M); below that the manifest grants
        // apply at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.INTERNET}, 0);
        }

        setToolbarTitle(PublicUtil.getAppName());

        tvNotice = findViewById(R.id.tvNotice);
        tvRecoverMessage = findViewById(R.id.tvRecoverMessage);
        recoverMessagePic = findViewById(R.id.recoverMessagePic);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetched on every resume, so the notice list is refreshed each time the user returns to
        // this screen.
        getRecoverHistory();
        tvRecoverMessage.setTextColor(getResources().getColor(R.color.colorPrimary));
        recoverMessagePic.setImageDrawable(getResources().getDrawable(R.drawable.wechat));
    }

    @Override
    public void processUIMessage(Message message) {
        super.processUIMessage(message);
        switch (message.what) {
            case MSG_GET_RECOVERHISTORY_SUCCESS:
                updateNoticeRunner.run();
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_setting) {
            goActivity(MeActivity.class);
        }

        return super.onOptionsItemSelected(item);
    }

    public void recoverMessageClick(View view){
        ensureLogin(()-> {
            recoverMessage();
        });
    }

    private void recoverMessage() {
        // Two paths: when Rom.isEmui() is true, the installed system backup tool decides the
        // outcome; otherwise the kind of backup finder decides.
        if(Rom.isEmui()) {
            PhoneSystemUtil.AppInfo appInfo = PhoneSystemUtil.getHuaweiBackupAppInfo();
            // No backup tool is installed, so the only way forward offered is downloading the old
            // version.
            if(appInfo == null) {
                showMDialog("温馨提示", "您手机上没有系统备份工具,请先安装系统备份工具.",
                        "下载老版备份工具", (dialog, which) -> openBackupApkDownloadUrl(),
                        "取消", (dialog, which) -> dismissDialog(), true
                );
            } else if(appInfo.versionCode > 80000304){
                // An installed tool with version code above 80000304 leads to a dialog offering to
                // uninstall it or download the old one; at or below that the recovery flow starts
                // directly.
                showMDialog("温馨提示", "因为系统限制,只有卸载备份工具,安装老版本的备份工具后才可支持聊天记录恢复",
                        "卸载备份工具", (dialog, which) -> PhoneSystemUtil.deleteOtherApp("com.huawei.KoBackup"),
                        "下载老版备份工具", (dialog, which) -> openBackupApkDownloadUrl(),
                        "取消", (dialog, which) -> dismissDialog(), true
                );
            } else {
                doRecoverMessage();
            }

        } else {
            // A DonothingBackupFinder leads to the root notice for users in a free period or with
            // chat viewing rights; everyone else is sent to the VIP purchase screen.
            if (BackupFinderFactory.getBackupFinder() instanceof DonothingBackupFinder) {
                if(CacheUtil.isFreeTime() || CacheUtil.canViewChat()){
                    showMDialog("温馨提示", "您的手机需要root后才能恢复微X聊天记录, 如果有疑问请联系客服QQ:100000000",
                            "我知道了", (dialog, which) -> dismissDialog(), true
                    );
                }else {
                    goBuyVipActivity(false);
                }
            } else {
                doRecoverMessage();
            }
        }
    }

    public void doRecoverMessage() {
        goActivity(RecoverIntroActivity.class);
    }

    public void openBackupApkDownloadUrl() {
        // A download address from the cached login data wins over the built-in default, but only
        // when it is non-empty.
        LoginData loginData = CacheUtil.getLoginData();
        String url = "https://cdn.app.example/app/hw.backup.8.0.0.304.apk";
        if(loginData != null && ! TextUtils.isEmpty(loginData.getHuaweiBackupApkUrl())) {
            url = loginData.getHuaweiBackupApkUrl();
        }
        Uri uri = Uri.parse(url);
        Intent intent=new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Wraps LoginUtil so each click handler runs its target only after login succeeds.
     */
    private void ensureLogin(Runnable onLoginSuccess) {
        LoginUtil.of(this, safeHandler)
                .setLoginSuccessCallback(onLoginSuccess)
                .ensureLogin();
    }

    public void recoverImageClick(View view){
        ensureLogin(()-> {
            goActivity(ImageListActivity.class);
        });

    }

    public void recoverAllImageClick(View view){
        ensureLogin(()-> {
            goActivity(RecoverActivity.class);
        });

    }

    public void recoverVideoClick(View view){
        ensureLogin(()-> {
            goActivity(VideoListActivity.class);
        });

    }

    /**
     * Starts the same list screen as recoverVideoClick, but with the EXTRA_SCAN_ALL extra set.
     */
    public void recoverVideoClickAll(View view){
        ensureLogin(()-> {
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_SCAN_ALL","EXTRA_SCAN_ALL");
            goActivity(VideoListActivity.class,bundle);
        });

    }

    public void recoverVoiceClick(View view){
        ensureLogin(()-> {
            goActivity(VoiceListActivity.class);
        });

    }

    public void recoverVoiceClickAll(View view){
        ensureLogin(()-> {
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_SCAN_ALL","EXTRA_SCAN_ALL");
            goActivity(VoiceListActivity.class,bundle);
        });

    }

    public void recoverDocumentClick(View view){
        ensureLogin(()-> {
            goActivity(DocumentListActivity.class);
        });

    }

    public void recoverDocumentClickAll(View view){
        ensureLogin(()-> {
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_SCAN_ALL","EXTRA_SCAN_ALL");
            goActivity(DocumentListActivity.class,bundle);
        });
    }


    public void kefuClick(View view){
        kefuClick();
    }

    public void vipClick(View view){
        goBuyVipActivity(false);
    }

    /**
     * The network call runs through ThreadUtil.runOnMulti, off the UI thread. On failure nothing
     * is posted, and the current list and notice stay as they were.
     */
    public void getRecoverHistory() {
        ThreadUtil.runOnMulti(()->{
            DataResponse<List<RecoverHistoryData>> response = HttpManager.getRecoveryHistory();
            if(response.isOk()){
                historyData = response.getData();
                postUIMessage(MSG_GET_RECOVERHISTORY_SUCCESS);
            }
        });
    }

    /**
     * Each run shows one history entry, then reschedules itself on uiHandler after 5000 ms.
     */
    public Runnable updateNoticeRunner = new Runnable() {

        @Override
        public void run() {
            // With an empty list nothing is shown and the loop is not rescheduled, so notices stop
            // until the next successful fetch.
            if(historyData.size() == 0) {
                return;
            }

            int index = noticeIndex % historyData.size();
            RecoverHistoryData data = historyData.get(index);
            long ms = System.currentTimeMillis() - data.getTime();

            // Elapsed time is shown in the largest whole unit. For example, 90 minutes is
            // 5,400,000 ms, giving day 0 and hour 1, so the text is 1小时前. Under 60,000 ms all
            // three are 0, and the text falls back to 1分钟前.
            long day = ms / (1000*60*60*24);
            long hour = ms / (1000*60*60);
            long minute = ms / ( 1000* 60);
            String timeDiffer = "";
            if(day > 0) {
                timeDiffer = day + "天前";
            } else if(hour > 0) {
                timeDiffer = hour + "小时前";
            } else if(minute > 0) {
                timeDiffer = minute + "分钟前";
            } else {
                timeDiffer = "1分钟前";
            }

            tvNotice.setText(data.getContactPhone() + "  " + data.getRecoverDesc() + "  " + timeDiffer);
            noticeIndex++;
            // Removing pending copies first keeps a single loop alive; without it each resume and
            // each successful fetch would start another five-second cycle.
            uiHandler.removeCallbacks(updateNoticeRunner);
            uiHandler.postDelayed(updateNoticeRunner, 5000);
        }
    };

}
