/*
 * Starts PlaybackService under Robolectric and registers its binder, so that PlaybackModel, the
 * widget's pending intent and a MediaBrowser from another package all bind to that one instance.
 * Before the service starts, setup gives two catalogue tracks a 200 000 ms duration in the
 * metadata retriever shadow. Time advances only when idle moves the main looper forward, so each
 * step that talks to the session is followed by idle. Results are checked both through the
 * controller and through the SharedPreferences the service writes.
 */
package com.prilevik.worship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.SessionToken;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** PlaybackService as the host runs it, reached by the app's controllers, the widget and a car. */
@RunWith(RobolectricTestRunner.class)
public class Media3SessionTest {
    /**
     * Set afresh before each test by startService.
     */
    private Application app;
    private PlaybackService service;
    private List<Track> tracks;

    /** Creates the service and makes it bindable, as the host does, with two catalogue tracks of known length. */
    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        Catalog catalog = new Catalog(app, new LocalSongs(app));
        // The catalogue must hold at least two tracks. The sublist is copied, so the list stays
        // usable after the catalogue is closed.
        tracks = new ArrayList<>(catalog.tracks().subList(0, 2));
        catalog.close();
        // Registered before the service exists, so the player sees a 200 000 ms duration for both
        // tracks; durationMs later reports this value.
        for (Track track : tracks) ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                track.audioUrl), MediaMetadataRetriever.METADATA_KEY_DURATION, "200000");
        service = Robolectric.setupService(PlaybackService.class);
        // Every bind to PlaybackService's component receives this one binder, so all controllers
        // in a test reach the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class),
                service.onBind(new Intent(app, PlaybackService.class)));
    }

    /**
     * Moves the main looper clock forward by ms and runs every task that falls due in that span;
     * playback position and session replies advance only through this.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private PlaybackModel playTwo() {
        // An empty callback; the 100 ms idle lets the connection finish and playback start before
        // the model is returned.
        PlaybackModel model = new PlaybackModel(app, () -> { });
        model.play(tracks, tracks.get(0));
        idle(100);
        return model;
    }

    /**
     * The service's own preferences, where it records the current track id under "current" and the
     * speed under SPEED_VALUE.
     */
    private SharedPreferences playback() {
        return app.getSharedPreferences(PlaybackService.PREFERENCES, Context.MODE_PRIVATE);
    }

    @Test
    public void modelPlaysTheQueueThroughTheService() {
        PlaybackModel model = playTwo();
        assertTrue(model.isPlaying());
        assertEquals(tracks.get(0).id, model.currentTrackId());
        assertEquals(List.of(tracks.get(0).id, tracks.get(1).id), model.queueTrackIds());
        idle(3_000);
        // After 3000 ms of looper time, the position must be 3000 within 100 ms.
        assertEquals(3_000, model.positionMs(), 100);

        model.next();
        idle(100);
        assertEquals(tracks.get(1).id, model.currentTrackId());
        // The service persisted the new current track id.
        assertEquals(tracks.get(1).id, playback().getString("current", ""));
        // The toggle pauses playback. Because of that, the seek to 42 000 ms must still read
        // exactly 42 000 after a further 1000 ms.
        model.togglePlayPause();
        model.seekTo(42_000);
        idle(1_000);
        assertFalse(model.isPlaying());
        assertEquals(42_000, model.positionMs());
        // The 200 000 ms registered in startService.
        assertEquals(200_000, model.durationMs());

        model.setPlaybackSpeed(1.5f);
        // The mark is taken at the paused position, 42 000 ms.
        assertTrue(model.setSegmentStart());
        idle(100);
        assertEquals(1.5f, model.playbackSpeed(), 0f);
        assertEquals(1.5f, playback().getFloat(PlaybackService.SPEED_VALUE, 0f), 0f);
        // The segment mark came back from the service through the session extras.
        assertEquals(42_000, model.segmentStartMs());
        model.close();
    }

    @Test
    public void widgetNextMovesTheQueue() throws Exception {
        // Leaves the two-track queue with the first track current. Closing the model means only
        // the widget's intent drives the service from here on.
        playTwo().close();
        // The launcher binds a widget of this provider, as the host does on placing it.
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = WorshipWidgetProvider.component(app);
        // Any id works, as long as it is bound to this provider below.
        int widget = 7;
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(widget, provider);
        // Builds the widget's NEXT pending intent and fires it; 1000 ms covers the broadcast and
        // the session command it triggers.
        WorshipWidgetProvider.action(app, widget, WorshipWidgetProvider.NEXT).send();
        idle(1_000);
        assertEquals(tracks.get(1).id, playback().getString("current", ""));
        // The widget provider also records the track in its own preferences under "last_id".
        assertEquals(tracks.get(1).id, WorshipWidgetProvider.preferences(app).getString("last_id", ""));
    }

    /** A car's browser: another package and uid, trusted when it holds MEDIA_CONTENT_CONTROL. */
    private ListenableFuture<MediaBrowser> car(String packageName, int uid, boolean trusted) {
        // The context reports the given package and uid; trusted decides whether it holds
        // MEDIA_CONTENT_CONTROL.
        Context car = AppHarness.outsideApp(packageName, uid, trusted);
        // The connection completes asynchronously, so the idle before returning lets the future
        // resolve or fail.
        ListenableFuture<MediaBrowser> browser = new MediaBrowser.Builder(car,
                new SessionToken(car, new ComponentName(app, PlaybackService.class))).buildAsync();
        idle(100);
        return browser;
    }

    @Test
    public void trustedCarListsTheRootFolders() throws Exception {
        MediaBrowser browser = car("com.example.car", 10_777, true).get();
        LibraryResult<MediaItem> root = browser.getLibraryRoot(null).get();
        assertEquals(CarMediaLibrary.ROOT, root.value.mediaId);
        // Asks for page 0 with up to 10 items; four folders are expected.
        ImmutableList<MediaItem> folders = browser.getChildren(root.value.mediaId, 0, 10, null).get().value;
        List<String> titles = new ArrayList<>();
        for (MediaItem folder : folders) titles.add(folder.mediaMetadata.title.toString());
        // The comparison is between Lists, so the folder order matters too.
        assertEquals(List.of("赞美曲库", "我的收藏", "我的歌单", "最近与离线"), titles);
        browser.release();

        try {
            // Without the permission, the session refuses the connection and the future fails with
            // a SecurityException as its cause.
            car("com.example.stranger", 10_778, false).get();
            fail("an untrusted package connected");
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof SecurityException);
        }
    }
}
