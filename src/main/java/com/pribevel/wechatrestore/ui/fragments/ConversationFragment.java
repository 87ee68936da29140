/*
 * Lists the current user's conversations through an ArrayAdapter built over the user's own list,
 * so rows show whatever that list holds. Each row shows the contact's name, the last content
 * passed through textProcessor and the conversation time; a tap opens that conversation's chat
 * screen. onResume decides on each return whether text may be shown and redraws every row, so a
 * change made on another screen appears without rebuilding the list.
 */
package com.pribevel.wechatrestore.ui.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pribevel.wechatrestore.core.beans.UserData;
import com.pribevel.wechatrestore.core.beans.tables.RConversation;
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
 * The current account's conversations, newest first. The last message goes through
 * VipTextProcessor.
 */
public class ConversationFragment extends BaseFragment {

    /**
     * Its canViewText flag is set in onResume, which runs after initView has built the adapter.
     */
    private TextProcessor textProcessor = new VipTextProcessor();
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private UserData userData;
    private List<RConversation> conversations;
    private ArrayAdapter<RConversation> adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_conversation;
    }

    @Override
    protected void initView(View view) {
        userData = AppData.getCurrentUserData();
        conversations = userData.getConversations();
        ListView lvConversations = view.findViewById(R.id.lvConversations);
        // The layout id 0 is never used, because getView inflates rows itself.
        adapter = new ArrayAdapter<RConversation>(getContext(), 0, conversations) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list supplies one; only a new row is inflated.
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lv_conversation, parent, false);
                }
                RConversation conversation = conversations.get(position);
                ((TextView) convertView.findViewById(R.id.tvConversationName)).setText(userData.getContactName(conversation.getUsername()));
                ((TextView) convertView.findViewById(R.id.tvConversationContent)).setText(textProcessor.processUsername(conversation.getContent()));
                ((TextView) convertView.findViewById(R.id.tvConversationTime)).setText(sdf.format(new Date(conversation.getConversationTime())));
                return convertView;
            }
        };
        lvConversations.setAdapter(adapter);
        lvConversations.setOnItemClickListener((parent, v, position, id) ->
                ((BaseActivity) getActivity()).goChatMessageActivity(conversations.get(position).getUsername(), false));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Either a free period or a chat-view right lets the processor show message text; this is
        // checked again on every resume.
        textProcessor.setCanViewText(CacheUtil.isFreeTime() || CacheUtil.canViewChat());
        adapter.notifyDataSetChanged();
    }
}
