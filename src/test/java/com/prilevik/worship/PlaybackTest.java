/*
 * Drives the playback features end to end on Robolectric through AppHarness: taps and seek-bar
 * moves on MainActivity, popup menus and list dialogs, and a separate PlaybackModel or
 * MediaController connected to PlaybackService. Most checks read what the service saved in its own
 * preferences file (current id, JSON queue, position, shuffle, repeat, speed, pitch, sleep
 * deadline) rather than player objects, so each step is followed by an idle that lets the main
 * looper settle before reading. The leveller test feeds AudioLevelProcessor raw PCM directly. Two
 * tests connect as controllers and send EDIT_QUEUE or SET_SPEED custom commands to check what the
 * session refuses.
 */
package com.prilevik.worship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.android.internal.view.menu.MenuItemImpl;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The playback jobs as a user reaches them from the launcher, and media controllers of other apps. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Content description of the home-list play button; tapping it starts the 奇异恩典 queue that most
     * tests below begin from.
     */
    private static final String GRACE = "播放 奇异恩典，赞美之声诗班";

    /**
     * Opens the service's preferences file, where PlaybackService keeps its playback state; a read
     * sees the service's writes once the looper has been idled.
     */
    private static SharedPreferences playback() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PlaybackService.PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Media id of the current item as the service saved it, or an empty string if nothing has been
     * saved yet.
     */
    private static String current() { return playback().getString("current", ""); }

    /**
     * Rebuilds the saved queue as a list of media ids: the "queue" entry is a JSON array of
     * objects that each carry an "id", and an absent entry reads as an empty array.
     */
    private static List<String> queue() throws Exception {
        JSONArray saved = new JSONArray(playback().getString("queue", "[]"));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < saved.length(); i++) ids.add(saved.getJSONObject(i).getString("id"));
        return ids;
    }

    /** Starts the app and plays 奇异恩典 from the home list, then opens the full player from the mini player. */
    private static MainActivity playGraceInPlayer() {
        MainActivity activity = AppHarness.launch();
        AppHarness.click(activity, GRACE);
        AppHarness.click(activity, "奇异恩典");
        AppHarness.named(activity, "收起播放器");
        return activity;
    }

    /** Picks the item with this title in the popup menu shown last. */
    private static void menu(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (title.equals(item.getTitle().toString())) {
                ((MenuItemImpl) item).invoke();
                AppHarness.idle();
                return;
            }
        }
        // Fails instead of doing nothing, so a renamed menu item shows up as a named failure.
        throw new AssertionError("no menu item " + title);
    }

    /** Picks a list item of the dialog shown last. */
    private static void choose(int index) {
        // Clicks the row at this position in the last AlertDialog's list; positions follow the
        // order in which the app built the list.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(index);
        AppHarness.idle();
    }

    /** Moves a seek bar as a keyboard user does. */
    private static void seek(MainActivity activity, String name, int progress) {
        SeekBar bar = (SeekBar) AppHarness.named(activity, name);
        bar.setProgress(progress);
        // setProgress alone does not report the change as made by the user, so the listener is
        // called directly with fromUser true, as a drag or key press would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        AppHarness.idle();
    }

    /**
     * Returns the text of the first view whose description starts with the prefix, for buttons
     * whose description and label change with state.
     */
    private static String button(MainActivity activity, String descriptionPrefix) {
        return AppHarness.text(AppHarness.find(activity, v -> AppHarness.description(v).startsWith(descriptionPrefix)));
    }

    /** J22: play from the list, pause and skip in the mini player, then previous, seek, shuffle and repeat. */
    @Test
    public void corePlaybackControls() throws Exception {
        MainActivity activity = AppHarness.launch();
        AppHarness.click(activity, GRACE);
        // Two seconds of clock let the service start the queue and save "current" before it is
        // read.
        AppHarness.idle(2_000);
        assertEquals("amazing-grace-zh", current());
        AppHarness.click(activity, "下一首");
        // 下一首 moves to the second queue item, the backing track of the same song.
        assertEquals("amazing-grace-zh-backing", current());
        AppHarness.named(activity, "奇异恩典（伴奏）");
        AppHarness.click(activity, "暂停");
        AppHarness.named(activity, "播放");

        // Tapping the mini player's title opens the full player, where previous, seek, shuffle and
        // repeat are.
        AppHarness.click(activity, "奇异恩典（伴奏）");
        AppHarness.click(activity, "上一首");
        assertEquals("amazing-grace-zh", current());
        // Progress 5000 is expected to land at 100000 ms, half of the 3:20 (200000 ms) song, which
        // the player shows as 1:40.
        seek(activity, "播放进度", 5_000);
        AppHarness.idle(1_000);
        assertEquals(100_000, playback().getLong("position", 0));
        AppHarness.named(activity, "1:40");
        AppHarness.click(activity, "随机播放已关闭，点击开启");
        assertTrue(playback().getBoolean("shuffle", false));
        // Repeat starts at list repeat; one tap moves it to repeat-one, and the button's
        // description changes to match.
        AppHarness.click(activity, "列表循环，点击切换循环模式");
        assertEquals(Player.REPEAT_MODE_ONE, playback().getInt("repeat", -1));
        AppHarness.named(activity, "单曲循环，点击切换循环模式");
    }

    /** J23: speed and pitch from their dialogs, an A–B loop that keeps playback inside it, and clearing it. */
    @Test
    public void speedPitchAndSegmentLoop() {
        MainActivity activity = playGraceInPlayer();
        AppHarness.click(activity, "倍速 1×");
        // The last row of the speed list is expected to be 2×.
        choose(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getCount() - 1);
        assertEquals(2f, playback().getFloat(PlaybackService.SPEED_VALUE, 0f), 0f);
        AppHarness.named(activity, "倍速 2×");
        AppHarness.click(activity, "升降调 0");
        // Row 8 of the pitch list is expected to store +2 semitones.
        choose(8);
        assertEquals(2, playback().getInt(PlaybackService.PITCH_VALUE, 0));
        AppHarness.named(activity, "升降调，+2 半音");

        // A mark made too soon after A is refused with a hint.
        AppHarness.click(activity, "设起点 A");
        AppHarness.click(activity, "设终点 B");
        assertEquals("请把播放进度移到 A 点至少半秒之后。", ShadowToast.getTextOfLatestToast());
        // At 2× speed, 3 s of clock is about 6 s of the song, which is the loop length checked
        // below.
        AppHarness.idle(3_000);
        AppHarness.click(activity, "设终点 B");
        AppHarness.named(activity, "段落循环 · 已开启");
        // A second PlaybackModel with a no-op listener connects to the same service only to read
        // the loop bounds and the position; it is closed at the end so its connection does not
        // outlive the test.
        PlaybackModel model = new PlaybackModel(activity, () -> { });
        model.start();
        AppHarness.idle();
        long a = model.segmentStartMs(), b = model.segmentEndMs();
        // The 500 ms slack covers the time that clicks and idles add around the 6000 ms span.
        assertEquals(6_000, b - a, 500);
        for (int i = 0; i < 10; i++) {
            AppHarness.idle(1_000);
            // Sampled once a second for 10 s; the upper bound allows 300 ms past B, so a sample
            // taken just before the jump back to A still passes.
            assertTrue(model.positionMs() + " outside loop", model.positionMs() >= a && model.positionMs() <= b + 300);
        }
        model.close();
        AppHarness.click(activity, "清除段落循环");
        AppHarness.named(activity, "设起点 A");
    }

    /** J24: play next and add from a song's options, then move, remove and play items in the player's queue. */
    @Test
    public void playQueueEdits() throws Exception {
        MainActivity activity = AppHarness.launch();
        // This starts a queue in which the shepherd song is current; it is third in the expected
        // list below.
        AppHarness.click(activity, "播放 耶和华是我的牧者，溪水旁敬拜团");
        AppHarness.click(activity, "歌曲选项 安歇水边（钢琴）");
        // Play next puts still-waters-piano right after the current shepherd-psalm-zh, at index 3.
        menu("下一首播放");
        assertEquals("已设为下一首", ShadowToast.getTextOfLatestToast());
        AppHarness.click(activity, "歌曲选项 The Beatitudes");
        // Adding to the queue appends beatitudes-en as the ninth item.
        menu("加入播放队列");
        assertEquals(List.of("amazing-grace-zh", "amazing-grace-zh-backing", "shepherd-psalm-zh", "still-waters-piano",
                "radiance-en", "be-thou-my-vision", "crown-him", "silent-night-zh", "beatitudes-en"), queue());

        AppHarness.click(activity, "耶和华是我的牧者");
        AppHarness.click(activity, "播放队列");
        AppHarness.named(activity, "9 首 · 顺序播放");
        AppHarness.click(activity, "队列选项 奇异恩典（伴奏）");
        // Moving the backing track down swaps it with shepherd-psalm-zh, from index 1 to index 2.
        menu("下移");
        AppHarness.click(activity, "队列选项 Radiance of His Glory");
        // Removing radiance-en leaves eight items, as the expected list shows.
        menu("移出播放队列");
        assertEquals(List.of("amazing-grace-zh", "shepherd-psalm-zh", "amazing-grace-zh-backing", "still-waters-piano",
                "be-thou-my-vision", "crown-him", "silent-night-zh", "beatitudes-en"), queue());
        // Row numbers count from 1: row 4 is index 3, which is still-waters-piano after the edits
        // above.
        AppHarness.click(activity, "4，安歇水边（钢琴），溪水旁敬拜团");
        assertEquals("still-waters-piano", current());
    }

    /** J25: the big-button player shows the queue place, skips, pauses, sets a mode and closes back to the player. */
    @Test
    public void bigButtonPlayer() {
        MainActivity activity = playGraceInPlayer();
        AppHarness.click(activity, "大按钮播放模式");
        // The place reads 1 / 9, the first of the nine queued songs.
        AppHarness.named(activity, "当前队列  1 / 9");
        AppHarness.click(activity, "大按钮下一首");
        assertEquals("amazing-grace-zh-backing", current());
        AppHarness.named(activity, "当前队列  2 / 9");
        AppHarness.click(activity, "大按钮暂停");
        AppHarness.named(activity, "大按钮播放");
        AppHarness.click(activity, "选择大按钮播放模式");
        // Row 1 of the mode list is expected to be repeat-one, checked through the saved "repeat"
        // value.
        choose(1);
        assertEquals(Player.REPEAT_MODE_ONE, playback().getInt("repeat", -1));
        AppHarness.named(activity, "播放模式 · 单曲循环");
        AppHarness.click(activity, "关闭大按钮播放模式");
        // Closing the big-button view returns to the full player, whose collapse button is found
        // again.
        AppHarness.named(activity, "收起播放器");
    }

    /** J26: a 15-minute timer pauses playback, stop-after-current pauses at the song's end, and cancel clears. */
    @Test
    public void sleepTimer() {
        MainActivity activity = playGraceInPlayer();
        AppHarness.click(activity, "睡眠定时");
        // Row 0 is the 15-minute timer; the button then shows a countdown whose text starts with
        // 定时 1.
        choose(0);
        assertTrue(button(activity, "睡眠定时").startsWith("定时 1"));
        // 15 minutes plus 500 ms of clock lets the deadline pass; after that the play button shows
        // and the timer button has its idle label again.
        AppHarness.idle(15 * 60_000 + 500);
        AppHarness.named(activity, "播放");
        assertEquals("睡眠定时", button(activity, "睡眠定时"));
        // The song current when the timer stopped; it is compared below to show that
        // stop-after-current does not advance.
        String stoppedOn = current();

        AppHarness.click(activity, "播放");
        AppHarness.click(activity, "睡眠定时");
        // Row 3 is stop-after-current; idling the song's full 200000 ms ends it, and playback must
        // pause with the same item current and its saved position at the end.
        choose(3);
        assertEquals("播完本首停止", button(activity, "睡眠定时"));
        AppHarness.idle(200_000);
        AppHarness.named(activity, "播放");
        assertEquals(stoppedOn, current());
        assertEquals(200_000, playback().getLong("position", 0));

        AppHarness.click(activity, "睡眠定时");
        // Row 1 sets another timer, seen as a positive saved deadline; the button's description
        // now starts with 睡眠定时，定时 and is found by that prefix.
        choose(1);
        assertTrue(playback().getLong(PlaybackService.SLEEP_DEADLINE, 0) > 0);
        AppHarness.find(activity, v -> AppHarness.description(v).startsWith("睡眠定时，定时 ")).performClick();
        // Row 4 cancels: the deadline must read 0 rather than the -1 default, so the key is
        // written as 0, and the label returns.
        choose(4);
        assertEquals(0, playback().getLong(PlaybackService.SLEEP_DEADLINE, -1));
        assertEquals("睡眠定时", button(activity, "睡眠定时"));
    }

    /** J27: 伴奏 swaps the vocal recording for its backing track at the same place, 原唱 swaps back. */
    @Test
    public void switchVocalAndBacking() throws Exception {
        MainActivity activity = playGraceInPlayer();
        // Five seconds in, so that keeping the position can be checked.
        AppHarness.idle(5_000);
        AppHarness.click(activity, "伴奏");
        assertEquals("amazing-grace-zh-backing", current());
        // The backing track takes the first queue slot, with the vocal recording right after it.
        assertEquals(List.of("amazing-grace-zh-backing", "amazing-grace-zh"), queue().subList(0, 2));
        // The position carries over to within 400 ms.
        assertEquals(5_000, playback().getLong("position", 0), 400);
        AppHarness.named(activity, "Amazing Grace (Backing)");
        AppHarness.click(activity, "原唱");
        assertEquals("amazing-grace-zh", current());
    }

    /** J28: levelling and a 2 s crossfade chosen in 音量与切歌 reach the service; the next song fades in before the first ends. */
    @Test
    public void levellingAndCrossfadeSettings() {
        MainActivity activity = AppHarness.launch();
        AppHarness.click(activity, "歌单来源与设置");
        menu("曲目与练习工具");
        AppHarness.click(activity, "音量均衡与交叉淡化");
        AppHarness.click(activity, "实时音量均衡开关");
        AppHarness.click(activity, "交叉淡化 2 秒");
        // The choices are read from AudioSettings' own preferences file, not from the playback
        // one.
        SharedPreferences audio = activity.getSharedPreferences(AudioSettings.PREFERENCES, Context.MODE_PRIVATE);
        assertTrue(audio.getBoolean(AudioSettings.LEVELING, false));
        assertEquals(2_000, audio.getInt(AudioSettings.CROSSFADE, 0));
        AppHarness.click(activity, "关闭音频设置");
        AppHarness.click(activity, "关闭曲目与练习工具");

        AppHarness.click(activity, GRACE);
        AppHarness.click(activity, "奇异恩典");
        PlaybackModel model = new PlaybackModel(activity, () -> { });
        model.start();
        AppHarness.idle();
        assertTrue(model.isVolumeLevelingEnabled());
        // On the scale seen above (5000 → 100000 ms), progress 9800 is 196000 ms, 4 s before the
        // 200000 ms end.
        seek(activity, "播放进度", 9_800);
        long before = model.positionMs();
        // Steps 100 ms at a time until a crossfade starts or the position drops, which means the
        // song changed without one; before keeps the last position seen while the first song
        // played.
        while (!model.isCrossfading() && model.positionMs() >= before) { before = model.positionMs(); AppHarness.idle(100); }
        assertTrue("no crossfade before the song ended", model.isCrossfading());
        assertEquals("amazing-grace-zh-backing", model.currentTrackId());
        // With a 2 s fade the second song must start between 197000 and 200000 ms, inside the
        // first song's last 3 s.
        assertTrue(before >= 197_000 && before < 200_000);
        // 2500 ms outlasts the 2000 ms fade, so the fade must be over.
        AppHarness.idle(2_500);
        assertFalse(model.isCrossfading());
        model.close();
    }

    /** J28 rule: with levelling on, loud audio is brought down toward the target and quiet audio is left alone; off passes through. */
    @Test
    public void levellerLowersOnlyLoudAudio() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences audio = app.getSharedPreferences(AudioSettings.PREFERENCES, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the AudioSettings built next reads these values.
        audio.edit().putBoolean(AudioSettings.LEVELING, true).putInt(AudioSettings.TARGET, 12).commit();
        AudioSettings settings = new AudioSettings(app, null);
        // A stored target of 12 is expected to read back as -18 dBFS.
        assertEquals(-18, settings.targetDbfs);
        AudioLevelProcessor processor = new AudioLevelProcessor(settings);
        // Mono 16-bit PCM at 44.1 kHz, the format of the samples that level() writes.
        processor.configure(new AudioProcessor.AudioFormat(44_100, 1, C.ENCODING_PCM_16BIT));
        // 16000 is about -6 dBFS (16000 / 32768 ≈ 0.49), above the target; 1000 is about -30 dBFS,
        // below it.
        short loud = 16_000, quiet = 1_000;
        short[] out = null;
        // 40 blocks of 1024 samples, about 0.93 s of audio, give the gain time to settle.
        for (int block = 0; block < 40; block++) out = level(processor, loud);
        // -18 dBFS is 10^(-18/20) ≈ 0.126 of full scale, about 4130 in 16-bit terms; the last
        // sample must be within 300 of that.
        assertEquals(0.126 * 32_768, out[out.length - 1], 300);
        // reset() and a new configure() start from a fresh state, so the gain reached on the loud
        // run does not carry into the quiet check.
        processor.reset();
        processor.configure(new AudioProcessor.AudioFormat(44_100, 1, C.ENCODING_PCM_16BIT));
        assertEquals(quiet, level(processor, quiet)[1023]);
        // Levelling is turned off in the preferences with no reconfigure; the processor is
        // expected to pick this up through the settings object and pass loud audio through
        // unchanged.
        audio.edit().putBoolean(AudioSettings.LEVELING, false).commit();
        assertEquals(loud, level(processor, loud)[1023]);
        settings.close();
    }

    /**
     * Fills a 2048-byte direct buffer in native byte order with 1024 copies of the sample, the
     * layout a PCM audio processor receives, and returns the processor's output right away; index
     * 1023 is the last sample.
     */
    private static short[] level(AudioLevelProcessor processor, short value) {
        ByteBuffer input = ByteBuffer.allocateDirect(2_048).order(ByteOrder.nativeOrder());
        while (input.hasRemaining()) input.putShort(value);
        // flip() sets the limit to the bytes written and rewinds, so queueInput reads all of them.
        input.flip();
        processor.queueInput(input);
        ByteBuffer output = processor.getOutput();
        short[] samples = new short[output.remaining() / 2];
        output.asShortBuffer().get(samples);
        return samples;
    }

    /** J24 rule: a queue edit made against an outdated view, an unplayable item or the current song changes nothing. */
    @Test
    public void queueEditsRefuseStaleOrUnplayableItems() throws Exception {
        MainActivity activity = AppHarness.launch();
        AppHarness.click(activity, GRACE);
        // The queue before any edit; each refused edit below must leave it unchanged.
        List<String> before = queue();
        // Connects to the service's session from the app's own context, the way the app's screens
        // connect.
        ListenableFuture<MediaController> future = new MediaController.Builder(activity,
                new SessionToken(activity, new ComponentName(activity, PlaybackService.class))).buildAsync();
        // buildAsync completes on the main looper, so the looper is idled before get().
        AppHarness.idle();
        MediaController app = future.get();
        Bundle move = new Bundle();
        move.putString(PlaybackService.QUEUE_OPERATION, PlaybackService.QUEUE_MOVE);
        move.putInt(PlaybackService.QUEUE_INDEX, 0);
        move.putInt(PlaybackService.QUEUE_DESTINATION, 3);
        // Index 0 holds amazing-grace-zh, not the expected id, so the move is refused as stale.
        move.putString(PlaybackService.QUEUE_EXPECTED_ID, "shepherd-psalm-zh");
        assertEquals(SessionResult.RESULT_ERROR_BAD_VALUE, edit(app, move));
        Bundle plain = new Bundle();
        plain.putString(PlaybackService.QUEUE_OPERATION, PlaybackService.QUEUE_LAST);
        // An item carrying only an id and a URI, not one of the library's tracks, is refused as a
        // bad value.
        plain.putBundle(PlaybackService.QUEUE_ITEM, new MediaItem.Builder()
                .setMediaId("plain").setUri("http://example.com/plain.mp3").build().toBundle());
        assertEquals(SessionResult.RESULT_ERROR_BAD_VALUE, edit(app, plain));
        Bundle again = new Bundle();
        again.putString(PlaybackService.QUEUE_OPERATION, PlaybackService.QUEUE_NEXT);
        // Asking to play the current song next is refused as an invalid state.
        again.putBundle(PlaybackService.QUEUE_ITEM, app.getCurrentMediaItem().toBundle());
        assertEquals(SessionResult.RESULT_ERROR_INVALID_STATE, edit(app, again));
        assertEquals(before, queue());
        app.release();
    }

    /**
     * Sends one EDIT_QUEUE custom command and returns its result code; the looper is idled first
     * so the session's answer is delivered before get() reads it.
     */
    private static int edit(MediaController controller, Bundle args) throws Exception {
        ListenableFuture<SessionResult> result =
                controller.sendCustomCommand(PlaybackService.EDIT_QUEUE, args);
        AppHarness.idle();
        return result.get().resultCode;
    }

    /** J55: the full player shows the song, its times, queue and sources; favourite is stored; collapse returns home. */
    @Test
    public void fullPlayerScreen() {
        MainActivity activity = playGraceInPlayer();
        // Each of these strings must be shown as the text or description of some view on the full
        // player.
        for (String shown : new String[] {"中文敬拜", "奇异恩典", "Amazing Grace", "赞美之声诗班", "3:20", "9 首", "w247.net", "CC BY 4.0", "原唱", "伴奏"})
            AppHarness.named(activity, shown);
        AppHarness.click(activity, "收藏这首诗歌");
        // Favourites are saved as a string set in the "worship" preferences file, keyed by media
        // id.
        assertTrue(activity.getSharedPreferences("worship", Context.MODE_PRIVATE)
                .getStringSet("favorites", Set.of()).contains("amazing-grace-zh"));
        AppHarness.click(activity, "收起播放器");
        AppHarness.named(activity, "发现");
        // Collapsing removes the full player, so no view with its collapse description remains.
        assertNull(AppHarness.find(activity, v -> "收起播放器".equals(AppHarness.description(v))));
    }

    /** J3: a trusted outside controller (a car) resumes the library and keeps to its commands; app-only commands are refused. */
    @Test
    public void outsideControllerGetsLimitedCommandsAndResumes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is bound first so that its session exists before an outside package
        // connects.
        AppHarness.bindService();
        // A context for a separate package and uid standing in the car's place; its token still
        // names the app's own service component.
        Context car = AppHarness.outsideApp("com.example.car", 10_777, true);
        ListenableFuture<MediaController> future = new MediaController.Builder(car,
                new SessionToken(car, new ComponentName(app, PlaybackService.class))).buildAsync();
        AppHarness.idle();
        MediaController controller = future.get();
        // Play/pause is granted, while speed-and-pitch and changing items are not.
        assertTrue(controller.isCommandAvailable(Player.COMMAND_PLAY_PAUSE));
        assertFalse(controller.isCommandAvailable(Player.COMMAND_SET_SPEED_AND_PITCH));
        assertFalse(controller.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS));

        // play() with nothing loaded makes the service resume from the library.
        controller.play();
        // The library is read on the service's worker thread; its answer arrives on the main looper.
        for (int i = 0; i < 1000 && !controller.isPlaying(); i++) { Thread.sleep(10); AppHarness.idle(); }
        assertTrue(controller.isPlaying());
        // Nine items, the same queue the app's own screens play.
        assertEquals(9, controller.getMediaItemCount());
        controller.seekToNextMediaItem();
        // Speed is not available to this controller, so the call is expected to be dropped and the
        // speed stays at 1.
        controller.setPlaybackSpeed(2f);
        AppHarness.idle();
        // The skip was allowed: the service saved the second item as current.
        assertEquals(controller.getMediaItemAt(1).mediaId, current());
        assertEquals(1f, controller.getPlaybackParameters().speed, 0f);
        Bundle speed = new Bundle();
        speed.putFloat(PlaybackService.SPEED_VALUE, 2f);
        // The SET_SPEED custom command is refused as well, so the custom path gives no way around
        // the withheld speed command.
        assertEquals(SessionResult.RESULT_ERROR_PERMISSION_DENIED,
                controller.sendCustomCommand(PlaybackService.SET_SPEED, speed).get().resultCode);
        controller.release();
    }
}
