package com.pribevel.wechatrestore.ui;

import android.app.Activity;

/**
 * Only NavigateUtil.goTestActivity names this screen; it shows nothing.
 */
public class TestActivity extends Activity {
}
