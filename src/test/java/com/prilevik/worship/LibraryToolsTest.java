/*
 * Covers two flows reached from the ⋮ menu. The first adds, updates and removes a custom HTTPS
 * catalogue feed served by a local test server. The second is the tools hub's view of the versions
 * of one song. Menu items are chosen through the real popup, so a disabled item fails the test.
 * Results are checked by toast text and by rebuilding a Catalog from stored state, as the next
 * start would.
 */
package com.prilevik.worship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Custom catalogue feeds from the ⋮ menu, and organising versions of a song from the tools hub. */
@RunWith(RobolectricTestRunner.class)
public class LibraryToolsTest {
    /** Opens ⋮ and picks the item with this title, as a user would. */
    private static void menu(MainActivity main, String title) {
        AppHarness.click(main, "歌单来源与设置");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Every item with this title is run, and each must be enabled.
            if (title.equals(item.getTitle().toString())) {
                assertTrue(title, item.isEnabled());
                // performIdentifierAction dispatches through the menu's own handler, just as a tap
                // would.
                popup.getMenu().performIdentifierAction(item.getItemId(), 0);
            }
        }
        AppHarness.idle();
    }

    private static byte[] feed(String... titles) throws Exception {
        JSONArray tracks = new JSONArray();
        // Ids run tools-0, tools-1 and so on, with one track per title in argument order.
        for (int i = 0; i < titles.length; i++) tracks.put(new JSONObject().put("id", "tools-" + i)
                .put("title", titles[i]).put("artist", "诗班").put("audioUrl", "https://localhost/feeds/tools-" + i + ".mp3")
                .put("sourceUrl", "https://localhost/feeds/").put("license", "CC BY 4.0")
                .put("licenseUrl", "https://creativecommons.org/licenses/by/4.0/"));
        return new JSONObject().put("tracks", tracks).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void toast(String text) throws InterruptedException {
        // Waits instead of asserting at once because the toast only arrives after the feed has
        // been fetched.
        SyncServerTest.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** What the catalogue holds for the next start: its feeds and the titles they brought. */
    private static String stored(Context context) {
        // A fresh Catalog reads only what was persisted, so it shows the state the next launch
        // would see; it is closed once read.
        Catalog catalog = new Catalog(context, new LocalSongs(context));
        StringBuilder titles = new StringBuilder(catalog.feedUrls().toString());
        for (Track track : catalog.tracks()) titles.append(' ').append(track.title);
        catalog.close();
        return titles.toString();
    }

    @Test
    public void addsUpdatesAndRemovesACatalogueFeedFromTheMenu() throws Exception {
        SyncServerTest.pairingCode();
        SyncServerTest.serve("feeds/tools.json", feed("晨歌"));
        MainActivity main = AppHarness.launch();

        menu(main, "添加自定义歌单");
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText address = (EditText) AppHarness.find(add.getWindow().getDecorView(), v -> v instanceof EditText);
        // A plain-http address is rejected and the dialog stays open.
        address.setText("http://localhost/feeds/tools.json");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请输入有效的 HTTPS 地址", address.getError().toString());
        assertTrue(add.isShowing());
        address.setText("https://localhost/feeds/tools.json");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("已添加 1 首诗歌");
        assertTrue(stored(main), stored(main).startsWith("[https://localhost/feeds/tools.json]") && stored(main).contains(" 晨歌"));

        // The server now returns two titles, so the update must replace the cached tracks.
        SyncServerTest.serve("feeds/tools.json", feed("晨歌", "晚歌"));
        menu(main, "更新自定义歌单");
        toast("已更新 1 / 1 个来源");
        assertTrue(stored(main), stored(main).contains(" 晨歌 晚歌"));

        menu(main, "移除自定义歌单");
        // The feed is the only source, so item 0 removes it.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        toast("已移除该歌单来源");
        assertFalse(stored(main), stored(main).contains("晨歌"));
        // "[] " means no feed URLs remain while built-in titles still follow.
        assertTrue(stored(main), stored(main).startsWith("[] "));
    }

    @Test
    public void organisesVersionsOfASongFromTheToolsHub() throws Exception {
        MainActivity main = AppHarness.launch();
        menu(main, "曲目与练习工具");
        AppHarness.click(main, "打开同歌版本整理");
        // Waits for the summary line to render before inspecting entries.
        SyncServerTest.await(() -> AppHarness.find(main, v -> AppHarness.text(v).endsWith("仍分别保留")) != null);
        // No versions entry is asserted for 平安夜.
        assertTrue(AppHarness.find(main, v -> AppHarness.description(v).startsWith("查看歌曲版本 平安夜")) == null);
        AppHarness.click(main, "查看歌曲版本 奇异恩典，共 3 条");
        View versions = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(AppHarness.find(versions, v -> "打开目录版本 12 · 奇异恩典 ".equals(AppHarness.description(v))) != null);
        // Tapping the backing-audio version is expected to make it the current playback track.
        AppHarness.find(versions, v -> "播放音频版本 奇异恩典（伴奏） 伴奏".equals(AppHarness.description(v))).performClick();
        AppHarness.idle(1_000);
        assertEquals("amazing-grace-zh-backing", main.getSharedPreferences(PlaybackService.PREFERENCES,
                Context.MODE_PRIVATE).getString("current", ""));
    }
}
