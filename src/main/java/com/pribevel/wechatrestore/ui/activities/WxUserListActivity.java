package com.pribevel.wechatrestore.ui.activities;

import android.app.Activity;

/**
 * Only NavigateUtil.goWxUserListActivity names this screen; it shows nothing.
 */
public class WxUserListActivity extends Activity {
}
