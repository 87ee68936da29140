package com.pribevel.wechatrestore;

import android.app.Activity;

import org.junit.Test;

/**
 * The app's start here: run with the stand-in server up (see README), as
 * mvn -q test -Dtest=LaunchApp
 * It starts the launcher activity with the real Application, lets the screen settle and prints
 * what it shows.
 */
public class LaunchApp extends AppTestBase {

    @Override
    public void startServer() {
    }

    @Override
    public void stopServer() {
    }

    @Test
    public void launchApp() throws Exception {
        Activity activity = launch();
        pump(2000);
        System.out.println("== screen: " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        System.out.print(texts(activity.getWindow().getDecorView()));
        System.out.println("== dialog:");
        System.out.print(dialogTexts());
    }
}
