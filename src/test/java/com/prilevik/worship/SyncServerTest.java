package com.prilevik.worship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** Sync, offline downloads and catalogue feeds through the server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SyncServerTest {
    static final File FILES = new File("target/stand-in-files");

    /**
     * Starts the stand-in once per test JVM on 127.0.0.1:443, the port of the https URLs the app
     * names (src/test/hosts maps them here), and returns its pairing code.
     */
    static synchronized String pairingCode() throws Exception {
        if (System.getProperty("standin.pairing") == null) System.setProperty("standin.pairing",
                StandInServer.start(Paths.get("target/stand-in"), FILES.toPath(), 443).pairingCode());
        return System.getProperty("standin.pairing");
    }

    static void serve(String path, byte[] content) throws Exception {
        File file = new File(FILES, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** Runs the main looper until the condition holds, while workers talk to the stand-in. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** One app install: preferences of its own, under the device name given in the intent. */
    public static class Device extends Activity {
        @Override public SharedPreferences getSharedPreferences(String name, int mode) {
            return super.getSharedPreferences(getIntent().getStringExtra("device") + name, mode);
        }

        @Override public Context getApplicationContext() { return this; }
    }

    private static final class Install {
        final SharedPreferences preferences;
        final Set<String> favorites = new HashSet<>();
        final MyPlaylists playlists;
        final SyncEngine engine;

        Install(String name, String pairing) throws Exception {
            Activity activity = Robolectric.buildActivity(Device.class,
                    new Intent().putExtra("device", name)).setup().get();
            preferences = activity.getSharedPreferences("worship", Context.MODE_PRIVATE);
            playlists = new MyPlaylists(preferences);
            engine = new SyncEngine(activity, playlists, new WorshipPlans(preferences), favorites,
                    () -> { }, null);
            engine.onHostStart();
            engine.connect(pairing);
        }

        void sync() throws InterruptedException {
            engine.syncNow();
            await(() -> !engine.isBusy());
            assertTrue(engine.status(), engine.lastSuccessMillis() > 0);
        }

        Set<String> names() {
            Set<String> names = new TreeSet<>();
            for (MyPlaylists.Playlist playlist : playlists.all())
                if (playlist.name().startsWith("主日")) names.add(playlist.name());
            return names;
        }
    }

    @Test
    public void syncsAFavouriteBetweenTwoInstallsAndKeepsBothSidesOfAConflict() throws Exception {
        String pairing = pairingCode();
        Install phone = new Install("phone", pairing);
        phone.favorites.add("amazing-grace-zh");
        String sunday = phone.playlists.create("主日").id;
        phone.sync();

        Install tablet = new Install("tablet", pairing);
        tablet.sync();
        assertTrue(tablet.preferences.getStringSet("favorites", Set.of()).contains("amazing-grace-zh"));
        assertEquals(Set.of("主日"), tablet.names());

        // Both rename the same playlist before syncing again: the tablet uploads over a newer
        // server copy, and neither name is lost.
        phone.playlists.rename(phone.playlists.find(sunday), "主日早堂");
        tablet.playlists.rename(tablet.playlists.find(sunday), "主日午堂");
        phone.sync();
        tablet.sync();
        phone.sync();
        String names = tablet.names().toString();
        assertEquals(names, 2, tablet.names().size());
        assertTrue(names, names.contains("主日早堂") && names.contains("主日午堂")
                && names.contains("（同步冲突副本）"));
        assertEquals(tablet.names(), phone.names());
    }

    @Test
    public void downloadsTheEligibleTrackAndItsScoreFromW247() throws Exception {
        pairingCode();
        byte[] audio = "ID3\u0004\0\0\0\0\0\0 audio frames".getBytes(StandardCharsets.ISO_8859_1);
        byte[] score = "%PDF-1.4\n% score\n".getBytes(StandardCharsets.ISO_8859_1);
        serve("files/songs/amazing-grace-zh.mp3", audio);
        serve("files/songs/amazing-grace-zh.pdf", score);
        Context context = RuntimeEnvironment.getApplication();
        Track track = new Catalog(context, new LocalSongs(context)).find("amazing-grace-zh");
        DownloadedSongs downloads = DownloadedSongs.get(context);

        Supplier<DownloadedSongs.Item> job = () -> downloads.items().stream()
                .filter(item -> item.id.equals(track.id)).findFirst().get();

        downloads.enqueue(track, null);
        try {
            await(() -> {
                DownloadedSongs.State state = job.get().state; // read once: it moves QUEUED → DOWNLOADING
                return state != DownloadedSongs.State.DOWNLOADING && state != DownloadedSongs.State.QUEUED;
            });

            DownloadedSongs.Item item = job.get();
            assertEquals(item.message, DownloadedSongs.State.READY, item.state);
            assertTrue(item.scoreReady);
            assertArrayEquals(score, Files.readAllBytes(downloads.scoreFile(track.id).toPath()));
            assertTrue(downloads.isDownloaded(track.id));
        } finally {
            downloads.delete(java.util.Collections.singletonList(track.id)); // the instance outlives this test
        }
    }

    @Test
    public void addsACatalogueFeedServedOverHttps() throws Exception {
        pairingCode();
        serve("feeds/worship.json", ("{\"tracks\":[{\"id\":\"morning\",\"title\":\"晨歌\","
                + "\"artist\":\"诗班\",\"audioUrl\":\"https://localhost/feeds/morning.mp3\","
                + "\"sourceUrl\":\"https://localhost/feeds/\",\"license\":\"CC BY 4.0\","
                + "\"licenseUrl\":\"https://creativecommons.org/licenses/by/4.0/\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        Context context = RuntimeEnvironment.getApplication();
        Catalog catalog = new Catalog(context, new LocalSongs(context));
        AtomicReference<String> message = new AtomicReference<>();

        catalog.addFeed("https://localhost/feeds/worship.json", message::set);
        await(() -> message.get() != null);

        assertEquals("已添加 1 首诗歌", message.get());
        assertEquals(1, catalog.tracks().stream().filter(t -> t.title.equals("晨歌")).count());
        assertEquals(new Catalog(context, new LocalSongs(context)).feedUrls(), catalog.feedUrls());
    }
}
