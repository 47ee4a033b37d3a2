/*
 * Builds a full-screen, large-control player view in code and keeps it in sync with a
 * PlaybackModel by polling. The constructor builds every widget once and wires click, seek and
 * attach listeners, and refresh() then redraws labels, icons, enabled states and the seek bar from
 * the model. A 500 ms loop on the main thread calls refresh() only while the screen is open, the
 * host is started and the root is attached; onHostStart, onHostStop and close start or stop that
 * loop. Pressing play while paused first runs a CountInDialog, and playback only starts if the
 * track and position are still as they were when it began. A lock flag disables every control
 * except the lock button, which only a long press can release.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

final class BigPlayerScreen {
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    /**
     * Resolution of the seek bar. Progress maps linearly onto the track's duration, so each step
     * is 1/10000 of the track.
     */
    private static final int SEEK_STEPS = 10000;
    /**
     * Every label goes through I18n.t with this class name as its scope, including the labels
     * built in refresh() and showMode().
     */
    private static String tr(String text) { return I18n.t("BigPlayerScreen", text); }

    private final Activity activity;
    private final PlaybackModel playback;
    private final Runnable onChooseTracks;
    private final SharedPreferences preferences;
    private final CountInDialog countIn;
    /**
     * Bound to the main looper, so the progress loop and the UI updates it makes always run on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinearLayout root;
    private final ImageView artwork;
    private final TextView queueLabel;
    private final TextView title;
    private final TextView artist;
    private final TextView status;
    private final LinearLayout play;
    private final ImageView playIcon;
    private final TextView playLabel;
    private final TextView previous;
    private final TextView next;
    private final SeekBar seek;
    private final TextView elapsed;
    private final TextView duration;
    private final TextView mode;
    private final TextView awake;
    private final TextView lock;
    private final TextView choose;
    /**
     * Id of the track whose cover is shown, so refresh() reloads the artwork only when the track
     * changes instead of on every tick.
     */
    private String artworkTrackId;
    /**
     * Track and position recorded when a count-in starts; refresh() compares the model against
     * them to cancel a count-in that no longer applies. A null track id means no count-in is
     * pending.
     */
    private String countInTrackId;
    private long countInPosition;
    /**
     * Set once by close() and never cleared, so a closed screen ignores later refresh(),
     * onHostStart and count-in callbacks.
     */
    private boolean closed;
    /**
     * Starts true because the host is assumed started when the screen is built; onHostStop clears
     * it and onHostStart sets it again.
     */
    private boolean hostActive = true;
    /**
     * True between touch start and touch stop on the seek bar; while set, refresh() leaves the
     * thumb and elapsed time alone so the user's drag is not overwritten.
     */
    private boolean dragging;
    /**
     * Cache of the state the play icon was last drawn for, so Ui.setIcon runs only when
     * playWhenReady or track presence changes; the initialized flag forces the first draw.
     */
    private boolean playIconInitialized;
    private boolean playIconWantsPlay;
    private boolean playIconHasTrack;
    private boolean locked;
    private boolean keepAwake;
    /**
     * Track that was current when the drag began; a seek is applied only if the same track is
     * still current when the drag ends.
     */
    private String seekTrackId;

    /**
     * Self-rescheduling poll: each run refreshes and re-posts itself 500 ms later. It stops
     * re-posting once the screen is closed, the host stops or the root is detached; schedule()
     * restarts it.
     */
    private final Runnable progress = new Runnable() { @Override public void run() {
        if (closed || !hostActive || !root.isAttachedToWindow()) return;
        refresh();
        handler.postDelayed(this, 500);
    }};

    BigPlayerScreen(Activity activity, PlaybackModel playback, Runnable onChooseTracks, Runnable onClose) {
        this.activity = activity;
        this.playback = playback;
        this.onChooseTracks = onChooseTracks;
        // The keep-awake choice is stored in private preferences so it survives new instances of
        // this screen; the toggle below writes it back.
        preferences = activity.getSharedPreferences("big_player", Activity.MODE_PRIVATE);
        keepAwake = preferences.getBoolean("keep_awake", false);
        countIn = new CountInDialog(activity);

        root = column();
        root.setBackgroundColor(0xFF0C1213);

        // Header
        LinearLayout header = row();
        header.setPadding(dp(12), dp(4), dp(16), dp(4));
        header.addView(Ui.action(activity, "‹", tr("关闭大按钮播放模式"), onClose),
                new LinearLayout.LayoutParams(dp(48), dp(52)));
        TextView heading = Ui.text(activity, tr("大按钮播放"), 22, 0xFFF4EDDB);
        Ui.bold(heading);
        header.addView(heading, new LinearLayout.LayoutParams(0, WRAP, 1));
        header.addView(Ui.text(activity, tr("专注聆听"), 13, 0xFFDEC18F),
                new LinearLayout.LayoutParams(WRAP, WRAP));
        root.addView(header, new LinearLayout.LayoutParams(MATCH, WRAP));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
        LinearLayout content = column();
        content.setPadding(dp(20), dp(12), dp(20), dp(28));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH, WRAP));

        // Current track: artwork next to queue position, title and artist.
        LinearLayout current = row();
        artwork = Ui.cover(activity, 0, 18);
        current.addView(artwork, new LinearLayout.LayoutParams(dp(108), dp(108)));
        LinearLayout textColumn = column();
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, WRAP, 1);
        textParams.leftMargin = dp(18);
        current.addView(textColumn, textParams);
        queueLabel = Ui.text(activity, tr("当前队列"), 12, 0xFFDEC18F);
        textColumn.addView(queueLabel);
        title = Ui.text(activity, tr("选择一首赞美诗"), 25, 0xFFF4EDDB);
        Ui.bold(title);
        title.setMaxLines(3);
        title.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(title, top(MATCH, WRAP, 8));
        artist = Ui.text(activity, "", 15, 0xFFA9B1A9);
        artist.setMaxLines(2);
        artist.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(artist, top(MATCH, WRAP, 7));
        content.addView(current, new LinearLayout.LayoutParams(MATCH, WRAP));

        // Reserved state row: turning state text on or off cannot shift controls.
        status = Ui.text(activity, "", 14, 0xFFA9B1A9);
        status.setGravity(Gravity.CENTER);
        status.setMinHeight(dp(42));
        status.setPadding(0, dp(10), 0, dp(8));
        // Polite live region so screen readers announce status changes such as buffering or errors
        // without interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status, new LinearLayout.LayoutParams(MATCH, WRAP));

        // Primary play/pause is dominant: wide and always occupies the same space.
        play = row();
        play.setGravity(Gravity.CENTER);
        Ui.ripple(play, 0xFFDEC18F, 24);
        playIcon = Ui.icon(activity, "play", 0xFF0C1213, 34);
        play.addView(playIcon, new LinearLayout.LayoutParams(dp(46), dp(46)));
        playLabel = Ui.text(activity, tr("播放"), 31, 0xFF0C1213);
        Ui.bold(playLabel);
        LinearLayout.LayoutParams playText = new LinearLayout.LayoutParams(WRAP, WRAP);
        playText.leftMargin = dp(12);
        play.addView(playLabel, playText);
        // Goes through togglePlayback, which checks the lock, so a locked screen ignores taps even
        // before refresh() greys the button out.
        Ui.clickable(play, this::togglePlayback);
        content.addView(play, new LinearLayout.LayoutParams(MATCH, dp(100)));

        // Previous/next is clearly secondary to the large play/pause control.
        LinearLayout transport = row();
        // Any pending count-in is cancelled before skipping, so it cannot start playback on the
        // new track.
        previous = button(tr("上一首"), tr("大按钮上一首"), () -> { cancelCountIn(); playback.previous(); refresh(); });
        next = button(tr("下一首"), tr("大按钮下一首"), () -> { cancelCountIn(); playback.next(); refresh(); });
        previous.setTextSize(24);
        next.setTextSize(24);
        LinearLayout.LayoutParams previousParams = new LinearLayout.LayoutParams(0, dp(84), 1);
        previousParams.rightMargin = dp(6);
        transport.addView(previous, previousParams);
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(0, dp(84), 1);
        nextParams.leftMargin = dp(6);
        transport.addView(next, nextParams);
        content.addView(transport, top(MATCH, WRAP, 12));

        // Seek bar with elapsed and total time.
        LinearLayout progressBlock = column();
        progressBlock.setPadding(0, dp(14), 0, 0);
        seek = new SeekBar(activity);
        seek.setMax(SEEK_STEPS);
        seek.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFDEC18F));
        seek.setThumbTintList(android.content.res.ColorStateList.valueOf(0xFFDEC18F));
        seek.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF2B3735));
        seek.setContentDescription(tr("大按钮播放进度"));
        progressBlock.addView(seek, new LinearLayout.LayoutParams(MATCH, dp(48)));
        LinearLayout times = row();
        elapsed = Ui.text(activity, "0:00", 16, 0xFFA9B1A9);
        duration = Ui.text(activity, "0:00", 16, 0xFFA9B1A9);
        duration.setGravity(Gravity.END);
        times.addView(elapsed, new LinearLayout.LayoutParams(0, WRAP, 1));
        times.addView(duration, new LinearLayout.LayoutParams(0, WRAP, 1));
        progressBlock.addView(times);
        content.addView(progressBlock);

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Only the elapsed text follows the drag; for example with a 180000 ms track and
                // progress 5000 it shows 5000 * 180000 / 10000 = 90000 ms, i.e. "1:30". The player
                // is not moved until the touch ends.
                if (fromUser && dragging) setTextIfChanged(elapsed, time(value * playback.durationMs() / SEEK_STEPS));
            }
            // Captures the track at drag start so a track change during the drag can be detected.
            @Override public void onStartTrackingTouch(SeekBar seekBar) { dragging = true; seekTrackId = playback.currentTrackId(); }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts progress back to milliseconds the same way as above. The seek is
                // dropped if the screen became locked or the track changed mid-drag, and dragging
                // is cleared before refresh() so the thumb snaps to the real position.
                if (!locked && TextUtils.equals(seekTrackId, playback.currentTrackId())) { cancelCountIn(); playback.seekTo(playback.durationMs() * seekBar.getProgress() / SEEK_STEPS); }
                dragging = false;
                refresh();
            }
        });

        mode = button(tr("播放模式"), tr("选择大按钮播放模式"), this::showMode);
        mode.setTextSize(18);
        content.addView(mode, top(MATCH, dp(60), 20));

        LinearLayout secondary = row();
        // Flips and persists the flag; refresh() then applies it to the window through
        // setKeepScreenOn.
        awake = button(tr("屏幕常亮：关"), tr("切换大按钮模式屏幕常亮"), () -> {
            keepAwake = !keepAwake; preferences.edit().putBoolean("keep_awake", keepAwake).apply(); refresh();
        });
        // A tap only locks; once locked, a tap shows a hint and a long press is required to
        // unlock. refresh() never disables this button, so it stays usable while everything else
        // is locked.
        lock = button(tr("锁定控件"), tr("锁定大按钮播放控件"), () -> {
            if (locked) {
                Toast.makeText(activity, tr("长按解锁按钮，恢复播放控件"), Toast.LENGTH_SHORT).show();
                return;
            }
            cancelCountIn();
            locked = true;
            refresh();
            Toast.makeText(activity, tr("播放控件已锁定，长按解锁按钮恢复"), Toast.LENGTH_SHORT).show();
        });
        // Returns false when unlocked so the long press is not consumed and falls through to
        // normal handling.
        lock.setOnLongClickListener(view -> {
            if (!locked) return false;
            locked = false; refresh();
            Toast.makeText(activity, tr("播放控件已解锁"), Toast.LENGTH_SHORT).show();
            return true;
        });
        LinearLayout.LayoutParams awakeParams = new LinearLayout.LayoutParams(0, dp(60), 1);
        awakeParams.rightMargin = dp(6);
        secondary.addView(awake, awakeParams);
        LinearLayout.LayoutParams lockParams = new LinearLayout.LayoutParams(0, dp(60), 1);
        lockParams.leftMargin = dp(6);
        secondary.addView(lock, lockParams);
        content.addView(secondary, top(MATCH, WRAP, 12));

        // Cancels any count-in before handing control to the track chooser callback.
        choose = Ui.action(activity, tr("选择歌曲"), tr("大按钮模式选择歌曲"), () -> { cancelCountIn(); onChooseTracks.run(); });
        choose.setTextSize(18);
        choose.setMinHeight(dp(60));
        content.addView(choose, top(MATCH, WRAP, 12));

        // Starts the poll when the view enters a window. Detaching stops it, drops keep-screen-on
        // and cancels the count-in, so a hidden screen neither polls nor starts playback.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { schedule(); }
            @Override public void onViewDetachedFromWindow(View view) { handler.removeCallbacks(progress); root.setKeepScreenOn(false); cancelCountIn(); }
        });
        // Initial pass so the freshly built widgets show the model's current state before the
        // first tick.
        refresh();
    }

    View view() { return root; }
    /**
     * Ignored after close(); otherwise restarts the refresh loop that onHostStop halted.
     */
    void onHostStart() { if (closed) return; hostActive = true; refresh(); schedule(); }
    void onHostStop() { hostActive = false; handler.removeCallbacks(progress); root.setKeepScreenOn(false); cancelCountIn(); }
    /**
     * Idempotent; after this the screen cannot be restarted, since onHostStart and schedule both
     * check closed.
     */
    void close() { if (closed) return; closed = true; hostActive = false; handler.removeCallbacks(progress); root.setKeepScreenOn(false); cancelCountIn(); }

    /**
     * Reads the model once per call and pushes the result into every widget. Each setter compares
     * first, so calling this every 500 ms only touches views whose state actually changed.
     */
    void refresh() {
        if (closed) return;
        String currentId = playback.currentTrackId();
        Track track = playback.queuedTrack(currentId);
        boolean hasTrack = track != null;
        boolean wantPlay = playback.playWhenReady();
        // A pending count-in is abandoned if the track changed, playback already started
        // elsewhere, or the position drifted by more than 350 ms; for example recorded 12000 ms
        // against a current 12400 ms differs by 400 and cancels it.
        if (countIn.isRunning() && (!TextUtils.equals(currentId, countInTrackId)
                || wantPlay || Math.abs(playback.positionMs() - countInPosition) > 350)) cancelCountIn();
        // A null drawable also forces a load, which covers the first pass when artworkTrackId and
        // currentId may both be null.
        if (!TextUtils.equals(artworkTrackId, currentId) || artwork.getDrawable() == null) {
            artworkTrackId = currentId;
            artwork.setImageDrawable(Ui.art(activity, Ui.artIndex(track)));
        }
        setTextIfChanged(this.title, hasTrack ? track.title : tr("选择一首赞美诗"));
        setTextIfChanged(this.artist, hasTrack ? track.artist : tr("从曲库选择歌曲，即可在这里播放"));
        List<String> queue = playback.editableQueueTrackIds();
        // Position is 1-based for display: a current id at index 2 of a 5-item queue shows 3 / 5.
        // If the current track is not in the queue, only the count is shown, and an empty queue
        // shows the waiting text.
        int queuePosition = currentId == null ? -1 : queue.indexOf(currentId);
        setTextIfChanged(queueLabel, queuePosition >= 0
                ? I18n.f("BigPlayerScreen", "当前队列  %1$d / %2$d", queuePosition + 1, queue.size())
                : (queue.isEmpty() ? tr("等待选曲") : I18n.f("BigPlayerScreen", "当前队列  %1$d 首", queue.size())));
        String error = playback.errorMessage();
        // Status priority is lock, then error message, then no track, then buffering while
        // playback is wanted, then playing or paused; the error colour is applied separately
        // below.
        if (locked) setTextIfChanged(status, tr("控件已锁定 · 长按下方解锁按钮恢复"));
        else if (!TextUtils.isEmpty(error)) setTextIfChanged(status, error);
        else if (!hasTrack) setTextIfChanged(status, tr("大字号 · 大按钮 · 轻松操作"));
        else if (playback.isBuffering() && wantPlay) setTextIfChanged(status, tr("正在缓冲，请稍候…"));
        else setTextIfChanged(status, tr(wantPlay ? "正在播放" : "已暂停"));
        setTextColorIfChanged(status, !TextUtils.isEmpty(error) ? 0xFFDEC18F : 0xFFA9B1A9);
        setTextIfChanged(playLabel, tr(hasTrack ? (wantPlay ? "暂停" : "播放") : "选择歌曲"));
        // Only wantPlay chooses the icon; the track flag is cached so the check also fires when a
        // track appears or disappears.
        if (!playIconInitialized || playIconWantsPlay != wantPlay || playIconHasTrack != hasTrack) {
            playIconInitialized = true;
            playIconWantsPlay = wantPlay;
            playIconHasTrack = hasTrack;
            Ui.setIcon(playIcon, wantPlay ? "pause" : "play", 0xFF0C1213, 34);
        }
        setDescriptionIfChanged(play, tr(hasTrack ? (wantPlay ? "大按钮暂停" : "大按钮播放") : "大按钮模式选择歌曲并播放"));
        // Lock is not passed to enabled() anywhere, which is what keeps unlock reachable. Next
        // also depends on canSkipToNext.
        enabled(play, !locked);
        enabled(previous, !locked && hasTrack);
        enabled(next, !locked && hasTrack && playback.canSkipToNext());
        enabled(mode, !locked && hasTrack);
        enabled(choose, !locked);
        enabled(awake, !locked);
        setTextIfChanged(mode, tr("播放模式 · ") + modeLabel());
        setTextIfChanged(awake, tr(keepAwake ? "屏幕常亮：开" : "屏幕常亮：关"));
        if (awake.isSelected() != keepAwake) awake.setSelected(keepAwake);
        setTextColorIfChanged(awake, keepAwake ? 0xFFDEC18F : 0xFFF4EDDB);
        setTextIfChanged(lock, tr(locked ? "长按解锁" : "锁定控件"));
        setTextColorIfChanged(lock, locked ? 0xFFDEC18F : 0xFFF4EDDB);
        setDescriptionIfChanged(lock, tr(locked ? "长按解锁大按钮播放控件" : "锁定大按钮播放控件"));
        // Screen stays on only while the user asked for it and the screen is actually visible to a
        // started host; detach, onHostStop and close also clear it directly.
        boolean shouldKeepOn = hostActive && keepAwake && root.isAttachedToWindow();
        if (root.getKeepScreenOn() != shouldKeepOn) root.setKeepScreenOn(shouldKeepOn);
        long total = playback.durationMs();
        boolean seekEnabled = !locked && hasTrack && total > 0;
        if (seek.isEnabled() != seekEnabled) seek.setEnabled(seekEnabled);
        setTextIfChanged(duration, time(total));
        // While dragging, the thumb and elapsed text belong to the user. The duration label and
        // enabled state still update.
        if (!dragging) {
            long position = playback.positionMs();
            // Scales position to 0..10000, clamped to the maximum: 45000 ms of 180000 ms gives
            // 45000 * 10000 / 180000 = 2500. With an unknown or zero duration the thumb rests at
            // 0.
            int progress = total > 0 ? (int) Math.min(SEEK_STEPS, position * SEEK_STEPS / total) : 0;
            if (seek.getProgress() != progress) seek.setProgress(progress);
            setTextIfChanged(elapsed, time(position));
        }
    }

    /**
     * With no current track the big button opens the chooser instead. Pausing is immediate, while
     * starting goes through the count-in.
     */
    private void togglePlayback() {
        if (locked || closed) return;
        if (playback.currentTrackId() == null) { onChooseTracks.run(); return; }
        if (playback.playWhenReady()) { cancelCountIn(); playback.togglePlayPause(); }
        else {
            cancelCountIn();
            String expectedTrack = playback.currentTrackId();
            long expectedPosition = playback.positionMs();
            countInTrackId = expectedTrack;
            countInPosition = expectedPosition;
            // The completion callback rechecks everything, because the screen may have been
            // closed, stopped or locked, or the track moved, during the count-in. It starts
            // playback only if still paused within 350 ms of the recorded position.
            countIn.start(tr("开始播放"), () -> {
                countInTrackId = null;
                if (!closed && hostActive && !locked && TextUtils.equals(expectedTrack, playback.currentTrackId())
                        && Math.abs(playback.positionMs() - expectedPosition) <= 350 && !playback.playWhenReady())
                    playback.togglePlayPause();
                refresh();
            });
        }
        refresh();
    }

    /**
     * Clearing the recorded track id marks no count-in pending, so refresh() stops comparing
     * against stale values.
     */
    private void cancelCountIn() { countInTrackId = null; countIn.cancel(); }

    private void showMode() {
        if (locked) return;
        String[] labels = {tr("列表循环"), tr("单曲循环"), tr("随机播放"), tr("播完停止")};
        // Repeat modes: 0 = off, 1 = one, 2 = all.
        int current = playback.isShuffleEnabled() ? 2 : playback.repeatMode() == 1 ? 1
                : playback.repeatMode() == 0 ? 3 : 0;
        // Dialog index mapping: shuffle on selects 2, repeat one selects 1, repeat off selects 3,
        // anything else selects 0.
        new AlertDialog.Builder(activity).setTitle(tr("播放模式")).setSingleChoiceItems(labels, current, (dialog, which) -> {
            // Shuffle is a toggle, so it is flipped only when its state differs from whether index
            // 2 was picked.
            if (playback.isShuffleEnabled() != (which == 2)) playback.toggleShuffle();
            // Index 1 needs repeat one, index 3 repeat off, and both 0 and 2 use repeat all.
            int target = which == 1 ? 1 : which == 3 ? 0 : 2;
            // Repeat can only be cycled, so it steps at most three times and stops as soon as the
            // model reports the target mode; the bound prevents an endless loop if the target is
            // never reached.
            for (int i = 0; i < 3 && playback.repeatMode() != target; i++) playback.cycleRepeat();
            dialog.dismiss(); refresh();
        }).setNegativeButton(tr("取消"), null).show();
    }

    /**
     * Same precedence as the dialog's initial selection: shuffle wins, then repeat one, then
     * repeat off, with repeat all as the fallback.
     */
    private String modeLabel() {
        if (playback.isShuffleEnabled()) return tr("随机播放");
        if (playback.repeatMode() == 1) return tr("单曲循环");
        if (playback.repeatMode() == 0) return tr("播完停止");
        return tr("列表循环");
    }

    /**
     * Removes any queued run first, so repeated attach or start events never leave two poll loops
     * running at once.
     */
    private void schedule() { handler.removeCallbacks(progress); if (!closed && hostActive && root.isAttachedToWindow()) handler.post(progress); }
    private TextView button(String label, String description, Runnable action) {
        TextView button = Ui.action(activity, label, description, action);
        button.setTextSize(16);
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        Ui.ripple(button, 0xFF182122, 18);
        return button;
    }
    /**
     * Disabled views are dimmed to 38% opacity as well as made non-interactive; both are set only
     * when they differ.
     */
    private static void enabled(View view, boolean enabled) {
        if (view.isEnabled() != enabled) view.setEnabled(enabled);
        float alpha = enabled ? 1f : .38f;
        if (view.getAlpha() != alpha) view.setAlpha(alpha);
    }

    /**
     * Skips setText when the text is unchanged, which avoids relayouts and repeated accessibility
     * events on every poll.
     */
    private static void setTextIfChanged(TextView view, CharSequence value) {
        if (!TextUtils.equals(view.getText(), value)) view.setText(value);
    }
    private static void setTextColorIfChanged(TextView view, int color) {
        if (view.getCurrentTextColor() != color) view.setTextColor(color);
    }
    private static void setDescriptionIfChanged(android.view.View view, CharSequence value) {
        if (!TextUtils.equals(view.getContentDescription(), value)) view.setContentDescription(value);
    }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private LinearLayout row() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }
    private LinearLayout.LayoutParams top(int width, int height, int topDp) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height); params.topMargin = dp(topDp); return params; }
    private int dp(float value) { return Ui.dp(activity, value); }
    /**
     * Formats as m:ss under an hour and h:mm:ss from an hour up: 65000 ms gives "1:05" and 3725000
     * ms gives "1:02:05".
     */
    private static String time(long milliseconds) {
        // Negative durations or positions clamp to 0 and display as "0:00".
        long seconds = Math.max(0, milliseconds / 1000);
        return seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
