package com.pribevel.wechatrestore.ui.activities;

/**
 * Shows the backup help page, which arrives in the same "title" and "url" extras as WebViewActivity's.
 */
public class BackupHelpActivity extends WebViewActivity {
}
