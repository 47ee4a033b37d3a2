/*
 * Drives MainActivity under Robolectric through the library: the discover hero and category cards,
 * search by text, language, team and scripture, favourites, personal playlists, recommendations
 * and the recents shelf. Each test taps views by content description or text. It then checks the
 * visible track rows together with the "playback", "worship" and "catalog" SharedPreferences the
 * app writes. Several tests seed those stores before launch, so restoring and cleaning stored data
 * is exercised. The private helpers wrap popup menus, alert dialogs and the search field so each
 * step reads like a user action, and the ones that act on the UI call idle() before returning.
 */
package com.prilevik.worship;

import static com.prilevik.worship.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.android.internal.view.menu.MenuItemImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** J10–J16: the library, collections, favourites, playlists, recommendations and recents, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Opens the store under the Robolectric application, so a test can seed it before launch and
     * read what the app wrote afterwards.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Empty string when nothing has been recorded, so comparing against an id fails cleanly
     * instead of throwing.
     */
    private static String current() { return prefs("playback").getString("current", ""); }

    /** Descriptions of the visible track rows, in order ("播放 title，artist[，mark]"). */
    private static List<String> rows(MainActivity activity) {
        // Collects from the activity's decor view only, so rows inside dialogs are not counted;
        // the list assertions rely on all() returning rows in screen order.
        List<String> rows = new ArrayList<>();
        for (View view : all(activity.getWindow().getDecorView(), v -> description(v).startsWith("播放 ")))
            rows.add(description(view));
        return rows;
    }

    private static boolean shown(MainActivity activity, String name) {
        // A label counts whether it is rendered as text or only exposed as a content description;
        // the match must be exact.
        return find(activity, v -> name.equals(text(v)) || name.equals(description(v))) != null;
    }

    /** Picks an item of the latest popup menu by its title. */
    private static void menu(String title) {
        // Uses whichever popup Robolectric recorded last, so the caller must have opened it just
        // before.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // contentEquals compares the CharSequence title without converting it, and only the
            // first matching item is invoked.
            if (title.contentEquals(item.getTitle())) {
                ((MenuItemImpl) item).invoke();
                idle();
                return;
            }
        }
        // A missing title fails the test instead of silently doing nothing.
        throw new AssertionError("no menu item " + title);
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    private static void chooseItem(int index) {
        // Meant for list dialogs: index is the position in the dialog's item array.
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    /** Types a name into the latest dialog's field and presses its positive button. */
    private static void enterName(String name) {
        AlertDialog dialog = dialog();
        // Takes the first EditText found in the dialog's own window, not the activity's.
        EditText field = (EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText);
        field.setText(name);
        // If the dialog rejects the input it stays open, which lets a caller inspect the field's
        // error afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(MainActivity activity, String query) {
        ((EditText) named(activity, "搜索诗歌、歌手或经文")).setText(query);
        idle();
    }

    @Test
    public void discoverHeroPlaysThenResumePanelAndCategoryCard() {
        // No recents panel exists until something has played.
        MainActivity activity = launch();
        assertFalse(shown(activity, "最近播放"));
        click(activity, "播放精选 奇异恩典");
        // Advances a second so playback has started before the stored current id is read.
        idle(1_000);
        assertEquals("amazing-grace-zh", current());
        assertTrue(shown(activity, "正在播放"));
        activity.onBackPressed();
        idle();
        // Backing out of the now-playing page reveals the recents panel, whose pause and resume
        // buttons toggle each other.
        assertTrue(shown(activity, "最近播放"));
        click(activity, "暂停");
        assertTrue(shown(activity, "播放"));
        click(activity, "继续播放 奇异恩典");
        assertTrue(shown(activity, "暂停"));
        assertTrue(shown(activity, "正在播放"));
        activity.onBackPressed();
        idle();
        click(activity, "中文敬拜，2 首");
        assertTrue(shown(activity, "清除分类 中文敬拜"));
        assertEquals(List.of("播放 奇异恩典，赞美之声诗班", "播放 耶和华是我的牧者，溪水旁敬拜团"), rows(activity));
        click(activity, "清除分类 中文敬拜");
        // Clearing the category restores the unfiltered list of nine built-in rows.
        assertEquals(9, rows(activity).size());
    }

    /** A custom feed of 61 songs, cached as Catalog keeps an added feed, so the search pages. */
    private static void cacheFeed() throws Exception {
        // 61 tracks is one more than the 60-row first page asserted later, so the show-more
        // control must appear.
        String url = "https://feed.example/songs.json";
        JSONArray tracks = new JSONArray();
        for (int i = 1; i <= 61; i++) tracks.put(new JSONObject().put("id", "f" + i).put("title", "Feed Song " + i)
                .put("artist", "Feed Band").put("language", "xx").put("audioUrl", "https://feed.example/" + i + ".mp3")
                .put("sourceUrl", url).put("license", "CC0").put("licenseUrl", url));
        // The url list and the cache entry must agree. The key is the name-based (version 3) UUID
        // of the URL's UTF-8 bytes plus a colon. commit() writes synchronously, so the feed is
        // present before launch without any network fetch.
        prefs("catalog").edit().putString("urls", new JSONArray().put(url).toString())
                .putString(java.util.UUID.nameUUIDFromBytes(url.getBytes("UTF-8")) + ":",
                        new JSONObject().put("tracks", tracks).toString()).commit();
    }

    @Test
    public void searchTextLanguageFacetsCollectionPlayAllShowMoreAndSongbooks() throws Exception {
        cacheFeed();
        MainActivity activity = launch();
        click(activity, "搜索");
        type(activity, "feed song");
        // Only the first 60 of the 61 feed matches are listed until more are requested.
        assertEquals(60, rows(activity).size());
        click(activity, "显示更多");
        assertEquals(61, rows(activity).size());
        // Text finds the catalogue song and, below it, the songbook entry of the same name.
        type(activity, "奇异恩典");
        assertEquals(List.of("播放 奇异恩典，赞美之声诗班", "播放 奇异恩典（伴奏），赞美之声诗班"), rows(activity));
        assertTrue(shown(activity, "打开诗歌目录 12 · 奇异恩典"));
        type(activity, "");
        // Clearing the text leaves the language facet alone; English gives four rows and hides the
        // songbook section.
        click(activity, "英文");
        assertEquals(4, rows(activity).size());
        assertFalse(shown(activity, "诗歌本与赞美之泉"));
        click(activity, "按团队筛选");
        AlertDialog teams = dialog();
        // The team's index is looked up in the dialog's items instead of being hard-coded, so
        // reordering teams doesn't break the test.
        chooseItem(java.util.Arrays.asList(shadowOf(teams).getItems()).indexOf("Hymn Choir"));
        assertEquals(List.of("播放 Be Thou My Vision，Hymn Choir", "播放 Crown Him with Many Crowns，Hymn Choir"), rows(activity));
        // Play all starts the first filtered row and queues exactly the two shown.
        click(activity, "播放全部");
        assertEquals("be-thou-my-vision", current());
        assertEquals(2, new JSONArray(prefs("playback").getString("queue", "")).length());
    }

    @Test
    public void scriptureExampleAndTypedReferenceFindSongs() {
        MainActivity activity = launch();
        click(activity, "搜索");
        click(activity, "按经文");
        // Picks the first example passage; both the adapted song and the one with a related verse
        // are expected.
        chooseItem(0);
        assertTrue(shown(activity, "诗篇 23 篇"));
        assertEquals(List.of("播放 耶和华是我的牧者，溪水旁敬拜团，经文改编 · 诗篇 23 篇",
                "播放 安歇水边（钢琴），溪水旁敬拜团，相关经文 · 诗篇 23:2"), rows(activity));
        click(activity, "按经文");
        // Closes the scripture dialog without choosing, then a typed abbreviated reference is
        // expected to resolve to the full book label below. A song whose range 1:1–3 covers verse
        // 3 is listed first.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        type(activity, "来1章3节");
        assertTrue(shown(activity, "希伯来书 1:3"));
        assertEquals(List.of("播放 Radiance of His Glory，Hillside Worship，经文改编 · 希伯来书 1:1–3",
                "播放 Crown Him with Many Crowns，Hymn Choir，相关经文 · 希伯来书 1:3"), rows(activity));
    }

    @Test
    public void favouriteToggledOnARowIsListedAndKeptAcrossRecreation() {
        Context app = RuntimeEnvironment.getApplication();
        // Launching from the launcher intent returns the controller, which the test needs in order
        // to recreate the activity.
        ActivityController<MainActivity> controller = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        click(controller.get(), "收藏 耶和华是我的牧者");
        assertTrue(shown(controller.get(), "取消收藏 耶和华是我的牧者"));
        assertEquals(java.util.Set.of("shepherd-psalm-zh"), prefs("worship").getStringSet("favorites", null));
        click(controller.get(), "我的");
        // After recreation the favourites list shows without tapping the tab again, so the
        // selected tab and the favourite set both survive.
        controller.recreate();
        idle();
        MainActivity activity = controller.get();
        assertTrue(shown(activity, "收藏歌曲"));
        assertEquals(List.of("播放 耶和华是我的牧者，溪水旁敬拜团"), rows(activity));
        click(activity, "取消收藏 耶和华是我的牧者");
        assertTrue(shown(activity, "还没有收藏的诗歌"));
        // After unfavouriting, the stored set is empty rather than removed.
        assertEquals(java.util.Set.of(), prefs("worship").getStringSet("favorites", null));
    }

    private static JSONObject storedPlaylist() throws Exception {
        // A missing key defaults to an empty array, and null means no playlist remains, which the
        // deletion check relies on.
        JSONArray stored = new JSONArray(prefs("worship").getString("personal_playlists_v1", "[]"));
        return stored.length() == 0 ? null : stored.getJSONObject(0);
    }

    @Test
    public void playlistCreatedFilledReorderedPitchedRenamedPlayedAndDeleted() throws Exception {
        MainActivity activity = launch();
        click(activity, "我的");
        click(activity, "新建歌单");
        // The surrounding spaces are expected to be trimmed, since the stored name asserted later
        // is "主日".
        enterName("  主日  ");
        assertTrue(shown(activity, "歌单里还没有可播放的诗歌"));
        click(activity, "发现");
        for (String title : new String[]{"奇异恩典", "The Beatitudes", "耶和华是我的牧者"}) {
            click(activity, "歌曲选项 " + title);
            menu("加入歌单");
            // The new playlist is the only one, so item 0 selects it.
            chooseItem(0);
            assertEquals("已加入「主日」", ShadowToast.getTextOfLatestToast());
        }
        click(activity, "我的");
        click(activity, "打开歌单 主日");
        click(activity, "歌曲选项 耶和华是我的牧者");
        // Order after adding is grace, beatitudes, shepherd. Moving shepherd up gives grace,
        // shepherd, beatitudes. Moving grace down then gives shepherd, grace, beatitudes, which is
        // the order asserted.
        menu("上移");
        click(activity, "歌曲选项 奇异恩典");
        menu("下移");
        click(activity, "歌曲选项 耶和华是我的牧者");
        menu("设置歌单内升降调");
        // Item 8 of the pitch list is the entry the rows then show as "+2 半音".
        chooseItem(8);
        assertEquals(List.of("播放 耶和华是我的牧者，溪水旁敬拜团，+2 半音", "播放 奇异恩典，赞美之声诗班",
                "播放 The Beatitudes，Hillside Worship"), rows(activity));
        JSONObject stored = storedPlaylist();
        assertEquals("主日", stored.getString("name"));
        assertEquals("[\"shepherd-psalm-zh\",\"amazing-grace-zh\",\"beatitudes-en\"]", stored.getJSONArray("trackIds").toString());
        // Pitches are stored per playlist in a map keyed by track id.
        assertEquals(2, stored.getJSONObject("pitches").getInt("shepherd-psalm-zh"));

        click(activity, "顺序播放");
        assertEquals("shepherd-psalm-zh", current());
        // Playing in order carries the first track's playlist pitch into the playback store.
        assertEquals(2, prefs("playback").getInt("pitchSemitones", 0));
        JSONArray queue = new JSONArray(prefs("playback").getString("queue", ""));
        assertEquals(3, queue.length());
        // The queue keeps playlist order, so the last song is at index 2.
        assertEquals("beatitudes-en", queue.getJSONObject(2).getString("id"));
        activity.onBackPressed();
        idle();

        click(activity, "管理歌单 主日");
        menu("重命名");
        enterName("主日敬拜");
        assertTrue(shown(activity, "主日敬拜"));
        assertEquals("主日敬拜", storedPlaylist().getString("name"));
        click(activity, "管理歌单 主日敬拜");
        menu("删除歌单");
        // Deleting needs confirmation in a second dialog.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown(activity, "还没有自建歌单"));
        assertNull(storedPlaylist());
    }

    @Test
    public void recommendationsLeadWithAFavouriteAndPlayTheDeck() throws Exception {
        MainActivity activity = launch();
        // Favouriting first makes this song lead the recommendation deck.
        click(activity, "收藏 Be Thou My Vision");
        click(activity, "随听推荐");
        assertTrue(shown(activity, "Be Thou My Vision"));
        assertTrue(shown(activity, "取消收藏 Be Thou My Vision"));
        click(activity, "播放推荐诗歌");
        assertEquals("be-thou-my-vision", current());
        // The whole deck of nine songs is queued.
        assertEquals(9, new JSONArray(prefs("playback").getString("queue", "")).length());
        assertTrue(shown(activity, "暂停推荐诗歌"));
        click(activity, "只听伴奏");
        assertTrue(shown(activity, "奇异恩典（伴奏）"));
        assertEquals("amazing-grace-zh-backing", current());
        // With only backing tracks selected, the next-recommendation button is asserted disabled.
        assertFalse(named(activity, "下一首推荐").isEnabled());
    }

    @Test
    public void recentsResumeAfterARestartAndListeningIsCounted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        android.content.Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> first = launch(launcher);
        MainActivity activity = first.get();
        click(activity, "播放精选 奇异恩典");
        activity.onBackPressed();
        // Twelve seconds of the first song pass before moving to the next, and six seconds of the
        // backing track follow.
        idle(12_000);
        click(activity, "下一首");
        idle(6_000);
        // Ten seconds heard count a play; leaving it before thirty seconds counts a skip.
        ListeningHistory.Stats heard = new ListeningHistory(app).snapshot().get("amazing-grace-zh");
        assertEquals(1, heard.plays);
        assertEquals(1, heard.skips);
        click(activity, "暂停");
        // Tearing the first activity down fully stands in as an app restart.
        first.pause().stop().destroy();

        // A fresh start: the service restores the queue, the home page offers both songs again.
        activity = launch(launcher).get();
        click(activity, "继续播放 奇异恩典（伴奏）");
        assertEquals("amazing-grace-zh-backing", current());
        // The backing track resumes at its own six seconds; the 300 ms delta absorbs playback
        // drift.
        assertEquals(6_000, prefs("playback").getLong("position", 0), 300);
        assertTrue(shown(activity, "正在播放"));
        activity.onBackPressed();
        idle();
        // The older recent song keeps its own position of twelve seconds rather than sharing the
        // queue's.
        click(activity, "从上次进度播放 奇异恩典");
        assertEquals("amazing-grace-zh", current());
        assertEquals(12_000, prefs("playback").getLong("position", 0), 300);
    }

    @Test
    public void storedPlaylistsLoadCleanAndBadNamesOrRepeatsAreRefused() throws Exception {
        // The seed holds a repeated track id, an id with no song ("gone"), pitches 9 and −3, a
        // second playlist reusing id "a" and one with a blank name. The assertions expect only the
        // first playlist to load: crown-him once without a pitch label, and radiance at −3.
        prefs("worship").edit().putString("personal_playlists_v1", "[{\"id\":\"a\",\"name\":\"主日\","
                + "\"trackIds\":[\"crown-him\",\"crown-him\",\"gone\",\"radiance-en\"],"
                + "\"pitches\":{\"crown-him\":9,\"radiance-en\":-3}},{\"id\":\"a\",\"name\":\"副本\"},"
                + "{\"id\":\"b\",\"name\":\"  \"}]").commit();
        MainActivity activity = launch();
        click(activity, "我的");
        assertFalse(shown(activity, "打开歌单 副本"));
        click(activity, "打开歌单 主日");
        assertEquals(List.of("播放 Crown Him with Many Crowns，Hymn Choir", "播放 Radiance of His Glory，Hillside Worship，−3 半音"),
                rows(activity));
        click(activity, "歌曲选项 Radiance of His Glory");
        menu("加入歌单");
        chooseItem(0);
        // Adding a song already in the playlist is refused with a toast instead of duplicating it.
        assertEquals("这首歌已在「主日」", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        idle();
        click(activity, "新建歌单");
        // A whitespace-only name keeps the dialog open with an error on the field.
        enterName("   ");
        assertTrue(dialog().isShowing());
        assertEquals("请输入歌单名称", ((EditText) find(dialog().getWindow().getDecorView(), v -> v instanceof EditText)).getError());
        dialog().dismiss();
        idle();
        // Only the one valid stored playlist remains listed.
        assertEquals(1, all(activity.getWindow().getDecorView(), v -> description(v).startsWith("打开歌单 ")).size());
    }

    @Test
    public void restoredQueueSkipsUnplayableEntriesAndRecentsSkipGoneSongs() throws Exception {
        // The queue pairs an http entry with an https one. Recents hold an unknown id, an empty
        // title and a negative position. The later assertions expect the http entry to be dropped,
        // leaving a one-song queue, and the negative position to start from zero.
        prefs("playback").edit()
                .putString("queue", new JSONArray()
                        .put(new JSONObject().put("id", "old").put("uri", "http://example.org/old.mp3").put("title", "Old"))
                        .put(new JSONObject().put("id", "crown-him").put("uri", "https://w247.net/files/songs/crown-him.mp3")
                                .put("title", "Crown Him with Many Crowns").put("artist", "Hymn Choir")).toString())
                .putString("current", "crown-him").putLong("position", 30_000)
                .putString("recent", "[{\"id\":\"gone\",\"title\":\"Gone\"},{\"id\":\"radiance-en\",\"title\":\"\"},"
                        + "{\"id\":\"crown-him\",\"title\":\"Crown\",\"position\":30000},"
                        + "{\"id\":\"beatitudes-en\",\"title\":\"The Beatitudes\",\"position\":-5}]").commit();
        MainActivity activity = launch();
        assertTrue(shown(activity, "继续播放 Crown Him with Many Crowns"));
        assertTrue(shown(activity, "从上次进度播放 The Beatitudes"));
        // The recent entry stored with an empty title is asserted not to be offered.
        assertFalse(shown(activity, "从上次进度播放 Radiance of His Glory"));
        click(activity, "继续播放 Crown Him with Many Crowns");
        assertEquals("crown-him", current());
        assertEquals(30_000, prefs("playback").getLong("position", 0), 300);
        assertTrue(shown(activity, "1 首"));
        activity.onBackPressed();
        idle();
        click(activity, "从上次进度播放 The Beatitudes");
        assertEquals("beatitudes-en", current());
        // The seeded position of −5 is expected to restart playback at zero.
        assertEquals(0, prefs("playback").getLong("position", -1), 300);
    }
}
