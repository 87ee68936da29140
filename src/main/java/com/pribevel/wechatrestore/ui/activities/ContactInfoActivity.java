/*
 * Shows a contact's avatar, display name, WeChat id and sometimes nickname, for the username
 * passed in the intent, using data held by AppData. initView looks up the contact and loads the
 * avatar once, while onResume refreshes the text each time, so a change in free time or chat
 * access appears on returning to the screen. Text goes through a VipTextProcessor that is told
 * whether the user may view it, and a tip view shows when they may not. Two click handlers open
 * the purchase screen or this contact's chat.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevel.wechatrestore.core.beans.tables.RContact;
import com.pribevel.wechatrestore.core.services.TextProcessor;
import com.pribevel.wechatrestore.core.services.VipTextProcessor;
import com.pribevel.wechatrestore.ui.AppData;
import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.ui.fragments.BaseFragment;
import com.pribevel.wechatrestore.ui.modules.GlideApp;
import com.pribevel.wechatrestore.utils.CacheUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactInfoActivity extends BaseActivity {

    private ImageView ivContactPic;
    private TextView tvContactName;
    private TextView tvContactPhone;
    private TextView tvContactWxId;
    private TextView tvContactNickName;
    private View vNoVipTip;

    private List<BaseFragment> fragments = new ArrayList<>();
    private String username;
    private RContact rContact;

    TextProcessor textProcessor;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_contact_info;
    }

    @Override
    protected void initView() {
        // Without a current user or WeChat data nothing can be looked up, so the screen closes
        // before any view is bound.
        if (AppData.getCurrentUserData() == null || AppData.getWxData() == null) {
            finish();
            return;
        }
        setToolbarTitle("详细资料")
                .setToolbarLeftIcon(R.drawable.ic_arrow_back_white);
        ivContactPic = findViewById(R.id.ivContactPic);
        tvContactName = findViewById(R.id.tvContactName);
        tvContactPhone = findViewById(R.id.tvContactPhone);
        tvContactWxId = findViewById(R.id.tvContactWxId);
        tvContactNickName = findViewById(R.id.tvContactNickName);
        vNoVipTip = findViewById(R.id.vNoVipTip);
        textProcessor = new VipTextProcessor();
        Intent intent = getIntent();
        if (intent != null) {
            username = intent.getStringExtra("username");
            rContact = AppData.getCurrentUserData().getrContact(username);
            // The avatar load is skipped when no contact matches the username; otherwise Glide
            // shows the placeholder until the image arrives.
            if (rContact != null) {
                GlideApp.with(this)
                        .load(AppData.getCurrentUserData().getUserThumImgUrl(rContact.getUsername()))
                        .fitCenter()
                        .placeholder(R.drawable.afo)
                        .into(ivContactPic);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        tvContactName.setText(AppData.getCurrentUserData().getContactName(username));
        // Viewing is allowed during free time or when the cache grants chat viewing; the processor
        // must get this flag before any text below is processed.
        boolean canView = CacheUtil.isFreeTime() || CacheUtil.canViewChat();
        textProcessor.setCanViewText(canView);
        vNoVipTip.setVisibility(canView ? View.GONE : View.VISIBLE);
        tvContactWxId.setText("微X号：" + textProcessor.processUsername(username));
        // The nickname line shows only when the contact has both a remark and a nickname;
        // otherwise it is INVISIBLE, which keeps its layout space.
        if (rContact != null
                && !TextUtils.isEmpty(rContact.getConRemark())
                && !TextUtils.isEmpty(rContact.getNickname())) {
            tvContactNickName.setVisibility(View.VISIBLE);
            tvContactNickName.setText("昵称：" + textProcessor.processUsername(rContact.getNickname()));
        } else {
            tvContactNickName.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_zixun, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Click handler that opens the purchase screen.
     */
    public void goPayActivity(View view) {
        goBuyVipActivity(false);
    }

    /**
     * Click handler that opens the chat for the username this screen was opened with.
     */
    public void goChatMessage(View view) {
        goChatMessageActivity(username, false);
    }
}
