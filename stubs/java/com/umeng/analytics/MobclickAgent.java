// Stand-in for Umeng's analytics SDK, an outside service that no run here may reach: the session
// calls that BaseActivity makes are accepted and nothing is sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
