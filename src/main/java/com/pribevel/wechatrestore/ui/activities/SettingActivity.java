/*
 * Shows the account ID, VIP level with its recovery services, a customer-service QQ and an app QR
 * code, and shares an app card as an image. Login state is read from CacheUtil at start and
 * updated through EventBus MessageLoginSuccess and MessageLoginFail events, with registration in
 * initView and unregistration in onDestroy. Sharing renders lvShareAppView into a bitmap, writes
 * it as a PNG to a fixed file on SD storage, and runs a media scan to get a content Uri. It then
 * hands that Uri to Share2's system chooser. safeHandler is bound to the activity lifecycle and
 * passed to LoginUtil for the login flow.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.http.response.VipInfoData;
import com.pribevel.wechatrestore.login.LoginUtil;
import com.pribevel.wechatrestore.share2.Share2;
import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.ui.SafeHandler;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.EnvironmentUtil;
import com.pribevel.wechatrestore.utils.PublicUtil;
import com.pribevel.wechatrestore.utils.QMUIDisplayHelper;
import com.pribevel.wechatrestore.utils.QRCodeUtil;
import com.pribevel.wechatrestore.utils.UserUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends BaseActivity implements SafeHandler.UIMessageCallback {
    private TextView tvUsername;
    private TextView tvVipname;
    private TextView tvAppname;
    private TextView tvKefuqq;
    private ImageView ivQrcode;
    private View userContainer;
    private TextView tvShareAppName;
    private View lvShareAppView;
    /**
     * A single fixed file name, so each share overwrites the previous image.
     */
    private String shareAppQRCodePath = EnvironmentUtil.getSDPath() + File.separator + "wxhfds_123456.jpg";
    private SafeHandler safeHandler;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initView() {
        super.initView();
        safeHandler = new SafeHandler(this);
        // Registering the handler as a lifecycle observer ties it to this activity's lifecycle.
        getLifecycle().addObserver(safeHandler);
        EventBus.getDefault().register(this);
        setToolbarTitle("设置").setToolbarLeftIcon(R.drawable.ic_arrow_back_white);
        tvUsername = findViewById(R.id.tvUsername);
        tvVipname = findViewById(R.id.tvVipname);
        tvAppname = findViewById(R.id.tvAppname);
        tvKefuqq = findViewById(R.id.tvKefuqq);
        ivQrcode = findViewById(R.id.ivQrcode);
        userContainer = findViewById(R.id.userContainer);
        tvShareAppName = findViewById(R.id.tvShareAppName);
        lvShareAppView = findViewById(R.id.lvShareAppView);
        tvAppname.setText(PublicUtil.getAppName() + "  V" + PublicUtil.getAppInfo().versionName);
        tvShareAppName.setText(PublicUtil.getAppName() + "  v" + PublicUtil.getAppInfo().versionName);
        initLoginStatus();
        // The share sheet opens only from the media-scan callback, after the file is written and
        // indexed.
        findViewById(R.id.tvShareApp).setOnClickListener(v -> {
            saveBitMap(SettingActivity.this, lvShareAppView, (path, uri) -> {
                new Share2.Builder(SettingActivity.this)
                        .setContentType("image/*")
                        .setShareFileUri(uri)
                        .setTitle("分享App二维码")
                        .forcedUseSystemChooser(true)
                        .build()
                        .shareBySystem();
            });
        });
    }

    /**
     * Calls the event handlers directly with cached data rather than posting events, so the views
     * are filled synchronously during initView.
     */
    private void initLoginStatus() {
        if (CacheUtil.isLogin()) {
            onLoginSuccess(new MessageLoginSuccess(CacheUtil.getLoginData()));
        } else {
            onLoginFailed(new MessageLoginFail("未登录"));
        }
    }

    /**
     * The bitmap is taken at the view's current size. createNewFile returning false for an
     * existing file is ignored, because FileOutputStream truncates it anyway. An IOException is
     * only logged, and the scan and callback still run on the path.
     */
    private void saveBitMap(Context context, View drawView, OnFileComplete callback) {
        File pictureFile = new File(shareAppQRCodePath);

        Bitmap bitmap = getBitmapFromView(drawView);
        try {
            pictureFile.createNewFile();
            FileOutputStream oStream = new FileOutputStream(pictureFile);
            try {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, oStream);
                oStream.flush();
            } finally {
                oStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("TAG", "There was an issue saving the image.");
        }
        scanGallery(context, pictureFile.getAbsolutePath(), callback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(MessageLoginSuccess data) {
        String username = UserUtil.getUsername();
        tvUsername.setText("ID:" + username);
        // Without login data only the ID is updated; the VIP text, QQ text and tap handling stay
        // as they were.
        if (data.loginData != null) {
            // 150 dp is converted to pixels so the QR code is square at that size on any screen
            // density.
            int width = QMUIDisplayHelper.dp2px(this, 150);
            ivQrcode.setImageBitmap(QRCodeUtil.createQRCodeBitmap(data.loginData.getAppUrl(), width, width));
        } else {
            return;
        }
        VipInfoData vipinfo = data.loginData.getVipinfo();
        String vip = vipinfo.getVipname();
        // Example: vipname "VIP" with a non-empty end time and only the image and voice services
        // gives "VIP    有效期：<endtime>[图片恢复服务][语音恢复服务]".
        if (vipinfo.getVip() && !TextUtils.isEmpty(vipinfo.getEndtime())) {
            vip += "    有效期：" + vipinfo.getEndtime();
        }
        if (vipinfo.isCanRecoverImage()) {
            vip += "[图片恢复服务]";
        }
        if (vipinfo.isCanRecoverVideo()) {
            vip += "[视频恢复服务]";
        }
        if (vipinfo.isCanRecoverVoice()) {
            vip += "[语音恢复服务]";
        }
        if (vipinfo.isCanRecoverFile()) {
            vip += "[文档恢复服务]";
        }
        tvVipname.setText(vip);
        tvKefuqq.setText("QQ客服: " + data.loginData.getKefuqq());
        if (data.loginData != null) {
            int width = QMUIDisplayHelper.dp2px(this, 150);
            ivQrcode.setImageBitmap(QRCodeUtil.createQRCodeBitmap(data.loginData.getAppUrl(), width, width));
        }
        // A logged-in user cannot tap the container, so a listener set earlier by onLoginFailed no
        // longer fires.
        userContainer.setClickable(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginFailed(MessageLoginFail data) {
        tvUsername.setText("未登录");
        tvVipname.setText("");
        tvKefuqq.setText("");
        userContainer.setClickable(true);
        // Tapping starts the login flow; its success and failure callbacks rerun these handlers
        // directly to refresh the screen.
        userContainer.setOnClickListener((v) -> {
            LoginUtil.of(SettingActivity.this, safeHandler)
                    .setCancelText("暂不登录")
                    .setLoginSuccessCallback((() -> onLoginSuccess(new MessageLoginSuccess(CacheUtil.getLoginData()))))
                    .setLoginFailedCallback(() -> onLoginFailed(new MessageLoginFail("登录失败")))
                    .ensureLogin();
        });
    }

    public interface OnFileComplete {
        void onComplete(String path, Uri uri);
    }

    /**
     * The scan is asynchronous and the callback fires on its completion; the Uri is null if the
     * scan failed.
     */
    private void scanGallery(Context context, String path, OnFileComplete callback) {
        try {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    callback.onComplete(path, uri);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("TAG", "There was an issue scanning gallery.");
        }
    }

    private Bitmap getBitmapFromView(View view) {
        // The view must already be laid out, because zero width or height makes createBitmap
        // throw.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        // With no view background, a white fill gives the exported image an opaque backing.
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);

        return returnedBitmap;
    }

    /**
     * The event classes are inner classes, so each instance needs a SettingActivity to be created.
     */
    public class MessageLoginSuccess {
        public final LoginData loginData;

        public MessageLoginSuccess(LoginData loginData) {
            this.loginData = loginData;
        }
    }

    public class MessageLoginFail {
        public final String msg;

        public MessageLoginFail(String msg) {
            this.msg = msg;
        }
    }
}
