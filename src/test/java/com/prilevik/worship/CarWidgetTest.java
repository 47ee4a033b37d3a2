/*
 * Drives PlaybackService from outside the activity: a media browser in another package that holds
 * MEDIA_CONTENT_CONTROL, and the home-screen widget provider. Each test first binds the service
 * through AppHarness. It then writes playlists into the worship preferences with MyPlaylists,
 * which is the store the service and the widget read. The car test pages the ALL and PLAYLISTS
 * roots, waits for a search count through the listener and plays from the middle of a playlist.
 * The widget tests tap the views the shadow launcher inflates and read the state PlaybackService
 * writes to its preferences.
 */
package com.prilevik.worship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** A car browsing PlaybackService's library, and the home-screen widget driving playback. */
@RunWith(RobolectricTestRunner.class)
public class CarWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences worship() {
        return app.getSharedPreferences("worship", Context.MODE_PRIVATE);
    }

    /** A playlist the user made on the phone, as MyPlaylists stores it. */
    private String playlist(String name, String... songs) {
        // Each call builds a new MyPlaylists over the same SharedPreferences, so playlists made by
        // earlier calls remain.
        MyPlaylists playlists = new MyPlaylists(worship());
        MyPlaylists.Playlist playlist = playlists.create(name);
        for (String song : songs) playlists.add(playlist, song);
        // The generated id is what a widget quick queue names after the PLAYLIST prefix.
        return playlist.id;
    }

    /** A trusted car's browser (another package holding MEDIA_CONTENT_CONTROL). */
    private MediaBrowser car(MediaBrowser.Listener listener) throws Exception {
        // The uid and trusted=true install the package with MEDIA_CONTENT_CONTROL granted before
        // the browser connects.
        Context car = AppHarness.outsideApp("com.example.car", 10_777, true);
        ListenableFuture<MediaBrowser> browser = new MediaBrowser.Builder(car, new SessionToken(car,
                new ComponentName(app, PlaybackService.class))).setListener(listener).buildAsync();
        // buildAsync connects through the main looper, so the future completes only once the
        // looper has been idled.
        AppHarness.idle();
        return browser.get();
    }

    private static List<String> titles(List<MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items) titles.add(item.mediaMetadata.title.toString());
        return titles;
    }

    private static List<String> queue(MediaBrowser browser) {
        List<String> ids = new ArrayList<>();
        // The browser's current queue in order, as media ids.
        for (int i = 0; i < browser.getMediaItemCount(); i++) ids.add(browser.getMediaItemAt(i).mediaId);
        return ids;
    }

    @Test
    public void carBrowsesTheLibrarySearchesAndPlaysAPlaylistFromASong() throws Exception {
        AppHarness.bindService();
        playlist("车上", "shepherd-psalm-zh", "crown-him", "silent-night-zh");
        // Stays -1 until onSearchResultChanged reports how many items the search found.
        AtomicInteger found = new AtomicInteger(-1);
        MediaBrowser browser = car(new MediaBrowser.Listener() {
            @Override public void onSearchResultChanged(MediaBrowser browser, String query, int count,
                    MediaLibraryService.LibraryParams params) { found.set(count); }
        });

        // One page of 100 holds the whole library: 9 songs, and the first is playable.
        List<MediaItem> songs = browser.getChildren(CarMediaLibrary.ALL, 0, 100, null).get().value;
        assertEquals(9, songs.size());
        assertEquals("奇异恩典", songs.get(0).mediaMetadata.title.toString());
        assertTrue(songs.get(0).mediaMetadata.isPlayable);

        browser.search("silent night", null);
        // The result count arrives asynchronously, and it must reach exactly 1 before the results
        // are fetched.
        SyncServerTest.await(() -> found.get() == 1);
        assertEquals(List.of("平安夜"), titles(browser.getSearchResult("silent night", 0, 10, null).get().value));

        // The first child of PLAYLISTS is the one playlist created above.
        MediaItem folder = browser.getChildren(CarMediaLibrary.PLAYLISTS, 0, 10, null).get().value.get(0);
        assertEquals("车上", folder.mediaMetadata.title.toString());
        List<MediaItem> rows = browser.getChildren(folder.mediaId, 0, 10, null).get().value;
        assertEquals(List.of("耶和华是我的牧者", "Crown Him with Many Crowns", "平安夜"), titles(rows));
        // Choosing the second row queues the whole playlist in stored order and starts at
        // crown-him, which the asserts below check.
        browser.setMediaItem(rows.get(1));
        browser.play();
        SyncServerTest.await(() -> browser.isPlaying());
        assertEquals(List.of("shepherd-psalm-zh", "crown-him", "silent-night-zh"), queue(browser));
        assertEquals("crown-him", browser.getCurrentMediaItem().mediaId);
        // Releasing disconnects the browser so it does not outlive the test.
        browser.release();
    }

    /** Taps a button of the widget as the launcher draws it, and lets the receiver's operation run. */
    private View tap(ShadowAppWidgetManager launcher, int widget, int button) throws Exception {
        // Clicks the button in the view the shadow launcher inflated for this widget id.
        launcher.getViewFor(widget).findViewById(button).performClick();
        // Waits until the provider's preferences hold a non-empty last_id. One second of looper
        // time then lets playback change and the widget redraw.
        SyncServerTest.await(() -> !WorshipWidgetProvider.preferences(app).getString("last_id", "").isEmpty());
        AppHarness.idle(1_000);
        // The view is fetched again after the update rather than reusing the one that was clicked.
        return launcher.getViewFor(widget);
    }

    private static String shown(View widget, int id) {
        View view = widget.findViewById(id);
        // Buttons with no text report their content description, for example the play button's
        // pause or play label.
        return view instanceof TextView ? ((TextView) view).getText().toString() : AppHarness.description(view);
    }

    /** The launcher binds a widget of this provider, as the host does on placing it. */
    private ShadowAppWidgetManager placeWidget(int widget) {
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        // The bound widget names the provider's own component, so the provider's updates for this
        // id reach the launcher's view.
        provider.provider = WorshipWidgetProvider.component(app);
        launcher.addBoundWidget(widget, provider);
        return launcher;
    }

    @Test
    public void widgetPlaysItsQuickQueueGoesBackAndPausesAndShowsTheState() throws Exception {
        AppHarness.bindService();
        String evening = playlist("晚祷", "silent-night-zh", "shepherd-psalm-zh");
        ShadowAppWidgetManager launcher = placeWidget(9);
        int widget = 9;
        // The quick-queue key is PLAYLIST followed by the playlist id. The widget labels it with ▶
        // and the playlist name.
        WorshipWidgetProvider.setQueue(app, widget, WorshipWidgetProvider.PLAYLIST + evening);
        assertEquals("▶  晚祷", shown(launcher.getViewFor(widget), R.id.widget_queue));

        View shown = tap(launcher, widget, R.id.widget_queue);
        SharedPreferences playback = app.getSharedPreferences(PlaybackService.PREFERENCES, Context.MODE_PRIVATE);
        // Tapping the queue starts the playlist's first song, and PlaybackService records it under
        // current.
        assertEquals("silent-night-zh", playback.getString("current", ""));
        assertEquals("平安夜", shown(shown, R.id.widget_title));
        // While the song plays, the play button describes pausing.
        assertEquals("暂停赞美诗", shown(shown, R.id.widget_play));

        // Next moves to the playlist's second song, and previous then returns to the first.
        assertEquals("耶和华是我的牧者", shown(tap(launcher, widget, R.id.widget_next), R.id.widget_title));
        shown = tap(launcher, widget, R.id.widget_previous);
        assertEquals("silent-night-zh", playback.getString("current", ""));
        assertEquals("平安夜", shown(shown, R.id.widget_title));

        shown = tap(launcher, widget, R.id.widget_play);
        // After a pause the button offers play or resume, and the title stays on the current song.
        assertEquals("播放或恢复赞美诗", shown(shown, R.id.widget_play));
        assertEquals("平安夜", shown(shown, R.id.widget_title));
    }

    @Test
    public void aQuickQueueWhosePlaylistWasDeletedSaysSoAndPlaysNothing() throws Exception {
        AppHarness.bindService();
        String gone = playlist("旧歌单", "crown-him");
        ShadowAppWidgetManager launcher = placeWidget(11);
        WorshipWidgetProvider.setQueue(app, 11, WorshipWidgetProvider.PLAYLIST + gone);
        MyPlaylists playlists = new MyPlaylists(worship());
        // The playlist is deleted after the widget was pointed at it, so the stored quick queue
        // names an id that no longer exists.
        playlists.delete(playlists.find(gone));
        AppHarness.idle();
        assertEquals("▶  歌单已移除", shown(launcher.getViewFor(11), R.id.widget_queue));

        launcher.getViewFor(11).findViewById(R.id.widget_queue).performClick();
        // The tap shows a toast asking for a new quick playlist instead of starting playback.
        SyncServerTest.await(() -> "歌单已移除，请重新选择快捷歌单".equals(ShadowToast.getTextOfLatestToast()));
        AppHarness.idle(1_000);
        // An empty current shows that nothing was played.
        assertEquals("", app.getSharedPreferences(PlaybackService.PREFERENCES, Context.MODE_PRIVATE)
                .getString("current", ""));
    }
}
