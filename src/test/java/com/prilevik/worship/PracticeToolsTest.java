package com.prilevik.worship;

import static com.prilevik.worship.AppHarness.click;
import static com.prilevik.worship.AppHarness.find;
import static com.prilevik.worship.AppHarness.idle;
import static com.prilevik.worship.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/** J35–J38: recorder, metronome, count-in and rhythm settings, pedal page turns, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PracticeToolsTest.Speaker.class, PracticeToolsTest.Microphone.class})
public class PracticeToolsTest {
    @Test
    public void metronomeBeatsAtTheSetTempo() {
        MainActivity activity = playFeatured();
        click(activity, "节拍器与预备拍");
        click(activity, "节拍速度加 5 BPM");
        assertNotNull(find(activity, v -> "85".equals(text(v))));
        assertEquals(85, RhythmSettings.load(activity).bpm);
        click(activity, "开始节拍器");
        // 85 BPM: beats 5–8 (bar 2) sound from 2.8 s to 5.6 s; the audio thread may lag the clock a little.
        play(2_800);
        for (int step = 0; step < 130 && find(activity, v -> "第 2 小节".equals(text(v))) == null; step++) play(20);
        assertNotNull(find(activity, v -> "第 2 小节".equals(text(v))));
        click(activity, "停止节拍器");
        assertNotNull(find(activity, v -> "节拍器已停止".equals(text(v))));
    }

    @Test
    public void countInPrecedesPlaybackAfterRhythmSettings() {
        MainActivity activity = playFeatured();
        click(activity, "暂停");
        click(activity, "播放与录音预备拍设置");
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        View form = settings.getWindow().getDecorView();
        EditText bpm = (EditText) find(form, v -> v instanceof EditText);
        Spinner countIn = (Spinner) find(form, v -> "预备拍小节数".equals(AppHarness.description(v)));
        // An out-of-range tempo is refused and nothing is stored.
        bpm.setText("300");
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请输入 30–240 之间的速度", String.valueOf(bpm.getError()));
        assertEquals(0, RhythmSettings.load(activity).countInBars);
        bpm.setText("120");
        countIn.setSelection(1);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(settings.isShowing());
        assertNotNull(find(activity, v -> "预备拍 1 小节 · 120 BPM · 4/4".equals(text(v))));

        // Play first counts one bar of 4 beats at 120 BPM (2 s), then starts the song.
        click(activity, "播放");
        AlertDialog countDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(countDialog.isShowing());
        play(1_000);
        assertNull(find(activity, v -> "暂停".equals(AppHarness.description(v))));
        play(1_500);
        for (int step = 0; step < 100 && countDialog.isShowing(); step++) play(20);
        assertFalse(countDialog.isShowing());
        assertNotNull(find(activity, v -> "暂停".equals(AppHarness.description(v))));
    }

    @Test
    public void recorderRecordsListsPlaysComparesAndDeletesTakes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_000, 0));
        MainActivity activity = playFeatured();
        click(activity, "练唱录音");
        View recorder = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        press(recorder, "开始录音");
        assertNotNull(find(recorder, v -> text(v).startsWith("麦克风录音中 · ")));
        play(3_000);
        press(recorder, "停止并保存录音");
        List<PracticeRecordings.Take> takes = PracticeRecordings.forSong(activity, "amazing-grace-zh");
        assertEquals(1, takes.size());
        PracticeRecordings.Take take = takes.get(0);
        assertTrue(take.file.length() > 0);
        assertEquals(3_000, take.durationMs, 300);
        assertNotNull(find(recorder, v -> "录音已保存，可以回听或再录一个版本".equals(text(v))));

        takeOption(recorder, 0);
        assertNotNull(find(recorder, v -> "正在回听录音".equals(text(v))));
        takeOption(recorder, 1);
        play(300);
        assertNotNull(find(recorder, v -> "正在对照伴奏回听".equals(text(v))));
        assertNotNull(find(activity, v -> "暂停".equals(AppHarness.description(v))));
        takeOption(recorder, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PracticeRecordings.forSong(activity, "amazing-grace-zh").isEmpty());
        assertFalse(take.file.exists());
        assertNotNull(find(recorder, v -> "还没有练唱录音".equals(text(v))));
    }

    @Test
    public void pedalKeysTurnTheProjectedLyrics() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = AppHarness.launch(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        MainActivity activity = controller.get();
        click(activity, "我的");
        click(activity, "曲目与练习工具");
        click(activity, "脚踏与翻页按键");
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        find(settings.getWindow().getDecorView(), v -> "启用蓝牙脚踏／键盘翻谱".equals(text(v))).performClick();
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PedalSettings.enabled(activity));
        activity.onBackPressed();
        click(activity, "发现");
        find(activity, v -> AppHarness.description(v).startsWith("播放精选 ")).performClick();
        idle();
        click(activity, "歌词投影");
        // With no dialog left, the host gives the activity's window the focus (key events go there).
        controller.windowFocusChanged(true);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN)));
        assertNotNull(find(activity, v -> "2 / 3".equals(text(v))));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP)));
        assertNotNull(find(activity, v -> "1 / 3".equals(text(v))));
    }

    private static void press(View window, String description) {
        View view = find(window, v -> description.equals(AppHarness.description(v)));
        assertNotNull(description, view);
        view.performClick();
        idle();
    }

    private static void takeOption(View recorder, int item) {
        find(recorder, v -> text(v).startsWith("版本 1 · ")).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static MainActivity playFeatured() {
        MainActivity activity = AppHarness.launch();
        find(activity, v -> AppHarness.description(v).startsWith("播放精选 ")).performClick();
        idle();
        return activity;
    }

    /** Lets the clock run for ms while the audio thread keeps writing. */
    private static void play(long ms) {
        for (long t = 0; t < ms; t += 20) {
            try { Thread.sleep(3); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle(20);
        }
    }

    /** Host stand-in for the microphone: a stopped recording leaves the captured audio in its output file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Override
        @Implementation
        protected void stop() {
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write("ftypM4A captured voice".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Host stand-in for the audio output, which Robolectric does not play: takes 16-bit samples
     * into a 4096-frame buffer and plays them out at the track's rate on the host clock.
     */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        private static final int BUFFER_FRAMES = 4096;
        @RealObject private AudioTrack track;
        private volatile long written;
        private volatile long startedAt = -1;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            while (blocking && startedAt >= 0 && written + size - played() > BUFFER_FRAMES) {
                if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) return 0;
                try { Thread.sleep(1); } catch (InterruptedException e) { return 0; }
            }
            written += size;
            return size;
        }

        @Override
        @Implementation
        protected void play() {
            super.play();
            startedAt = SystemClock.uptimeMillis();
        }

        @Override
        @Implementation
        protected int getPlaybackHeadPosition() { return (int) played(); }

        private long played() {
            return startedAt < 0 ? 0 : Math.min(written, (SystemClock.uptimeMillis() - startedAt) * track.getSampleRate() / 1000);
        }
    }
}
