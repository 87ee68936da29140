/*
 * Drives the file-recovery screens end to end from a logged-in main screen. Each test writes files
 * under the SD path and opens a scan from its main-screen label. It then waits for the toolbar
 * title to show the expected count and checks selection, the purchase screen shown before paying,
 * recovery after paying, and the recovered list. The helpers find views by exact text, read
 * RecyclerView rows after pumping the looper, and read the latest toast. Each next() call takes
 * the oldest started screen, so calls must follow the order in which the app started screens.
 */
package com.pribevel.wechatrestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.data9du.zhaopianhuifu.ui.activity.RecoverActivity;
import com.pribevel.wechatrestore.core.services.PathUtil;
import com.pribevel.wechatrestore.http.ProductTypeEnum;
import com.pribevel.wechatrestore.ui.MainActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.ui.activities.*;
import com.pribevel.wechatrestore.utils.EnvironmentUtil;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class CardRecoveryTest extends AppTestBase {
    /**
     * File contents for image files; both arrays are 12 bytes long, which the size check in
     * weixinPictures relies on.
     */
    static final byte[] JPG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1};
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13};
    /**
     * Base folder under the SD path where the 微X scans are expected to find files.
     */
    static final String WX = "tencent/MicroMsg/0a1b2c/";

    /**
     * Writes the bytes to a file under the SD path, creating any missing parent folders first, and
     * returns that file.
     */
    static File file(String path, byte[] data) throws Exception {
        File f = new File(EnvironmentUtil.getSDPath(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /**
     * Clicks the first view whose text equals the label exactly, then pumps the looper so
     * main-thread work queued by the click runs before the next check; fails if no such view
     * exists.
     */
    static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no view " + text, v);
        v.performClick();
        pump(0);
    }

    /**
     * Depth-first search in child order that returns the first TextView, or subclass such as a
     * button, with exactly this text, or null; the loop condition stops at views that are not
     * groups.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Reads the toolbar title, which the scan screens use to report their progress and count.
     */
    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /**
     * Takes the screen started last and waits until its title equals the expected text; because
     * that text includes the count, the wait ends only when the scan reports the expected number
     * of items.
     */
    static <T extends Activity> T scan(Class<T> type, String doneTitle) {
        T a = next(type);
        waitFor(doneTitle, () -> title(a).equals(doneTitle));
        return a;
    }

    /**
     * Image screens hold rvImagelist; other screens are looked up by rvFileList.
     */
    static RecyclerView list(Activity a) {
        RecyclerView rv = a.findViewById(R.id.rvImagelist);
        return rv != null ? rv : a.findViewById(R.id.rvFileList);
    }

    /**
     * Pumps first so the RecyclerView has laid out and bound its rows; a position with no bound
     * view holder fails the assert.
     */
    static View row(Activity a, int i) {
        pump(0);
        RecyclerView.ViewHolder h = list(a).findViewHolderForAdapterPosition(i);
        assertNotNull("row " + i + " not shown", h);
        return h.itemView;
    }

    /**
     * String.valueOf turns a missing toast into the text "null", so the equals checks never throw.
     */
    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Recovery without the right opens the purchase screen for the product type. */
    static void assertBuyScreen(ProductTypeEnum type) {
        // The product type travels as the producttypeno extra; 0 is read when the extra is absent.
        BuyVipActivity buy = next(BuyVipActivity.class);
        assertEquals(type.getTypeno(), buy.getIntent().getIntExtra("producttypeno", 0));
    }

    /**
     * Sorted so that comparisons don't depend on the order in which the file system lists names.
     */
    static String[] recovered(String dir) {
        String[] names = new File(dir).list();
        Arrays.sort(names);
        return names;
    }

    /**
     * Waits for the success toast; when that text is already the latest toast, the caller must
     * reset toasts first or the wait passes at once.
     */
    static void recover(Activity a) {
        click(a, "恢复");
        waitFor("recovered", () -> toast().equals("恢复成功"));
    }

    @Test
    public void weixinPictures() throws Exception {
        // Five files are written, of which the scan is expected to list two.
        file(WX + "image2/3f/a1/th_3fa1b2", JPG);
        file("Android/data/com.tencent.mm/MicroMsg/0a1b2c/image2/77/pic", PNG);
        file(WX + "emoji/e1", PNG);
        file(WX + "image2/fake.jpg", "text".getBytes());
        file("DCIM/Camera/photo.jpg", JPG);
        MainActivity main = startLoggedIn();
        click(main, "微X图片恢复");
        ImageListActivity a = scan(ImageListActivity.class, "全部图片(2张)");
        assertEquals(2, list(a).getAdapter().getItemCount());
        // Recovering with nothing selected only shows a toast and opens no screen.
        click(a, "恢复");
        assertEquals("请选择要恢复的图片。", toast());
        // A long press opens the image viewer with the row's path, while a short tap toggles
        // selection, which the count text reflects.
        row(a, 0).performLongClick();
        String shown = next(ImageViewActivity.class).getIntent().getStringExtra("imgpath");
        assertTrue(shown, shown.contains("/image2/"));
        row(a, 1).performClick();
        assertEquals("已选择1张", ((TextView) a.findViewById(R.id.tvSelectCount)).getText().toString());
        click(a, "全选");
        click(a, "恢复");
        // With rows selected but no right bought, recovery opens the image purchase screen
        // instead.
        assertBuyScreen(ProductTypeEnum.TYPE_IMAGE_RECOVER);
        pay(ProductTypeEnum.TYPE_IMAGE_RECOVER);
        recover(a);
        String[] names = recovered(PathUtil.getRecoveredImageDir());
        assertEquals(2, names.length);
        // Both arrays are 12 bytes, so this size check holds whichever file sorts first.
        assertEquals(JPG.length, new File(PathUtil.getRecoveredImageDir(), names[0]).length());
        // Recovered names are expected to have 32 characters before the extension; the sort
        // follows that prefix, so .jpg and .png may come in either order.
        String both = names[0].substring(32) + names[1].substring(32);
        assertTrue(both, both.equals(".jpg.png") || both.equals(".png.jpg"));
        click(a, "已恢复");
        RecoveredImageActivity done = next(RecoveredImageActivity.class);
        assertEquals(2, list(done).getAdapter().getItemCount());
        row(done, 1).performClick();
        next(ImageViewActivity.class);
    }

    @Test
    public void allPictures() throws Exception {
        // Four files are written and two images are expected; row(a, 1) asserts that the second
        // row is bound.
        file(WX + "image2/3f/a1/th_3fa1b2", JPG);
        file("DCIM/Camera/photo", PNG);
        file("Pictures/.thumbnails/t1", JPG);
        file(PathUtil.RECOVER_ROOT_NAME + "/image/old.jpg", JPG);
        MainActivity main = startLoggedIn();
        click(main, "全盘图片恢复");
        RecoverActivity a = scan(RecoverActivity.class, "全部图片(2张)");
        row(a, 1);
    }

    @Test
    public void documents() throws Exception {
        // Four files: the whole-disk scan is expected to count three of them, and the 微X scan two.
        file(WX + "Download/report.pdf", "pdf".getBytes());
        file(WX + "Download/NOTES.TXT", "notes".getBytes());
        file(WX + "Download/song.mp3", "mp3".getBytes());
        file("Documents/plan.docx", "docx".getBytes());
        MainActivity main = startLoggedIn();
        click(main, "全盘文档恢复");
        DocumentListActivity all = scan(DocumentListActivity.class, "全部文档(3个)");
        // plan.docx sits outside the 微X folder, so only the whole-disk scan should show it.
        assertTrue(texts(list(all)).contains("plan.docx"));
        // Brings the main screen back to the front before its second entry is clicked.
        backTo(main);
        click(main, "微X文档恢复");
        DocumentListActivity a = scan(DocumentListActivity.class, "全部文档(2个)");
        // Drops intents queued so far, so the assertNull below only sees what the empty-selection
        // click starts.
        shadowOf(app()).clearNextStartedActivities();
        click(a, "恢复");
        assertEquals("请选择要恢复的文档。", toast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        ((EditText) a.findViewById(R.id.etKeyWord)).setText("report");
        pump(0);
        assertEquals("report.pdf\n3B\n", texts(list(a)));
        row(a, 0).performClick();
        assertEquals("已选择1个", ((TextView) a.findViewById(R.id.tvSelectCount)).getText().toString());
        click(a, "恢复");
        assertBuyScreen(ProductTypeEnum.TYPE_FILE_RECOVER);
        pay(ProductTypeEnum.TYPE_FILE_RECOVER);
        recover(a);
        // The first recovery left the success toast as the latest one, so it is cleared for the
        // second wait to mean anything.
        ShadowToast.reset();
        // With the filter still set, select-all picks only report.pdf, and recovering it again is
        // expected to produce report1.pdf next to the first copy.
        click(a, "全选");
        recover(a);
        assertEquals("[report.pdf, report1.pdf]", Arrays.toString(recovered(PathUtil.getFileRecoverDir())));
        click(a, "已恢复");
        RecoveredDocumentActivity done = next(RecoveredDocumentActivity.class);
        assertEquals("report.pdf\n3B\nreport1.pdf\n3B\n", texts(list(done)));
        row(done, 1).performClick();
        FileViewActivity view = next(FileViewActivity.class);
        assertTrue(texts(view.getWindow().getDecorView()).contains("report1.pdf\n3B\n"));
        // With no activity able to view a PDF, opening the file only shows a toast.
        click(view, "用其他应用打开");
        assertEquals("没有可以打开该文件的应用", toast());
        // Registers an activity that handles ACTION_VIEW for application/pdf, so the second open
        // resolves and starts it.
        IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW);
        viewer.addCategory(Intent.CATEGORY_DEFAULT);
        viewer.addDataType("application/pdf");
        ComponentName pdf = new ComponentName("viewer.app", "viewer.app.Pdf");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(pdf);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(pdf, viewer);
        click(view, "用其他应用打开");
        Intent open = shadowOf(app()).getNextStartedActivity();
        // The file is expected to be passed as a content URI from the app's file provider rather
        // than as a plain path, along with the PDF MIME type.
        assertEquals("content://com.wywl.zphf_wx.fileprovider/external/wxrecover/document/report1.pdf", open.getData().toString());
        assertEquals("application/pdf", open.getType());
    }

    @Test
    public void videos() throws Exception {
        // A video and a JPG with the same base name; exactly one video is expected in the list.
        file(WX + "video/1a2b.mp4", "mp4".getBytes());
        file(WX + "video/1a2b.jpg", JPG);
        MainActivity main = startLoggedIn();
        click(main, "微X视频恢复");
        VideoListActivity a = scan(VideoListActivity.class, "全部视频(1个)");
        // Tapping the row opens the player with the file's path, whereas tapping ivSelect only
        // selects the row.
        row(a, 0).performClick();
        assertTrue(next(VideoViewActivity.class).getIntent().getStringExtra("filepath").endsWith("1a2b.mp4"));
        row(a, 0).findViewById(R.id.ivSelect).performClick();
        click(a, "恢复");
        assertBuyScreen(ProductTypeEnum.TYPE_VIDEO_RECOVER);
        pay(ProductTypeEnum.TYPE_VIDEO_RECOVER);
        recover(a);
        assertEquals("[1a2b.mp4]", Arrays.toString(recovered(PathUtil.getRecoveredVideoDir())));
        click(a, "已恢复");
        RecoveredVideoActivity done = next(RecoveredVideoActivity.class);
        row(done, 0).performClick();
        next(VideoViewActivity.class);
    }

    @Test
    public void voiceNotes() throws Exception {
        // The 6 bytes of this content appear later as the size "6B".
        File note = file(WX + "voice2/ab/cd/msg_1.amr", "#!AMR\n".getBytes());
        // Gives Robolectric's MediaPlayer shadow 1000 ms of media info for this path, so the voice
        // player can prepare and start it without the can't-play toast.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity main = startLoggedIn();
        click(main, "微X语音恢复");
        VoiceListActivity a = scan(VoiceListActivity.class, "全部语音(1个)");
        // Before paying, the first three plays open no dialog.
        for (int i = 0; i < 3; i++) {
            row(a, 0).performClick();
            assertEquals("", dialogTexts());
        }
        assertFalse(toast().contains("无法播放"));
        // The fourth play shows a tip about three listens, whose positive button opens the voice
        // purchase screen.
        row(a, 0).performClick();
        MaterialDialog tip = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts().contains("已听过三次"));
        tip.getActionButton(DialogAction.POSITIVE).performClick();
        assertBuyScreen(ProductTypeEnum.TYPE_VOICE_RECOVER);
        row(a, 0).findViewById(R.id.ivSelect).performClick();
        click(a, "恢复");
        assertBuyScreen(ProductTypeEnum.TYPE_VOICE_RECOVER);
        pay(ProductTypeEnum.TYPE_VOICE_RECOVER);
        // After paying, playing no longer raises the tip.
        row(a, 0).performClick();
        assertEquals("", dialogTexts());
        recover(a);
        assertEquals("[msg_1.amr]", Arrays.toString(recovered(PathUtil.getRecoveredVoiceDir())));
        click(a, "已恢复");
        RecoveredVoiceActivity done = next(RecoveredVoiceActivity.class);
        assertEquals("msg_1.amr\n6B\n", texts(list(done)));
    }
}
