/*
 * Application subclass that publishes itself through a static instance set in onCreate and owns
 * one shared set of executors. getInstance returns null before onCreate runs, and getContext
 * throws NullPointerException then.
 */
package com.pribevel.wechatrestore.ui;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WxRApplication extends Application {

    private static WxRApplication instance;

    /**
     * Created with the application object, so every caller of appExecutors shares the same two
     * pools.
     */
    private final AppExecutors appExecutors = new AppExecutors();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate, once the application is attached to its base context, so
        // getContext returns a usable context.
        instance = this;
    }

    public static WxRApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public AppExecutors appExecutors() {
        return appExecutors;
    }

    /**
     * diskIO runs one task at a time, so database and file work keeps its order; networkIO runs
     * requests side by side.
     */
    public static class AppExecutors {
        private final ExecutorService diskIO = Executors.newSingleThreadExecutor();
        private final ExecutorService networkIO = Executors.newCachedThreadPool();

        /**
         * Returned as Executor, so callers can submit work but cannot shut the pools down.
         */
        public Executor diskIO() {
            return diskIO;
        }

        public Executor networkIO() {
            return networkIO;
        }
    }
}
