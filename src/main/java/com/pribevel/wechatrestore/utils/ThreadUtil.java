/*
 * Hands runnables to the application's shared executors: general background work goes to the
 * networkIO pool and database work goes to the diskIO pool.
 */
package com.pribevel.wechatrestore.utils;

import com.pribevel.wechatrestore.ui.WxRApplication;

public class ThreadUtil {

    public static void runOnMulti(Runnable runnable) {
        WxRApplication.getInstance().appExecutors().networkIO().execute(runnable);
    }

    public static void runDbThread(Runnable runnable) {
        WxRApplication.getInstance().appExecutors().diskIO().execute(runnable);
    }
}
