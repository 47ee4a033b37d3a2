/*
 * Drives multitrack projects in two ways. One is through MultiTrackScreen on a bare Activity,
 * clicking views found by their text, hint or content description; the other is directly through
 * MultiTrackStore. Robolectric's metadata retriever looks up durations by DataSource. A transform
 * installed before each test therefore keys every file-descriptor source by "audio:" plus its
 * first bytes, and part registers durations under that same key. Mixer assertions read the
 * engine's private players and their volumes by reflection. Further tests cover a backup round
 * trip, cleaning a control character from a part's name, and a cancelled import that must leave no
 * files behind.
 */
package com.prilevik.worship;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** J40 multitrack practice through MultiTrackScreen as MainActivity opens it, and J51/J52 with a project. */
@RunWith(RobolectricTestRunner.class)
public class MultiTrackStoreTest {
    /**
     * All stores in a test share this context's files directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The media shadow knows a part by its bytes, read from the descriptor the app hands it (left open: the app closes it). */
    @Before
    public void describeAudioByContent() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // Only the first 64 bytes are read, so two files that match in those bytes would get
            // the same key.
            ByteBuffer head = ByteBuffer.allocate(64);
            // A positional read at 0 leaves the channel's own position unchanged, so the app can
            // still read the descriptor afterwards; the offset argument is ignored.
            try { new FileInputStream(fd).getChannel().read(head, 0); }
            catch (IOException error) { throw new IllegalStateException(error); }
            // head.position() is the count of bytes read: "soprano take" (12 bytes) gives the key
            // "audio:soprano take".
            return "audio:" + new String(head.array(), 0, head.position(), StandardCharsets.UTF_8);
        });
    }

    /** A picked audio file: its bytes behind a content Uri and its duration for the media shadow. */
    private Uri part(String name, String bytes, long durationMs) {
        // The assertions expect the last path segment, without ".mp3", to become the part's name:
        // "Soprano".
        Uri uri = Uri.parse("content://com.example.files/parts/" + name + ".mp3");
        // The supplier builds a new stream on each open, so the app can read the part more than
        // once.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(bytes.getBytes(StandardCharsets.UTF_8)));
        // Registered under the same key the transform produces when the app opens this Uri's
        // descriptor.
        describe(DataSource.toDataSource("audio:" + bytes), durationMs);
        return uri;
    }

    private static void describe(DataSource source, long durationMs) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
    }

    /**
     * A depth-first search that returns the first match in pre-order, or null. A TextView matches
     * on its text or hint; any view matches on its content description. A missing hint becomes the
     * string "null".
     */
    private static View find(View view, String label) {
        if (view instanceof TextView && (label.equals(((TextView) view).getText().toString())
                || label.equals(String.valueOf(((TextView) view).getHint())))
                || label.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * getDeclaredField looks only at the runtime class, not at its superclasses.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The volume each of the engine's players was last given. */
    private static float[] played(MultiTrackScreen screen) throws ReflectiveOperationException {
        // Reads the screen's "engine", then the engine's "players" list; each player's "volume"
        // float is unboxed by the cast.
        List<?> players = (List<?>) field(field(screen, "engine"), "players");
        float[] volumes = new float[players.size()];
        for (int i = 0; i < volumes.length; i++) volumes[i] = (float) field(players.get(i), "volume");
        return volumes;
    }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void importedPartsPlayTogetherAndMuteSoloAndVolumeChangeTheMix() throws Exception {
        // A plain Activity is enough to host the screen, which receives the activity and an empty
        // callback.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MultiTrackScreen screen = new MultiTrackScreen(activity, () -> { });
        activity.setContentView(screen.view());
        find(screen.view(), "新建多声部工程").performClick();
        // The newest dialog is the project-name prompt opened by the click above.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(shadowOf(dialog).getView(), "工程名称")).setText("主日诗班");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        find(screen.view(), "导入多声部音频").performClick();
        // The request code is read back so that onActivityResult matches the screen's own request.
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // Both parts come back in one ClipData, as a multi-select pick returns them.
        ClipData picked = ClipData.newRawUri("", part("Soprano", "soprano take", 180_000));
        picked.addItem(new ClipData.Item(part("Alto", "alto take", 175_000)));
        Intent result = new Intent();
        result.setClipData(picked);
        screen.onActivityResult(request, Activity.RESULT_OK, result);
        // The import finishes off the main thread. This polls for up to about 10 s (1000 × 10 ms)
        // for the "Alto" row, idling the looper so posted UI updates run.
        for (int i = 0; i < 1000 && find(screen.view(), "Alto") == null; i++) { Thread.sleep(10); idle(0); }

        MultiTrackStore store = new MultiTrackStore(context);
        MultiTrackStore.Project project = store.all().get(0);
        assertEquals("主日诗班", project.name);
        assertEquals(Arrays.asList("Soprano", "Alto"), Arrays.asList(project.tracks.get(0).name, project.tracks.get(1).name));
        // The project's length is that of its longest part: max(180 000, 175 000).
        assertEquals(180_000, project.durationMs());
        for (MultiTrackStore.Track track : project.tracks) {
            // The store's copies are opened from their own files, so their durations are
            // registered again under those sources.
            describe(DataSource.toDataSource(context, Uri.fromFile(store.audio(project, track))), track.durationMs);
        }
        find(screen.view(), "播放全部声部").performClick();
        idle(500);
        // The status text is the first child of the progress bar's parent.
        TextView status = (TextView) ((ViewGroup) find(screen.view(), "多声部统一播放进度").getParent()).getChildAt(0);
        assertEquals("全部声部同步练习中", status.getText().toString());
        // The expected mixes fit each audible part's volume divided by the sum of audible volumes:
        // 1/2 each here; 0 and 1/1 when Soprano is muted; 0.8 and 0.2 as 1/1.25 and 0.25/1.25 once
        // Alto is at 25.
        assertArrayEquals(new float[] {0.5f, 0.5f}, played(screen), 0.001f);

        find(screen.view(), "静音声部 Soprano").performClick();
        assertArrayEquals(new float[] {0f, 1f}, played(screen), 0.001f);
        // The second click unmutes, so the solo test starts from both parts audible.
        find(screen.view(), "静音声部 Soprano").performClick();
        find(screen.view(), "独听声部 Soprano").performClick();
        assertArrayEquals(new float[] {1f, 0f}, played(screen), 0.001f);
        find(screen.view(), "独听声部 Soprano").performClick();
        SeekBar alto = (SeekBar) find(screen.view(), "声部音量 Alto");
        alto.setProgress(25);
        // setProgress alone does not end a touch, so the listener is called directly, as when the
        // finger lifts, to make the screen apply and store the volume.
        shadowOf(alto).getOnSeekBarChangeListener().onStopTrackingTouch(alto);
        assertArrayEquals(new float[] {0.8f, 0.2f}, played(screen), 0.001f);
        // A progress of 25 is stored as volume 0.25, read back through a fresh lookup.
        assertEquals(0.25f, store.find(project.id).track(project.tracks.get(1).id).volume, 0f);
    }

    @Test
    public void fullBackupHoldingAProjectRestoresItOnAFreshStore() throws Exception {
        MultiTrackStore store = new MultiTrackStore(context);
        MultiTrackStore.Project project = store.create("复活节");
        project = store.importTracks(project.id, Arrays.asList(part("Tenor", "tenor take", 90_000),
                part("Bass", "bass take", 91_000)), () -> false);
        MultiTrackStore.Track bass = project.tracks.get(1);
        // Volume 0.6 and the first flag true come back after the restore as the track's volume and
        // mute.
        store.setMix(project.id, bass.id, 0.6f, true, false);
        // The zip is built with an empty portable package and a false flag, and still carries the
        // multitrack project.
        File zip = FullBackup.create(context, new LocalSongs(context), new PortablePackage("backup", "备份",
                new JSONArray(), new JSONArray(), new JSONArray(), new LinkedHashMap<>()), false, message -> { });
        // Removing the project first proves the restore brings it back rather than leaving the
        // original files in place.
        store.remove(project.id);
        assertTrue(store.all().isEmpty());

        try (FileInputStream input = new FileInputStream(zip);
             FullBackup.Prepared prepared = FullBackup.read(context, input, message -> { })) {
            // The project count is known from the zip before anything is installed.
            assertEquals(1, prepared.projectCount);
            prepared.install(context, new LocalSongs(context), message -> { });
        }
        // A fresh store reads the project back from disk.
        MultiTrackStore.Project restored = new MultiTrackStore(context).find(project.id);
        assertEquals("复活节", restored.name);
        assertEquals(2, restored.tracks.size());
        MultiTrackStore.Track restoredBass = restored.track(bass.id);
        assertEquals("Bass", restoredBass.name);
        assertEquals(0.6f, restoredBass.volume, 0f);
        assertTrue(restoredBass.mute);
        // The restored audio holds the same bytes as the imported part.
        assertEquals("bass take", new String(Files.readAllBytes(store.audio(restored, restoredBass).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aPartNamedWithAControlCharacterKeepsItsProjectReadable() throws Exception {
        MultiTrackStore store = new MultiTrackStore(context);
        MultiTrackStore.Project project = store.create("受难日");
        // The file picked is "Alto<U+0085>take.mp3".
        store.importTracks(project.id, Arrays.asList(part("Alto%C2%85take", "alto take", 60_000)), () -> false);
        assertEquals("Alto take", new MultiTrackStore(context).find(project.id).tracks.get(0).name);
    }

    @Test
    public void importStoppedHalfwayLeavesTheProjectAsItWas() throws Exception {
        MultiTrackStore store = new MultiTrackStore(context);
        MultiTrackStore.Project project = store.create("圣诞");
        // A one-element array lets the lambda change the count.
        int[] asked = {0};
        try {
            // Asked before each part and after each copied chunk: the second part stops.
            store.importTracks(project.id, Arrays.asList(part("One", "first take", 60_000),
                    part("Two", "second take", 60_000)), () -> ++asked[0] > 2);
            fail();
        } catch (IOException stopped) {
            // Cancellation reaches the caller as an IOException carrying this message.
            assertEquals("已取消导入", stopped.getMessage());
        }
        // Part one was copied before the stop, yet it must not remain in the project's track list.
        assertTrue(store.find(project.id).tracks.isEmpty());
        // The project directory holds only its JSON file, and the staging directory exists but is
        // empty.
        assertArrayEquals(new String[] {"project.json"}, new File(context.getFilesDir(), "multitrack-projects/" + project.id).list());
        assertArrayEquals(new String[0], new File(context.getFilesDir(), "multitrack-staging").list());
    }
}
