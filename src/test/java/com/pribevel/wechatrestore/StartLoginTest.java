package com.pribevel.wechatrestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.response.PayEnum;
import com.pribevel.wechatrestore.ui.MainActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.ui.StartActivity;
import com.pribevel.wechatrestore.ui.activities.DocumentListActivity;
import com.pribevel.wechatrestore.ui.activities.MeActivity;
import com.pribevel.wechatrestore.ui.activities.SettingActivity;
import com.pribevel.wechatrestore.ui.activities.WebViewActivity;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.EnvironmentUtil;
import com.pribevel.wechatrestore.utils.UserUtil;

import stubserver.StubServer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Scanner;
import java.util.TreeSet;

/** Jobs 1, 2, 3, 14, 15: first start, main screen, login on demand, Me, settings. */
public class StartLoginTest extends AppTestBase {
    /**
     * The app name, which the title, the notice and the settings texts are checked against.
     */
    private static final String APP = "微X数据恢复";

    /** Stands in for the system's media scanner: gives a content uri for the file. */
    @Implements(MediaScannerConnection.class)
    public static class ShadowScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Answers at once, and only for the first path, with a fixed content uri.
            // settingsShowAccountQrAndShare expects exactly this uri as EXTRA_STREAM of the share
            // intent.
            callback.onScanCompleted(paths[0], Uri.parse("content://media/external/images/media/7"));
        }
    }

    /** Denies the last permission request as the system's permission screen does. */
    private static void denyPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission is marked PERMISSION_DENIED, so the result lists as many
        // entries as were asked for.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied);
        // Activity routes a result dispatched under this "@android:requestPermissions:" key, with
        // the original request code, to onRequestPermissionsResult, just as a real answer from the
        // permission screen arrives.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data);
    }

    private static void clickPositive() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        pump(0);
    }

    private static MeActivity openMe(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_setting, 0);
        return next(MeActivity.class);
    }

    /** Agrees to the notice, denies the permissions at the start and on main: not logged in. */
    private MainActivity startWithoutLogin() throws Exception {
        StartActivity start = (StartActivity) launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAgree).performClick();
        denyPermissions(start);
        // After the denial at the start screen, a dialog explains the storage permission. Its
        // negative action goes on to the main screen without logging in.
        assertTrue(dialogTexts().contains("需要【写入外部存储】权限"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        MainActivity main = next(MainActivity.class);
        // The main screen asks again, and that request is denied too.
        denyPermissions(main);
        return main;
    }

    @Test
    public void firstStartLinksPoliciesLogsInAndRemembersAgreement() throws Exception {
        StartActivity start = (StartActivity) launch();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tvContent);
        Spanned text = (Spanned) content.getText();
        assertTrue(text.toString().startsWith("欢迎使用" + APP + "！"));
        String[][] links = {{"用户协议", "user_agreement.html"}, {"隐私政策", "privacy_wxhf.html"}};
        for (String[] link : links) {
            int at = text.toString().indexOf("《" + link[0] + "》");
            // The index at points to the opening 《, so the span covering the range from at+1 to
            // at+2 is the one over the first character of the title. For 《用户协议》 that character is
            // 用.
            text.getSpans(at + 1, at + 2, ClickableSpan.class)[0].onClick(content);
            WebViewActivity page = next(WebViewActivity.class);
            // The page's toolbar shows only the link title.
            assertEquals(link[0] + "\n", texts(page.findViewById(R.id.toolbar)));
            assertEquals("file:///android_asset/" + link[1], shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
            // The \A delimiter reads the whole asset at once. The asset must contain an h2 heading
            // that starts with the same title.
            assertTrue(new Scanner(app().getAssets().open(link[1]), "UTF-8").useDelimiter("\\A").next().contains("<h2>" + link[0]));
        }

        ShadowDialog.getLatestDialog().findViewById(R.id.btnAgree).performClick();
        grantRequestedPermissions(start);
        // Agreeing and then granting lets the start screen log in, finish and open the main
        // screen.
        waitFor("the main screen", start::isFinishing);
        next(MainActivity.class);

        // The next start skips the notice and asks for the permissions at once.
        StartActivity again = (StartActivity) launch();
        // The latest dialog is still the dismissed notice, so no new notice appeared on this
        // start.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void rejectClosesAppAndAsksAgainNextTime() throws Exception {
        StartActivity start = (StartActivity) launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnReject).performClick();
        assertTrue(start.isFinishing());
        // Reject finishes the start screen and starts no other screen.
        assertNull(shadowOf(app()).getNextStartedActivity());

        pump(0);
        start = (StartActivity) launch();
        Dialog again = ShadowDialog.getLatestDialog();
        // The rejection was not stored, so the notice shows again on the next launch.
        assertTrue(again.isShowing());
        again.findViewById(R.id.btnReject).performClick();
        pump(0);
        assertTrue(start.isFinishing());
    }

    @Test
    public void serverDownAtStartShowsLoginFailed() throws Exception {
        // The server is stopped before the launch, so the login that follows the grant fails.
        server.stop();
        StartActivity start = (StartActivity) launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAgree).performClick();
        grantRequestedPermissions(start);
        waitFor("the failure dialog", () -> dialogTexts().contains("登录服务器失败"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(start.isFinishing());
        // The only started intent has no component, so confirming the failure closes the app
        // without opening any screen.
        assertNull(shadowOf(app()).getNextStartedActivity().getComponent());
    }

    @Test
    public void mainShowsTitleTickerAndOpensMe() throws Exception {
        StartActivity start = (StartActivity) launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAgree).performClick();
        grantRequestedPermissions(start);
        waitFor("login", start::isFinishing);
        // Two orders are created and paid before the main screen opens, so the ticker has two
        // entries. 13812345678 is shown as 138****5678, and image_recover is shown as 图片恢复.
        server.payOrder(HttpManager.pay("image_recover", "13812345678", PayEnum.ALIPAY, "").getData().getPayorderno());
        server.payOrder(HttpManager.pay("vip_month", "15900001111", PayEnum.WEIXINPAY, "").getData().getPayorderno());
        MainActivity main = next(MainActivity.class);

        assertEquals(APP, ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        TextView notice = main.findViewById(R.id.tvNotice);
        waitFor("the ticker", () -> notice.getText().length() > 0);
        String first = notice.getText().toString();
        // Advancing the looper clock by 5 s moves the ticker on. The two texts are compared as a
        // set because their order is not fixed by the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(new TreeSet<>(Arrays.asList("138****5678  图片恢复  1分钟前", "159****1111  月度会员  1分钟前")),
                new TreeSet<>(Arrays.asList(first, notice.getText().toString())));

        openMe(main);
    }

    @Test
    public void recoveryButtonLogsInOnDemand() throws Exception {
        MainActivity main = startWithoutLogin();
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, "微X文档恢复", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // Before asking for the permission, the document button shows a dialog explaining the
        // storage permission.
        assertTrue(dialogTexts().contains("存储权限：存储用户数据"));
        clickPositive();
        // Denied for good: the system's settings page is the way left.
        denyPermissions(main);
        // After the second denial, the dialog's positive action opens the system's app-details
        // settings for this package.
        assertTrue(dialogTexts().contains("软件运行基本权限申请"));
        clickPositive();
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app().getPackageName(), settings.getDataString());

        found.get(0).performClick();
        clickPositive();
        grantRequestedPermissions(main);
        // The wait skips intents without a component, such as the permission request, until a
        // screen intent is queued.
        waitFor("the document screen", () -> shadowOf(app()).peekNextStartedActivity().getComponent() != null);
        assertEquals(DocumentListActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // A token payload in the URL-safe alphabet ("_" here) still counts as logged in.
        String payload = Base64.getUrlEncoder().encodeToString("{\"sub\":\"??????\",\"exp\":4000000000}".getBytes());
        // This test expects the app to accept this token, with its single-letter header and
        // signature parts, as logged in.
        CacheUtil.setLoginData(CacheUtil.getLoginData().setToken("x." + payload + ".y"), null);
        // The queue is cleared so the assertion below sees only the intent from this click.
        shadowOf(app()).clearNextStartedActivities();
        backTo(main);
        found.get(0).performClick();
        assertEquals(DocumentListActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void meLoggedOutLogsInFromUserArea() throws Exception {
        MeActivity me = openMe(startWithoutLogin());
        View user = me.findViewById(R.id.userContainer);
        // A logged-out user area shows only 未登录.
        assertEquals("未登录\n", texts(user));

        server.stop();
        user.performClick();
        // With the server down, tapping the user area offers a login dialog whose options include
        // 暂不登录.
        assertTrue(dialogTexts().contains("暂不登录"));
        clickPositive();
        grantRequestedPermissions(me);
        waitFor("the failure dialog", () -> dialogTexts().contains("登录服务器失败"));
        clickPositive();
        // A failed login leaves the area in its logged-out state.
        assertEquals("未登录\n", texts(user));

        // A new server is started on the same PORT, so the app's server address works again. It is
        // stored back into the server field.
        server = StubServer.start(PORT);
        user.performClick();
        waitFor("the login", () -> texts(user).equals("ID:" + UserUtil.getUsername() + "\n普通用户\n"));
        // Once logged in, the user area shows the ID and plan, and it no longer reacts to taps.
        assertFalse(user.isClickable());
    }

    @Test
    public void meShowsMemberLineAndOpensPages() throws Exception {
        startLoggedIn();
        // A month membership is paid for the logged-in user. The relaunch below logs in again and
        // picks it up.
        server.payOrder(HttpManager.pay("vip_month", "13812345678", PayEnum.ALIPAY, "").getData().getPayorderno());
        // Reopened, the app logs in again and keeps the new member state.
        StartActivity start = (StartActivity) launch();
        grantRequestedPermissions(start);
        waitFor("login", start::isFinishing);
        MeActivity me = openMe(next(MainActivity.class));
        // The member line names the plan, followed by its validity period.
        assertTrue(texts(me.findViewById(R.id.userContainer)).startsWith("ID:" + UserUtil.getUsername() + "\n月度会员    有效期："));

        // The agreement and privacy rows each open a web page screen. The about row opens the
        // settings screen.
        for (int row : new int[]{R.id.ll_user_agreenment, R.id.ll_privacy_policy}) {
            me.findViewById(row).performClick();
            next(WebViewActivity.class);
        }
        me.findViewById(R.id.ll_about_us).performClick();
        next(SettingActivity.class);
    }

    @Test
    @Config(shadows = ShadowScanner.class)
    public void settingsShowAccountQrAndShare() throws Exception {
        openMe(startLoggedIn()).findViewById(R.id.ll_about_us).performClick();
        SettingActivity setting = next(SettingActivity.class);
        String version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
        // The version comes from the installed package info and appears twice, once with V and
        // once with v, after the app name. The QQ line reads 10000.
        assertEquals("设置\nID:" + UserUtil.getUsername() + "\n普通用户\n" + APP + "  V" + version + "\nQQ客服: 10000\n"
                + APP + "  v" + version + "\n分享App\n", texts(setting.findViewById(android.R.id.content)));
        Bitmap qr = ((BitmapDrawable) ((ImageView) setting.findViewById(R.id.ivQrcode)).getDrawable()).getBitmap();
        int w = qr.getWidth();
        int[] px = new int[w * w];
        qr.getPixels(px, 0, w, 0, 0, w, w);
        assertEquals("http://127.0.0.1:" + PORT + "/download/app.apk",
                new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, w, px)))).getText());

        setting.findViewById(R.id.tvShareApp).performClick();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing wraps an ACTION_SEND image intent in a chooser titled 分享App二维码.
        assertEquals("分享App二维码", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse("content://media/external/images/media/7"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The QR image is also saved as wxhfds_123456.jpg in the SD root, and that file must not
        // be empty.
        assertTrue(new File(EnvironmentUtil.getSDPath(), "wxhfds_123456.jpg").length() > 0);
    }
}
