/*
 * Builds the friend list from the current user's contacts. Each contact that passes the filter
 * goes into friends, and its display name into the adapter, in the same step, so a list position
 * indexes both. A tap sends that friend's username to the host activity's contact-info screen.
 */
package com.pribevel.wechatrestore.ui.fragments;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pribevel.wechatrestore.core.beans.UserData;
import com.pribevel.wechatrestore.core.beans.tables.RContact;
import com.pribevel.wechatrestore.ui.AppData;
import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The current account's friends: contacts marked as friends, without group chats and official
 * accounts.
 */
public class AddressBookFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_address_book;
    }

    @Override
    protected void initView(View view) {
        UserData userData = AppData.getCurrentUserData();
        List<RContact> friends = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.lv_contact, R.id.tvAddressBookName);
        for (RContact contact : userData.getContacts()) {
            String username = contact.getUsername();
            // Bit 1 of the type marks a friend. Contacts with no username are skipped before the
            // suffix and prefix checks read it.
            if ((contact.getType() & 1) != 0 && username != null
                    && !username.endsWith("@chatroom") && !username.startsWith("gh_")) {
                friends.add(contact);
                adapter.add(userData.getContactName(username));
            }
        }
        ListView lvContacts = view.findViewById(R.id.lvContacts);
        lvContacts.setAdapter(adapter);
        // The host must be a BaseActivity, as the cast assumes.
        lvContacts.setOnItemClickListener((parent, v, position, id) ->
                ((BaseActivity) getActivity()).goContactInfoActivity(friends.get(position).getUsername(), false));
    }
}
