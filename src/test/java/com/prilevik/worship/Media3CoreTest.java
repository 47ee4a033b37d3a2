/*
 * Tests two pieces of the app's media layer: AudioLevelProcessor fed synthetic 16-bit stereo PCM,
 * and a Track's trip through a MediaItem Bundle. The leveling test writes the preferences
 * AudioSettings reads before building the processor. Partway through, it turns leveling off
 * through that same settings object and expects the next block back unchanged. The Bundle test
 * checks that extras and request metadata survive toBundle and fromBundle. It also checks that a
 * Bundle holding no item is rejected with an IllegalArgumentException.
 */
package com.prilevik.worship;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.audio.AudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's classes over the media3 stand-in: the leveler in the PCM chain and queue items in Bundles. */
@RunWith(RobolectricTestRunner.class)
public class Media3CoreTest {
    /** Stereo 16-bit PCM at a constant level, in native byte order as the audio sink hands it over. */
    private static ByteBuffer pcm(short level, int frames) {
        // Four bytes per frame: two channels of two-byte samples.
        ByteBuffer buffer = ByteBuffer.allocateDirect(frames * 4).order(ByteOrder.nativeOrder());
        // The index i counts samples, not frames, so i % 4 < 2 gives +level to both channels of
        // one frame and -level to both of the next: +L, +L, -L, -L, and so on. The RMS stays at
        // level, and 1024 frames give 2048 samples.
        for (int i = 0; i < frames * 2; i++) buffer.putShort((short) (i % 4 < 2 ? level : -level));
        // Flipping sets the limit to the written end and the position to zero, so queueInput sees
        // every frame.
        buffer.flip();
        return buffer;
    }

    /**
     * Queues one block and returns whatever output it produced, as samples: for example 4096
     * output bytes give 2048 shorts.
     */
    private static short[] process(AudioLevelProcessor processor, ByteBuffer input) {
        processor.queueInput(input);
        // The output's byte order is set to native before viewing it as shorts, matching how the
        // input was written.
        ByteBuffer output = processor.getOutput().order(ByteOrder.nativeOrder());
        short[] samples = new short[output.remaining() / 2];
        output.asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void levelingBringsLoudPcmDownToTheTargetAndBypassLeavesItAlone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(AudioSettings.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(AudioSettings.LEVELING, true).putInt(AudioSettings.TARGET, -18).commit();
        AudioSettings settings = new AudioSettings(context, null);
        AudioLevelProcessor processor = new AudioLevelProcessor(settings);
        processor.configure(new AudioProcessor.AudioFormat(44_100, 2, C.ENCODING_PCM_16BIT));
        // A media3 AudioProcessor applies a configuration only after flush, so this must come
        // before the first queueInput.
        processor.flush();
        short[] last = null;
        // Half scale (RMS 0.5) against -18 dBFS (0.126) settles at a gain of about 0.25 within the
        // 20 ms attack; ten blocks of 1024 frames are 232 ms.
        for (int block = 0; block < 10; block++) last = process(processor, pcm((short) 16_384, 1024));
        // Each block of 1024 stereo frames comes back as 2048 samples, so output length matches
        // input length.
        assertEquals(2048, last.length);
        // Expected 16384 × 0.126 / 0.5 ≈ 4129, within 60. Sample 2044 is the left channel of frame
        // 1022, near the end of the tenth block, where the gain has settled; 2044 % 4 == 0, so it
        // is a positive sample.
        assertEquals(16_384 * 0.126 / 0.5, last[2044], 60);
        // Both channels of frame 1022 must get the same gain.
        assertEquals(last[2044], last[2045]);

        // The processor must see this change without being reconfigured, because the test expects
        // the very next block to pass through bit for bit.
        settings.preferences.edit().putBoolean(AudioSettings.LEVELING, false).commit();
        short[] raw = new short[2048];
        // The reference comes from a fresh buffer because process consumes the buffer it is given.
        pcm((short) 16_384, 1024).asShortBuffer().get(raw);
        assertArrayEquals(raw, process(processor, pcm((short) 16_384, 1024)));
    }

    @Test
    public void queuedTrackComesBackFromItsBundleWithExtrasAndPlannedPitch() throws Exception {
        Track track = new Track(new JSONObject()
                .put("id", "hymn-7").put("title", "奇异恩典").put("artist", "诗班")
                .put("collection", "赞美诗").put("language", "zh")
                .put("audioUrl", "https://media.example.org/hymn7.mp3")
                .put("sourceUrl", "https://example.org/hymn7").put("license", "CC BY 4.0")
                .put("licenseUrl", "https://creativecommons.org/licenses/by/4.0/")
                .put("themes", new JSONArray().put("恩典")), "cat:");
        // The queue item as PlaybackModel and the widget send it: planned pitch in the extras.
        MediaItem item = track.toMediaItem();
        // Copying the Bundle leaves the original item's extras untouched.
        Bundle extras = new Bundle(item.mediaMetadata.extras);
        extras.putString("plannedSemitones", "2");
        // MediaItem and MediaMetadata are immutable, so both are rebuilt to carry the added extra.
        item = item.buildUpon().setMediaMetadata(item.mediaMetadata.buildUpon().setExtras(extras).build()).build();
        Bundle arguments = new Bundle();
        // Nesting the item's Bundle under a key means the test also reads it back out of an
        // enclosing Bundle.
        arguments.putBundle("queueItem", item.toBundle());

        MediaItem received = MediaItem.fromBundle(arguments.getBundle("queueItem"));
        assertEquals(item, received);
        assertEquals("2", received.mediaMetadata.extras.getString("plannedSemitones"));
        assertEquals("https://media.example.org/hymn7.mp3", received.requestMetadata.mediaUri.toString());
        Track back = Track.fromMediaItem(received);
        // The Track was built with the prefix "cat:", so "hymn-7" comes back as "cat:hymn-7".
        assertEquals("cat:hymn-7", back.id);
        assertEquals("奇异恩典", back.title);
        assertEquals("[恩典]", back.themes.toString());

        Bundle foreign = new Bundle();
        // The "mediaId" key holds an int rather than an item, so fromBundle must reject it.
        foreign.putInt("mediaId", 7);
        try {
            MediaItem.fromBundle(foreign);
            throw new AssertionError("read a bundle that holds no item");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("media item"));
        }
    }
}
