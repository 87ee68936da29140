/*
 * Hosts the recovered data in two swipeable pages, conversations and address book, kept in step
 * with a custom bottom tab bar. It opens only when both AppData.getCurrentUserData() and
 * AppData.getWxData() are present, and otherwise closes immediately. Tab taps move the pager, page
 * swipes move the tab highlight, and a third tab opens ImageListActivity instead of a page. Back
 * asks for confirmation before leaving.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.pribevel.wechatrestore.ui.AppData;
import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.ui.fragments.AddressBookFragment;
import com.pribevel.wechatrestore.ui.fragments.BaseFragment;
import com.pribevel.wechatrestore.ui.fragments.ConversationFragment;
import com.pribevel.wechatrestore.ui.viewholder.RecoverMainBottomTab;

import java.util.ArrayList;
import java.util.List;

public class RecoverMainActivity extends BaseActivity implements RecoverMainBottomTab.TabIndexChangedListener, ViewPager.OnPageChangeListener {
    private List<BaseFragment> fragments = new ArrayList<>();
    private RecoverMainBottomTab bottomTab;
    private ViewPager viewpager;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_recover_main;
    }

    @Override
    protected void initView() {
        // The early return skips all setup, so bottomTab and viewpager stay null when either data
        // object is missing.
        if (AppData.getCurrentUserData() == null
                || AppData.getWxData() == null) {
            finish();
            return;
        }
        setToolbarTitle("微X")
                .setToolbarLeftIcon(R.drawable.ic_arrow_back_white);
        bottomTab = new RecoverMainBottomTab(findViewById(R.id.recoverMainBottomTab));
        bottomTab.setTabIndexChangedListener(this);
        bottomTab.setSelectedIndex(0);
        fragments.add(new ConversationFragment());
        fragments.add(new AddressBookFragment());
        viewpager = findViewById(R.id.viewpager);
        // The adapter returns the prebuilt fragment instances from the list, so the page count is
        // 2 and position 0 is conversations.
        viewpager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        viewpager.setCurrentItem(0);
        viewpager.addOnPageChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_zixun, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onTabIndexChanged(int index) {
        // Indexes 0 and 1 map to pages. Index 2 has no page and launches ImageListActivity without
        // changing the pager.
        if (index >= 0 && index < fragments.size()) {
            viewpager.setCurrentItem(index, true);
        } else if (index == 2) {
            goActivity(ImageListActivity.class);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab highlight matching a page reached by swiping.
        bottomTab.setSelectedIndex(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onBackPressed() {
        // Only the leave button runs the default back behaviour; the cancel button just dismisses
        // the dialog. The message warns that the data must be rescanned on the next visit.
        showMDialog("温馨提示", "确定要离开该界面吗? 下次进入时需要重新扫描恢复数据哦!",
                "离开", (d, w) -> {
                    super.onBackPressed();
                }, "取消", (d, w) -> {
                    dismissDialog();
                }, false);
    }
}
