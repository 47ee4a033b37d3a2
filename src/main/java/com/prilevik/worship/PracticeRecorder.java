/*
 * Runs a dialog that records the microphone while the chosen song plays through the shared
 * PlaybackModel, and lists, plays back and deletes the saved takes. Starting a take pauses
 * playback and runs an optional count-in. beginRecording then starts MediaRecorder, resumes the
 * song and captures its track, position, speed and pitch, so a take can later be replayed in step
 * with its backing. One main-thread tick runnable polls every 100 ms while recording or counting
 * in; it cancels the count-in or ends the take when the transport changes, and it refreshes the
 * status. The host must forward onHostStart, onHostStop and permission results, and dismissing the
 * dialog runs close, which saves any running take.
 */
package com.prilevik.worship;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Practice recorder dialog for singing along with the current song. */
final class PracticeRecorder {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int AUDIO_PERMISSION = 462;
    private final Activity activity;
    private final PlaybackModel playback;
    private final PlayerScreen.TrackLookup lookup;
    private final PlayerScreen.TrackSelection onVersion;
    private final CountInDialog countIn;
    /**
     * Main-looper handler, so recorder errors, tick and awaitBacking polls all run on the UI
     * thread alongside the view updates.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String songId;
    private final String title;
    private final String backingId;

    private AlertDialog dialog;
    private MediaRecorder recorder;
    private MediaPlayer listenPlayer;
    private TextView status, recordButton, backingButton, restartButton, stopListenButton;
    private LinearLayout takes;
    private View recordingBody;
    private TextView rhythmButton;
    /**
     * elapsedRealtime taken right after MediaRecorder.start; it is the base for the live timer,
     * the stored length and guideOffset.
     */
    private long startedAt;
    private String id;
    /**
     * File the recorder writes into; it is deleted whenever a take fails, is too short or cannot
     * be committed.
     */
    private File pending;
    private String sourceId;
    /**
     * Track and position snapshot taken when the count-in begins; tick cancels the count-in if
     * playback drifts from them.
     */
    private String countInSourceId;
    private long countInPosition;
    /**
     * A guideOffset of -1 means the song was not yet audible when capture began; tick replaces it
     * with the elapsed capture time once playback is playing, and resnaps startPosition then.
     */
    private long startPosition, guideOffset;
    private float speed;
    private int semitones;
    private int compareGeneration;
    /**
     * foreground turns false in onHostStop and blocks new starts and count-in completion;
     * comparing is true while the backing plays alongside a take; countInPending marks a lead-in
     * with at least one bar.
     */
    private boolean foreground = true, comparing, countInPending;
    /**
     * Shown only while idle; during capture updateStatus shows the running timer instead.
     */
    private String message = tr("录音准备就绪");

    PracticeRecorder(Activity activity, PlaybackModel playback, Track current,
            PracticeResources.Entry entry, PlayerScreen.TrackLookup lookup,
            PlayerScreen.TrackSelection onVersion) {
        this.activity = activity;
        this.playback = playback;
        this.lookup = lookup;
        this.onVersion = onVersion;
        countIn = new CountInDialog(activity);
        // Takes are filed under the entry's non-empty vocalId, otherwise under the current track,
        // and isSongPlaying accepts this id or backingId.
        songId = entry != null && !entry.vocalId.isEmpty() ? entry.vocalId : current.id;
        Track vocalTrack = lookup.find(songId);
        title = vocalTrack == null ? current.title : vocalTrack.title;
        // An empty backingId hides the backing button, and isSongPlaying then matches songId
        // alone.
        backingId = entry == null ? "" : entry.backingId;
    }

    /**
     * Builds the views, shows the dialog, fills the take list and posts the first tick, which
     * reposts itself only while recording or counting in.
     */
    void show() {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = column();
        recordingBody = body;
        body.setPadding(dp(20), dp(8), dp(20), dp(12));
        scroll.addView(body);

        add(body, Ui.text(activity, title, 18, -2178673), 0);
        add(body, Ui.text(activity, tr("建议戴耳机，避免伴奏串入麦克风。点击开始后，麦克风录音与当前歌曲一起播放。"),
                13, -5656151), 8);
        status = Ui.text(activity, "", 15, -725541);
        status.setGravity(Gravity.CENTER);
        // Announce recorder progress to accessibility services.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(body, status, 16);

        LinearLayout controls = new LinearLayout(activity);
        backingButton = action(tr("切到伴奏"), this::selectBacking);
        controls.addView(backingButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        backingButton.setVisibility(backingId.isEmpty() ? View.GONE : View.VISIBLE);
        restartButton = action(tr("回到开头"), () -> {
            // Ignored during capture so the recorded start position stays meaningful; it seeks
            // only when this song or its backing is the current track.
            if (recorder != null) return;
            stopListening();
            if (isSongPlaying()) playback.seekTo(0);
        });
        controls.addView(restartButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        add(body, controls, 6);

        recordButton = action(tr("开始录音"), () -> {
            // Three-way button: cancel a running count-in, otherwise start a take, otherwise stop
            // and save the running one.
            if (countIn.isRunning()) {
                countIn.cancel();
                countInPending = false;
                message = tr("预备拍已取消，录音尚未开始");
                updateStatus();
            } else if (recorder == null) startRecording();
            else finishRecording(tr("录音已保存，可以回听或再录一个版本"));
        });
        Ui.ripple(recordButton, -15195870, 12);
        add(body, recordButton, 4);

        rhythmButton = action(tr("预备拍设置"), () -> {
            if (recorder != null) return;
            countIn.cancel();
            RhythmSettings.edit(activity, this::updateStatus);
        });
        rhythmButton.setContentDescription(tr("练唱录音预备拍设置"));
        add(body, rhythmButton, 4);

        stopListenButton = action(tr("停止回听"), () -> {
            stopListening();
            message = tr("回听已停止");
            updateStatus();
        });
        add(body, stopListenButton, 2);

        takes = column();
        add(body, takes, 15);

        dialog = new AlertDialog.Builder(activity)
                .setTitle(tr("练唱录音"))
                .setView(scroll)
                .setNegativeButton(tr("关闭"), null)
                .create();
        // Back, the close button and other dismissals all go through close, so a running take is
        // saved and the players are released.
        dialog.setOnDismissListener(d -> close());
        dialog.show();
        refreshTakes();
        handler.post(tick);
    }

    void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Late results after the dialog has closed are dropped; a grant does not start recording,
        // and the user taps again.
        if (code != AUDIO_PERMISSION || dialog == null) return;
        message = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
                ? tr("麦克风已允许，点击「开始录音」即可录唱")
                : tr("需要麦克风权限才能录唱，可在系统应用设置中允许");
        updateStatus();
    }

    void onHostStop() {
        foreground = false;
        countIn.cancel();
        // The message changes only if a lead-in was really pending, so an earlier message
        // survives.
        if (countInPending) message = tr("预备拍已取消，录音尚未开始");
        countInPending = false;
        if (recorder != null) finishRecording(tr("已离开录音页面，录音已结束"));
        stopListening();
    }

    void onHostStart() { foreground = true; }

    void close() {
        countIn.cancel();
        countInPending = false;
        if (recorder != null) finishRecording(tr("录音已保存"));
        stopListening();
        // Drops the tick and any pending awaitBacking polls.
        handler.removeCallbacksAndMessages(null);
        AlertDialog current = dialog;
        if (current != null) {
            // dialog is cleared before dismiss, so the dismiss listener's second call to close
            // finds no dialog; its other steps do nothing because recorder and listenPlayer are
            // already null.
            dialog = null;
            if (current.isShowing()) current.dismiss();
        }
    }

private boolean isSongPlaying() {
        String playing = playback.currentTrackId();
        // && binds tighter than ||, so the backing counts only when backingId is non-empty and is
        // the current track.
        return songId.equals(playing) || !backingId.isEmpty() && backingId.equals(playing);
    }

    private void selectBacking() {
        // Switching versions mid-take would change the current track, which makes tick end the
        // take.
        if (recorder != null) return;
        stopListening();
        Track backing = lookup.find(backingId);
        if (backing == null) message = tr("这首歌的伴奏暂时不可用");
        else {
            onVersion.apply(backing);
            message = tr("已选择伴奏，可以开始录音");
        }
        updateStatus();
    }

    private void startRecording() {
        // When permission is missing, the request below returns without recording; the user must
        // tap again after granting.
        if (!foreground || activity.isFinishing() || activity.isDestroyed()) return;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION);
            return;
        }
        if (!isSongPlaying()) {
            message = tr("请先在播放器选择这首歌曲");
            updateStatus();
            return;
        }
        stopListening();
        // The song is paused for the count-in; the completion callback refuses to record if
        // playback was resumed meanwhile.
        if (playback.playWhenReady()) playback.togglePlayPause();
        countInSourceId = playback.currentTrackId();
        countInPosition = playback.positionMs();
        // Local copy captured by the callback, so a later start overwriting countInSourceId cannot
        // affect this count-in.
        String startSource = countInSourceId;
        countInPending = RhythmSettings.load(activity).countInBars > 0;
        message = tr(countInPending ? "预备拍中，尚未开始录音" : "正在准备录音");
        countIn.start(tr("开始录音"), () -> {
            countInPending = false;
            // Bails if the host stopped, the dialog closed, the track changed or playback resumed
            // during the lead-in.
            if (!foreground || dialog == null || !dialog.isShowing()
                    || !TextUtils.equals(startSource, playback.currentTrackId())
                    || playback.playWhenReady()) return;
            beginRecording();
        });
        updateStatus();
        // Removing before posting keeps a single tick chain instead of stacking duplicates.
        handler.removeCallbacks(tick);
        if (countIn.isRunning() || recorder != null) handler.post(tick);
    }

    /** Starts capture immediately after the optional rhythm lead-in. */
    private void beginRecording() {
        // Rechecked because the host, permission or selected track may have changed during the
        // count-in.
        if (!foreground || activity.isFinishing() || activity.isDestroyed()
                || activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                || !isSongPlaying()) return;
        playback.clearSegment();
        id = PracticeRecordings.newId();
        try {
            pending = PracticeRecordings.pendingFile(activity, id);
            MediaRecorder next = Build.VERSION.SDK_INT >= 31
                    ? new MediaRecorder(activity) : new MediaRecorder();
            // Assigned before configuration so releaseRecorder in the catch also frees a
            // half-configured recorder.
            recorder = next;
            // MediaRecorder requires the source before the output format and the format before the
            // encoder; the output file must be set before prepare.
            next.setAudioSource(MediaRecorder.AudioSource.MIC);
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            next.setAudioSamplingRate(44_100);
            next.setAudioChannels(1);
            next.setAudioEncodingBitRate(96_000);
            next.setOutputFile(pending.getAbsolutePath());
            // Errors are posted to the handler so the take is finished on the main thread.
            next.setOnErrorListener((r, what, extra) -> handler.post(
                    () -> finishRecording(tr("录音已结束，请检查麦克风或存储空间"))));
            next.prepare();
            next.start();
            startedAt = SystemClock.elapsedRealtime();
            sourceId = playback.currentTrackId();
            startPosition = playback.positionMs();
            // 0 when the song is already audible; otherwise -1, which tick later fills in.
            guideOffset = playback.isPlaying() ? 0 : -1;
            speed = playback.playbackSpeed();
            semitones = playback.pitchSemitones();
            // The song resumes only after capture has started, and guideOffset records the gap
            // between the two.
            if (!playback.playWhenReady()) playback.togglePlayPause();
            message = tr("录音中");
        } catch (IOException | RuntimeException error) {
            releaseRecorder();
            if (pending != null) pending.delete();
            message = tr("无法开始录音，请检查麦克风是否可用");
        }
        updateStatus();
        handler.removeCallbacks(tick);
        if (recorder != null) handler.post(tick);
    }

private void finishRecording(String savedMessage) {
        MediaRecorder current = recorder;
        if (current == null) return;
        long duration = SystemClock.elapsedRealtime() - startedAt;
        // Takes shorter than 700 ms are discarded, so a 650 ms start-stop tap leaves no file.
        boolean valid = duration >= 700;
        // stop throws a RuntimeException when no audio was captured; that take is treated as
        // invalid.
        try { current.stop(); } catch (RuntimeException error) { valid = false; }
        releaseRecorder();
        // Pauses only if the take's source track is still current, so another track is left alone.
        if (sourceId != null && sourceId.equals(playback.currentTrackId()) && playback.playWhenReady()) {
            playback.togglePlayPause();
        }
        if (valid) {
            try {
                PracticeRecordings.commit(activity, id, songId, title, sourceId, startPosition,
                        Math.max(0, guideOffset), SystemClock.elapsedRealtime() - startedAt,
                        speed, semitones);
                message = savedMessage;
            } catch (IOException error) {
                if (pending != null) pending.delete();
                message = tr("录音未能保存，请检查剩余存储空间");
            }
        } else {
            if (pending != null) pending.delete();
            message = tr("录音过短或设备未提供音频，请重新录制");
        }
        // Rebuilding the list re-enables the take rows now that recorder is null.
        refreshTakes();
        updateStatus();
    }

    private void releaseRecorder() {
        MediaRecorder current = recorder;
        // Cleared before release so recorder is null even if release throws.
        recorder = null;
        if (current != null) {
            try { current.release(); } catch (RuntimeException ignore) {}
        }
    }

    /**
     * Runs on every tick; most setters are guarded by comparisons to skip redundant view updates.
     */
    private void updateStatus() {
        if (status == null) return;
        boolean active = recorder != null;
        String text = active
                ? tr("麦克风录音中 · ") + duration(SystemClock.elapsedRealtime() - startedAt)
                : message;
        if (!text.contentEquals(status.getText())) status.setText(text);
        // Keeps the screen awake only while capturing.
        if (recordingBody.getKeepScreenOn() != active) recordingBody.setKeepScreenOn(active);
        int color = active ? -2178673 : -725541;
        if (status.getCurrentTextColor() != color) status.setTextColor(color);

        String recordLabel = active ? tr("停止并保存") : tr("开始录音");
        if (!recordLabel.contentEquals(recordButton.getText())) recordButton.setText(recordLabel);
        String accessibilityLabel = active ? tr("停止并保存录音") : tr("开始录音");
        if (!TextUtils.equals(accessibilityLabel, recordButton.getContentDescription())) {
            recordButton.setContentDescription(accessibilityLabel);
        }
        // Backing and restart stay disabled during capture because either would disturb the take's
        // source or position.
        if (backingButton.isEnabled() == active) backingButton.setEnabled(!active);
        if (restartButton.isEnabled() == active) restartButton.setEnabled(!active);
        if (rhythmButton != null) {
            rhythmButton.setEnabled(!active);
            RhythmSettings rhythm = RhythmSettings.load(activity);
            rhythmButton.setText(rhythm.countInBars == 0
                    ? tr("预备拍设置 · 关闭")
                    : I18n.f("PracticeRecorder", "预备拍 %1$d 小节 · %2$s",
                            rhythm.countInBars, rhythm.summary()));
        }
        // The stop button is visible while a take is playing or a comparison is pending.
        int stopVisibility = listenPlayer != null || comparing ? View.VISIBLE : View.GONE;
        if (stopListenButton.getVisibility() != stopVisibility) stopListenButton.setVisibility(stopVisibility);
    }

    private void refreshTakes() {
        if (takes == null) return;
        takes.removeAllViews();
        List<PracticeRecordings.Take> list = PracticeRecordings.forSong(activity, songId);
        TextView label = Ui.text(activity, list.isEmpty() ? tr("还没有练唱录音") : tr("练唱版本 · ") + list.size(),
                15, -725541);
        add(takes, label, 0);
        SimpleDateFormat date = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        for (int i = 0; i < list.size(); i++) {
            PracticeRecordings.Take take = list.get(i);
            // The first row gets the highest number: with three takes the rows read 3, 2, 1.
            TextView row = action(I18n.f("PracticeRecorder", "版本 %1$d", list.size() - i) + " · " + date.format(new Date(take.createdMs))
                    + " · " + duration(take.durationMs), () -> takeOptions(take));
            // Rows are disabled during capture; takeOptions also returns early in that case.
            row.setEnabled(recorder == null);
            add(takes, row, 4);
        }
    }

    private void takeOptions(PracticeRecordings.Take take) {
        if (recorder != null) return;
        new AlertDialog.Builder(activity)
                .setTitle(tr("练唱录音"))
                .setItems(new String[]{tr("回听录音"), tr("对照伴奏"), tr("删除这个版本")}, (d, which) -> {
                    // Item 0 plays the take alone, item 1 plays it against its backing and item 2
                    // asks before deleting.
                    if (which < 2) playTake(take, which == 1);
                    else new AlertDialog.Builder(activity).setTitle(tr("删除这个录音版本？"))
                            .setNegativeButton(tr("取消"), null)
                            .setPositiveButton(tr("删除"), (confirmDialog, button) -> {
                                // Playback stops first, in case the take being deleted is the one
                                // playing.
                                stopListening();
                                PracticeRecordings.delete(take);
                                refreshTakes();
                            }).show();
                })
                .setNegativeButton(tr("取消"), null)
                .show();
    }

    private void playTake(PracticeRecordings.Take take, boolean withBacking) {
        stopListening();
        // Pauses the main player so the song does not sound over the take.
        if (playback.playWhenReady()) playback.togglePlayPause();
        try {
            MediaPlayer next = new MediaPlayer();
            // Assigned before setup so stopListening releases it if any later step throws.
            listenPlayer = next;
            next.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            next.setDataSource(take.file.getAbsolutePath());
            next.setOnCompletionListener(p -> {
                stopListening();
                message = tr("回听完成");
                updateStatus();
            });
            next.setOnErrorListener((p, what, extra) -> {
                stopListening();
                message = tr("暂时无法播放这个录音");
                updateStatus();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            next.prepare();
            if (withBacking) {
                Track backing = lookup.find(take.backingId);
                if (backing == null) {
                    stopListening();
                    message = tr("请先恢复这首歌的参考音频");
                    updateStatus();
                    return;
                }
                comparing = true;
                playback.clearSegment();
                // The backing is replayed at the take's stored speed, start position and pitch, so
                // the timing maps back onto the take.
                playback.setPlaybackSpeed(take.speed);
                playback.playAt(Collections.singletonList(backing), backing, take.startPositionMs,
                        take.semitones);
                // Snapshot of the generation; any stopListening increments it, which ends the
                // pending polls.
                int comparison = compareGeneration;
                awaitBacking(next, take, comparison,
                        SystemClock.elapsedRealtime() + 12_000);
                message = tr("正在对照伴奏回听");
            } else {
                next.start();
                message = tr("正在回听录音");
            }
        } catch (IOException | RuntimeException error) {
            stopListening();
            message = tr("暂时无法播放这个录音");
        }
        updateStatus();
    }

    private void awaitBacking(MediaPlayer expected, PracticeRecordings.Take take,
            int generation, long deadline) {
        // A poll whose player was replaced or whose generation moved on stops here.
        if (listenPlayer != expected || generation != compareGeneration) return;
        if (take.backingId.equals(playback.currentTrackId()) && playback.isPlaying()) {
            // Song time advances at speed times real time, so delta/speed is the real time since
            // the start; speed is floored at 0.5. At speed 1.5, with the backing 3000 ms past its
            // start and a guideOffset of 1200, the take seeks to 1200 + 2000 = 3200 ms.
            float flooredSpeed = Math.max(0.5f, take.speed);
            float delta = playback.positionMs() - take.startPositionMs;
            // Clamped to 0..Integer.MAX_VALUE before the int cast.
            int seek = (int) Math.min(Integer.MAX_VALUE,
                    Math.max(0, take.guideOffsetMs + delta / flooredSpeed));
            expected.seekTo(seek);
            expected.start();
            return;
        }
        // Polls every 80 ms until the deadline, then gives up and reports that the take can be
        // heard alone.
        if (SystemClock.elapsedRealtime() < deadline) handler.postDelayed(
                () -> awaitBacking(expected, take, generation, deadline), 80);
        else {
            stopListening();
            message = tr("参考音频暂时无法播放，可以单独回听录音");
            updateStatus();
        }
    }

    private void stopListening() {
        // Invalidates any pending awaitBacking poll.
        compareGeneration++;
        MediaPlayer current = listenPlayer;
        if (current != null) { current.release(); listenPlayer = null; }
        // Pauses the main player only when it was started for a comparison.
        if (comparing && playback.playWhenReady()) playback.togglePlayPause();
        comparing = false;
    }

/**
 * The poll loop reposts itself every 100 ms only while recording or counting in and while the
 * dialog is showing.
 */
private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Catches a count-in that stopped without its completion callback clearing the flag,
            // and reports it as cancelled.
            if (countInPending && !countIn.isRunning() && recorder == null) {
                countInPending = false;
                message = tr("预备拍已取消，录音尚未开始");
            }
            // Cancel the count-in if the host left or the song, transport state or position changed.
            if (countIn.isRunning() && (!foreground
                    || !TextUtils.equals(countInSourceId, playback.currentTrackId())
                    || playback.playWhenReady()
                    || Math.abs(playback.positionMs() - countInPosition) > 350)) {
                countIn.cancel();
                countInPending = false;
                message = tr("播放状态已改变，预备拍已取消");
            }
            // Switching tracks ends and saves the take, because its timing refers to sourceId.
            if (recorder != null && !sourceId.equals(playback.currentTrackId())) {
                finishRecording(tr("歌曲已切换，录音已结束"));
            }
            // Measures the gap to the first audible playback, e.g. 420 ms after capture began, and
            // takes the song position at that moment.
            if (recorder != null && guideOffset < 0 && playback.isPlaying()) {
                guideOffset = SystemClock.elapsedRealtime() - startedAt;
                startPosition = playback.positionMs();
            }
            updateStatus();
            if ((recorder != null || countIn.isRunning())
                    && dialog != null && dialog.isShowing()) handler.postDelayed(this, 100);
        }
    };

    private LinearLayout column() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        return root;
    }

    /**
     * The same text serves as the visible label and the spoken description.
     */
    private TextView action(String spoken, Runnable click) {
        TextView view = Ui.action(activity, spoken, spoken, click);
        view.setTextColor(-2178673);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(48));
        return view;
    }

    private void add(LinearLayout parent, View child, int top) {
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; top is given in dp.
        LinearLayout.LayoutParams rule = new LinearLayout.LayoutParams(-1, -2);
        rule.topMargin = dp(top);
        parent.addView(child, rule);
    }

    private int dp(float value) { return Ui.dp(activity, value); }

    private static String tr(String text) {
        return I18n.t("PracticeRecorder", text);
    }

    private static String duration(long ms) {
        // Whole seconds as m:ss, e.g. 125000 ms gives "2:05"; negative input shows as "0:00".
        long seconds = Math.max(0, ms / 1000);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
