/*
 * Runs the practice tools from MainActivity through AppHarness: the metronome, count-in settings
 * before playback, the microphone recorder with its list of takes, and pedal page turns on
 * projected lyrics. Time-dependent steps go through play(), which advances the Robolectric clock
 * in 20 ms steps with short real sleeps so the app's audio thread keeps up; checks then poll a
 * bounded number of steps instead of expecting an exact moment. Dialogs are taken as the last
 * AlertDialog shown, and their views are searched in the dialog's decor view rather than in the
 * activity.
 */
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J35–J38: recorder, metronome, count-in and rhythm settings, pedal page turns, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PracticeToolsTest {
    @Test
    public void metronomeBeatsAtTheSetTempo() {
        MainActivity activity = playFeatured();
        click(activity, "节拍器与预备拍");
        // One tap adds 5 BPM; both the shown tempo and the stored RhythmSettings must read 85.
        click(activity, "节拍速度加 5 BPM");
        assertNotNull(find(activity, v -> "85".equals(text(v))));
        assertEquals(85, RhythmSettings.load(activity).bpm);
        click(activity, "开始节拍器");
        // 85 BPM: beats 5–8 (bar 2) sound from 2.8 s to 5.6 s; the audio thread may lag the clock a little.
        play(2_800);
        // Polls in 20 ms steps, up to 2.6 s more, so a late bar-2 label does not fail the test.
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
        // The dialog's first EditText is the tempo field; the spinner is found by its description.
        EditText bpm = (EditText) find(form, v -> v instanceof EditText);
        Spinner countIn = (Spinner) find(form, v -> "预备拍小节数".equals(AppHarness.description(v)));
        // An out-of-range tempo is refused and nothing is stored.
        bpm.setText("300");
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请输入 30–240 之间的速度", String.valueOf(bpm.getError()));
        // countInBars still being 0 shows that nothing was stored.
        assertEquals(0, RhythmSettings.load(activity).countInBars);
        bpm.setText("120");
        // Spinner position 1 is one bar, as the summary checked below shows.
        countIn.setSelection(1);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A valid form closes the dialog, and the summary row shows the tempo, the bars and the
        // 4/4 meter.
        assertFalse(settings.isShowing());
        assertNotNull(find(activity, v -> "预备拍 1 小节 · 120 BPM · 4/4".equals(text(v))));

        // Play first counts one bar of 4 beats at 120 BPM (2 s), then starts the song.
        click(activity, "播放");
        // Play opens a counting dialog instead of starting the song at once.
        AlertDialog countDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(countDialog.isShowing());
        play(1_000);
        // One second into the 2 s count the pause button is still absent, so the song has not
        // started.
        assertNull(find(activity, v -> "暂停".equals(AppHarness.description(v))));
        play(1_500);
        // At 2.5 s, polls up to 2 s more for the counting dialog to close.
        for (int step = 0; step < 100 && countDialog.isShowing(); step++) play(20);
        assertFalse(countDialog.isShowing());
        assertNotNull(find(activity, v -> "暂停".equals(AppHarness.description(v))));
    }

    @Test
    public void recorderRecordsListsPlaysComparesAndDeletesTakes() {
        // The permission is granted on the application before launch, so recording starts without
        // a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = playFeatured();
        click(activity, "练唱录音");
        // The recorder is a dialog, so its views are searched in its decor view.
        View recorder = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        press(recorder, "开始录音");
        assertNotNull(find(recorder, v -> text(v).startsWith("麦克风录音中 · ")));
        play(3_000);
        press(recorder, "停止并保存录音");
        assertNotNull(find(recorder, v -> "录音已保存，可以回听或再录一个版本".equals(text(v))));
        press(recorder, "开始录音");
        play(5_000);
        press(recorder, "停止并保存录音");
        // Both takes are listed, newest first, each with the time it was recorded.
        List<PracticeRecordings.Take> takes = PracticeRecordings.forSong(activity, "amazing-grace-zh");
        assertEquals(2, takes.size());
        assertTrue(takes.get(1).file.length() > 0);
        // Rows read 版本 N · time · length, so version 2 ends with 0:05 and version 1 with 0:03.
        assertNotNull(find(recorder, v -> text(v).startsWith("版本 2 · ") && text(v).endsWith(" · 0:05")));
        assertNotNull(find(recorder, v -> text(v).startsWith("版本 1 · ") && text(v).endsWith(" · 0:03")));

        // The 3 s take plays back and ends after its own length.
        takeOption(recorder, "版本 1 · ", 0);
        play(2_500);
        assertNotNull(find(recorder, v -> "正在回听录音".equals(text(v))));
        play(1_000);
        assertNotNull(find(recorder, v -> "回听完成".equals(text(v))));
        // Option 1 plays the take against the song, which also resumes the song, so the pause
        // button shows.
        takeOption(recorder, "版本 1 · ", 1);
        play(300);
        assertNotNull(find(recorder, v -> "正在对照伴奏回听".equals(text(v))));
        assertNotNull(find(activity, v -> "暂停".equals(AppHarness.description(v))));
        // Option 2 deletes after the confirmation below; the 3 s take's file goes and one take
        // remains.
        takeOption(recorder, "版本 1 · ", 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, PracticeRecordings.forSong(activity, "amazing-grace-zh").size());
        assertFalse(takes.get(1).file.exists());
        assertNotNull(find(recorder, v -> "练唱版本 · 1".equals(text(v))));
    }

    @Test
    public void pedalKeysTurnTheProjectedLyrics() {
        Application app = RuntimeEnvironment.getApplication();
        // Launching with the launcher intent through an ActivityController keeps the controller,
        // which is needed below to give the window focus.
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
        // Back leaves the tools screen for the tabs.
        activity.onBackPressed();
        click(activity, "发现");
        find(activity, v -> AppHarness.description(v).startsWith("播放精选 ")).performClick();
        idle();
        click(activity, "歌词投影");
        // With no dialog left, the host gives the activity's window the focus (key events go there).
        controller.windowFocusChanged(true);
        // dispatchKeyEvent returns true when the key is consumed; page down moves the projection
        // from 1 / 3 to 2 / 3, and page up moves it back.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN)));
        assertNotNull(find(activity, v -> "2 / 3".equals(text(v))));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP)));
        assertNotNull(find(activity, v -> "1 / 3".equals(text(v))));
    }

    /**
     * Clicks the view in this window whose description matches exactly, failing with the
     * description as the message if there is none, then idles so the click's work runs.
     */
    private static void press(View window, String description) {
        View view = find(window, v -> description.equals(AppHarness.description(v)));
        assertNotNull(description, view);
        view.performClick();
        idle();
    }

    /**
     * Opens the options of the first row whose text starts with row, then picks the option at
     * index item in the list dialog that appears.
     */
    private static void takeOption(View recorder, String row, int item) {
        find(recorder, v -> text(v).startsWith(row)).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /**
     * Starts the featured song from the home screen; the recorder test reads its takes under
     * amazing-grace-zh.
     */
    private static MainActivity playFeatured() {
        MainActivity activity = AppHarness.launch();
        find(activity, v -> AppHarness.description(v).startsWith("播放精选 ")).performClick();
        idle();
        return activity;
    }

    /** Lets the clock run for ms while the audio thread keeps writing. */
    private static void play(long ms) {
        // The clock moves 20 ms per step, so ms is rounded up to a multiple of 20; each step also
        // sleeps 3 ms of real time for the audio thread, so 3000 ms is 150 steps and about 0.45 s
        // of real time.
        for (long t = 0; t < ms; t += 20) {
            try { Thread.sleep(3); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle(20);
        }
    }
}
