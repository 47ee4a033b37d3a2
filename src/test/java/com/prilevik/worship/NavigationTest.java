/*
 * Launches MainActivity through AppHarness and walks its UI by visible text and content
 * descriptions: the tabs, the overflow popup menu, the tools hub, search and category filters, the
 * full player, the widget and notification entry points, and outside links. After each click or
 * back press, the tests check what text is on screen, idling after steps that post work. Several
 * tests recreate the activity and expect the back order, the search state and an open player to
 * come back. Widget tests place a widget through the AppWidgetManager shadow, then read both the
 * provider's preferences and the views the manager renders.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** J1, J2, J5, J7, J18, J54, J56: getting around the app from the launcher, widget and notification. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Pairs of a menu title and a text that only the screen it opens shows.
     */
    private static final String[][] MENU_SCREENS = {
        {"下载管理", "可下载曲目"}, {"YouTube 赞美诗", "添加链接"}, {"节拍器与预备拍", "开始节拍器"},
        {"大按钮播放模式", "大按钮播放"}, {"手机与平板同步", "粘贴配对码"},
        {"诗歌本与赞美之泉", "歌曲目录"}, {"曲目与练习工具", "音源自动匹配"}};
    /**
     * Menu titles whose dialog is expected to carry the same title.
     */
    private static final String[] MENU_DIALOGS = {"导入本地歌曲", "备份与恢复", "添加自定义歌单", "音源与授权", "车载播放"};
    /**
     * Pairs of a hub entry, clicked as "打开" plus the name, and a text the opened tool shows.
     */
    private static final String[][] TOOLS = {
        {"音源自动匹配", "预览自动匹配"}, {"同歌版本整理", "显示单版本歌曲"}, {"音量均衡与交叉淡化", "实时音量均衡"},
        {"和弦谱与变调夹", "导入文本"}, {"多声部练习", "添加声部"}, {"团队协作", "创建团队（主领）"},
        {"桌面播放小组件", "默认快捷队列"}};

    @Test
    public void launchTabsMenuItemsOverlaysAndBackOrder() {
        MainActivity activity = AppHarness.launch();
        // The app starts on the "发现" tab.
        assertTrue(tab(activity, "发现").isSelected());
        assertShown(activity, "敬拜诗歌");
        click(activity, "搜索");
        assertTrue(tab(activity, "搜索").isSelected());
        assertNotNull(named(activity, "搜索诗歌、歌手或经文"));
        click(activity, "我的");
        assertTrue(tab(activity, "我的").isSelected());
        assertShown(activity, "我的音乐");

        // Each screen of the ⋮ menu covers the page; back returns to it.
        for (String[] screen : MENU_SCREENS) {
            menu(activity, screen[0]);
            assertShown(activity, screen[1]);
            assertNull(screen[0], shown(activity, "我的音乐"));
            activity.onBackPressed();
            idle();
            assertShown(activity, "我的音乐");
        }
        for (String title : MENU_DIALOGS) {
            menu(activity, title);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(title, dialog.isShowing());
            assertEquals(title, shadowOf(dialog).getTitle().toString());
            dialog.dismiss();
        }
        // Without custom feeds there is nothing to update or remove.
        assertFalse(menuItem(activity, "更新自定义歌单").isEnabled());
        assertFalse(menuItem(activity, "移除自定义歌单").isEnabled());

        // Back order: tool → hub → library tab → home → leave.
        menu(activity, "曲目与练习工具");
        click(activity, "打开桌面播放小组件");
        assertShown(activity, "默认快捷队列");
        activity.onBackPressed();
        idle();
        assertShown(activity, "音源自动匹配");
        activity.onBackPressed();
        idle();
        assertShown(activity, "我的音乐");
        activity.onBackPressed();
        idle();
        assertShown(activity, "敬拜诗歌");
        // Back from the home page with nothing stacked finishes the activity only on the next
        // press.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchToolAndPlayerSurviveRecreation() {
        // Launching with the launcher intent means recreate replays that same intent.
        ActivityController<MainActivity> controller = AppHarness.launch(launcher());
        MainActivity activity = controller.get();
        click(activity, "搜索");
        ((EditText) named(activity, "搜索诗歌、歌手或经文")).setText("Vision");
        click(activity, "英文");
        menu(activity, "曲目与练习工具");
        click(activity, "打开桌面播放小组件");

        // Everything opened above must survive recreation: the tool and its hub, the search tab,
        // the query, the language filter and the one matching result.
        controller.recreate();
        activity = controller.get();
        idle();
        assertShown(activity, "默认快捷队列");
        activity.onBackPressed();
        idle();
        assertShown(activity, "音源自动匹配");
        activity.onBackPressed();
        idle();
        assertTrue(tab(activity, "搜索").isSelected());
        assertEquals("Vision", text(named(activity, "搜索诗歌、歌手或经文")));
        assertTrue(named(activity, "英文").isSelected());
        assertShown(activity, "Be Thou My Vision");
        assertShown(activity, "1 首");

        // The full player stays the top screen with its song.
        click(activity, "播放 Be Thou My Vision，Hymn Choir");
        click(activity, "Be Thou My Vision");
        assertNotNull(playerShown(activity));
        controller.recreate();
        activity = controller.get();
        // 1000 ms gives the recreated activity time to reconnect and show the player again.
        idle(1000);
        assertNotNull(playerShown(activity));
        assertShown(activity, "Be Thou My Vision");
        activity.onBackPressed();
        idle();
        assertNull(playerShown(activity));
        assertTrue(tab(activity, "搜索").isSelected());
    }

    @Test
    public void widgetAndNotificationOpenThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = AppHarness.launch(launcher());
        MainActivity activity = controller.get();
        // The widget is placed before playback starts, so it renders the song that starts playing.
        int widget = placeWidget(app);
        // The mini player's play button starts the first song without opening the player.
        click(activity, "播放");
        idle(1000);
        // Playing from the mini player leaves the full player closed.
        assertNull(playerShown(activity));

        View widgetView = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals("奇异恩典", text(widgetView.findViewById(R.id.widget_title)));
        // Tapping the cover starts MainActivity; the intent is then delivered to the running
        // activity as a new intent.
        widgetView.findViewById(R.id.widget_cover).performClick();
        Intent fromWidget = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), fromWidget.getComponent().getClassName());
        controller.newIntent(fromWidget);
        idle();
        assertNotNull(playerShown(activity));
        activity.onBackPressed();
        idle();
        assertNull(playerShown(activity));

        // The playback notification's tap does the same, on a running and on a fresh activity.
        Intent fromNotification = shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).contentIntent).getSavedIntent();
        controller.newIntent(fromNotification);
        idle();
        assertNotNull(playerShown(activity));
        // The running activity is fully torn down, so a new one built from the notification intent
        // must open the player by itself.
        controller.pause().stop().destroy();
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, fromNotification).setup();
        idle(1000);
        assertNotNull(playerShown(again.get()));
        assertShown(again.get(), "奇异恩典");
        // Once closed, the player stays closed when the activity is recreated with the same intent.
        again.get().onBackPressed();
        again.recreate();
        idle(1000);
        assertNull(playerShown(again.get()));
    }

    @Test
    public void carPlaybackHelpLeadsToTheBigPlayer() {
        MainActivity activity = AppHarness.launch();
        click(activity, "我的");
        click(activity, "车载播放");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("车载播放", shadowOf(dialog).getTitle().toString());
        // The message names the same four folders the car browser lists at its root.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("「赞美曲库」「我的收藏」「我的歌单」或「最近与离线」"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertShown(activity, "大按钮播放");
        activity.onBackPressed();
        idle();
        assertShown(activity, "我的音乐");
    }

    @Test
    public void widgetQuickQueueFromConfigureScreenAndSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // The playlist is stored in the "worship" preferences, where the configure screen lists
        // it.
        MyPlaylists.Playlist playlist = new MyPlaylists(app.getSharedPreferences("worship", 0)).create("主日诗歌");
        int widget = placeWidget(app);

        // The launcher asks to configure the new widget; choosing the playlist stores it.
        WidgetConfigureActivity configure = Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get();
        assertNotNull(named(configure, "接着听上次队列"));
        click(configure, "主日诗歌");
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // The result echoes the widget id, as the app-widget configure contract requires.
        assertEquals(widget, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // A playlist queue is keyed as "playlist:" plus the playlist's id.
        assertEquals("playlist:" + playlist.id, WorshipWidgetProvider.queueKey(app, widget));
        assertEquals("▶  主日诗歌", widgetQueue(app, widget));

        // An id that is not this app's widget closes the screen cancelled.
        WidgetConfigureActivity foreign = Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget + 7)).setup().get();
        assertTrue(foreign.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(foreign).getResultCode());

        // 桌面播放小组件 in the tools hub lists the placed widget and changes its queue and the default.
        MainActivity activity = AppHarness.launch();
        click(activity, "我的");
        click(activity, "曲目与练习工具");
        click(activity, "打开桌面播放小组件");
        assertShown(activity, "已添加到桌面 · 1 个");
        click(activity, "桌面组件 1 · 主日诗歌");
        // The item at index 2 sets the queue key to "favorites", and the widget label follows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals("favorites", WorshipWidgetProvider.queueKey(app, widget));
        assertShown(activity, "桌面组件 1 · 我的收藏");
        assertEquals("▶  我的收藏", widgetQueue(app, widget));
        click(activity, "接着听  ›");
        // The item at index 1 sets the default queue to "all".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertShown(activity, "全部音频  ›");
        assertEquals("all", WorshipWidgetProvider.preferences(app).getString(WorshipWidgetProvider.DEFAULT_QUEUE, ""));
    }

    @Test
    public void sourcesLicencesAndOutsideLinksOpenTheBrowser() {
        MainActivity activity = AppHarness.launch();
        // The first catalogue track, whose source and licence links are checked below.
        Catalog catalog = new Catalog(activity, new LocalSongs(activity));
        Track first = catalog.tracks().get(0);
        catalog.close();
        menu(activity, "音源与授权");
        AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
        // The first list item shows only the host of the first track's source link.
        assertEquals(Uri.parse(first.sourceUrl).getHost(), sources.getListView().getAdapter().getItem(0));
        shadowOf(sources).clickOnItem(0);
        assertView(shadowOf(activity).getNextStartedActivity(), first.sourceUrl);

        menu(activity, "音源与授权");
        // The neutral button opens the licence dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("授权说明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        menu(activity, "Wordproject 中文歌单");
        assertView(shadowOf(activity).getNextStartedActivity(),
                "https://www.wordproject.org/bibles/resources/music/02_darrel_playlis.htm");

        // The player links to the song's recording source and licence.
        click(activity, "播放精选 " + first.title);
        click(activity, "录音来源");
        assertView(shadowOf(activity).getNextStartedActivity(), first.sourceUrl);
        click(activity, "授权信息");
        assertView(shadowOf(activity).getNextStartedActivity(), first.licenseUrl);
    }

    @Test
    public void linkWithoutBrowserShowsNotice() {
        MainActivity activity = AppHarness.launch();
        // With activity checking on, startActivity fails when nothing resolves the intent, and the
        // app is expected to show a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(activity, "Wordproject 中文歌单");
        assertEquals("找不到可打开链接的应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toolsHubOpensEachTool() {
        MainActivity activity = AppHarness.launch();
        click(activity, "我的");
        click(activity, "曲目与练习工具");
        for (String[] tool : TOOLS) {
            click(activity, "打开" + tool[0]);
            assertShown(activity, tool[1]);
            // "脚踏与翻页按键" appears only on the hub, so its absence shows the tool covers the hub.
            assertNull(tool[0], shown(activity, "脚踏与翻页按键"));
            activity.onBackPressed();
            idle();
            assertShown(activity, "脚踏与翻页按键");
        }
        // This entry opens a dialog rather than a screen.
        click(activity, "打开脚踏与翻页按键");
        assertEquals("脚踏与键盘翻谱", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(activity, "关闭曲目与练习工具");
        assertShown(activity, "我的音乐");
    }

    @Test
    public void categoryCardsAndLocalSongsOpenFilteredSearch() throws Exception {
        // A local song under a random folder name: song.json plus a 64-byte audio file, written
        // before launch so the library can list it.
        File song = new File(RuntimeEnvironment.getApplication().getFilesDir(), "local-songs/" + UUID.randomUUID());
        assertTrue(song.mkdirs());
        Files.write(new File(song, "song.json").toPath(),
                "{\"title\":\"晨光赞美\",\"artist\":\"本地导入\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(song, "vocal.audio").toPath(), new byte[64]);
        MainActivity activity = AppHarness.launch();
        // A query is entered and left in place, so the category card can be checked for clearing
        // it.
        click(activity, "搜索");
        ((EditText) named(activity, "搜索诗歌、歌手或经文")).setText("Grace");
        click(activity, "发现");

        // A category card clears the earlier query and filters to its collection.
        click(activity, "英文圣诗，2 首");
        assertTrue(tab(activity, "搜索").isSelected());
        assertEquals("", text(named(activity, "搜索诗歌、歌手或经文")));
        assertNotNull(named(activity, "清除分类 英文圣诗"));
        assertShown(activity, "Be Thou My Vision");
        assertShown(activity, "Crown Him with Many Crowns");
        // "奇异恩典" is not in this collection, so no play button for it may be shown.
        assertNull(find(activity, v -> description(v).startsWith("播放 奇异恩典")));

        click(activity, "发现");
        click(activity, "敬拜练唱，2 首");
        assertShown(activity, "敬拜练唱");
        assertShown(activity, "2 首");
        click(activity, "发现");
        click(activity, "浏览全部");
        // "浏览全部" shows no category chip and the full count of 10.
        assertNull(find(activity, v -> description(v).startsWith("清除分类")));
        assertShown(activity, "音频曲库");
        assertShown(activity, "10 首");

        click(activity, "我的");
        click(activity, "查看本地歌曲");
        // Only the song written above is listed under the local filter.
        assertNotNull(named(activity, "清除分类 本地歌曲"));
        assertShown(activity, "晨光赞美");
        assertShown(activity, "1 首");
    }

    /**
     * The same launch intent the home screen uses.
     */
    private static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * A tab is found by its content description.
     */
    private static View tab(Activity activity, String name) {
        return find(activity, v -> name.equals(description(v)));
    }

    /**
     * Any TextView whose text equals value exactly, or null.
     */
    private static View shown(Activity activity, String value) {
        return find(activity, v -> v instanceof TextView && value.equals(text(v)));
    }

    private static void assertShown(Activity activity, String value) {
        assertNotNull(value, shown(activity, value));
    }

    /**
     * The player is recognised by the content description of its chord-sheet button.
     */
    private static View playerShown(Activity activity) {
        return find(activity, v -> "打开歌曲和弦谱与变调夹".equals(description(v)));
    }

    /**
     * Opens the overflow popup on every call and returns the item whose title matches; the test
     * fails if none does.
     */
    private static MenuItem menuItem(Activity activity, String title) {
        click(activity, "歌单来源与设置");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (title.equals(popup.getMenu().getItem(i).getTitle().toString())) return popup.getMenu().getItem(i);
        fail(title);
        return null;
    }

    /**
     * The item must be enabled. Its click is delivered straight to the popup's listener, then idle
     * runs the resulting work.
     */
    private static void menu(Activity activity, String title) {
        MenuItem item = menuItem(activity, title);
        assertTrue(title, item.isEnabled());
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    private static void assertView(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** A widget placed on the home screen, known to the widget manager as this app's. */
    private static int placeWidget(Application app) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(WorshipWidgetProvider.class, R.layout.worship_widget);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = WorshipWidgetProvider.component(app);
        shadowOf(manager).putWidgetInfo(id, info);
        WorshipWidgetProvider.refreshAll(app);
        return id;
    }

    /**
     * Reads the queue label from the views the manager holds for this widget.
     */
    private static String widgetQueue(Application app, int id) {
        return text(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widget_queue));
    }
}
