/*
 * Base screen for the app's activities. onCreate inflates the subclass layout, wires the toolbar
 * from views that layout must contain, and then calls the initView hook. Lifecycle callbacks are
 * forwarded to a SafeHandler and the analytics agent, and onDestroy clears queued messages and
 * closes any open dialogs. Navigation helpers share one redirecting flag, so a screen starts only
 * one transition until it is resumed again. Subclasses also get chainable toolbar setters, message
 * and progress dialog helpers that keep the current dialog in a field, and postUIMessage for
 * sending Messages to the handler.
 */
package com.pribevel.wechatrestore.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;
import com.pribevel.wechatrestore.http.ProductTypeEnum;
import com.pribevel.wechatrestore.utils.NavigateUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends AppCompatActivity implements SafeHandler.UIMessageCallback {

    protected Toolbar toolbar;
    protected TextView toolbar_title;
    protected SafeHandler uiHandler;

    protected MaterialDialog materialDialog;

    protected MaterialDialog progressDialog;


    /**
     * getAndSet(true) returns the old value. Of two quick taps, only the first starts a screen;
     * the second returns at once.
     */
    protected AtomicBoolean redirecting = new AtomicBoolean(false);


    protected abstract int getLayoutId();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so vector drawables referenced from the layout resolve during
        // inflation.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        uiHandler = new SafeHandler(this);
        // The layout must be inflated before internalInitToolbar looks up R.id.toolbar and
        // R.id.toolbar_title. initView runs last so subclasses see a ready toolbar.
        setContentView(getLayoutId());
        internalInitToolbar();
        initView();
    }

    protected void initView() {
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Clears the navigation guard once the user is back on this screen, e.g. after returning
        // from an activity opened with finishSelf false, so navigation works again.
        redirecting.set(false);
        MobclickAgent.onResume(this);
        uiHandler.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        uiHandler.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        uiHandler.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message, so nothing queued runs against
        // a destroyed activity. The dialogs are dismissed so their windows don't outlive the
        // activity.
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.onDestroy();
        dismissDialog();
        dismissPgDialog();
    }


    public void goActivity(Class<? extends Activity> clazz) {
        goActivity(clazz, false, null);
    }

    public void goActivity(Class<? extends Activity> clazz, Bundle bundle) {
        goActivity(clazz, false, bundle);
    }

    public void goActivity(Class<? extends Activity> clazz, boolean finishSelf) {
        goActivity(clazz, finishSelf, null);
    }

    /**
     * Returns without doing anything while a navigation is already under way. With finishSelf
     * true, this screen is finished right after the target is started.
     */
    public void goActivity(Class<? extends Activity> clazz, boolean finishSelf, Bundle bundle) {
        if (redirecting.getAndSet(true)) {
            return;
        }
        Intent intent = new Intent();
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.setClass(this, clazz);
        startActivity(intent);
        if (finishSelf) {
            finish();
        }
    }

    /**
     * Same as the overload above with the bundle and finishSelf arguments in swapped order, but
     * here the bundle is always copied into the intent.
     */
    public void goActivity(Class<? extends Activity> clazz, Bundle bundle, boolean finishSelf) {
        if (redirecting.getAndSet(true)) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, clazz);
        intent.putExtras(bundle);
        startActivity(intent);
        if (finishSelf) {
            finish();
        }
    }


    /**
     * The go* helpers below leave intent building to NavigateUtil but keep the same redirecting
     * guard and optional finish.
     */
    public void goContactInfoActivity(String username, boolean finishSelf) {
        if (redirecting.getAndSet(true)) {
            return;
        }
        NavigateUtil.goContactInfoActivity(this, username);
        if (finishSelf) {
            finish();
        }
    }

    public void goChatMessageActivity(String talker, boolean finishSelf) {
        if (redirecting.getAndSet(true)) {
            return;
        }
        NavigateUtil.goChatMessageActivity(this, talker);
        if (finishSelf) {
            finish();
        }
    }

    public void goImageViewActivity(String imgpath, boolean isRecovered, boolean finishSelf) {
        if (redirecting.getAndSet(true)) {
            return;
        }
        NavigateUtil.goImageViewActivity(this, imgpath, isRecovered);
        if (finishSelf) {
            finish();
        }
    }

    public void goBuyVipActivity(boolean finishSelf) {
        if (redirecting.getAndSet(true)) {
            return;
        }
        NavigateUtil.goBuyVipActivity(this);
        if (finishSelf) {
            finish();
        }
    }

    public void goBuyProductActivity(ProductTypeEnum productTypeEnum, boolean finishSelf) {
        if (redirecting.getAndSet(true)) {
            return;
        }
        NavigateUtil.goBuyProductActivity(this, productTypeEnum);
        if (finishSelf) {
            finish();
        }
    }

    public void showMDialog(String title, String content, String positiveText, MaterialDialog.SingleButtonCallback positiveCallback, boolean cancelOnTouchOutside) {
        showMDialog(title, content, positiveText, positiveCallback, null, null, null, null, cancelOnTouchOutside);

    }

    public void showMDialog(String title, String content, String positiveText, MaterialDialog.SingleButtonCallback positiveCallback,
                            String negativeText, MaterialDialog.SingleButtonCallback negativeCallback, boolean cancelOnTouchOutside) {
        showMDialog(title, content, positiveText, positiveCallback, negativeText, negativeCallback, null, null, cancelOnTouchOutside);
    }

    /**
     * The shorter overloads pass null for the buttons and callbacks they don't use. autoDismiss
     * closes the dialog after any button press. The reference is stored so dismissDialog can close
     * it, and each new call replaces the stored reference.
     */
    public void showMDialog(String title, String content, String positiveText, MaterialDialog.SingleButtonCallback positiveCallback,
                            String negativeText, MaterialDialog.SingleButtonCallback negativeCallback,
                            String neutralText, MaterialDialog.SingleButtonCallback neutralCallback, boolean cancelOnTouchOutside) {
        materialDialog = new MaterialDialog.Builder(this)
                .title(title)
                .content(content)
                .positiveText(positiveText)
                .negativeText(negativeText)
                .neutralText(neutralText)
                .onPositive(positiveCallback)
                .onNegative(negativeCallback)
                .onNeutral(neutralCallback)
                .autoDismiss(true)
                .canceledOnTouchOutside(cancelOnTouchOutside)
                .show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The consulting menu item opens the paid-consulting dialog; super still runs for every
        // item, including this one.
        if (item.getItemId() == R.id.menu_payzixun) {
            kefuClick();
        }
        return super.onOptionsItemSelected(item);
    }

    /** The paid-consulting offer behind the 付费咨询 menu item (menu_zixun). */
    public void kefuClick() {
        // Confirm opens the consulting purchase screen. Cancel goes through dismissDialog, which
        // also clears materialDialog. Tapping outside does not close it.
        showMDialog("温馨提示", "为节省您的时间，我们提供付费咨询服务", "支付并咨询", (dialog, which) -> {
            NavigateUtil.goBuyZixunActivity(this);
        }, "取消", (d, w) -> {
            dismissDialog();
        }, false);
    }

    public void dismissDialog() {
        if (materialDialog != null) {
            materialDialog.dismiss();
            materialDialog = null;
        }
    }

    /**
     * An existing progress dialog is shown again as it is, so title and content are ignored until
     * dismissPgDialog nulls the field. A new one is indeterminate and cannot be cancelled by the
     * user.
     */
    public void showPgDialog(String title, String content) {
        if (progressDialog != null) {
            progressDialog.show();
        } else {
            progressDialog = new MaterialDialog.Builder(this)
                    .title(title)
                    .content(content)
                    .progress(true, 0)
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .show();
        }
    }

    /**
     * Same reuse rule as above; cancelable only controls the back-press, and outside taps never
     * close it.
     */
    public void showPgDialog(String title, String content, boolean cancelable) {
        if (progressDialog != null) {
            progressDialog.show();
        } else {
            progressDialog = new MaterialDialog.Builder(this)
                    .title(title)
                    .content(content)
                    .progress(true, 0)
                    .cancelable(cancelable)
                    .canceledOnTouchOutside(false)
                    .show();
        }
    }


    public void showPgDialog() {
        showPgDialog("加载中", "正在加载数据，请稍后...");
    }

    public void dismissPgDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Valid only while progressDialog exists, i.e. between a showPgDialog call and the next
     * dismissPgDialog.
     */
    public void updatePgDialogContent(String content) {
        progressDialog.setContent(content);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void postEvent(Object msg) {
        EventBus.getDefault().post(msg);
    }

    public void onToolbarLeftIconClicked() {
        onBackPressed();
    }

    private void internalInitToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar_title = findViewById(R.id.toolbar_title);
    }

    public BaseActivity setToolbarLeftIcon(int leftIcon) {
        // A zero resource id removes the navigation icon. Any other id shows it and routes taps to
        // onToolbarLeftIconClicked, which goes back unless overridden.
        if (leftIcon != 0) {
            toolbar.setNavigationIcon(leftIcon);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onToolbarLeftIconClicked();
                }
            });
        } else {
            toolbar.setNavigationIcon(null);
        }
        return this;
    }


    public BaseActivity setToolbarTitle(String title) {
        toolbar_title.setText(title);
        return this;
    }

    public BaseActivity setToolbarColor(Drawable color) {
        // View.setBackground needs API 16 (Jelly Bean); on older versions the toolbar is left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            toolbar.setBackground(color);
        }
        return this;
    }

    public void processUIMessage(Message message) {
    }

    public void postUIMessage(int what) {
        // Message.obtain reuses a pooled Message with uiHandler as its target, and sendToTarget
        // queues it on that handler, which was built with this activity as its UIMessageCallback.
        final Message msg = Message.obtain(uiHandler);
        msg.what = what;
        msg.sendToTarget();
    }

    public void postUIMessage(int what, int arg1, int arg2, Object obj) {
        final Message msg = Message.obtain(uiHandler);
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        msg.sendToTarget();
    }

    public void postUIMessage(int what, Bundle data) {
        final Message msg = Message.obtain(uiHandler);
        msg.what = what;
        msg.setData(data);
        msg.sendToTarget();
    }


}
