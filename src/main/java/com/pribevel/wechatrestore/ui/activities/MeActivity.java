/*
 * Shows the account screen: the user ID, a membership line built from cached VIP data, and links
 * to the agreement, the privacy page and settings. initView creates the lifecycle-bound
 * SafeHandler, registers with EventBus and draws the starting state through initLoginStatus.
 * initLoginStatus calls the same subscriber methods that login events reach later. When the user
 * is logged out, tapping the user area starts a LoginUtil flow whose callbacks post success or
 * failure events back to those handlers.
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
import android.widget.TextView;

import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.http.response.VipInfoData;
import com.pribevel.wechatrestore.login.LoginUtil;
import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.ui.SafeHandler;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.NavigateUtil;
import com.pribevel.wechatrestore.utils.UserUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeActivity extends BaseActivity implements SafeHandler.UIMessageCallback {
    private TextView tvUsername;
    private TextView tvVipname;
    private SafeHandler safeHandler;
    private View userContainer;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_me;
    }

    @Override
    protected void initView() {
        super.initView();
        // The handler observes the activity lifecycle and is later passed to LoginUtil.
        safeHandler=new SafeHandler(this);
        getLifecycle().addObserver(safeHandler);
        // Paired with the unregister in onDestroy so the login events posted below reach this
        // screen.
        EventBus.getDefault().register(this);
        setToolbarTitle("个人中心")
                .setToolbarLeftIcon(R.drawable.ic_arrow_back_white);

        tvUsername=findViewById(R.id.tvUsername);
        tvVipname=findViewById(R.id.tvVipname);
        userContainer=findViewById(R.id.userContainer);

        View ll_user_agreenment=findViewById(R.id.ll_user_agreenment);
        ll_user_agreenment.setOnClickListener(v -> {
            // Both pages load from files bundled in the app assets.
            NavigateUtil.goWebViewActivity(this,"用户协议","file:///android_asset/user_agreement.html");
        });

        View ll_privacy_policy=findViewById(R.id.ll_privacy_policy);
        ll_privacy_policy.setOnClickListener(v -> {
            NavigateUtil.goWebViewActivity(this,"隐私政策","file:///android_asset/privacy_wxhf.html");
        });

        View ll_about_us=findViewById(R.id.ll_about_us);
        ll_about_us.setOnClickListener(v -> NavigateUtil.goSettingActivity(this));

        initLoginStatus();
    }

    private void initLoginStatus() {
        if (CacheUtil.isLogin()) {
            // Calls the handlers directly rather than through the bus, so the views are filled
            // right away from cached state.
            onLoginSuccess(new MessageLoginSuccess(CacheUtil.getLoginData()));
        } else {
            onLoginFailed(new MessageLoginFail("未登录"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(MessageLoginSuccess data) {

        String username = UserUtil.getUsername();
        // The ID line is always set, even when no login data is cached.
        tvUsername.setText("ID:" + username);
        // Without cached login data only the ID is shown.
        if (data.loginData == null) {
            return;
        }
        // A non-null loginData is expected to carry VIP info, because vipinfo is used without a
        // null check.
        VipInfoData vipinfo = data.loginData.getVipinfo();
        String vip = vipinfo.getVipname();
        // Builds the line by appending: vipname "V", an active VIP with endtime "E" and only the
        // image right gives "V    有效期：E[图片恢复服务]".
        if (vipinfo.getVip()&&!TextUtils.isEmpty(vipinfo.getEndtime())) {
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

        // Turns off clicks, so the login prompt attached by onLoginFailed no longer runs once
        // logged in.
        userContainer.setClickable(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginFailed(MessageLoginFail data) {
        tvUsername.setText("未登录");
        tvVipname.setText("");
        // While logged out the user area stays tappable and opens the login flow.
        userContainer.setClickable(true);
        userContainer.setOnClickListener(v -> {
            // The callbacks post events instead of touching views, so results go through the
            // MAIN-thread subscribers above.
            LoginUtil.of(this,safeHandler).setLoginSuccessCallback(()->{
                postEvent(new MessageLoginSuccess(CacheUtil.getLoginData()));
            }).setLoginFailedCallback(()->{
                postEvent(new MessageLoginFail("登录失败"));
            }).setCancelText("暂不登录").ensureLogin();
        });
    }

    private void scanGallery(Context context, String path, OnFileComplete callback) {
        try {
            // The callback fires when the media scanner finishes the single path; an exception
            // while starting the scan is logged, and then the callback is never called.
            MediaScannerConnection.scanFile(context,
                    new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            callback.onComplete(path,uri);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();

            Log.i("TAG", "There was an issue scanning gallery.");
        }
    }

    private Bitmap getBitmapFromView(View view) {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        // Paints the background first, or plain white if there is none, so transparent areas come
        // out white; then the view draws on top.
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Receives the scanned path and the content Uri the media scanner returns for it.
     */
    public interface OnFileComplete{
        void onComplete(String path, Uri uri);
    }
}
