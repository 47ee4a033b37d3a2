/*
 * Tests the songbook browser and the song library screens against the bundled songbooks.json.
 * SongbookScreen and SongLibraryScreen are built directly on a bare Activity, with callbacks that
 * collect what they are handed, while opening entries goes through MainActivity. Results are read
 * from shown text, from the HTML loaded into a player WebView, from the next started Intent, and
 * from the links that SongLinks stores.
 */
package com.prilevik.worship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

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
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh bare activity;
     * the screens are set as its content.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void browsesAndSearchesABookInSongbookScreen() {
        List<SongbookLibrary.Entry> opened = new ArrayList<>();
        // Only the entry-opened callback does anything here; it records each entry handed to it.
        SongbookScreen screen = new SongbookScreen(activity, new SongbookLibrary(activity), "", "",
                opened::add, playlist -> { }, () -> { });
        activity.setContentView(screen.view());
        assertNotNull(shown("荣耀归与圣父"));
        assertNotNull(shown("有一位神"));
        assertNotNull(shown("▶  诗歌本 · 官方视频"));

        // Picking a book hides other books' entries and the video row.
        AppHarness.click(activity, "赞美之泉");
        assertNull(shown("荣耀归与圣父"));
        assertNotNull(shown("这一生最美的祝福"));
        assertNull(shown("▶  诗歌本 · 官方视频"));

        ((EditText) AppHarness.find(activity, v -> v instanceof EditText)).setText("牧者");
        // 200 ms of clock lets the search text take effect before the list is checked.
        AppHarness.idle(200);
        assertNull(shown("这一生最美的祝福"));
        AppHarness.click(activity, "打开歌曲 耶和华是我的牧者，浏览器打开");
        // The opened callback received the entry with this id.
        assertEquals("stream-of-praise-shepherd", opened.get(0).id);
    }

    @Test
    public void opensAnEntryOfEachKindFromMainActivity() {
        MainActivity main = AppHarness.launch();
        AppHarness.click(main, "诗歌本与赞美之泉");

        AppHarness.click(main, "打开歌曲 有一位神，官方视频");
        // The video entry loads an embedded player page that names its video id.
        assertTrue(page(main, "YouTube 官方视频播放器").contains("sopExample1"));
        main.onBackPressed();

        AppHarness.click(main, "打开歌曲 1 荣耀归与圣父，原站播放器");
        // Hymn 1 loads the embedded hymn player page with num="1".
        assertTrue(page(main, "完整 hymnal.net 官方嵌入播放器").contains("num=\"1\""));
        main.onBackPressed();

        AppHarness.click(main, "打开歌曲 耶和华是我的牧者，浏览器打开");
        // An entry marked for the browser starts an ACTION_VIEW intent with its page address.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.sop.org/", browser.getDataString());
    }

    @Test
    public void bindsACatalogueTrackToAnEntryInSongLibraryScreen() throws Exception {
        SongbookLibrary library = new SongbookLibrary(activity);
        // A catalogue track built from JSON with the fields Track reads, plus an empty second
        // argument.
        Track track = new Track(new JSONObject().put("id", "grace-test").put("title", "奇异恩典")
                .put("artist", "测试诗班").put("audioUrl", "https://example.org/grace.mp3")
                .put("sourceUrl", "https://example.org/grace").put("license", "CC BY 4.0")
                .put("licenseUrl", "https://example.org/license"), "");
        List<Track> tracks = Collections.singletonList(track);
        SongLinks links = new SongLinks(activity);
        SongLibraryScreen screen = new SongLibraryScreen(activity, library, links, () -> tracks,
                t -> { }, e -> { }, () -> { });
        activity.setContentView(screen.view());
        ((CheckBox) AppHarness.named(activity, "匹配列表包含在线音频")).setChecked(true);
        // Polls up to 500 times with 20 ms real sleeps, about 10 s, until the choose-match row
        // appears.
        for (int i = 0; i < 500 && shown("选择对应曲目") == null; i++) {
            Thread.sleep(20);
            AppHarness.idle();
        }

        AppHarness.click(activity, "为音频选择对应曲目 奇异恩典");
        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Candidate 12 is picked and then confirmed with the dialog's positive button.
        AppHarness.find(chooser, v -> "选择匹配 12 · 奇异恩典".equals(AppHarness.description(v))).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();

        SongbookLibrary.Entry entry = library.find("hymnal-ch-780-12");
        // A new SongLinks resolves the entry to the same track, so the binding was stored and not
        // only held in the screen's instance.
        assertEquals(track, new SongLinks(activity).resolve(entry, tracks));
    }

    /**
     * The view whose text equals this string exactly, or null if none is shown.
     */
    private View shown(String text) {
        return AppHarness.find(activity, v -> text.equals(AppHarness.text(v)));
    }

    /** The page loaded into the visible player WebView with this description. */
    private static String page(Activity activity, String description) {
        View view = AppHarness.named(activity, description);
        // The HTML passed in the WebView's last loadDataWithBaseURL call.
        return shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
    }
}
