/*
 * Drives the chat-record recovery flow for each phone maker set through ShadowBuild. It checks
 * which dialog or screen the chat entry opens, how backup files are listed and read, and how
 * account, conversation, contact and message text from those backups is masked until the VIP right
 * is bought. Backups are built in the test as SQLite databases packed in a tar behind a text
 * header, optionally deflated, and written under the SD path. The dialog helpers act on the latest
 * dialog and pump the looper. started() removes the oldest started intent, so each call sees
 * intents in the order they were started.
 */
package com.pribevel.wechatrestore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pribevel.wechatrestore.http.ProductTypeEnum;
import com.pribevel.wechatrestore.ui.MainActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.ui.activities.*;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.EnvironmentUtil;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

public class ChatRecordsTest extends AppTestBase {
    /**
     * Each id keeps its first character and the rest become stars of the same count, so wxid_me, 7
     * characters, shows as w****** and wxid_two, 8 characters, as w*******.
     */
    private static final String ACCOUNTS = "微X账号\n我自己(微X号：w******)\n小号(微X号：w*******)\n";

    /**
     * Runs the statements in order on a new SQLite file in the cache folder and returns its bytes;
     * the old file is deleted first so a reused name starts empty.
     */
    private static byte[] db(String name, String... sql) throws Exception {
        File f = new File(app().getCacheDir(), name);
        f.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        for (String s : sql) {
            db.execSQL(s);
        }
        db.close();
        return Files.readAllBytes(f.toPath());
    }

    /** Tar entries: two accounts, the second without chat tables. */
    private static Object[] twoAccounts() throws Exception {
        // Pairs of entry path and database bytes, as bak() reads them two at a time. a1's rcontact
        // has five rows, of which the contact list is expected to show only wxid_a and wxid_b, and
        // its message rows are inserted out of time order.
        String user = "CREATE TABLE userinfo(id, value)";
        return new Object[]{"a1/EnMicroMsg.db", db("a1", user, "INSERT INTO userinfo VALUES(2,'wxid_me'),(4,'我自己')",
                "CREATE TABLE rcontact(username, alias, conRemark, nickname, type)",
                "INSERT INTO rcontact VALUES('wxid_a','aa','老张','张三',3),('wxid_b','','','李四',1),"
                        + "('1@chatroom','','','群',3),('gh_x','','','公众号',3),('wxid_c','','','路人',0)",
                "CREATE TABLE rconversation(username, content, conversationTime)",
                "INSERT INTO rconversation VALUES('wxid_b','你好',1600000000000),('wxid_a','明天见',1700000000000)",
                "CREATE TABLE message(msgId, talker, content, createTime, isSend, type)",
                "INSERT INTO message VALUES(2,'wxid_a','明天见',1700000000000,1,1),(1,'wxid_a','在吗',1690000000000,0,1),"
                        + "(3,'wxid_a','x.jpg',1700000001000,0,3),(4,'wxid_b','你好',1600000000000,0,1)"),
                "a2/EnMicroMsg.db", db("a2", user, "INSERT INTO userinfo VALUES(2,'wxid_two'),(4,'小号')")};
    }

    /** A MIUI .bak at sd/path: MIUI header, Android backup header, tar of the entries. */
    private static File bak(String path, boolean deflate, Object... entries) throws Exception {
        // The tar is built in memory first, so the text header can be written ahead of it whether
        // or not the body is deflated.
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        try (TarArchiveOutputStream t = new TarArchiveOutputStream(tar)) {
            for (int i = 0; i < entries.length; i += 2) {
                TarArchiveEntry e = new TarArchiveEntry("apps/com.tencent.mm/r/MicroMsg/" + entries[i]);
                // The size has to be set before putArchiveEntry because the tar entry header
                // records it.
                e.setSize(((byte[]) entries[i + 1]).length);
                t.putArchiveEntry(e);
                t.write((byte[]) entries[i + 1]);
                t.closeArchiveEntry();
            }
        }
        File f = new File(EnvironmentUtil.getSDPath(), path);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            // The flag line just before "none" is 1 when the body below is deflated and 0
            // otherwise, keeping the header consistent with the body.
            out.write(("MIUI BAK\n2\ncom.tencent.mm\n微信\n-1\n0\nANDROID BACKUP\n5\n" + (deflate ? 1 : 0) + "\nnone\n").getBytes("UTF-8"));
            OutputStream body = deflate ? new DeflaterOutputStream(out) : out;
            body.write(tar.toByteArray());
            // Closing the DeflaterOutputStream finishes the compressed stream; without it the last
            // compressed data would never be written.
            body.close();
        }
        return f;
    }

    private static View chatEntry(MainActivity main) {
        // The click goes to the row that contains the tvRecoverMessage label, not to the label
        // itself.
        return (View) main.findViewById(R.id.tvRecoverMessage).getParent();
    }

    private static void press(DialogAction action) {
        // Clicks a button of the latest dialog, then pumps so the click's effects run.
        dialog().getActionButton(action).performClick();
        pump(0);
    }

    private static MaterialDialog dialog() {
        // Throws ClassCastException if the latest dialog is of another kind.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static Intent started() {
        // Removes and returns the oldest started intent not yet taken, or null when none is left.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void installBackupTool(int version) {
        // Installs the backup tool package with the given version code; the tests use 80000305,
        // which is expected to bring an uninstall prompt, and 80000304, which is expected to let
        // the flow go on.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.huawei.KoBackup";
        info.versionCode = version;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    private static void waitForAccounts() {
        // The picker gets items only once accounts have been read, so this waits for the scan to
        // finish before checking the texts.
        waitFor("accounts", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && dialog().getItems() != null);
        assertTrue(dialogTexts(), dialogTexts().contains(ACCOUNTS));
    }

    /** On MIUI: the intro (with its help link), then the backup list. */
    private static BackupFilesActivity backupList(MainActivity main) {
        // Opens the intro, checks that its help link loads the bundled help page, then goes on to
        // the backup list; next() takes the help screen before the list screen in that order.
        chatEntry(main).performClick();
        RecoverIntroActivity intro = next(RecoverIntroActivity.class);
        intro.findViewById(R.id.tvBackupHelp).performClick();
        WebView help = next(BackupHelpActivity.class).findViewById(R.id.webView);
        assertEquals("file:///android_asset/help/miui/index.html", shadowOf(help).getLastLoadedUrl());
        intro.findViewById(R.id.btnGoBackupFiles).performClick();
        return next(BackupFilesActivity.class);
    }

    /** Three Weixin backup sets and a newer one without: listed newest first; a tap scans the newest. */
    private void scanNewestBackup() throws Exception {
        // Backup sets live in dated folders; each .bak is written inside one of them.
        ShadowBuild.setManufacturer("Xiaomi");
        String sets = "MIUI/backup/AllBackup/2024", wx = "_0800/微信(com.tencent.mm).bak";
        Object[] two = twoAccounts();
        // The set folders get modified times 1500000000000 for 0101, 1600000000000 for 0201 and
        // 1400000000000 for 0301, so the list expected below, newest first, is 0201, 0101, 0301.
        bak(sets + "0101" + wx, true, two).getParentFile().setLastModified(1500000000000L);
        File newest = bak(sets + "0201" + wx, true, two);
        newest.getParentFile().setLastModified(1600000000000L);
        bak(sets + "0301" + wx, true, two).getParentFile().setLastModified(1400000000000L);
        // A newer set folder with no .bak file, which the list is expected to leave out.
        new File(EnvironmentUtil.getSDPath(), sets + "0401_0800").mkdirs();
        BackupFilesActivity files = backupList(startLoggedIn());
        ListView list = files.findViewById(R.id.lvBackupFiles);
        assertEquals("20240201_0800\n20240101_0800\n20240301_0800\n", texts(list));
        // Tapping the first row is expected to start the scan screen with the newest set's .bak
        // path.
        shadowOf(list).performItemClick(0);
        assertEquals(newest.getAbsolutePath(), next(DoScanActivity.class).getIntent().getStringExtra("bakfilePath"));
        waitForAccounts();
    }

    @Test
    public void emuiChecksTheHuaweiBackupTool() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        MainActivity main = startLoggedIn();
        chatEntry(main).performClick();
        // With no backup tool installed, a dialog offers the download.
        assertTrue(dialogTexts(), dialogTexts().contains("您手机上没有系统备份工具"));
        press(DialogAction.POSITIVE);
        // The link served by the test server at this port is used as the download address.
        assertEquals("http://127.0.0.1:" + PORT + "/download/huawei-backup.apk", started().getDataString());
        // Without a link from the server, the built-in one is fetched over https.
        CacheUtil.setLoginData(CacheUtil.getLoginData().setHuaweiBackupApkUrl(null), null);
        chatEntry(main).performClick();
        press(DialogAction.POSITIVE);
        assertTrue(started().getDataString().startsWith("https://"));

        // Version 80000305 is expected to lead to a prompt whose positive button starts
        // ACTION_DELETE for the tool's package.
        installBackupTool(80000305);
        chatEntry(main).performClick();
        assertTrue(dialogTexts(), dialogTexts().contains("卸载备份工具,安装老版本的备份工具"));
        press(DialogAction.POSITIVE);
        Intent uninstall = started();
        assertEquals(Intent.ACTION_DELETE + " package:com.huawei.KoBackup", uninstall.getAction() + " " + uninstall.getDataString());

        // With 80000304 installed the intro opens directly, and its help link is hidden on this
        // maker.
        installBackupTool(80000304);
        chatEntry(main).performClick();
        RecoverIntroActivity intro = next(RecoverIntroActivity.class);
        assertEquals(View.GONE, intro.findViewById(R.id.tvBackupHelp).getVisibility());
    }

    @Test
    public void otherPhoneAsksToBuyThenSaysRootIsNeeded() throws Exception {
        ShadowBuild.setManufacturer("OPPO");
        MainActivity main = startLoggedIn();
        chatEntry(main).performClick();
        // Before paying, the chat entry opens the purchase screen.
        Intent buy = started();
        // Appending the product type number to the class name checks both values in one
        // comparison; type 1 is expected.
        assertEquals(BuyVipActivity.class.getName() + 1, buy.getComponent().getClassName() + buy.getIntExtra("producttypeno", 0));

        pay(ProductTypeEnum.TYPE_VIP);
        // After paying, the entry is expected to show a dialog saying root is needed.
        chatEntry(main).performClick();
        assertTrue(dialogTexts(), dialogTexts().contains("您的手机需要root后才能恢复微X聊天记录"));
    }

    @Test
    public void miuiBackupIsListedUnpackedAndItsAccountsOffered() throws Exception {
        scanNewestBackup();
        // confirming without a choice keeps the list open
        shadowOf(app()).clearNextStartedActivities();
        press(DialogAction.POSITIVE);
        assertTrue(dialog().isShowing());
        assertNull(started());
    }

    @Test
    public void manualPickReadsABakAndReportsBrokenOnes() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        // Three files to pick by hand: an uncompressed readable backup, a deflated one holding
        // 4096 zero bytes in place of a database, and one containing only the start of a header.
        bak("Download/wx.bak", false, twoAccounts());
        bak("Download/unreadable.bak", true, "a3/EnMicroMsg.db", new byte[4096]);
        Files.write(new File(EnvironmentUtil.getSDPath(), "Download/bad.bak").toPath(), "MIUI BAK\n2\n".getBytes());
        BackupFilesActivity files = backupList(startLoggedIn());
        assertEquals(View.GONE, files.findViewById(R.id.tvTopTip).getVisibility());

        pick(files, "bad.bak");
        // The header-only file is expected to be rejected with a toast.
        waitFor("toast", () -> "无法处理文件".equals(ShadowToast.getTextOfLatestToast()));
        pick(files, "wx.bak");
        waitForAccounts();
        // Cancelling closes the account picker before the next pick.
        press(DialogAction.NEGATIVE);
        pick(files, "unreadable.bak");
        // The backup that has no readable database is expected to give its own toast.
        waitFor("toast", () -> "没有找到可读取的微X聊天记录".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void pick(BackupFilesActivity files, String name) {
        // Opens the manual picker, then taps "Download/" and then the file name, each in the list
        // dialog the previous tap brought up, searching the adapter for the exact item text.
        files.findViewById(R.id.tvbtnManualSelectBakFile).performClick();
        for (String item : new String[]{"Download/", name}) {
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            int i = 0;
            while (!item.equals(list.getAdapter().getItem(i))) {
                i++;
            }
            shadowOf(list).performItemClick(i);
            pump(0);
        }
    }

    @Test
    public void browseTheChosenAccountAndReadChatsAfterPaying() throws Exception {
        scanNewestBackup();
        // Chooses the first account, a1, and confirms, which starts the records screen.
        dialog().setSelectedIndex(0);
        press(DialogAction.POSITIVE);
        ActivityController<RecoverMainActivity> mainCtl = Robolectric.buildActivity(RecoverMainActivity.class, started()).setup();
        RecoverMainActivity main = mainCtl.get();
        pump(0);
        String conversations = texts(main.findViewById(R.id.lvConversations));
        // Conversations are expected newest first, 1700000000000 before 1600000000000, with wxid_a
        // shown by its remark 老张 and contents masked to their first character plus one star per
        // remaining character, as 明天见 becomes 明**.
        assertTrue(conversations, conversations.matches("老张\n[-: 0-9]+\n明\\*\\*\n李四\n[-: 0-9]+\n你\\*\n"));

        main.findViewById(R.id.tabAddressBook).performClick();
        pump(0);
        ListView contacts = main.findViewById(R.id.lvContacts);
        assertEquals("老张\n李四\n", texts(contacts));
        shadowOf(contacts).performItemClick(0);
        ContactInfoActivity contact = next(ContactInfoActivity.class);
        // Before paying, the username wxid_a is shown as w***** and the nickname 张三 as 张*.
        assertEquals("老张\n微X号：w*****\n昵称：张*\n", texts((View) contact.findViewById(R.id.tvContactName).getParent()));
        assertEquals(View.VISIBLE, contact.findViewById(R.id.vNoVipTip).getVisibility());
        shadowOf(contact).clickMenuItem(R.id.menu_payzixun);
        assertTrue(dialogTexts(), dialogTexts().contains("为节省您的时间，我们提供付费咨询服务"));
        press(DialogAction.POSITIVE);
        assertEquals(ProductTypeEnum.TYPE_ZIXUN.getTypeno(), started().getIntExtra("producttypeno", 0));
        // Pausing and resuming brings the records screen back to the front after the screens
        // opened over it.
        mainCtl.pause().resume();

        shadowOf((ListView) main.findViewById(R.id.lvConversations)).performItemClick(0);
        ActivityController<ChatMessageActivity> chatCtl = Robolectric.buildActivity(ChatMessageActivity.class, started()).setup();
        ChatMessageActivity chat = chatCtl.get();
        pump(0);
        String messages = texts(chat.findViewById(R.id.lvChatMessages));
        // Messages are expected in createTime order, not msgId order: 在吗 at 1690000000000, then
        // 明天见, then the type 3 row shown as [图片].
        assertTrue(messages, messages.matches("[-: 0-9]+\n在\\*\n[-: 0-9]+\n明\\*\\*\n[-: 0-9]+\n\\[图片\\]\n"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.vChatNoVipTip).getVisibility());
        chat.findViewById(R.id.btnChatGoPay).performClick();
        assertEquals(BuyVipActivity.class.getName(), started().getComponent().getClassName());
        pay(ProductTypeEnum.TYPE_VIP);
        // Pausing and resuming after paying is what makes the screen show the messages unmasked.
        chatCtl.pause().resume();
        pump(0);
        messages = texts(chat.findViewById(R.id.lvChatMessages));
        assertTrue(messages, messages.contains("\n在吗\n") && messages.contains("\n明天见\n"));
        assertEquals(View.GONE, chat.findViewById(R.id.vChatNoVipTip).getVisibility());
        backTo(contact);
        // The contact screen, brought back to the front, is expected to show the full username and
        // nickname once paid.
        assertEquals("老张\n微X号：wxid_a\n昵称：张三\n", texts((View) contact.findViewById(R.id.tvContactName).getParent()));
        assertEquals(View.GONE, contact.findViewById(R.id.vNoVipTip).getVisibility());

        shadowOf(main).clickMenuItem(R.id.menu_payzixun);
        press(DialogAction.POSITIVE);
        assertEquals(ProductTypeEnum.TYPE_ZIXUN.getTypeno(), started().getIntExtra("producttypeno", 0));

        // Leaving asks for confirmation first: the negative button keeps the screen open and the
        // positive one finishes it.
        main.onBackPressed();
        assertTrue(dialogTexts(), dialogTexts().contains("确定要离开该界面吗"));
        press(DialogAction.NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        press(DialogAction.POSITIVE);
        assertTrue(main.isFinishing());
    }
}
