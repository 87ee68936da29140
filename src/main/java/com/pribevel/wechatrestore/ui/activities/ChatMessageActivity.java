/*
 * Shows one conversation. initView reads the talker from the intent, takes the contact name and
 * messages from AppData's current user data, and binds them to an ArrayAdapter whose rows align
 * sent messages to the end and received ones to the start. Media types show bracketed
 * placeholders. onResume decides whether text may be shown, toggles the no-VIP tip and redraws the
 * list, so it relies on initView having built the adapter.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pribevel.wechatrestore.core.beans.tables.Message;
import com.pribevel.wechatrestore.core.services.TextProcessor;
import com.pribevel.wechatrestore.core.services.VipTextProcessor;
import com.pribevel.wechatrestore.ui.AppData;
import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.utils.CacheUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The messages of one conversation, oldest first. Message text goes through VipTextProcessor,
 * which is told on each resume whether the text may be shown.
 */
public class ChatMessageActivity extends BaseActivity {

    private View vChatNoVipTip;
    private List<Message> messages;
    private ArrayAdapter<Message> adapter;
    /**
     * SimpleDateFormat is not thread-safe. It is used only from getView.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Set in initView. It keeps the canView flag that onResume sets, and getMessageText reads it
     * for each row.
     */
    TextProcessor textProcessor;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat_message;
    }

    @Override
    protected void initView() {
        // Both values are static and empty after a process restart, so the screen closes instead
        // of failing on getContactName.
        if (AppData.getCurrentUserData() == null || AppData.getWxData() == null) {
            finish();
            return;
        }
        String talker = getIntent().getStringExtra("talker");
        setToolbarTitle(AppData.getCurrentUserData().getContactName(talker))
                .setToolbarLeftIcon(R.drawable.ic_arrow_back_white);
        textProcessor = new VipTextProcessor();
        messages = AppData.getCurrentUserData().getMessages(talker);
        vChatNoVipTip = findViewById(R.id.vChatNoVipTip);
        ListView lvChatMessages = findViewById(R.id.lvChatMessages);
        // Resource id 0 is passed because getView inflates its own row layout and never uses the
        // adapter's default one.
        adapter = new ArrayAdapter<Message>(this, 0, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled. Every field below is set each time, so a reused row never
                // keeps an earlier message's gravity, colour or text.
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lv_chat_message, parent, false);
                }
                // Reads the same list the adapter was given, so position indexes the right
                // message.
                Message message = messages.get(position);
                ((LinearLayout) convertView).setGravity(message.isSend() ? Gravity.END : Gravity.START);
                ((TextView) convertView.findViewById(R.id.tvChatMessageTime)).setText(sdf.format(new Date(message.getCreateTime())));
                TextView tvContent = convertView.findViewById(R.id.tvChatMessageContent);
                tvContent.setBackgroundResource(message.isSend() ? R.color.chat_msg_send : R.color.chat_msg_receive);
                tvContent.setText(getMessageText(message));
                return convertView;
            }
        };
        lvChatMessages.setAdapter(adapter);
    }

    /**
     * Type codes 3, 34, 43 and 47 get fixed labels for picture, voice, video and sticker. Any
     * other type, including plain text, goes through processUsername. For example, a type-34
     * message always shows [语音], whatever its content.
     */
    private String getMessageText(Message message) {
        switch (message.getType()) {
            case 3:
                return "[图片]";
            case 34:
                return "[语音]";
            case 43:
                return "[视频]";
            case 47:
                return "[表情]";
            default:
                return textProcessor.processUsername(message.getContent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adapter is null when initView returned early for missing data, so there is nothing to
        // refresh.
        if (adapter == null) {
            return;
        }
        // Rechecked on every resume, so returning from a purchase shows the full text.
        boolean canView = CacheUtil.isFreeTime() || CacheUtil.canViewChat();
        // Set before notifyDataSetChanged, so the rows redrawn below use the new flag.
        textProcessor.setCanViewText(canView);
        vChatNoVipTip.setVisibility(canView ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Has the View-parameter signature of a layout click handler. It passes false to
     * goBuyVipActivity.
     */
    public void goPayActivity(View view) {
        goBuyVipActivity(false);
    }
}
