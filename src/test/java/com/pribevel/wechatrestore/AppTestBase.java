package com.pribevel.wechatrestore;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.ProductTypeEnum;
import com.pribevel.wechatrestore.http.response.PayEnum;
import com.pribevel.wechatrestore.ui.MainActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.ui.StartActivity;
import com.pribevel.wechatrestore.utils.CacheUtil;

import stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server on the port the app's setting names, and drives the app from its
 * launcher entry as a phone would, pumping the main looper while the app's threads work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final int PORT = 18080;
    protected StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start(PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Pumps the main looper until the condition holds; fails after 15 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            pump(20);
        }
    }

    /** Runs what is due on the main looper, then lets other threads work for a moment. */
    protected static void pump(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's intent for this app, started the way the launcher starts it. */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(intent, 0);
        assertTrue("no launcher activity", found.size() > 0);
        String name = found.get(0).activityInfo.name;
        intent.setClassName(app(), name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup().get();
    }

    /** The next screen the app started, created and resumed. */
    protected static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Grants every permission the activity asked for and hands it the system's answer. */
    protected static void grantRequestedPermissions(Activity activity) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(app()).grantPermissions(asked);
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            results[i] = PackageManager.PERMISSION_GRANTED;
        }
        activity.onRequestPermissionsResult(code, asked, results);
    }

    /** First start: agree to the privacy notice, grant, log in; the main screen. */
    protected MainActivity startLoggedIn() throws Exception {
        StartActivity start = (StartActivity) launch();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.btnAgree).performClick();
        grantRequestedPermissions(start);
        waitFor("the main screen", start::isFinishing);
        return next(MainActivity.class);
    }

    /** Buys the first product of the type, as a paid order, and refreshes the cached rights as the app does. */
    protected void pay(ProductTypeEnum type) {
        String sku = HttpManager.getProducts(type.getTypeno()).getData().get(0).getProductSku();
        String no = HttpManager.pay(sku, "13800000000", PayEnum.ALIPAY, "test").getData().getPayorderno();
        assertTrue(server.payOrder(no));
        CacheUtil.setVipInfo(HttpManager.getvipInfo().getData());
    }

    /** The screen comes back to the front, as when the screen above it is left. */
    protected static void backTo(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    /** Every visible text of a view tree, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The texts of the dialog on top, or "" when none is showing. */
    public static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }
}
