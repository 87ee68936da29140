/*
 * Starts the app's screens through explicit intents and shows purchase prompts that lead into the
 * buy screen. Each go method builds a fresh Intent, sets the target class and string-keyed extras,
 * and calls startActivity on the given context right away, so nothing is kept between calls. The
 * extra keys are plain strings, so renaming one here only works if the receiving screen reads the
 * new name too. The dialog helpers send their positive button to goBuyVipActivity or
 * goBuyProductActivity. showBuyVipWhenVipExpired reads cached membership data first and decides
 * from it whether to prompt at all.
 */
package com.pribevel.wechatrestore.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pribevel.wechatrestore.http.ProductTypeEnum;
import com.pribevel.wechatrestore.http.response.VipInfoData;
import com.pribevel.wechatrestore.ui.Main2Activity;
import com.pribevel.wechatrestore.ui.MainActivity;
import com.pribevel.wechatrestore.ui.TestActivity;
import com.pribevel.wechatrestore.ui.activities.BackupHelpActivity;
import com.pribevel.wechatrestore.ui.activities.BuyVipActivity;
import com.pribevel.wechatrestore.ui.activities.ChatMessageActivity;
import com.pribevel.wechatrestore.ui.activities.ContactInfoActivity;
import com.pribevel.wechatrestore.ui.activities.DoScanActivity;
import com.pribevel.wechatrestore.ui.activities.FileViewActivity;
import com.pribevel.wechatrestore.ui.activities.ImageListActivity;
import com.pribevel.wechatrestore.ui.activities.ImageViewActivity;
import com.pribevel.wechatrestore.ui.activities.OrderStatusActivity;
import com.pribevel.wechatrestore.ui.activities.RecoveredDocumentActivity;
import com.pribevel.wechatrestore.ui.activities.RecoveredImageActivity;
import com.pribevel.wechatrestore.ui.activities.RecoveredVideoActivity;
import com.pribevel.wechatrestore.ui.activities.RecoveredVoiceActivity;
import com.pribevel.wechatrestore.ui.activities.SettingActivity;
import com.pribevel.wechatrestore.ui.activities.VideoViewActivity;
import com.pribevel.wechatrestore.ui.activities.WebViewActivity;
import com.pribevel.wechatrestore.ui.activities.WxUserListActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NavigateUtil {

    /**
     * Passes the page address and its title as the "url" and "title" extras; goUserAgreement and
     * goPrivacyPolicy both come through here.
     */
    public static void goWebViewActivity(Context context, String title, String url) {
        Intent intent = new Intent();
        intent.setClass(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void goUserAgreement(Context context) {
        goWebViewActivity(context, "用户协议", "file:///android_asset/user_agreement.html");
    }

    public static void goPrivacyPolicy(Context context) {
        goWebViewActivity(context, "隐私政策", "file:///android_asset/privacy_wxhf.html");
    }
    /**
     * Puts the same "title" and "url" extras as goWebViewActivity, but opens BackupHelpActivity
     * instead.
     */
    public static void goBackupHelpActivity(Context context, String title, String url) {
        Intent intent = new Intent();
        intent.setClass(context, BackupHelpActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * Hands the video to whatever installed app handles ACTION_VIEW for video/mp4, not to an
     * in-app screen. The path is parsed as given, so a bare filesystem path ends up as a Uri with
     * no scheme. If no app matches, startActivity throws ActivityNotFoundException, and nothing
     * here catches it. setDataAndType sets both values in one call, whereas calling setData on its
     * own would clear the type.
     */
    public static void goSystemVideoViewActivity(Context context, String videoPath) {
        Uri uri = Uri.parse(videoPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Log.v("URI:::::::::", uri.toString());
        intent.setDataAndType(uri, "video/mp4");
        context.startActivity(intent);
    }

    public static void goWxUserListActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, WxUserListActivity.class);
        context.startActivity(intent);
    }

    /**
     * The receiving screen gets the conversation key only under the "talker" extra.
     */
    public static void goChatMessageActivity(Context context, String talker) {
        Intent intent = new Intent();
        intent.setClass(context, ChatMessageActivity.class);
        intent.putExtra("talker", talker);
        context.startActivity(intent);
    }

    public static void goContactInfoActivity(Context context, String username) {
        Intent intent = new Intent();
        intent.setClass(context, ContactInfoActivity.class);
        intent.putExtra("username", username);
        context.startActivity(intent);
    }

    /**
     * The boolean goes under the key "isRecoverd", spelled exactly that way, so a reader using a
     * different spelling gets the default value.
     */
    public static void goImageViewActivity(Context context, String imgpath, boolean isRecovered) {
        Intent intent = new Intent();
        intent.setClass(context, ImageViewActivity.class);
        intent.putExtra("imgpath", imgpath);
        intent.putExtra("isRecoverd", isRecovered);
        context.startActivity(intent);
    }

    /**
     * Intent extras cannot carry File objects, so each file becomes its absolute path in an
     * ArrayList<String>. If allImages is null, the "allImagePaths" extra is left out and
     * getStringArrayListExtra on the other side returns null. An empty list still adds an empty
     * extra.
     */
    public static void goImageViewActivity(Context context, String imgpath, boolean isRecovered, List<File> allImages) {
        Intent intent = new Intent();
        intent.setClass(context, ImageViewActivity.class);
        intent.putExtra("imgpath", imgpath);
        intent.putExtra("isRecoverd", isRecovered);
        if (allImages != null) {
            ArrayList<String> allImagePaths = new ArrayList<>();
            for (File f : allImages) {
                allImagePaths.add(f.getAbsolutePath());
            }
            intent.putStringArrayListExtra("allImagePaths", allImagePaths);
        }
        context.startActivity(intent);
    }

    /**
     * Uses the same "isRecoverd" key spelling as goImageViewActivity, with the path under
     * "filepath".
     */
    public static void goVideoViewActivity(Context context, String filepath, boolean isRecovered) {
        Intent intent = new Intent();
        intent.setClass(context, VideoViewActivity.class);
        intent.putExtra("filepath", filepath);
        intent.putExtra("isRecoverd", isRecovered);
        context.startActivity(intent);
    }

    public static void goImageListActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ImageListActivity.class);
        context.startActivity(intent);
    }

    public static void goRecoveredImageActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, RecoveredImageActivity.class);
        context.startActivity(intent);
    }

    public static void goRecoveredVoiceActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, RecoveredVoiceActivity.class);
        context.startActivity(intent);
    }

    public static void goRecoveredVideoActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, RecoveredVideoActivity.class);
        context.startActivity(intent);
    }

    public static void goRecoveredDocumentActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, RecoveredDocumentActivity.class);
        context.startActivity(intent);
    }

    /**
     * Opens the same screen as goBuyVipActivity; the only difference is the type number stored
     * under "producttypeno".
     */
    public static void goBuyZixunActivity(Context context) {
        Intent intent = new Intent();
        intent.putExtra("producttypeno", ProductTypeEnum.TYPE_ZIXUN.getTypeno());
        intent.setClass(context, BuyVipActivity.class);
        context.startActivity(intent);
    }

    /**
     * Unlike goBuyVipActivity, this sets FLAG_ACTIVITY_NEW_TASK, so it can be called from a
     * context that is not an activity. productTypeEnum must not be null, because getTypeno is
     * called on it before anything else happens.
     */
    public static void goBuyProductActivity(Context context, ProductTypeEnum productTypeEnum) {
        Intent intent = new Intent();
        intent.putExtra("producttypeno", productTypeEnum.getTypeno());
        intent.setClass(context, BuyVipActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void goBuyVipActivity(Context context) {
        Intent intent = new Intent();
        intent.putExtra("producttypeno", ProductTypeEnum.TYPE_VIP.getTypeno());
        intent.setClass(context, BuyVipActivity.class);
        context.startActivity(intent);
    }

    /**
     * The backup path reaches DoScanActivity only through the "bakfilePath" extra.
     */
    public static void goDoScanActivity(Context context, String bakfilePath) {
        Intent intent = new Intent();
        intent.putExtra("bakfilePath",bakfilePath);
        intent.setClass(context, DoScanActivity.class);
        context.startActivity(intent);
    }

    /**
     * setFlags replaces every existing flag with NEW_TASK instead of adding to them. The same
     * holds in the other methods that call it.
     */
    public static void goMainActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void goMain2Activity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, Main2Activity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void goSettingActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SettingActivity.class);
        context.startActivity(intent);
    }

    /**
     * The price is stored as a float extra, so it has to be read back with getFloatExtra. The name
     * and order id travel as strings under the three ARG_ keys.
     */
    public static void goOrderStatusActivity(Context context, String viptypename, float viptypeprice, String payorder) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ARG_VIP_TYPE_NAME", viptypename);
        intent.putExtra("ARG_VIP_TYPE_PRICE", viptypeprice);
        intent.putExtra("ARG_PAY_ORDER", payorder);
        intent.setClass(context, OrderStatusActivity.class);
        context.startActivity(intent);
    }

    public static void goTestActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, TestActivity.class);
        context.startActivity(intent);
    }

    /**
     * The two booleans control different things: whether recovery is offered and whether the file
     * came from the recovered list. Each goes under its own ARG_ key.
     */
    public static void goFileViewActivity(Context context, String filepath, boolean canRecoverFile, boolean isFromRecovered) {
        Intent intent = new Intent();
        intent.putExtra("filepath", filepath);
        intent.putExtra("ARG_CAN_RECOVER_FILE",canRecoverFile);
        intent.putExtra("ARG_IS_FROM_RECOVERED",isFromRecovered);
        intent.setClass(context, FileViewActivity.class);
        context.startActivity(intent);
    }

    /**
     * With autoDismiss on, either button closes the dialog, and canceledOnTouchOutside(false)
     * stops taps outside it from closing it. The positive button calls goBuyVipActivity, which
     * does not set NEW_TASK, so the context here should be an activity.
     */
    public static void showBuyVipTip(Context context, String title, String content) {
        new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText("购买会员")
                .negativeText("先看看再说")
                .onPositive((d, w) -> NavigateUtil.goBuyVipActivity(context))
                .onNegative((d, w) -> {
                    d.dismiss();
                }).autoDismiss(true)
                .canceledOnTouchOutside(false)
                .show();
    }

    /**
     * Fills in a fixed title and message, then uses the general prompt above.
     */
    public static void showBuyVipTip(Context context) {
        showBuyVipTip(context, "温馨提示", "购买会员后才能进行操作");
    }

    /**
     * Always shows the dialog when called; the caller decides when the play limit is reached. The
     * positive button opens the voice-recovery product through goBuyProductActivity.
     */
    public static void showBuyVoiceVipTip(Context context) {
        new MaterialDialog.Builder(context)
                .title("温馨提示")
                .content("非会员用户每个音频只能免费试听三次,该音频您已听过三次.\n如需继续试听和恢复, 请购买会员后再操作.")
                .positiveText("购买会员")
                .negativeText("先看看再说")
                .onPositive((d, w) -> NavigateUtil.goBuyProductActivity(context, ProductTypeEnum.TYPE_VOICE_RECOVER))
                .onNegative((d, w) -> {
                    d.dismiss();
                }).autoDismiss(true)
                .canceledOnTouchOutside(false)
                .show();
    }
    /**
     * Prompts only when the cache holds VIP info, getVip is true, and the end time parses to a
     * moment strictly before now. A null cache or a non-VIP user shows nothing. An end time that
     * does not parse prints the stack trace and also shows nothing.
     */
    public static void showBuyVipWhenVipExpired(Context context) {
        VipInfoData vipInfo = CacheUtil.getVipInfo();
        if (vipInfo != null && vipInfo.getVip()) {
            // The pattern has no zone, so the end time is read in the device's default time zone
            // before it is compared with currentTimeMillis.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date d1 = sdf.parse(vipInfo.getEndtime());
                // The comparison is strict, so an end time exactly equal to now does not count as
                // expired.
                if (d1.getTime() < System.currentTimeMillis()) {
                    new MaterialDialog.Builder(context)
                            .title("温馨提示")
                            .content("你的会员已过期，是否续费？")
                            .positiveText("购买会员")
                            .negativeText("暂时不用")
                            .onPositive((d, w) -> NavigateUtil.goBuyVipActivity(context))
                            .onNegative((d, w) -> {
                                d.dismiss();
                            }).autoDismiss(true)
                            .canceledOnTouchOutside(false)
                            .show();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
}
