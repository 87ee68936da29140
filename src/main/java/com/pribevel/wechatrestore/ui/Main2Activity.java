package com.pribevel.wechatrestore.ui;

/**
 * Only NavigateUtil.goMain2Activity names this screen; it is the main screen.
 */
public class Main2Activity extends MainActivity {
}
