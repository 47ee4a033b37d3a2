/*
 * Runs a dialog where the user taps once per lyric line while the recording plays, storing the
 * playback position of each tap in order, then saves the lines with those times. show() builds the
 * views and starts a main-thread clock that refreshes the position label, seek bar and play label
 * every 170 ms. markLine and undo move a cursor over the timestamps array, and renderStep redraws
 * the prompt and button states from that cursor. save() sends the timed lines to LocalSongs and
 * handles its callback. The PlaybackModel is shared, so each playback action first checks that the
 * player is on this track.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class LyricTimingDialog {
    /**
     * The seek bar runs from 0 to 1000, so progress is thousandths of the duration; progress 250
     * on a 200000 ms track maps to 50000 ms.
     */
    private static final int SEEK_SCALE = 1000;

    private static String tr(String text) {
        return I18n.t("LyricTimingDialog", text);
    }

    private final Activity activity;
    private final LocalSongs songs;
    private final Track track;
    private final List<PracticeResources.Line> lines;
    private final PlaybackModel playback;
    private final Runnable beginPlayback;
    private final LocalImportDialog.Installed onSaved;
    /**
     * Bound to the main looper so the clock and its view updates run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One slot per line; only indexes below cursor hold live marks, and slots past it may keep
     * undone values until marked again.
     */
    private final long[] timestamps;
    /**
     * Number of lines marked so far, from 0 to lines.size(); equal to the size means every line
     * has a time.
     */
    private int cursor;
    /**
     * Set only when this dialog started or resumed playback, so dismissing pauses only playback it
     * set running.
     */
    private boolean ownsPlayback;
    /**
     * True while a save is in flight; every action checks it and does nothing.
     */
    private boolean saving;
    /**
     * True while the user drags the seek bar, so updateTime leaves the thumb and label alone.
     */
    private boolean seeking;

    private AlertDialog dialog;
    private TextView currentLine;
    private TextView nextLine;
    private TextView feedback;
    private TextView step;
    private TextView position;
    private TextView play;
    private TextView mark;
    private TextView undo;
    private SeekBar seek;

    /**
     * Reposts itself until the dismiss listener's removeCallbacks stops it or the activity is
     * finishing or destroyed.
     */
    private final Runnable clock = new Runnable() {
        @Override public void run() {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            updateTime();
            handler.postDelayed(this, 170);
        }
    };

    LyricTimingDialog(Activity activity, LocalSongs songs, Track track, List<PracticeResources.Line> lines,
            PlaybackModel playback, Runnable beginPlayback, LocalImportDialog.Installed onSaved) {
        this.activity = activity;
        this.songs = songs;
        this.track = track;
        this.lines = lines;
        this.playback = playback;
        this.beginPlayback = beginPlayback;
        this.onSaved = onSaved;
        // Sized once, so the lines list must keep its size for the life of the dialog or marking
        // can index past the array.
        this.timestamps = new long[lines.size()];
    }

    void show() {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(22), dp(8), dp(22), dp(10));

        TextView title = Ui.text(activity, track.title, 14, 0xFFDEC18F);
        panel.addView(title);
        TextView intro = Ui.text(activity, tr("听到这一行时点「标记这一行」。按顺序标完即可保存。"), 13, 0xFFA9B1A9);
        add(panel, intro, 5);

        step = Ui.text(activity, "", 13, 0xFFDEC18F);
        add(panel, step, 16);
        currentLine = Ui.text(activity, "", 23, 0xFFF4EDDB);
        currentLine.setMaxLines(4);
        currentLine.setEllipsize(android.text.TextUtils.TruncateAt.END);
        Ui.bold(currentLine);
        add(panel, currentLine, 4);
        nextLine = Ui.text(activity, "", 12, 0xFFA9B1A9);
        Ui.singleLine(nextLine);
        add(panel, nextLine, 8);

        position = Ui.text(activity, "", 13, 0xFFA9B1A9);
        position.setGravity(Gravity.CENTER_HORIZONTAL);
        add(panel, position, 17);

        seek = new SeekBar(activity);
        seek.setContentDescription(tr("校准播放进度"));
        seek.setMax(SEEK_SCALE);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && isCurrentTrack()) {
                    // Multiplies before dividing so small progress values aren't cut to zero; this
                    // only previews the time, and the real seek waits for release.
                    long target = playback.durationMs() * progress / SEEK_SCALE;
                    position.setText(formatTime(target));
                }
            }

            @Override public void onStopTrackingTouch(SeekBar bar) {
                if (isCurrentTrack()) {
                    // Seeks once on release instead of on every drag step.
                    playback.seekTo(playback.durationMs() * bar.getProgress() / SEEK_SCALE);
                }
                // Cleared before updateTime so that call resyncs the label and thumb with the
                // player.
                seeking = false;
                updateTime();
            }
        });
        add(panel, seek, 2);

        LinearLayout transport = new LinearLayout(activity);
        play = action(tr("播放录音"), this::togglePlayback);
        transport.addView(play, new LinearLayout.LayoutParams(0, dp(48), 1));
        transport.addView(action(tr("回到开头"), this::restart), new LinearLayout.LayoutParams(0, dp(48), 1));
        add(panel, transport, 3);

        mark = action(tr("标记这一行"), this::markLine);
        Ui.ripple(mark, 0xFF182122, 12);
        add(panel, mark, 5);
        undo = action(tr("撤销上一行"), this::undo);
        add(panel, undo, 3);
        feedback = Ui.text(activity, "", 12, 0xFFA9B1A9);
        feedback.setGravity(Gravity.CENTER_HORIZONTAL);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(panel, feedback, 4);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(panel);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(tr("校准歌词时间"))
                .setView(scroll)
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("保存歌词"), null)
                .create();
        // Stops the clock and pauses only if this dialog owns playback, the track is still current
        // and it is playing.
        dialog.setOnDismissListener(ignored -> {
            handler.removeCallbacks(clock);
            if (ownsPlayback && isCurrentTrack() && playback.playWhenReady()) {
                playback.togglePlayPause();
            }
        });
        dialog.show();
        // AlertDialog buttons exist only after show(); setting the listener directly keeps the
        // dialog open on tap so save() can decide when to dismiss.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> save());
        // Must follow show() because renderStep enables the positive button.
        renderStep();
        handler.post(clock);
    }

    private boolean isCurrentTrack() {
        return track.id.equals(playback.currentTrackId());
    }

    private void togglePlayback() {
        if (saving) return;
        if (!isCurrentTrack()) {
            ownsPlayback = true;
            // Another track is loaded or nothing is, so the caller's runnable starts this one.
            beginPlayback.run();
        } else {
            // Ownership is taken only when going from paused to playing; pausing never clears it.
            if (!playback.playWhenReady()) ownsPlayback = true;
            playback.togglePlayPause();
        }
        updateTime();
    }

    private void restart() {
        if (saving) return;
        if (!isCurrentTrack()) {
            // With another track loaded, restarting falls back to starting this track.
            togglePlayback();
            return;
        }
        // Clears the model's segment before seeking to 0.
        playback.clearSegment();
        playback.seekTo(0);
        updateTime();
    }

    private void markLine() {
        if (saving || cursor >= lines.size()) return;
        // A non-positive duration is treated as media not ready, so no mark is taken.
        if (!isCurrentTrack() || playback.durationMs() <= 0) {
            feedback.setText(tr("请先播放这首录音"));
            return;
        }
        long time = playback.positionMs();
        // Times must rise strictly: with the previous mark at 12000 ms, a position of 12000 ms is
        // rejected.
        if (cursor > 0 && time <= timestamps[cursor - 1]) {
            feedback.setText(tr("当前进度早于上一行，请继续播放或撤销上一行"));
            return;
        }
        timestamps[cursor++] = time;
        feedback.setText(tr("已记录 ") + formatTime(time));
        renderStep();
    }

    private void undo() {
        if (saving || cursor == 0) return;
        int line = cursor;
        cursor--;
        feedback.setText(I18n.f("LyricTimingDialog", "已撤销第 %1$d 行", line));
        renderStep();
    }

    private void renderStep() {
        // With an empty lines list this is true at once, so saving is enabled before any mark.
        boolean done = cursor == lines.size();
        step.setText(done
                ? I18n.f("LyricTimingDialog", "已标记 %1$d 行", lines.size())
                : I18n.f("LyricTimingDialog", "第 %1$d 行 / %2$d 行", cursor + 1, lines.size()));
        currentLine.setText(done ? tr("可以保存歌词") : lines.get(cursor).text);
        // Blank on the last line, which has no successor.
        nextLine.setText(cursor + 1 < lines.size() ? tr("下一行  ") + lines.get(cursor + 1).text : "");
        mark.setEnabled(!saving && !done);
        undo.setEnabled(!saving && cursor > 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!saving && done);
    }

    private void updateTime() {
        boolean current = isCurrentTrack();
        // Negative durations clamp to 0, and another track counts as 0, which disables the seek
        // bar.
        long duration = current ? Math.max(0, playback.durationMs()) : 0;
        String label = tr(current && playback.playWhenReady() ? "暂停录音" : "播放录音");
        // Compares first so the text is set only when the label changes.
        if (!TextUtils.equals(play.getText(), label)) {
            play.setText(label);
            play.setContentDescription(label);
        }
        seek.setEnabled(!saving && duration > 0);
        // While dragging, only the label and enabled state refresh so the user's preview stays.
        if (seeking) return;

        long currentPosition = current ? playback.positionMs() : 0;
        String time = formatTime(currentPosition) + " / " + formatTime(duration);
        if (!TextUtils.equals(position.getText(), time)) position.setText(time);
        int progress = duration > 0
                ? (int) Math.min(SEEK_SCALE, currentPosition * SEEK_SCALE / duration) : 0;
        if (seek.getProgress() != progress) seek.setProgress(progress);
    }

    private void save() {
        // Saving requires every line marked.
        if (saving || cursor != lines.size()) return;
        saving = true;
        renderStep();
        // Locks the dialog so it can't be dismissed during the save.
        dialog.setCancelable(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        List<PracticeResources.Line> timed = new ArrayList<>(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            timed.add(new PracticeResources.Line(lines.get(i).text, timestamps[i]));
        }
        songs.saveLyricTiming(track.id, timed, (saved, message) -> {
            // The callback can arrive after the activity has gone, so the UI is left untouched.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // A non-null result is success; on null the message is shown and state is restored so
            // the user can retry with the same marks.
            if (saved != null) {
                dialog.dismiss();
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                onSaved.songImported(saved);
            } else {
                feedback.setText(message);
                saving = false;
                dialog.setCancelable(true);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                renderStep();
            }
        });
    }

    private TextView action(String label, Runnable command) {
        TextView item = Ui.action(activity, label, label, command);
        item.setTextColor(0xFFDEC18F);
        return item;
    }

    private void add(LinearLayout parent, View child, int topDp) {
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = dp(topDp);
        parent.addView(child, layout);
    }

    private String formatTime(long value) {
        // Formats as minutes:seconds.tenths; 83456 ms gives 1:23.4, and negatives show as 0:00.0.
        value = Math.max(0, value);
        return String.format(Locale.ROOT, "%d:%02d.%01d",
                value / 60_000, value / 1000 % 60, value % 1000 / 100);
    }

    private int dp(int value) {
        return Ui.dp(activity, value);
    }
}
