package com.pribevel.wechatrestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alipay.sdk.app.PayTask;
import com.pribevel.wechatrestore.core.services.PathUtil;
import com.pribevel.wechatrestore.ui.MainActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.ui.activities.BuyVipActivity;
import com.pribevel.wechatrestore.ui.activities.ImageListActivity;
import com.pribevel.wechatrestore.ui.activities.OrderStatusActivity;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.EnvironmentUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Jobs 12, 13 and 16: the purchase screen, the order status screen and paid consulting. */
public class PurchaseTest extends AppTestBase {

    /**
     * The first row starts selected at ￥29.9. Clicking row 1 moves both the check mark and the
     * price to ￥59.9. A cancelled payment leaves the screen open.
     */
    @Test
    public void memberButtonListsVipProductsAndAlipayCancelToastsAndRefreshesMemberInfo() throws Exception {
        MainActivity main = startLoggedIn();
        BuyVipActivity buy = openVip(main);
        String shown = texts(buy.getWindow().getDecorView());
        assertTrue(shown, shown.contains("月度会员") && shown.contains("季度会员") && shown.contains("年度会员"));
        assertEquals("￥29.9", text(buy, R.id.tvPrice));
        RecyclerView list = buy.findViewById(R.id.rvVipList);
        assertEquals(R.drawable.ic_checked, checkbox(list, 0));
        // The row is clicked through its bound view holder, so the list must already have been
        // laid out. openVip waited for the items and pumped before returning.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        pump(20);
        assertEquals("￥59.9", text(buy, R.id.tvPrice));
        assertEquals(R.drawable.ic_checkbox_unchecked, checkbox(list, 0));
        assertEquals(R.drawable.ic_checked, checkbox(list, 1));

        buy.findViewById(R.id.tvbtnPay).performClick();
        // With the contact field empty, the pay button only shows this toast.
        assertEquals("请填写联系方式。", ShadowToast.getTextOfLatestToast());

        // Removing the cached "vipinfo" means a non-null getVipInfo later can only come from a
        // reload after the cancel, not from the value left by login.
        prefs().edit().remove("vipinfo").commit();
        ((EditText) buy.findViewById(R.id.etContactPhone)).setText("13800001111");
        buy.findViewById(R.id.tvbtnPay).performClick();
        // No status was set on the stub PayTask, so payV2 answers resultStatus 6001 with memo
        // 用户取消, and that memo is the toast awaited here.
        waitFor("the cancel toast", () -> "用户取消".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the member info refresh", () -> CacheUtil.getVipInfo() != null);
        // A cancelled purchase unlocks nothing.
        assertFalse(CacheUtil.canRecoverImage());
        assertFalse(buy.isFinishing());
        assertNoScreenStarted();
    }

    @Test
    public void payMethodsFollowInstalledAppsAndRefusedWechatRequestToastsFailure() throws Exception {
        MainActivity main = startLoggedIn();
        BuyVipActivity buy = openVip(main);
        // With no pay app installed, only the Alipay row is shown, and the divider between the
        // rows is hidden.
        assertEquals(View.VISIBLE, buy.findViewById(R.id.flAlipay).getVisibility());
        assertEquals(View.GONE, buy.findViewById(R.id.flWxPay).getVisibility());
        assertEquals(View.GONE, buy.findViewById(R.id.paySpliter).getVisibility());

        // The screen is reopened after each install, so the visibility checks read a freshly
        // opened purchase screen.
        install("com.tencent.mm");
        backTo(main);
        buy = openVip(main);
        assertEquals(View.VISIBLE, buy.findViewById(R.id.flAlipay).getVisibility());
        assertEquals(View.VISIBLE, buy.findViewById(R.id.flWxPay).getVisibility());
        assertEquals(View.VISIBLE, buy.findViewById(R.id.paySpliter).getVisibility());
        // With WeChat pay selected, paying ends in the 支付失败 toast instead of going through the
        // Alipay stub.
        buy.findViewById(R.id.vbtnWxPay).performClick();
        ((EditText) buy.findViewById(R.id.etContactPhone)).setText("13800002222");
        buy.findViewById(R.id.tvbtnPay).performClick();
        waitFor("the failure toast", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));

        install("com.eg.android.AlipayGphone");
        backTo(main);
        buy = openVip(main);
        // Once both packages are installed, the WeChat row is hidden again, so the rows do not
        // simply follow each install.
        assertEquals(View.GONE, buy.findViewById(R.id.flWxPay).getVisibility());
    }

    @Test
    public void expiredTokenMakesPurchaseScreenLogInAgainAndListProducts() throws Exception {
        MainActivity main = startLoggedIn();
        // The stored login.token is overwritten with this fixed value. The test then expects
        // products to load anyway and the token to change, that is, the app logged in again.
        prefs().edit().putString("login.token", "eyJhbGciOiJub25lIn0.eyJzdWIiOiJ4In0.00").commit();
        BuyVipActivity buy = openVip(main);
        assertTrue(texts(buy.getWindow().getDecorView()).contains("年度会员"));
        assertFalse(CacheUtil.getToken().endsWith(".00"));
    }

    @Test
    public void paidOrderShowsPaidStateRefreshesMemberInfoAndOpensImageRecovery() throws Exception {
        MainActivity main = startLoggedIn();
        BuyVipActivity buy = openVip(main);
        ((EditText) buy.findViewById(R.id.etContactPhone)).setText("13800003333");
        // Only this one payV2 call answers 9000. The client then closes the purchase screen, but
        // the order still reads 待支付 until the server marks it paid.
        PayTask.setNextResultStatus("9000");
        buy.findViewById(R.id.tvbtnPay).performClick();
        waitFor("the purchase screen to close", buy::isFinishing);
        OrderStatusActivity order = next(OrderStatusActivity.class);
        assertEquals("月度会员", text(order, R.id.tv_order_content));
        assertEquals("￥29.9", text(order, R.id.tv_order_amount));
        waitFor("the unpaid state", () -> "待支付".equals(text(order, R.id.tv_order_status)));
        assertFalse(CacheUtil.canRecoverImage());

        // The order is paid on the server side using the order number the screen shows.
        assertTrue(server.payOrder(text(order, R.id.tv_order_no)));
        waitFor("the paid state", () -> "支付成功".equals(text(order, R.id.tv_order_status)));
        assertTrue(CacheUtil.canRecoverImage() && CacheUtil.canViewChat());
        waitFor("the order screen to close", () -> {
            // Each check advances the main looper by 100 ms, so a delayed close of the order
            // screen gets to run while the test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return order.isFinishing();
        });

        // A small file named th_1 goes under the image2 folder of user u1 on the SD path, so the
        // image scan below has exactly one file to find.
        File dir = new File(EnvironmentUtil.getSDPath() + "/tencent/MicroMsg/u1/image2/ab");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "th_1"))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0x10});
        }
        backTo(main);
        BuyVipActivity again = openVip(main);
        // The phone 13800003333 appears masked as its first three digits, four stars and its last
        // four digits, followed by the product and the time.
        waitFor("the ticker", () -> "138****3333  月度会员  1分钟前".equals(text(again, R.id.tvNotice)));
        backTo(main);
        button(main.getWindow().getDecorView(), "微X图片恢复").performClick();
        ImageListActivity images = next(ImageListActivity.class);
        // The toolbar count of 1 confirms that the scan found only the file written above.
        waitFor("the scan", () -> texts(images.findViewById(R.id.toolbar)).contains("全部图片(1张)"));
        images.findViewById(R.id.tvbtnSelectAll).performClick();
        images.findViewById(R.id.tvbtnRecover).performClick();
        waitFor("the recovery", () -> "恢复成功".equals(ShadowToast.getTextOfLatestToast()));
        assertNoScreenStarted();
        // Recovery writes one file into the recovered-image folder.
        assertEquals(1, new File(PathUtil.getRecoveredImageDir()).list().length);
    }

    // RecoverMainActivity's menu_payzixun runs the same dialog and NavigateUtil.goBuyZixunActivity;
    // that screen needs a Weixin database (SQLite), which Robolectric cannot open on Linux Arm.
    @Test
    public void consultingFromMainScreenListsZixunProducts() throws Exception {
        MainActivity main = startLoggedIn();
        // The contact button opens a dialog. Its positive action opens the same purchase screen,
        // but with consulting products.
        button(main.getWindow().getDecorView(), "联系客服").performClick();
        assertTrue(dialogTexts().contains("付费咨询服务"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        BuyVipActivity buy = next(BuyVipActivity.class);
        // The consulting list holds 2 items, not the 3 membership products, so openVip's wait does
        // not fit here.
        waitFor("the consulting products", () -> ((RecyclerView) buy.findViewById(R.id.rvVipList)).getAdapter().getItemCount() == 2);
        pump(20);
        String shown = texts(buy.getWindow().getDecorView());
        assertTrue(shown, shown.contains("人工咨询一次") && !shown.contains("月度会员"));
        // The first consulting product is preselected, and its price is shown.
        assertEquals("￥9.9", text(buy, R.id.tvPrice));
    }

    /**
     * Opens the purchase screen from the main screen's 开通会员 button. It returns only after the
     * adapter holds the 3 membership products and a short pump has run, so callers can read view
     * holders.
     */
    private BuyVipActivity openVip(MainActivity main) {
        button(main.getWindow().getDecorView(), "开通会员").performClick();
        BuyVipActivity buy = next(BuyVipActivity.class);
        waitFor("the products", () -> ((RecyclerView) buy.findViewById(R.id.rvVipList)).getAdapter().getItemCount() == 3);
        pump(20);
        return buy;
    }

    /**
     * Registers a package under the given name in Robolectric's package manager, with a filler
     * signature, so the app's lookup of that package name finds it.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{new Signature("00")};
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Only the permission request of the first start may be left among the started screens. */
    private static void assertNoScreenStarted() {
        Intent started;
        while ((started = shadowOf(app()).getNextStartedActivity()) != null) {
            assertNull(String.valueOf(started), started.getComponent());
        }
    }

    /**
     * The app's preferences file. The tests write the keys vipinfo and login.token into it
     * directly.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("com.pribevel.wxhf", Context.MODE_PRIVATE);
    }

    /**
     * Returns the drawable resource the row's checkbox image was created from, for comparison with
     * ic_checked or ic_checkbox_unchecked.
     */
    private static int checkbox(RecyclerView list, int row) {
        ImageView box = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.ivVipCheckbox);
        return shadowOf(box.getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth first in child order and returns the first Button whose text equals the
     * label, or null. A missing label therefore ends in a NullPointerException at the caller's
     * performClick.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
