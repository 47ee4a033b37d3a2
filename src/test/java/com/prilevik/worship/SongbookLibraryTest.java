package com.prilevik.worship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The songbook browser, opening entries and binding audio to entries, on the bundled songbooks.json. */
@RunWith(RobolectricTestRunner.class)
public class SongbookLibraryTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void browsesAndSearchesABookInSongbookScreen() {
        SongbookLibrary library = new SongbookLibrary(activity);
        List<SongbookLibrary.Entry> opened = new ArrayList<>();
        SongbookScreen screen = new SongbookScreen(activity, library, "", "", opened::add, playlist -> { }, () -> { });
        View root = screen.view();
        List<String> all = texts(root);
        assertTrue(all.contains("荣耀归与圣父"));
        assertTrue(all.contains("有一位神"));
        assertTrue(all.contains("▶  诗歌本 · 官方视频"));

        click(root, "赞美之泉");
        assertEquals("stream-of-praise", screen.bookId());
        List<String> book = texts(root);
        assertFalse(book.contains("荣耀归与圣父"));
        assertTrue(book.contains("这一生最美的祝福"));
        assertFalse(book.contains("▶  诗歌本 · 官方视频"));

        find(root, EditText.class).setText("牧者");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        List<String> found = texts(root);
        assertTrue(found.contains("耶和华是我的牧者"));
        assertFalse(found.contains("这一生最美的祝福"));
        clickDescribed(root, "打开歌曲 耶和华是我的牧者");
        assertEquals("stream-of-praise-shepherd", opened.get(0).id);
        assertEquals("浏览器打开", opened.get(0).modeLabel());
    }

    @Test
    public void bindsACatalogueTrackToAnEntryInSongLibraryScreen() throws Exception {
        SongbookLibrary library = new SongbookLibrary(activity);
        Track track = new Track(new JSONObject().put("id", "grace-test").put("title", "奇异恩典")
                .put("artist", "测试诗班").put("audioUrl", "https://example.org/grace.mp3")
                .put("sourceUrl", "https://example.org/grace").put("license", "CC BY 4.0")
                .put("licenseUrl", "https://example.org/license"), "");
        List<Track> tracks = Collections.singletonList(track);
        SongLinks links = new SongLinks(activity);
        SongLibraryScreen screen = new SongLibraryScreen(activity, library, links, () -> tracks,
                t -> { }, e -> { }, () -> { });
        View root = screen.view();
        find(root, CheckBox.class).setChecked(true);
        awaitScan(root, "选择对应曲目");

        clickDescribed(root, "为音频选择对应曲目 奇异恩典");
        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        clickDescribed(chooser, "选择匹配 12 · 奇异恩典");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SongbookLibrary.Entry entry = library.find("hymnal-ch-780-12");
        assertEquals(track, new SongLinks(activity).resolve(entry, tracks));
        assertEquals("grace-test", links.record(entry.id).trackId);
    }

    /** Runs the main looper until the background scan has drawn a view with this text. */
    static void awaitScan(View root, String text) throws InterruptedException {
        for (int i = 0; i < 200 && !texts(root).contains(text); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(texts(root).contains(text));
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out, null);
        return out;
    }

    static void click(View root, String text) {
        List<View> views = new ArrayList<>();
        collect(root, new ArrayList<>(), views);
        for (View view : views)
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                assertTrue(view.performClick());
                return;
            }
        throw new AssertionError("no view shows " + text);
    }

    static void clickDescribed(View root, String description) {
        List<View> views = new ArrayList<>();
        collect(root, new ArrayList<>(), views);
        for (View view : views)
            if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith(description)) {
                assertTrue(view.performClick());
                return;
            }
        throw new AssertionError("no view described as " + description);
    }

    static <T extends View> T find(View root, Class<T> type) {
        List<View> views = new ArrayList<>();
        collect(root, new ArrayList<>(), views);
        for (View view : views) if (type.isInstance(view)) return type.cast(view);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void collect(View view, List<String> texts, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (views != null) views.add(view);
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts, views);
    }
}
