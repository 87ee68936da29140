/*
 * Shows a one-time consent dialog with tappable links to the user agreement and the privacy
 * policy, and stores acceptance in SharedPreferences. Once that flag is stored, later calls skip
 * the dialog and run the agree callback right away. Rejecting stores nothing, so the dialog
 * appears again on the next call. The static dialog field stops a second dialog from opening while
 * one is already showing.
 */
package com.pribevel.wechatrestore.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.wywl.zphf_wx.R;

public class PrivacyUtils {
/**
 * Non-null only from creation until dismissal; the dismiss listener sets it back to null.
 */
private static AlertDialog dialog;
    /**
     * If a dialog is already showing, this returns without running either callback.
     */
    public static void showPrivacyPolicyDialog(Context context, final PrivacyCallback agreeCallback, final PrivacyCallback rejectCallback) {
        if (dialog != null) {
            return;
        }
        // The preferences file is named after the package, and the key below records consent.
        final SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        boolean isShowed = sp.getBoolean("is_show_privacy_policy_on_first_boot", false);

        if (isShowed) {
            if (agreeCallback != null) {
                agreeCallback.action();
            }
            return;
        }

        View dlgView = LayoutInflater.from(context).inflate(R.layout.dlg_privacy, null);
        dialog = new AlertDialog.Builder(context).setView(dlgView).setCancelable(false).create();
        // Both buttons call dismiss, so this reset runs on both paths and the next call can build
        // a new dialog.
        dialog.setOnDismissListener(v->dialog=null);
        Button btnAgree = dlgView.findViewById(R.id.btnAgree);
        View btnReject = dlgView.findViewById(R.id.btnReject);
        TextView tvContent = dlgView.findViewById(R.id.tvContent);

        String text = context.getString(R.string.user_agreement_privacy_content);
        // The placeholder is replaced before the link offsets are computed, because the
        // replacement changes where the markers sit.
        text = text.replace("APP_NAME", PublicUtil.getAppName());
        SpannableString spannableString = new SpannableString(text);
        ClickableSpan userAgreeClick = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                NavigateUtil.goUserAgreement(widget.getContext());
            }
        };
        ClickableSpan privacyClick = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                NavigateUtil.goPrivacyPolicy(widget.getContext());
            }
        };
        // The offsets are taken from the final text. Each marker is six characters long, so a
        // marker found at index 10 gets a span covering 10 to 16.
        int startOfPrivacy = text.indexOf("《隐私政策》");
        final int endOfPrivacy = startOfPrivacy + "《隐私政策》".length();
        int startOfUserAgreement = text.indexOf("《用户协议》");
        final int endOfUserAgreement = startOfUserAgreement + "《用户协议》".length();
        spannableString.setSpan(privacyClick, startOfPrivacy, endOfPrivacy, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(userAgreeClick, startOfUserAgreement, endOfUserAgreement, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tvContent.setText(spannableString);
        // Without LinkMovementMethod, the ClickableSpans would not receive taps.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        btnAgree.setOnClickListener((v -> {
            // commit writes the flag synchronously, so it is saved before the agree callback runs.
            sp.edit().putBoolean("is_show_privacy_policy_on_first_boot", true).commit();
            dialog.dismiss();
            if (agreeCallback != null) {
                agreeCallback.action();
            }
        }));
        btnReject.setOnClickListener((v -> {
            dialog.dismiss();
            if (rejectCallback != null) {
                rejectCallback.action();
            }
        }));
        dialog.show();

    }
    public interface PrivacyCallback{
        void action();
    }
}
