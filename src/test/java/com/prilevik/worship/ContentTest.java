/*
 * Walks content management through MainActivity as a user would: importing and editing a local
 * song, the downloads screen, sharing a playlist and a service plan, backup and restore, and
 * YouTube links. Each test seeds preferences or files first and then launches through AppHarness.
 * The helpers at the bottom drive popups and dialogs: menu picks an item from the latest
 * PopupMenu, while dialog, press and choose act on the latest AlertDialog, and field finds an
 * EditText by its hint or description. awaitTrue waits for work done off the main thread by
 * polling while idling the looper, and on failure it reports the latest toast.
 */
package com.prilevik.worship;

import static com.prilevik.worship.AppHarness.click;
import static com.prilevik.worship.AppHarness.description;
import static com.prilevik.worship.AppHarness.find;
import static com.prilevik.worship.AppHarness.idle;
import static com.prilevik.worship.AppHarness.named;
import static com.prilevik.worship.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.internal.view.menu.MenuBuilder;
import com.google.common.hash.Hashing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Managing content: local songs, downloads, sharing, backup and YouTube links (J41–J43, J8, J49–J52, J21). */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    @Test
    public void importALocalSongFromThePickerThenEditIt() throws Exception {
        MainActivity activity = AppHarness.launch();
        click(activity, "我的");
        click(activity, "导入本地歌曲");
        // The import form is the latest AlertDialog, and pick answers each slot's picker in turn.
        AlertDialog form = dialog();
        pick(activity, form, "原唱或录音", "vocal.mp3", "AUDIO vocal");
        // The LRC time 00:05.50 is 5 s plus 50 hundredths, so 5500 ms, which is the start of the
        // second line checked below.
        pick(activity, form, "歌词（LRC 或 TXT）", "prayer.lrc", "[ti:x]\n[00:01.00]我们在天上的父\n[00:05.50]愿人都尊你的名为圣");
        field(form, "歌名（选填）").setText("主祷文");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The import is written off the main thread, so the test polls until LocalSongs reads back
        // a track.
        awaitTrue(() -> !new LocalSongs(activity).tracks().isEmpty());
        LocalSongs stored = new LocalSongs(activity);
        Track song = stored.tracks().get(0);
        // The title comes from the form, and the artist is the one the import assigns.
        assertEquals("主祷文 本地导入", song.title + " " + song.artist);
        assertEquals(5_500, stored.practice(song.id).lines.get(1).startMs);
        // The import then opens the local songs in Search.
        awaitTrue(() -> find(activity, v -> "主祷文".equals(text(v))) != null);

        // J42: from the song's options — new title, a backing track, lyrics removed.
        click(activity, "歌曲选项 主祷文");
        menu("编辑歌曲资料");
        form = dialog();
        field(form, "歌名").setText("主祷文（敬拜）");
        // Adding a backing file creates a second track whose id is the song's id plus -backing.
        pick(activity, form, "伴奏", "backing.mp3", "AUDIO backing");
        // A slot's remove control is described as 移除 followed by the slot name.
        find(form.getWindow().getDecorView(), v -> "移除 歌词（LRC 或 TXT）".equals(description(v))).performClick();
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the backing is stored there are two tracks, the song first and its backing second.
        awaitTrue(() -> new LocalSongs(activity).tracks().size() == 2);
        stored = new LocalSongs(activity);
        assertEquals("主祷文（敬拜）", stored.tracks().get(0).title);
        assertEquals(song.id + "-backing", stored.tracks().get(1).id);
        // With the lyrics removed, the practice entry has no timed lines.
        assertTrue(stored.practice(song.id).lines.isEmpty());
    }

    @Test
    public void downloadScreenListsEligibleTracksAndDeletesASavedOne() throws Exception {
        // A recording saved earlier: its file and its record.
        Application app = RuntimeEnvironment.getApplication();
        String url = "https://w247.net/files/songs/amazing-grace-zh.mp3";
        // The folder name is the SHA-256 of the id, a newline and the URL. It has to match the
        // folder the app uses for this record, as the deletion below shows.
        File folder = new File(app.getFilesDir(), "downloaded-songs/" + Hashing.sha256().hashString("amazing-grace-zh\n" + url, StandardCharsets.UTF_8));
        assertTrue(folder.mkdirs());
        byte[] audio = new byte[3000];
        // 3000 bytes that begin with an ID3 header. 3000 / 1024 is about 2.9, and it is shown
        // below as 2 KB, so the size is rounded down.
        audio[0] = 'I'; audio[1] = 'D'; audio[2] = '3';
        Files.write(new File(folder, "audio.mp3").toPath(), audio);
        // The jobs record marks this download READY, with its byte count and its URL.
        app.getSharedPreferences("downloaded_songs", 0).edit().putString("jobs", new JSONArray().put(new JSONObject()
                .put("id", "amazing-grace-zh").put("state", "READY").put("audioBytes", 3000).put("audioUrl", url)).toString()).commit();
        // Cleared before launch, so DownloadedSongs.get builds a fresh instance that reads the
        // record just written.
        forgetDownloads();
        try {
            MainActivity activity = AppHarness.launch();
            click(activity, "歌单来源与设置");
            menu("下载管理");
            named(activity, "已保存 1 条录音 · 2 KB");
            named(activity, "播放已下载 奇异恩典");
            click(activity, "可下载曲目"); // only the tracks downloads.json lists
            named(activity, "下载到手机 奇异恩典（伴奏）");
            // A catalogue song that is not listed for download does not appear.
            assertNull(find(activity, v -> "耶和华是我的牧者".equals(text(v))));
            click(activity, "下载记录");
            click(activity, "删除下载 奇异恩典");
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
            // Deleting removes both the record and the folder with its audio file.
            assertTrue(DownloadedSongs.get(app).items().isEmpty());
            assertFalse(folder.exists());
        } finally {
            // Resetting again here keeps the cached instance out of later tests, even when an
            // assert fails.
            forgetDownloads();
        }
    }

    @Test
    public void shareAPlaylistAsText() throws Exception {
        // The playlist is stored as the JSON the app keeps under personal_playlists_v1.
        MainActivity activity = launchWith("personal_playlists_v1", new JSONArray().put(new JSONObject().put("id", "p1")
                .put("name", "主日诗歌").put("trackIds", new JSONArray().put("amazing-grace-zh").put("crown-him"))
                .put("pitches", new JSONObject())));
        click(activity, "我的");
        click(activity, "打开歌单 主日诗歌");
        click(activity, "管理歌单 主日诗歌");
        menu("分享歌单");
        // The neutral button of the share dialog leads to a plain-text share.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent send = shared(activity);
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text starts with the playlist name and numbers the songs by title in stored order.
        assertTrue(text, text.startsWith("主日诗歌\n") && text.contains("1. 奇异恩典") && text.contains("2. Crown Him with Many Crowns"));
    }

    @Test
    public void sharedPlanFileIsServedReadOnly() throws Exception {
        MainActivity activity = launchWith("worship_plans_v1", new JSONArray().put(new JSONObject().put("id", "plan1")
                .put("name", "复活节崇拜").put("items", new JSONArray())));
        click(activity, "我的");
        click(activity, "主日敬拜单");
        click(activity, "打开敬拜单 复活节崇拜");
        click(activity, "分享");
        // The positive button shares the plan as a file.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent send = shared(activity);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The receiver is granted read access to the Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ContentResolver resolver = activity.getContentResolver();
        assertEquals("application/json", resolver.getType(file));
        byte[] body;
        try (InputStream in = resolver.openInputStream(file)) { body = in.readAllBytes(); }
        assertTrue(new String(body, StandardCharsets.UTF_8).contains("复活节崇拜"));
        // The query returns one row: column 0 is the display name, and column 1 is the size, equal
        // to the bytes read.
        try (Cursor row = resolver.query(file, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("PraiseVoice-ServicePlan.json", row.getString(0));
            assertEquals(body.length, row.getLong(1));
        }
        // Read-only, and only the cached names resolve.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(file, "w"));
        // A path made of the first segment, "..", and another name points outside the shared file.
        // It gets no type and cannot be opened.
        Uri forged = file.buildUpon().path(file.getPathSegments().get(0)).appendPath("..").appendPath("x.json").build();
        assertNull(resolver.getType(forged));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(forged));
    }

    @Test
    public void exportABackupThenRestoreItOnAFreshInstall() throws Exception {
        MainActivity activity = launchWith("personal_playlists_v1", new JSONArray().put(new JSONObject().put("id", "p1")
                .put("name", "晨祷").put("trackIds", new JSONArray().put("still-waters-piano")).put("pitches", new JSONObject())));
        // A favourite is added so the backup holds both a playlist and a favourite.
        click(activity, "收藏 奇异恩典");
        click(activity, "歌单来源与设置");
        menu("备份与恢复");
        // Item 0 of the backup menu exports.
        choose(0);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Export asks for ACTION_CREATE_DOCUMENT. The test supplies the destination and captures
        // the bytes written to it.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        Uri destination = Uri.parse("content://picked.test/backup.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(destination, written);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(destination));
        awaitTrue(() -> written.size() > 0);
        // Parsing proves the output is one whole JSON object.
        String backup = new JSONObject(written.toString("UTF-8")).toString();
        assertTrue(backup, backup.contains("晨祷") && backup.contains("amazing-grace-zh"));

        // J52: into an empty library; a file that is not a backup is refused.
        SharedPreferences store = activity.getSharedPreferences("worship", 0);
        // Clearing the worship preferences and building a new activity gives an empty library.
        store.edit().clear().commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A plain text file is refused with a toast.
        restore(activity, "notes.txt", "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("无法打开此文件，请选择赞美之声备份或分享文件", ShadowToast.getTextOfLatestToast());
        restore(activity, "restore.json", written.toByteArray());
        // Restoring a real backup first asks for confirmation, and the positive button imports it.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        awaitTrue(() -> store.getString("personal_playlists_v1", "").contains("晨祷"));
        assertTrue(store.getStringSet("favorites", null).contains("amazing-grace-zh"));
    }

    @Test
    public void youTubeLinksAddPlayEditSearchAndRemove() {
        MainActivity activity = AppHarness.launch();
        click(activity, "歌单来源与设置");
        menu("YouTube 赞美诗");
        click(activity, "添加 YouTube 链接");
        AlertDialog form = dialog();
        EditText link = field(form, "YouTube 视频或歌单链接");
        // Two inputs keep the form open with an error: text that is not a link, and a bare domain
        // with no video in it.
        link.setText("not a link");
        press(form, AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isShowing() && link.getError() != null);
        link.setText("youtu.be");
        // The error is cleared by hand so the next check sees a newly set one.
        link.setError(null);
        press(form, AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isShowing() && link.getError() != null);
        link.setText("https://youtu.be/dQw4w9WgXcQ?t=42");
        field(form, "收藏备注（选填）").setText("圣哉三一");
        press(form, AlertDialog.BUTTON_POSITIVE);
        // Save and play: the embedded player loads the video in a WebView.
        String page = shadowOf((WebView) find(activity, v -> v instanceof WebView)).getLastLoadDataWithBaseURL().data;
        // The ?t=42 offset in the link becomes start 42 in the page.
        assertTrue(page.contains("\"video\":\"dQw4w9WgXcQ\"") && page.contains("\"start\":42"));
        click(activity, "关闭 YouTube 播放器");
        click(activity, "YouTube 收藏选项 圣哉三一");
        menu("编辑备注");
        field(dialog(), "收藏备注（选填）").setText("圣哉");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("圣哉", new YouTubeLibrary(activity).entries().get(0).remark);
        // The play row's description now begins with the new remark and then the link.
        assertTrue(find(activity, v -> description(v).startsWith("播放 圣哉，https://")) != null);

        click(activity, "在 YouTube 搜索赞美诗");
        // Confirming opens the YouTube search results through an ACTION_VIEW intent.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertTrue(search.getDataString().startsWith("https://www.youtube.com/results?search_query="));

        click(activity, "YouTube 收藏选项 圣哉");
        menu("移除收藏");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(new YouTubeLibrary(activity).entries().isEmpty());
        // The count label drops to 0 items.
        named(activity, "0 项");
    }

    private static MainActivity launchWith(String key, JSONArray value) {
        // One key of the worship preferences is written before launch, so the app starts with that
        // data.
        RuntimeEnvironment.getApplication().getSharedPreferences("worship", 0).edit().putString(key, value.toString()).commit();
        return AppHarness.launch();
    }

    /** The chooser's ACTION_SEND, once the worker has prepared the text or file. */
    private static Intent shared(Activity activity) throws InterruptedException {
        Intent[] chooser = new Intent[1];
        // The assignment inside the lambda keeps the started intent. getNextStartedActivity
        // consumes it, so it can only be read once.
        awaitTrue(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the actual ACTION_SEND as its EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static void restore(Activity activity, String name, byte[] content) throws InterruptedException {
        click(activity, "歌单来源与设置");
        menu("备份与恢复");
        // Item 2 of the backup menu restores from a file.
        choose(2);
        Uri uri = Uri.parse("content://picked.test/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        // Toasts and dialogs are cleared first, so the wait below only sees the answer to this
        // file.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(uri));
        // The worker answers with a toast or the import's confirmation (the menu may still be the latest dialog).
        awaitTrue(() -> ShadowToast.getLatestToast() != null
                || dialog() != null && String.valueOf(shadowOf(dialog()).getTitle()).startsWith("导入「"));
    }

    /** Answers the form's picker for this slot with a content Uri the test serves. */
    private static void pick(Activity activity, AlertDialog form, String slot, String name, String content) {
        // Audio contents get metadata before the picker is answered, so the copied file reads as 3
        // minutes of audio.
        if (content.startsWith("AUDIO")) audio(content);
        // Slot buttons are described as the slot name followed by a full-width comma.
        find(form.getWindow().getDecorView(), v -> description(v).startsWith(slot + "，")).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Uri uri = Uri.parse("content://picked.test/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** The host's metadata reader knows a copied file by its content; "AUDIO …" files last 3 minutes. */
    private static void audio(String content) {
        // The metadata shadow keys data by a string. This transform makes a file descriptor's key
        // the first bytes of the file's content, up to 64, so a copied file is matched by what it
        // holds.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            ByteBuffer head = ByteBuffer.allocate(64);
            try { new FileInputStream(fd).getChannel().read(head, 0); } catch (java.io.IOException e) { return ""; }
            return new String(head.array(), 0, head.position(), StandardCharsets.UTF_8);
        });
        // 180000 ms is 3 minutes, keyed by the whole content string such as "AUDIO vocal". This
        // works only while the content fits in the 64 bytes that are read.
        ShadowMediaMetadataRetriever.addMetadata(content, MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
        ShadowMediaMetadataRetriever.addMetadata(content, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
    }

    /** DownloadedSongs keeps one instance per process; the test starts and ends without one. */
    private static void forgetDownloads() throws ReflectiveOperationException {
        // Reflection reaches the private static instance field.
        Field instance = DownloadedSongs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        DownloadedSongs current = (DownloadedSongs) instance.get(null);
        if (current != null) {
            List<String> ids = new ArrayList<>();
            for (DownloadedSongs.Item item : current.items()) ids.add(item.id);
            // Every item is deleted through the live instance before the reference is dropped.
            current.delete(ids);
        }
        instance.set(null, null);
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static void choose(int index) {
        // Clicks the item at this index in the latest dialog's list.
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    /** The dialog's text field with this hint or description. */
    static EditText field(AlertDialog dialog, String label) {
        // String.valueOf turns a missing hint into "null", which no label equals.
        return (EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText
                && (label.equals(String.valueOf(((EditText) v).getHint())) || label.equals(description(v))));
    }

    static void menu(String title) {
        Menu items = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < items.size(); i++)
            if (title.equals(String.valueOf(items.getItem(i).getTitle()))) {
                ((MenuBuilder) items).performItemAction(items.getItem(i), 0);
                idle();
                return;
            }
        // A title that is not found fails the test and names the title.
        throw new AssertionError("no menu item " + title);
    }

    /** Waits for background work (imports, file writes) that posts back to the main thread. */
    static void awaitTrue(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        // Up to 400 polls 25 ms apart, about 10 s of real time. Each poll idles the looper 100 ms
        // so that results posted back get handled.
        for (int i = 0; i < 400 && !ok; i++) { Thread.sleep(25); idle(); ok = done.getAsBoolean(); }
        // On a timeout the latest toast text becomes the failure message, so any error the app
        // showed in a toast appears in the failure.
        assertTrue(ShadowToast.getTextOfLatestToast(), ok);
        // A last idle lets work posted by the completion settle.
        idle();
    }
}
