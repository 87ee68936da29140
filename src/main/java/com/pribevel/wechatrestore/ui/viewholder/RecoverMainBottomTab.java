/*
 * Wraps three tab views, found by id in the given container, in the order conversation, address
 * book, picture. That order fixes their indexes as 0 to 2. A tap only reports its index to the
 * listener; the caller then calls setSelectedIndex to mark the tab.
 */
package com.pribevel.wechatrestore.ui.viewholder;

import android.view.ViewGroup;
import android.widget.TextView;

import com.pribevel.wechatrestore.ui.R;

/**
 * The bottom tab bar of the recover screen: conversations, address book, pictures.
 */
public class RecoverMainBottomTab {

    public interface TabIndexChangedListener {
        void onTabIndexChanged(int index);
    }

    private TextView[] tabs;
    private TabIndexChangedListener tabIndexChangedListener;

    public RecoverMainBottomTab(ViewGroup container) {
        tabs = new TextView[]{
                container.findViewById(R.id.tabConversation),
                container.findViewById(R.id.tabAddressBook),
                container.findViewById(R.id.tabImage)
        };
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            // The listener is looked up at tap time, so it may be set after construction; a tap
            // before then does nothing.
            tabs[i].setOnClickListener(v -> {
                if (tabIndexChangedListener != null) {
                    tabIndexChangedListener.onTabIndexChanged(index);
                }
            });
        }
    }

    public void setSelectedIndex(int index) {
        // An index outside 0 to 2 leaves every tab unselected and in the normal color.
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
            tabs[i].setTextColor(tabs[i].getResources().getColor(i == index ? R.color.colorPrimary : R.color.chat_tab_normal));
        }
    }

    public void setTabIndexChangedListener(TabIndexChangedListener tabIndexChangedListener) {
        this.tabIndexChangedListener = tabIndexChangedListener;
    }
}
