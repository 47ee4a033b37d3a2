/*
 * Builds the expanded player entirely in code and keeps it in step with PlaybackModel. A root
 * FrameLayout stacks three full-size columns (now playing, queue, lyrics), and a rehearsal or
 * lyric-projection overlay can be added above them on demand. The constructor builds every view
 * once. After that the host calls refresh when playback or track state changes and updateProgress
 * for position ticks, and both copy model state into those views. The flags queueVisible and
 * lyricsVisible, plus non-null rehearsal and projection fields, decide which layer shows, and back
 * presses, pedal keys and host lifecycle calls go to the topmost layer. Starting playback can pass
 * through a count-in dialog, which is cancelled as soon as the track, position or play state
 * drifts from when it began.
 */
package com.prilevik.worship;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Full-height player, synced-lyrics projection and queue screen.
 */
final class PlayerScreen {
    /**
     * Listed in ascending order for selectSpeed. The current speed is matched against these with a
     * 0.001 tolerance, so a speed not in this list leaves no choice checked in the dialog.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 0.9f, 1f, 1.1f, 1.25f, 1.5f, 2f};

    /**
     * Host callbacks, so this screen never queries favourites or the catalogue itself. Every
     * caller here treats a null from TrackLookup.find as a missing track.
     */
    interface FavoriteState { boolean contains(Track track); }
    interface TrackLookup { Track find(String mediaId); }
    interface TrackSelection { void apply(Track track); }

    /**
     * Translucent ripple background for buttons that sit over the cover artwork, so they stay
     * readable on any image.
     */
    private static final int COVER_BUTTON = 0xB21A2120;
    private static final int QUEUE_ACCENT = 0xFF352E22;
    private static final int QUEUE_HIGHLIGHT = 0xFF25302A;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Seek bar resolution: progress always runs 0..10,000 whatever the track length. For a 240,000
     * ms track one step is 24 ms, so the key increment of 100 steps moves 2.4 s.
     */
    private static final int SEEK_STEPS = 10_000;

    private final Context context;
    private final FrameLayout root;
    private final LinearLayout nowPlaying;
    private final LinearLayout queueScreen;
    private final LinearLayout lyricsScreen;
    private final PlaybackModel playback;
    private final TrackSelection onQueueSelection;
    private final TrackLookup lookup;
    private final FavoriteState isFavorite;
    private final TrackSelection onFavorite;
    private final PracticeResources practiceResources;
    private final TrackSelection onVersionSelection;
    private final TrackSelection onAddToSetlist;
    private final TrackSelection onLyricTiming;
    /**
     * Set later through setTools and setChordOpener and may still be null when clicked, so each
     * use checks for null first.
     */
    private Runnable openBigPlayer;
    private Runnable openMetronome;
    private Runnable openChords;
    /**
     * Created only when the context is an Activity. While null, the play button toggles playback
     * at once with no count-in.
     */
    private CountInDialog countIn;
    /**
     * Snapshot of the track id and position at count-in start, compared by validateCountIn. A null
     * id also means no count-in is pending.
     */
    private String countInTrackId;
    private long countInPosition;

    private ImageView artwork;
    private TextView collection;
    private TextView title;
    private TextView alternateTitle;
    private TextView artist;
    private IconButton favorite;
    private TextView addToSetlist;
    private SeekBar seek;
    private TextView buffering;
    private TextView elapsed;
    private TextView duration;
    private IconButton shuffle;
    private IconButton previous;
    private IconButton play;
    private IconButton lyricsPlayback;
    private IconButton next;
    private IconButton repeat;
    private TextView error;
    private TextView sourceLabel;
    private TextView licenseLabel;
    private View sourceLink;
    private View licenseLink;
    private LinearLayout practiceLinks;
    private LinearLayout practiceTools;
    private TextView lyricsButton;
    private TextView scoreButton;
    private TextView rehearsalButton;
    private TextView projectionButton;
    private TextView recordingButton;
    private TextView timingButton;
    private TextView countInSettings;
    private TextView sleepButton;
    private VersionSelector playerVersions;
    private TextView speedButton;
    private TextView pitchButton;
    private TextView segmentTitle;
    private TextView segmentStart;
    private TextView segmentEnd;
    private TextView segmentClear;

    private LyricsView lyricsScroll;
    private RehearsalScreen rehearsal;
    private LyricProjection projection;
    private PracticeRecorder recorder;
    private TextView lyricsTitle;
    private VersionSelector lyricsVersions;
    private TextView originalLyricsLink;
    private TextView lyricsProjectionButton;
    private TextView lyricsRehearsalButton;
    private TextView lyricsAttribution;
    private LinearLayout sourceLinks;
    private TextView queueCount;
    private TextView queueSummary;
    private ListView queueList;
    private QueueAdapter queueAdapter;

    private Track track;
    private PracticeResources.Entry practice;
    /**
     * Media id whose artwork is currently shown, so refresh reloads the cover only when the track
     * changes.
     */
    private String artworkTrackId;
    private boolean queueVisible;
    private boolean lyricsVisible;
    /**
     * Starts true because the screen is normally built while the host is visible; onHostStop and
     * onHostStart flip it.
     */
    private boolean foreground = true;
    /**
     * True while a finger drags the seek bar. updateProgress then stops overwriting the thumb and
     * elapsed label.
     */
    private boolean draggingSeek;
    /**
     * Track id captured when a drag starts, so the final seek is dropped if the track changed
     * mid-drag.
     */
    private String seekTrackId;

    /**
     * Every user-visible string goes through I18n with this screen's name as the lookup scope.
     */
    private static String tr(String text) {
        return I18n.t("PlayerScreen", text);
    }

    /**
     * Fields are stored first, then the root and its three columns are created, because
     * buildPlayer, buildQueue and buildLyrics add views into them. refresh runs last because it
     * writes into view fields that those builders assign; calling it earlier would dereference
     * nulls.
     */
    PlayerScreen(Context context,
                 PlaybackModel playback,
                 TrackSelection onQueueSelection,
                 Runnable onCollapse,
                 TrackLookup lookup,
                 FavoriteState isFavorite,
                 TrackSelection onFavorite,
                 PracticeResources practiceResources,
                 TrackSelection onVersionSelect,
                 TrackSelection onAddToSetlist,
                 TrackSelection onLyricTiming) {
        this.context = context;
        this.playback = playback;
        this.onQueueSelection = onQueueSelection;
        this.lookup = lookup;
        this.isFavorite = isFavorite;
        this.onFavorite = onFavorite;
        this.practiceResources = practiceResources;
        this.onVersionSelection = onVersionSelect;
        this.onAddToSetlist = onAddToSetlist;
        this.onLyricTiming = onLyricTiming;
        if (context instanceof Activity) {
            // The dialog needs an Activity. Other contexts leave countIn null, and togglePlayback
            // then skips the count-in path.
            countIn = new CountInDialog((Activity) context);
        }

        root = new FrameLayout(context);
        root.setBackgroundColor(0xFF0C1213);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { }
            // Leaving the window closes any overlay and the recorder and cancels a pending
            // count-in, so no dialog or playback start fires against a detached screen.
            @Override public void onViewDetachedFromWindow(View view) {
                if (rehearsal != null) rehearsal.close();
                if (projection != null) projection.close();
                if (recorder != null) recorder.close();
                cancelCountIn();
            }
        });
        nowPlaying = column();
        queueScreen = column();
        lyricsScreen = column();
        // Child order sets drawing order in the FrameLayout: the lyrics column is added last, so
        // it draws above the queue if both flags are ever set.
        root.addView(nowPlaying, new FrameLayout.LayoutParams(MATCH, MATCH));
        root.addView(queueScreen, new FrameLayout.LayoutParams(MATCH, MATCH));
        root.addView(lyricsScreen, new FrameLayout.LayoutParams(MATCH, MATCH));
        queueScreen.setVisibility(View.GONE);
        lyricsScreen.setVisibility(View.GONE);

        buildPlayer(onCollapse);
        buildQueue();
        buildLyrics();
        refresh();
    }

    View view() { return root; }

    /**
     * Only the two panel flags are saved. Rehearsal, projection and recorder sessions are not
     * restored.
     */
    Bundle saveUiState() {
        Bundle state = new Bundle();
        state.putBoolean("queueVisible", queueVisible);
        state.putBoolean("lyricsVisible", lyricsVisible);
        return state;
    }

    void restoreUiState(Bundle state) {
        if (state == null) return;
        // Each show call recomputes nowPlaying visibility from both flags, so after the second
        // call the three columns agree with the restored pair whatever the order.
        showQueue(state.getBoolean("queueVisible", false));
        showLyrics(state.getBoolean("lyricsVisible", false));
    }

    void setTools(Runnable bigPlayer, Runnable metronome) {
        openBigPlayer = bigPlayer;
        openMetronome = metronome;
    }

    void setChordOpener(Runnable chords) {
        openChords = chords;
    }

    /**
     * Pedal keys are taken only while the host is started and its window has focus. An open
     * rehearsal gets the raw event first. Otherwise a projection or visible lyrics must exist.
     * Keys that the pedal settings mark as ignored return true so they are swallowed. A direction
     * of 0 returns false so the host can still handle the key. Projection wins over the lyrics
     * list when both are present.
     */
    boolean handlePedal(KeyEvent event) {
        if (!foreground
                || !(context instanceof Activity)
                || !((Activity) context).hasWindowFocus()) return false;
        if (rehearsal != null) {
            return rehearsal.handlePedal(event);
        }
        if (projection == null && !lyricsVisible) return false;
        Activity activity = (Activity) context;
        if (!PedalSettings.isTurnKey(activity, event)) return false;
        if (PedalSettings.consumeIgnored(activity, event)) return true;
        int direction = PedalSettings.direction(activity, event);
        if (direction == 0) return false;
        if (projection != null) return projection.turnPedal(direction);
        return lyricsScroll.pageBy(direction);
    }

    /**
     * Reloads the count-in label because RhythmSettings may have changed while the host was
     * stopped, then forwards the start to any open rehearsal and recorder.
     */
    void onHostStart() {
        foreground = true;
        refreshCountIn();
        if (rehearsal != null) rehearsal.onHostStart();
        if (recorder != null) recorder.onHostStart();
    }

    /**
     * Cancels the count-in so its completion callback cannot start playback while the host is in
     * the background; that callback also checks foreground.
     */
    void onHostStop() {
        foreground = false;
        cancelCountIn();
        if (rehearsal != null) rehearsal.onHostStop();
        if (recorder != null) recorder.onHostStop();
    }

    /**
     * Only the recorder asks for permissions, so results go nowhere when none is open.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        if (recorder != null) {
            recorder.onRequestPermissionsResult(requestCode, permissions, grants);
        }
    }

    /**
     * Back closes layers from the top down: projection, rehearsal, lyrics, then queue. Returning
     * false lets the host collapse or leave the player.
     */
    boolean handleBack() {
        if (projection != null) {
            closeProjection();
            return true;
        }
        if (rehearsal != null) {
            closeRehearsal();
            return true;
        }
        if (lyricsVisible) {
            showLyrics(false);
            return true;
        }
        if (queueVisible) {
            showQueue(false);
            return true;
        }
        return false;
    }

    void update() {
        refresh();
    }

    void refresh() {
        String mediaId = playback.currentTrackId();
        // Runs before the current track is resolved, so a count-in started for the previous track
        // is cancelled before the views show the new one.
        validateCountIn();
        // A null id or a failed lookup both leave track null, and every later step treats that as
        // the empty placeholder state.
        track = mediaId == null ? null : lookup.find(mediaId);
        title.setText(track == null ? tr("选择一首赞美诗") : track.title);
        String collectionName = track == null ? "" : track.collection;
        collection.setText(Track.label(collectionName));
        collection.setVisibility(TextUtils.isEmpty(collectionName) ? View.GONE : View.VISIBLE);
        String alternateText = track == null ? "" : track.titleAlt;
        // The alternate title is blanked, and so hidden, when it merely repeats the main title.
        if (track != null && TextUtils.equals(alternateText, track.title)) {
            alternateText = "";
        }
        alternateTitle.setText(alternateText);
        alternateTitle.setVisibility(TextUtils.isEmpty(alternateText) ? View.GONE : View.VISIBLE);
        artist.setText(track == null ? "" : track.artist);
        // The cover is rebuilt only when the media id changes or no drawable is set yet, so
        // frequent refreshes do not replace the image each time. A null track still gets an
        // artwork index.
        if (!TextUtils.equals(artworkTrackId, mediaId) || artwork.getDrawable() == null) {
            artworkTrackId = mediaId;
            artwork.setImageDrawable(Ui.art(context, Ui.artIndex(track)));
        }

        boolean hasTrack = track != null;
        boolean favoriteState = hasTrack && isFavorite.contains(track);
        favorite.setIcon(favoriteState ? Icon.HEART_FILLED : Icon.HEART);
        favorite.setActive(favoriteState);
        favorite.setEnabled(hasTrack);
        favorite.setContentDescription(tr(favoriteState ? "取消收藏" : "收藏这首诗歌"));
        addToSetlist.setEnabled(hasTrack);
        play.setEnabled(hasTrack);
        previous.setEnabled(hasTrack);
        shuffle.setEnabled(hasTrack);
        repeat.setEnabled(hasTrack);
        boolean playing = playback.playWhenReady();
        play.setIcon(playing ? Icon.PAUSE : Icon.PLAY);
        play.setContentDescription(playing ? tr("暂停") : tr("播放"));
        lyricsPlayback.setEnabled(hasTrack);
        lyricsPlayback.setIcon(playing ? Icon.PAUSE : Icon.PLAY);
        lyricsPlayback.setContentDescription(playing ? tr("暂停") : tr("播放"));
        // INVISIBLE rather than GONE keeps this weighted middle cell in the time row, so the
        // duration label stays pinned to the right edge.
        buffering.setVisibility(playback.isBuffering() && playing ? View.VISIBLE : View.INVISIBLE);

        boolean shuffleOn = playback.isShuffleEnabled();
        shuffle.setActive(shuffleOn);
        shuffle.setContentDescription(tr(shuffleOn ? "随机播放已开启，点击关闭" : "随机播放已关闭，点击开启"));
        // Repeat modes: 0 off, 1 single track, 2 whole list.
        int repeatMode = playback.repeatMode();
        // Any mode other than 0 lights the button; mode 1 alone swaps to the single-track icon.
        repeat.setActive(repeatMode != 0);
        repeat.setIcon(repeatMode == 1 ? Icon.REPEAT_ONE : Icon.REPEAT);
        repeat.setContentDescription(repeatMode == 1 ? tr("单曲循环，点击切换循环模式")
                : repeatMode == 2 ? tr("列表循环，点击切换循环模式") : tr("循环已关闭，点击切换循环模式"));

        String message = playback.errorMessage();
        error.setText(message);
        error.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);

        sourceLinks.setVisibility(hasTrack ? View.VISIBLE : View.GONE);
        if (hasTrack) {
            Uri source = Uri.parse(track.sourceUrl);
            String sourceValue = source.getHost();
            if (sourceValue != null && sourceValue.startsWith("www.")) {
                sourceValue = sourceValue.substring(4);
            }
            sourceLabel.setText(track.local ? tr("手机本地文件") : sourceValue);
            licenseLabel.setText(Track.label(track.license));
            sourceLink.setEnabled(isWebUrl(track.sourceUrl));
            licenseLink.setEnabled(isWebUrl(track.licenseUrl));
        }

        // The count comes from the editable queue. The list itself is re-bound only while the
        // queue panel is visible, and showQueue renders it fresh when opened.
        List<String> queue = playback.editableQueueTrackIds();
        next.setEnabled(hasTrack && playback.canSkipToNext());
        String queueText = I18n.f("PlayerScreen", "%1$d 首", queue.size());
        queueCount.setText(queueText + tr(shuffleOn ? " · 随机播放，按队列顺序显示" : " · 顺序播放"));
        queueSummary.setText(queueText);
        if (queueVisible) renderQueue(queue, mediaId);
        refreshSegmentTools(hasTrack);
        recordingButton.setEnabled(hasTrack);
        refreshSleepTimer();
        refreshCountIn();
        refreshPractice();
        // Open overlays receive the new track and practice entry after refreshPractice has updated
        // the practice field.
        if (rehearsal != null) rehearsal.update(track, practice);
        if (projection != null) projection.showSong(track, practice);
        // Last step, so position, seek state and lyric following use the track resolved above.
        updateProgress();
    }

    /**
     * Called on every position tick. An open rehearsal takes the position and nothing else
     * updates. While the queue covers the player the seek row is skipped; showQueue(false) and
     * closeRehearsal call this again to catch up. The seek bar is enabled only when the duration
     * is positive and a track is resolved.
     */
    void updateProgress() {
        validateCountIn();
        refreshSleepTimer();
        if (rehearsal != null) {
            rehearsal.updatePosition(playback.positionMs());
            return;
        }
        if (queueVisible) return;
        long durationMs = playback.durationMs();
        boolean known = durationMs > 0 && track != null;
        seek.setEnabled(known);
        duration.setText(timeLabel(durationMs));
        // During a drag the thumb and elapsed label show the user's choice instead of the live
        // position.
        if (draggingSeek) return;
        long positionMs = Math.max(0L, playback.positionMs());
        // Maps position to 0..10,000 steps, clamped at the end: 90,000 ms of 180,000 ms gives
        // 5,000. A position past the duration stays at 10,000, and an unknown duration gives 0.
        int progress = known ? (int) Math.min(SEEK_STEPS, positionMs * SEEK_STEPS / durationMs) : 0;
        seek.setProgress(progress);
        elapsed.setText(timeLabel(positionMs));
        // Scrolls the lyrics to the line for the current position only while that panel is shown.
        if (lyricsVisible) lyricsScroll.follow(positionMs);
    }

    /**
     * The now-playing column holds a single scroll view. Inside it the cover stage comes first,
     * then a padded body whose sections are added in visual order: transport, practice links,
     * segment loop, listening tools, track links.
     */
    private void buildPlayer(Runnable onCollapse) {
        ScrollView scroll = scrollView();
        nowPlaying.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
        LinearLayout page = column();
        scroll.addView(page, new FrameLayout.LayoutParams(MATCH, WRAP));
        page.addView(buildCoverStage(onCollapse), new LinearLayout.LayoutParams(MATCH, WRAP));

        LinearLayout body = column();
        body.setPadding(dp(24), 0, dp(24), dp(28));
        page.addView(body, new LinearLayout.LayoutParams(MATCH, WRAP));
        buildTransport(body);
        buildPracticeTools(body);
        buildSegmentTools(body);
        buildListeningTools(body);
        buildTrackLinks(body);
    }

    private void buildListeningTools(LinearLayout parent) {
        LinearLayout recordRow = row();
        recordRow.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 16, context));
        // Each tap replaces any open recorder with a new one bound to the current track and
        // practice entry. Nothing happens without a track or an Activity.
        recordingButton = practiceButton(tr("练唱录音"), () -> {
            if (track == null || !(context instanceof Activity)) return;
            if (recorder != null) recorder.close();
            recorder = new PracticeRecorder((Activity) context, playback, track,
                    practice, lookup, onVersionSelection);
            recorder.show();
        });
        sleepButton = practiceButton(tr("睡眠定时"), this::showSleepTimer);
        recordRow.addView(recordingButton, new LinearLayout.LayoutParams(0, dp(50), 1));
        recordRow.addView(sleepButton, new LinearLayout.LayoutParams(0, dp(50), 1));
        parent.addView(recordRow, marginTop(MATCH, WRAP, 13));

        LinearLayout groupTools = row();
        groupTools.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 16, context));
        // Leaving for another tool cancels a pending count-in first, so playback cannot start
        // behind the new screen.
        TextView bigPlayerButton = practiceButton(tr("大按钮播放模式"), () -> {
            cancelCountIn();
            if (openBigPlayer != null) openBigPlayer.run();
        });
        bigPlayerButton.setContentDescription(tr("大按钮播放模式"));
        TextView metronomeButton = practiceButton(tr("节拍器与预备拍"), () -> {
            cancelCountIn();
            if (openMetronome != null) openMetronome.run();
        });
        metronomeButton.setContentDescription(tr("节拍器与预备拍"));
        groupTools.addView(bigPlayerButton, new LinearLayout.LayoutParams(0, dp(52), 1));
        groupTools.addView(metronomeButton, new LinearLayout.LayoutParams(0, dp(52), 1));
        parent.addView(groupTools, marginTop(MATCH, WRAP, 9));

        TextView chordButton = practiceButton(tr("和弦谱与变调夹"), () -> {
            cancelCountIn();
            if (openChords != null) openChords.run();
        });
        chordButton.setContentDescription(tr("打开歌曲和弦谱与变调夹"));
        parent.addView(chordButton, marginTop(MATCH, dp(48), 4));
        // Opens the rhythm settings editor with refreshCountIn as its callback, so the label
        // reflects the edited bars and summary.
        countInSettings = practiceButton(tr("预备拍设置"), () -> {
            cancelCountIn();
            if (context instanceof Activity) {
                RhythmSettings.edit((Activity) context, this::refreshCountIn);
            }
        });
        countInSettings.setContentDescription(tr("播放与录音预备拍设置"));
        parent.addView(countInSettings, marginTop(MATCH, dp(48), 4));
    }

    /**
     * Returns early if called before buildListeningTools has created the button. Zero bars shows
     * the off label; otherwise the label shows the bar count and the settings summary.
     */
    private void refreshCountIn() {
        if (countInSettings == null) return;
        RhythmSettings settings = RhythmSettings.load(context);
        countInSettings.setText(settings.countInBars == 0
                ? tr("预备拍设置 · 关闭")
                : I18n.f("PlayerScreen", "预备拍 %1$d 小节 · %2$s",
                settings.countInBars, settings.summary()));
    }

    /**
     * Clearing the id also clears the pending marker that validateCountIn and the completion
     * callback compare against.
     */
    private void cancelCountIn() {
        if (countIn != null) countIn.cancel();
        countInTrackId = null;
    }

    /**
     * A running count-in is cancelled when the current track changes, when playback starts by
     * another route, or when the position moves more than 350 ms from the snapshot. Example: a
     * count-in begun at 12,000 ms is cancelled by a seek to 12,500 ms, but small reporting jitter
     * is tolerated.
     */
    private void validateCountIn() {
        if (countIn == null || !countIn.isRunning()) return;
        if (!TextUtils.equals(countInTrackId, playback.currentTrackId())
                || playback.playWhenReady()
                || Math.abs(playback.positionMs() - countInPosition) > 350) {
            cancelCountIn();
        }
    }

    /**
     * A tap during a count-in aborts it. When already playing, or when there is no count-in
     * dialog, the tap toggles play or pause directly. Otherwise the count-in starts from a paused
     * state and snapshots the track and position first.
     */
    private void togglePlayback() {
        if (countIn != null && countIn.isRunning()) {
            cancelCountIn();
            return;
        }
        if (playback.playWhenReady() || countIn == null) {
            playback.togglePlayPause();
            return;
        }
        String id = playback.currentTrackId();
        if (!foreground || id == null) return;
        countInTrackId = id;
        countInPosition = playback.positionMs();
        // The completion callback checks everything again: it plays only if the screen is still in
        // the foreground and attached, the same track is current, and it is still paused. A change
        // during the count-in therefore never starts the wrong song.
        countIn.start(tr("开始播放"), () -> {
            countInTrackId = null;
            if (foreground && root.isAttachedToWindow()
                    && TextUtils.equals(id, playback.currentTrackId())
                    && !playback.playWhenReady()) {
                playback.togglePlayPause();
            }
        });
    }

    /**
     * Items 0 to 2 map to 15, 30 and 60 minutes, item 3 stops after the current song, and item 4
     * cancels. The dismiss button changes nothing.
     */
    private void showSleepTimer() {
        String[] labels = {tr("15 分钟"), tr("30 分钟"), tr("60 分钟"),
                tr("播完当前歌曲"), tr("取消定时")};
        new AlertDialog.Builder(context)
                .setTitle(tr("睡眠定时"))
                .setItems(labels, (dialog, option) -> {
                    if (option < 3) {
                        playback.setSleepTimerMinutes(new int[]{15, 30, 60}[option]);
                    } else if (option == 3) {
                        playback.sleepAfterCurrent();
                    } else {
                        playback.cancelSleepTimer();
                    }
                    refreshSleepTimer();
                })
                .setNegativeButton(tr("关闭"), null)
                .show();
    }

    /**
     * Stop-after-current takes precedence over a timed deadline in the label. A positive deadline
     * shows the remaining time formatted by timeLabel. Called from updateProgress, so the
     * countdown moves with position ticks.
     */
    private void refreshSleepTimer() {
        if (sleepButton == null) return;
        String text = tr("睡眠定时");
        if (playback.sleepsAfterCurrent()) {
            text = tr("播完本首停止");
        } else if (playback.sleepDeadlineMs() > 0L) {
            text = tr("定时 ") + timeLabel(playback.sleepRemainingMs());
        }
        sleepButton.setText(text);
        boolean active = playback.sleepsAfterCurrent()
                || playback.sleepDeadlineMs() > 0L;
        sleepButton.setContentDescription(tr("睡眠定时，")
                + (active ? text : tr("未开启")));
    }

    /**
     * Layers, bottom to top: the cropped artwork, a vertical gradient that darkens the top and
     * bottom so the white toolbar and titles stay legible, the toolbar pinned to the top, and the
     * title block with the favourite button pinned to the bottom.
     */
    private View buildCoverStage(Runnable onCollapse) {
        CoverStage artworkStage = new CoverStage(context);
        artwork = new ImageView(context);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artwork.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        artworkStage.addView(artwork, new FrameLayout.LayoutParams(MATCH, MATCH));

        View shade = new View(context);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xCD0C1213, 0x1A0C1213, 0x000C1213, 0xA80C1213, 0xFF0C1213}));
        artworkStage.addView(shade, new FrameLayout.LayoutParams(MATCH, MATCH));
        artworkStage.addView(toolbar(onCollapse), new FrameLayout.LayoutParams(MATCH, dp(58), Gravity.TOP));

        LinearLayout titleRow = row();
        titleRow.setGravity(Gravity.BOTTOM);
        titleRow.setPadding(dp(24), 0, dp(24), dp(13));
        LinearLayout texts = column();
        collection = text("", 12, 0xFFDEC18F);
        collection.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        collection.setLetterSpacing(0.08f);
        collection.setMaxLines(1);
        collection.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(collection);
        title = text("", 36, 0xFFF4EDDB);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setShadowLayer(dp(8), 0, dp(2), 0xB5000000);
        texts.addView(title, marginTop(MATCH, WRAP, 5));
        alternateTitle = text("", 13, 0xFFF4EDDB);
        alternateTitle.setMaxLines(1);
        alternateTitle.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(alternateTitle, marginTop(MATCH, WRAP, 5));
        artist = text("", 14, 0xFFA9B1A9);
        artist.setMaxLines(1);
        artist.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(artist, marginTop(MATCH, WRAP, 6));
        titleRow.addView(texts, new LinearLayout.LayoutParams(0, WRAP, 1));

        // The heart is active and filled only when the host's FavoriteState reports the track.
        // Refresh redraws it after the host's onFavorite callback changes that state.
        favorite = icon(Icon.HEART, tr("收藏这首诗歌"), false, () -> {
            if (track != null) onFavorite.apply(track);
        });
        Ui.ripple(favorite, COVER_BUTTON, 24);
        LinearLayout.LayoutParams favoriteParams = square(48);
        favoriteParams.setMarginStart(dp(10));
        titleRow.addView(favorite, favoriteParams);
        artworkStage.addView(titleRow, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM));
        return artworkStage;
    }

    /**
     * Seek bar with a custom thin track. The background and progress layers must carry the
     * android.R.id.background and progress ids, or SeekBar cannot find the ClipDrawable whose
     * level it sets to reveal the filled part.
     */
    private void buildTransport(LinearLayout body) {
        seek = new SeekBar(context);
        seek.setMax(SEEK_STEPS);
        seek.setKeyProgressIncrement(100);
        LayerDrawable seekTrack = new LayerDrawable(new Drawable[]{
                Ui.rounded(0xFF2B3735, 2, context),
                new ClipDrawable(Ui.rounded(0xFFDEC18F, 2, context), Gravity.LEFT, ClipDrawable.HORIZONTAL)});
        seekTrack.setId(0, android.R.id.background);
        seekTrack.setId(1, android.R.id.progress);
        for (int i = 0; i < seekTrack.getNumberOfLayers(); i++) {
            seekTrack.setLayerHeight(i, dp(3));
            seekTrack.setLayerGravity(i, Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
        }
        seek.setProgressDrawable(seekTrack);
        GradientDrawable thumb = Ui.rounded(0xFFDEC18F, 8, context);
        thumb.setSize(dp(11), dp(11));
        seek.setThumb(thumb);
        // An offset of half the 11 dp thumb lets the thumb centre reach both ends of the track,
        // matched by the 5 dp side padding.
        seek.setThumbOffset(dp(5));
        seek.setSplitTrack(false);
        seek.setPadding(dp(5), 0, dp(5), 0);
        seek.setContentDescription(tr("播放进度"));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // User changes update the elapsed label at once. A touch drag defers seeking to
            // onStopTrackingTouch. Key or accessibility adjustments, which arrive without a drag,
            // seek immediately.
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                long target = seekPosition(seekBar);
                elapsed.setText(timeLabel(target));
                if (!draggingSeek) playback.seekTo(target);
            }

            // Touching the bar aborts any count-in and records which track the drag belongs to.
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                cancelCountIn();
                draggingSeek = true;
                seekTrackId = playback.currentTrackId();
            }

            // The final seek applies only if the same track is still current, so a track change
            // during the drag does not jump the new track to the old fraction.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                draggingSeek = false;
                if (TextUtils.equals(seekTrackId, playback.currentTrackId())) {
                    playback.seekTo(seekPosition(seekBar));
                }
                seekTrackId = null;
            }
        });
        body.addView(seek, new LinearLayout.LayoutParams(MATCH, dp(40)));

        LinearLayout timeRow = row();
        elapsed = text("0:00", 12, 0xFFA9B1A9);
        elapsed.setFontFeatureSettings("tnum");
        timeRow.addView(elapsed);
        buffering = text(tr("正在缓冲"), 12, 0xFFDEC18F);
        buffering.setGravity(Gravity.CENTER);
        timeRow.addView(buffering, new LinearLayout.LayoutParams(0, WRAP, 1));
        duration = text("0:00", 12, 0xFFA9B1A9);
        duration.setFontFeatureSettings("tnum");
        timeRow.addView(duration);
        body.addView(timeRow);

        // Shuffle and repeat call the model directly. Previous and next first cancel a count-in so
        // it cannot start the track that replaced it.
        LinearLayout controls = row();
        controls.setGravity(Gravity.CENTER);
        shuffle = icon(Icon.SHUFFLE, tr("随机播放"), false, playback::toggleShuffle);
        previous = icon(Icon.PREVIOUS, tr("上一首"), false, () -> {
            cancelCountIn();
            playback.previous();
        });
        play = icon(Icon.PLAY, tr("播放"), true, this::togglePlayback);
        next = icon(Icon.NEXT, tr("下一首"), false, () -> {
            cancelCountIn();
            playback.next();
        });
        repeat = icon(Icon.REPEAT, tr("循环模式"), false, playback::cycleRepeat);
        controls.addView(shuffle, new LinearLayout.LayoutParams(0, dp(48), 1));
        controls.addView(previous, new LinearLayout.LayoutParams(0, dp(48), 1));
        controls.addView(play, square(72));
        controls.addView(next, new LinearLayout.LayoutParams(0, dp(48), 1));
        controls.addView(repeat, new LinearLayout.LayoutParams(0, dp(48), 1));
        body.addView(controls, marginTop(MATCH, WRAP, 19));

        error = text("", 13, 0xFFDEC18F);
        error.setGravity(Gravity.CENTER);
        // Polite live region, so screen readers announce a new playback error without moving
        // focus.
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(error, marginTop(MATCH, WRAP, 13));
    }

    /**
     * Version pair plus a row of practice links. refreshPractice shows or hides each link and the
     * whole card per track.
     */
    private void buildPracticeTools(LinearLayout body) {
        practiceTools = column();
        practiceTools.setPadding(dp(8), dp(7), dp(8), dp(7));
        practiceTools.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 18, context));

        playerVersions = new VersionSelector();
        practiceTools.addView(playerVersions.view);

        practiceLinks = row();
        // Opens the in-app lyrics panel when the entry has lines, otherwise the entry's external
        // lyrics URL, which openUrl ignores unless it is https.
        lyricsButton = practiceButton(tr("歌词"), () -> {
            if (hasLyrics()) showLyrics(true);
            else if (practice != null) openUrl(practice.lyricsUrl);
        });
        // A local score file opens the rehearsal in sheet mode, otherwise the score URL opens in a
        // browser.
        scoreButton = practiceButton(tr("歌谱"), () -> {
            if (practice == null) return;
            if (practice.scoreFile != null) openRehearsal(true);
            else openUrl(practice.scoreUrl);
        });
        // Rehearsal falls back to sheet mode when there are no in-app lyric lines to follow.
        rehearsalButton = practiceButton(tr("排练模式"), () -> openRehearsal(!hasLyrics()));
        projectionButton = practiceButton(tr("歌词投影"), this::showLyricProjection);
        practiceLinks.addView(lyricsButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        practiceLinks.addView(scoreButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        practiceLinks.addView(rehearsalButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        practiceLinks.addView(projectionButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        practiceTools.addView(practiceLinks, new LinearLayout.LayoutParams(MATCH, WRAP));
        body.addView(practiceTools, marginTop(MATCH, WRAP, 14));
    }

    /**
     * Speed, pitch and the A/B loop markers. refreshSegmentTools sets their labels and enabled
     * states from the model on every refresh.
     */
    private void buildSegmentTools(LinearLayout body) {
        LinearLayout group = column();
        group.setPadding(dp(8), dp(4), dp(8), dp(6));
        group.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 18, context));

        LinearLayout controls = row();
        segmentTitle = text(tr("段落循环"), 14, 0xFFF4EDDB);
        segmentTitle.setPadding(dp(9), 0, 0, 0);
        controls.addView(segmentTitle, new LinearLayout.LayoutParams(0, WRAP, 1));

        speedButton = practiceButton(tr("倍速 1×"), this::selectSpeed);
        speedButton.setPadding(dp(12), 0, dp(12), 0);
        controls.addView(speedButton, new LinearLayout.LayoutParams(WRAP, dp(48)));
        pitchButton = practiceButton(tr("升降调 0"), this::selectPitch);
        pitchButton.setPadding(dp(8), 0, dp(8), 0);
        controls.addView(pitchButton, new LinearLayout.LayoutParams(WRAP, dp(48)));
        group.addView(controls, new LinearLayout.LayoutParams(MATCH, WRAP));

        LinearLayout markers = row();
        segmentStart = practiceButton(tr("设起点 A"), () -> {
            // The model refuses a marker by returning false, and the user gets a short toast
            // instead of a silent no-op.
            if (!playback.setSegmentStart()) {
                Toast.makeText(context, tr("这段录音暂时不能设置循环点。"), Toast.LENGTH_SHORT).show();
            }
        });
        segmentEnd = practiceButton(tr("设终点 B"), () -> {
            if (!playback.setSegmentEnd()) {
                Toast.makeText(context, tr("请把播放进度移到 A 点至少半秒之后。"),
                        Toast.LENGTH_SHORT).show();
            }
        });
        segmentClear = practiceButton(tr("清除"), playback::clearSegment);
        segmentClear.setContentDescription(tr("清除段落循环"));
        markers.addView(segmentStart, new LinearLayout.LayoutParams(0, dp(48), 1));
        markers.addView(segmentEnd, new LinearLayout.LayoutParams(0, dp(48), 1));
        markers.addView(segmentClear, new LinearLayout.LayoutParams(0, dp(48), 1));
        group.addView(markers, new LinearLayout.LayoutParams(MATCH, WRAP));
        body.addView(group, marginTop(MATCH, WRAP, 14));
    }

    /**
     * A negative marker time means unset. The A button needs a known duration, B also needs A set,
     * and clear needs only A. Speed and pitch need just a track. The title reports the loop as
     * active once B is set.
     */
    private void refreshSegmentTools(boolean hasTrack) {
        boolean ready = hasTrack && playback.durationMs() > 0L;
        long start = playback.segmentStartMs();
        long end = playback.segmentEndMs();
        float speed = playback.playbackSpeed();
        speedButton.setText(tr("倍速 ") + speedLabel(speed));
        setControlEnabled(speedButton, hasTrack);
        int pitch = playback.pitchSemitones();
        pitchButton.setText(tr("升降调 ") + semitoneLabel(pitch));
        pitchButton.setContentDescription(tr("升降调，") + pitchChoice(pitch));
        setControlEnabled(pitchButton, hasTrack);
        segmentTitle.setText(tr(end >= 0L ? "段落循环 · 已开启" : "段落循环"));
        segmentStart.setText(start < 0L ? tr("设起点 A") : "A " + markLabel(start));
        segmentEnd.setText(end < 0L ? tr("设终点 B") : "B " + markLabel(end));
        highlightMarker(segmentStart, start >= 0L);
        highlightMarker(segmentEnd, end >= 0L);
        setControlEnabled(segmentStart, ready);
        setControlEnabled(segmentEnd, ready && start >= 0L);
        setControlEnabled(segmentClear, start >= 0L);
    }

    /**
     * Builds labels from SPEEDS and checks the entry equal to the current speed. Picking one
     * applies it and closes the dialog; the label updates on the next refresh.
     */
    private void selectSpeed() {
        String[] labels = new String[SPEEDS.length];
        int checked = -1;
        float current = playback.playbackSpeed();
        for (int i = 0; i < SPEEDS.length; i++) {
            labels[i] = speedLabel(SPEEDS[i]);
            if (Math.abs(SPEEDS[i] - current) < 0.001f) checked = i;
        }
        new AlertDialog.Builder(context)
                .setTitle(tr("播放速度"))
                .setSingleChoiceItems(labels, checked, (dialog, option) -> {
                    playback.setPlaybackSpeed(SPEEDS[option]);
                    dialog.dismiss();
                })
                .setNegativeButton(tr("取消"), null)
                .show();
    }

    /**
     * Whole speeds drop the decimal: 1f gives "1×" and 2f gives "2×", while 1.25f gives "1.25×"
     * and 0.9f gives "0.9×" through Float.toString.
     */
    private static String speedLabel(float speed) {
        int whole = (int) speed;
        return (speed == whole ? Integer.toString(whole) : Float.toString(speed)) + "×";
    }

    private void selectPitch() {
        // Choices run from -6 to +6 semitones.
        int first = -6;
        // Thirteen entries cover -6 to +6. The checked index is the current pitch minus first, so
        // +2 selects index 8, and a chosen index converts back by adding first.
        String[] labels = new String[13];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = pitchChoice(first + index);
        }
        new AlertDialog.Builder(context)
                .setTitle(tr("升降调（半音）"))
                .setSingleChoiceItems(labels, playback.pitchSemitones() - first,
                        (dialog, option) -> {
                            playback.setPitchSemitones(first + option);
                            dialog.dismiss();
                        })
                .setNegativeButton(tr("取消"), null)
                .show();
    }

    /**
     * Positive values get an explicit plus sign: 3 becomes "+3", -2 stays "-2" and 0 stays "0".
     */
    private static String semitoneLabel(int semitones) {
        return semitones > 0 ? "+" + semitones : Integer.toString(semitones);
    }

    /**
     * Zero uses its own label; any other value uses the signed number inside a localized format.
     */
    private static String pitchChoice(int semitones) {
        return semitones == 0 ? tr("原调")
                : I18n.f("PlayerScreen", "%1$s 半音", semitoneLabel(semitones));
    }

    /**
     * Adds tenths of a second to timeLabel: 75,340 ms gives "1:15" plus "." plus 340 / 100 = 3, so
     * "1:15.3".
     */
    private static String markLabel(long milliseconds) {
        return timeLabel(milliseconds) + "." + milliseconds % 1000L / 100L;
    }

    /**
     * Skips the call when the state is unchanged. A disabled control is dimmed to 44% opacity so
     * it still reads as present.
     */
    private static void setControlEnabled(View view, boolean enabled) {
        if (view.isEnabled() == enabled) return;
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.44f);
    }

    /**
     * A set marker gets a filled ripple background; an unset one reverts to the transparent
     * ripple. Unchanged states are skipped.
     */
    private void highlightMarker(TextView button, boolean active) {
        if (button.isSelected() == active) return;
        button.setSelected(active);
        Ui.ripple(button, active ? 0xFF2B3735 : 0, 12);
    }

    /**
     * Shared style for text buttons: centred medium-weight gold text on a transparent ripple with
     * 12 dp corners, with the click wired through Ui.clickable.
     */
    private TextView practiceButton(String text, Runnable action) {
        TextView button = text(text, 14, 0xFFDEC18F);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        Ui.ripple(button, 0, 12);
        Ui.clickable(button, action);
        return button;
    }

    /**
     * In-app lyrics exist only when the practice entry has at least one line; an entry with only a
     * URL does not count.
     */
    private boolean hasLyrics() {
        return practice != null && !practice.lines.isEmpty();
    }

    /**
     * Looks up the practice entry by track id, or null without a track. Lyrics show when there are
     * lines or an https lyrics URL. Score shows for a local score file or an https score URL.
     * Projection needs real lines. The whole practice card hides when the version pair, lyrics and
     * score are all unavailable.
     */
    private void refreshPractice() {
        String id = track == null ? null : track.id;
        practice = id == null ? null : practiceResources.find(id);
        boolean alternateVisible = playerVersions.refresh(practice, id);
        boolean hasLyricsUrl = practice != null && isWebUrl(practice.lyricsUrl);
        boolean hasScoreUrl = practice != null
                && (practice.scoreFile != null || isWebUrl(practice.scoreUrl));
        boolean lyricsLinkVisible = hasLyrics() || hasLyricsUrl;
        boolean rehearsalVisible = hasLyrics() || hasScoreUrl;
        lyricsButton.setText(tr(hasLyrics() ? "歌词" : "原站歌词"));
        lyricsButton.setVisibility(lyricsLinkVisible ? View.VISIBLE : View.GONE);
        scoreButton.setVisibility(hasScoreUrl ? View.VISIBLE : View.GONE);
        rehearsalButton.setVisibility(rehearsalVisible ? View.VISIBLE : View.GONE);
        projectionButton.setVisibility(hasLyrics() ? View.VISIBLE : View.GONE);
        practiceLinks.setVisibility(lyricsLinkVisible || hasScoreUrl ? View.VISIBLE : View.GONE);
        practiceTools.setVisibility(alternateVisible || lyricsLinkVisible || hasScoreUrl
                ? View.VISIBLE : View.GONE);
        // A track change while the lyrics panel is open re-renders it for the new entry.
        if (lyricsVisible) renderLyrics();
    }

    /**
     * A header with back, title, play button, song title and version pair sits above the scrolling
     * lyrics. A footer holds attribution, rehearsal and projection actions, the timing tool and
     * the external lyrics link; renderLyrics toggles each per entry.
     */
    private void buildLyrics() {
        LinearLayout header = column();
        header.setPadding(dp(19), dp(8), dp(24), dp(12));
        header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF182122, 0xFF0C1213}));
        LinearLayout top = row();
        top.addView(icon(Icon.BACK, tr("返回播放器"), false, () -> showLyrics(false)),
                square(48));
        TextView label = text(tr("歌词"), 30, 0xFFF4EDDB);
        Ui.serif(label);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, WRAP, 1);
        labelParams.setMarginStart(dp(4));
        top.addView(label, labelParams);
        // Second play control for the lyrics panel. It shares togglePlayback, so the count-in
        // applies here too, and refresh keeps its icon in step with the main button.
        lyricsPlayback = icon(Icon.PLAY, tr("播放"), false, this::togglePlayback);
        Ui.ripple(lyricsPlayback, COVER_BUTTON, 24);
        top.addView(lyricsPlayback, square(48));
        header.addView(top, new LinearLayout.LayoutParams(MATCH, WRAP));

        lyricsTitle = text("", 15, 0xFFDEC18F);
        Ui.singleLine(lyricsTitle);
        lyricsTitle.setPadding(dp(6), 0, 0, 0);
        header.addView(lyricsTitle, marginTop(MATCH, WRAP, 6));
        lyricsVersions = new VersionSelector();
        header.addView(lyricsVersions.view, marginTop(MATCH, WRAP, 12));
        lyricsScreen.addView(header, new LinearLayout.LayoutParams(MATCH, WRAP));

        lyricsScroll = new LyricsView(context, 21, 24, 11);
        lyricsScreen.addView(lyricsScroll, new LinearLayout.LayoutParams(MATCH, 0, 1));

        LinearLayout footer = column();
        footer.setPadding(dp(20), dp(4), dp(20), dp(12));
        lyricsAttribution = text("", 12, 0xFFA9B1A9);
        lyricsAttribution.setGravity(Gravity.CENTER);
        lyricsAttribution.setPadding(0, dp(6), 0, dp(6));
        footer.addView(lyricsAttribution);
        lyricsRehearsalButton = practiceButton(tr("排练模式"), () -> openRehearsal(false));
        lyricsProjectionButton = practiceButton(tr("歌词投影"), this::showLyricProjection);
        LinearLayout lyricsActions = row();
        lyricsActions.addView(lyricsRehearsalButton,
                new LinearLayout.LayoutParams(0, dp(48), 1));
        lyricsActions.addView(lyricsProjectionButton,
                new LinearLayout.LayoutParams(0, dp(48), 1));
        footer.addView(lyricsActions, new LinearLayout.LayoutParams(MATCH, WRAP));
        // Lyric timing applies only to local tracks; renderLyrics hides the button otherwise.
        timingButton = practiceButton(tr("校准歌词时间"), () -> {
            if (track != null && track.local) onLyricTiming.apply(track);
        });
        footer.addView(timingButton, new LinearLayout.LayoutParams(MATCH, dp(48)));
        originalLyricsLink = practiceButton(tr("原站歌词"), () -> {
            if (practice != null) openUrl(practice.lyricsUrl);
        });
        footer.addView(originalLyricsLink, new LinearLayout.LayoutParams(MATCH, dp(48)));
        lyricsScreen.addView(footer, new LinearLayout.LayoutParams(MATCH, WRAP));
    }

    /**
     * Now playing is hidden while either panel is up, so closing lyrics reveals the queue if it is
     * still flagged. Opening renders the entry and jumps to the current position at once instead
     * of waiting for the next tick.
     */
    private void showLyrics(boolean show) {
        lyricsVisible = show;
        nowPlaying.setVisibility(show || queueVisible ? View.GONE : View.VISIBLE);
        lyricsScreen.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            renderLyrics();
            lyricsScroll.follow(playback.positionMs());
        }
        root.announceForAccessibility(tr(show ? "歌词" : "正在播放"));
    }

    /**
     * Rewrites the whole panel from track and practice. It runs on open and on each refresh while
     * visible, so it shows the current entry without separate bookkeeping.
     */
    private void renderLyrics() {
        lyricsTitle.setText(track == null ? "" : track.title);
        lyricsVersions.refresh(practice, track == null ? null : track.id);
        String attribution = practice == null ? null : practice.attribution;
        lyricsAttribution.setText(Track.label(attribution));
        lyricsAttribution.setVisibility(TextUtils.isEmpty(attribution) ? View.GONE : View.VISIBLE);
        lyricsRehearsalButton.setVisibility(hasLyrics() ? View.VISIBLE : View.GONE);
        lyricsProjectionButton.setVisibility(hasLyrics() ? View.VISIBLE : View.GONE);
        timingButton.setVisibility(hasLyrics() && track != null && track.local
                ? View.VISIBLE : View.GONE);
        originalLyricsLink.setVisibility(practice != null && isWebUrl(practice.lyricsUrl)
                ? View.VISIBLE : View.GONE);
        // No entry gives an empty line list, which clears any previous song's lyrics.
        lyricsScroll.setLines(practice == null ? Collections.emptyList() : practice.lines);
    }

    /**
     * Only one rehearsal at a time, and it needs an Activity and a practice entry. All three
     * columns are hidden but the panel flags are left alone, so closeRehearsal can restore exactly
     * the layer that was showing.
     */
    private void openRehearsal(boolean sheetMode) {
        if (rehearsal != null || !(context instanceof Activity) || practice == null) return;
        rehearsal = new RehearsalScreen((Activity) context,
                playback, this::closeRehearsal, this::openUrl, track, practice, sheetMode);
        nowPlaying.setVisibility(View.GONE);
        queueScreen.setVisibility(View.GONE);
        lyricsScreen.setVisibility(View.GONE);
        root.addView(rehearsal.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
        rehearsal.enterFullscreen();
    }

    /**
     * Refused while a projection or a rehearsal is already open. Without lyric lines a toast
     * explains why. Otherwise the overlay is added above the hidden columns and receives every
     * later showSong from refresh.
     */
    void showLyricProjection() {
        if (projection != null || rehearsal != null) return;
        if (!hasLyrics()) {
            Toast.makeText(context, tr("这首歌没有 App 内歌词。导入歌词后可投影。"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        projection = new LyricProjection(context, this::closeProjection);
        projection.showSong(track, practice);
        nowPlaying.setVisibility(View.GONE);
        queueScreen.setVisibility(View.GONE);
        lyricsScreen.setVisibility(View.GONE);
        root.addView(projection.view(), new FrameLayout.LayoutParams(MATCH, MATCH));
        root.announceForAccessibility(tr("歌词投影"));
    }

    /**
     * The field is cleared before close runs, so if close calls back into this method the null
     * check returns at once. The columns are then restored from the unchanged panel flags.
     */
    private void closeProjection() {
        if (projection == null) return;
        LyricProjection closing = projection;
        projection = null;
        closing.close();
        root.removeView(closing.view());
        nowPlaying.setVisibility(queueVisible || lyricsVisible ? View.GONE : View.VISIBLE);
        queueScreen.setVisibility(queueVisible ? View.VISIBLE : View.GONE);
        lyricsScreen.setVisibility(lyricsVisible ? View.VISIBLE : View.GONE);
        root.announceForAccessibility(tr(lyricsVisible ? "歌词" : "正在播放"));
    }

    /**
     * Cleared before close for the same re-entry reason as closeProjection. updateProgress runs
     * because the seek row was frozen while the rehearsal took position updates.
     */
    private void closeRehearsal() {
        if (rehearsal == null) return;
        RehearsalScreen closing = rehearsal;
        rehearsal = null;
        closing.close();
        root.removeView(closing.view());
        nowPlaying.setVisibility(queueVisible || lyricsVisible ? View.GONE : View.VISIBLE);
        queueScreen.setVisibility(queueVisible ? View.VISIBLE : View.GONE);
        lyricsScreen.setVisibility(lyricsVisible ? View.VISIBLE : View.GONE);
        updateProgress();
        root.announceForAccessibility(tr(lyricsVisible ? "歌词" : "正在播放"));
    }

    /**
     * A queue summary row opens the queue panel. Below it a rounded card holds the source and
     * license rows; refresh enables each only for an https URL.
     */
    private void buildTrackLinks(LinearLayout body) {
        queueSummary = text(tr("0 首"), 13, 0xFFDEC18F);
        body.addView(detailRow(tr("播放队列"), queueSummary, Icon.QUEUE,
                () -> showQueue(true)), marginTop(MATCH, WRAP, 22));

        sourceLinks = column();
        sourceLinks.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 18, context));
        // Clipping to the rounded outline keeps the rows' ripples inside the card's corners.
        sourceLinks.setClipToOutline(true);
        sourceLabel = text("", 13, 0xFFA9B1A9);
        sourceLink = detailRow(tr("录音来源"), sourceLabel, Icon.EXTERNAL, () -> {
            if (track != null) openUrl(track.sourceUrl);
        });
        sourceLinks.addView(sourceLink);

        View divider = new View(context);
        divider.setBackgroundColor(0xFF2B3735);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(MATCH, dp(1));
        dividerParams.setMarginStart(dp(15));
        dividerParams.setMarginEnd(dp(15));
        sourceLinks.addView(divider, dividerParams);

        licenseLabel = text("", 13, 0xFFA9B1A9);
        licenseLink = detailRow(tr("授权信息"), licenseLabel, Icon.EXTERNAL, () -> {
            if (track != null) openUrl(track.licenseUrl);
        });
        sourceLinks.addView(licenseLink);
        body.addView(sourceLinks, marginTop(MATCH, WRAP, 12));
    }

    /**
     * Header with back button, title and count chip above a ListView backed by QueueAdapter. An
     * empty-state text sits in the same FrameLayout so the ListView can swap to it.
     */
    private void buildQueue() {
        LinearLayout toolbar = column();
        toolbar.setPadding(dp(19), dp(8), dp(19), dp(16));
        toolbar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF182122, 0xFF0C1213}));

        LinearLayout top = row();
        top.addView(icon(Icon.BACK, tr("返回播放器"), false, () -> showQueue(false)),
                square(48));
        TextView titleView = text(tr("播放队列"), 30, 0xFFF4EDDB);
        titleView.setTypeface(Typeface.create("serif", Typeface.BOLD));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, WRAP, 1);
        titleParams.setMarginStart(dp(4));
        top.addView(titleView, titleParams);
        toolbar.addView(top, new LinearLayout.LayoutParams(MATCH, WRAP));

        queueCount = text(tr("0 首"), 12, 0xFFDEC18F);
        queueCount.setPadding(dp(12), dp(8), dp(12), dp(8));
        queueCount.setBackground(Ui.outlined(0xFF182122, 0xFF2B3735, 16, context));
        LinearLayout.LayoutParams countParams = marginTop(WRAP, WRAP, 7);
        countParams.setMarginStart(dp(6));
        toolbar.addView(queueCount, countParams);
        queueScreen.addView(toolbar, new LinearLayout.LayoutParams(MATCH, WRAP));

        FrameLayout listHolder = new FrameLayout(context);
        queueScreen.addView(listHolder, new LinearLayout.LayoutParams(MATCH, 0, 1));
        queueList = new ListView(context);
        queueList.setPadding(dp(18), 0, dp(18), dp(24));
        queueList.setClipToPadding(false);
        queueList.setDivider(null);
        queueList.setVerticalScrollBarEnabled(false);
        queueList.setSelector(android.R.color.transparent);
        queueList.setCacheColorHint(Color.TRANSPARENT);
        listHolder.addView(queueList, new FrameLayout.LayoutParams(MATCH, MATCH));
        TextView empty = text(tr("播放一首赞美诗后，歌曲会显示在这里。"),
                14, 0xFFA9B1A9);
        empty.setPadding(dp(24), dp(16), dp(24), 0);
        listHolder.addView(empty, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP));
        // ListView shows this text instead of itself whenever the adapter count is 0.
        queueList.setEmptyView(empty);
        queueAdapter = new QueueAdapter();
        queueList.setAdapter(queueAdapter);
        // getItem may return null for an id the lookup cannot resolve, so such rows do nothing on
        // click.
        queueList.setOnItemClickListener((parent, view, position, id) -> {
            Track queued = queueAdapter.getItem(position);
            if (queued != null) onQueueSelection.apply(queued);
        });
    }

    /**
     * Opening rebinds the queue and scrolls so the current track appears second, with one row of
     * context above it; index 5 selects 4 at the top, and index 0 stays at 0. Closing calls
     * updateProgress because the seek row was not updated while the queue covered it.
     */
    private void showQueue(boolean show) {
        queueVisible = show;
        nowPlaying.setVisibility(show || lyricsVisible ? View.GONE : View.VISIBLE);
        queueScreen.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            String currentId = playback.currentTrackId();
            List<String> order = playback.editableQueueTrackIds();
            renderQueue(order, currentId);
            int current = order.indexOf(currentId);
            if (current >= 0) queueList.setSelectionFromTop(Math.max(0, current - 1), 0);
        } else {
            updateProgress();
        }
        root.announceForAccessibility(tr(show ? "播放队列" : "正在播放"));
    }

    private void renderQueue(List<String> order, String currentId) {
        queueAdapter.update(order, currentId);
    }

    /**
     * Centre label with a collapse button on the start side and an add-to-setlist button on the
     * end side, both over the artwork shade.
     */
    private View toolbar(Runnable onCollapse) {
        FrameLayout toolbar = new FrameLayout(context);
        TextView label = text(tr("正在播放"), 13, 0xFFF4EDDB);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        label.setLetterSpacing(0.11f);
        label.setGravity(Gravity.CENTER);
        toolbar.addView(label, new FrameLayout.LayoutParams(MATCH, MATCH));
        FrameLayout.LayoutParams collapseParams = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START | Gravity.CENTER_VERTICAL);
        collapseParams.setMarginStart(dp(15));
        IconButton collapse = icon(Icon.DOWN, tr("收起播放器"), false, onCollapse);
        Ui.ripple(collapse, COVER_BUTTON, 24);
        toolbar.addView(collapse, collapseParams);
        addToSetlist = practiceButton(tr("加入歌单"), () -> {
            if (track != null) onAddToSetlist.apply(track);
        });
        addToSetlist.setTextColor(0xFFF4EDDB);
        addToSetlist.setPadding(dp(12), 0, dp(12), 0);
        Ui.ripple(addToSetlist, COVER_BUTTON, 14);
        FrameLayout.LayoutParams addParams = new FrameLayout.LayoutParams(WRAP, dp(48), Gravity.END | Gravity.CENTER_VERTICAL);
        addParams.setMarginEnd(dp(15));
        toolbar.addView(addToSetlist, addParams);
        return toolbar;
    }

    /**
     * One tappable row: a label, a right-aligned value of up to two lines, and a trailing icon.
     * Passing Icon.QUEUE selects the taller variant with a leading queue badge, a chevron and a
     * highlighted ripple. Other icons are drawn as the trailing glyph with a plain ripple.
     */
    private View detailRow(String label, TextView value, Icon icon, Runnable action) {
        boolean queue = icon == Icon.QUEUE;
        LinearLayout row = row();
        row.setMinimumHeight(dp(queue ? 63 : 48));
        row.setPadding(dp(15), dp(8), dp(14), dp(8));
        row.setFocusable(true);
        Ui.ripple(row, queue ? QUEUE_HIGHLIGHT : 0, queue ? 19 : 0);
        row.setOnClickListener(view -> action.run());
        if (queue) {
            ImageView queueIcon = Ui.icon(context, "queue", 0xFFDEC18F, 19);
            queueIcon.setBackground(Ui.rounded(QUEUE_ACCENT, 12, context));
            LinearLayout.LayoutParams iconParams = square(36);
            iconParams.setMarginEnd(dp(11));
            row.addView(queueIcon, iconParams);
        }
        TextView cell = text(label, 14, 0xFFF4EDDB);
        if (queue) cell.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        row.addView(cell);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(0, WRAP, 1);
        valueParams.setMarginStart(dp(12));
        value.setGravity(Gravity.END);
        value.setEllipsize(TextUtils.TruncateAt.END);
        value.setMaxLines(2);
        row.addView(value, valueParams);
        // Decorative glyph only: it has no click listener and is hidden from accessibility, since
        // the row carries the action.
        IconButton chevron = new IconButton(context, queue ? Icon.CHEVRON : icon, false);
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams chevronParams = square(20);
        chevronParams.setMarginStart(dp(7));
        row.addView(chevron, chevronParams);
        return row;
    }

    /**
     * Focusable icon button whose click runs the action. Its label comes from the description,
     * since the icon has no text.
     */
    private IconButton icon(Icon icon, String description, boolean primary, Runnable action) {
        IconButton button = new IconButton(context, icon, primary);
        button.setContentDescription(description);
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * fillViewport stretches short content to the full height, so the column still fills the
     * screen when the page is shorter than the screen.
     */
    private ScrollView scrollView() {
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        return scrollView;
    }

    private TextView text(String value, float sp, int color) {
        return Ui.text(context, value, sp, color);
    }

    private int dp(float value) { return Ui.dp(context, value); }
    private LinearLayout.LayoutParams square(int size) { return new LinearLayout.LayoutParams(dp(size), dp(size)); }
    private LinearLayout.LayoutParams marginTop(int width, int height, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.topMargin = dp(top);
        return params;
    }
    /**
     * Converts progress back to milliseconds: 180,000 ms at progress 2,500 gives 45,000 ms. A
     * negative duration counts as 0, so the result is never negative.
     */
    private long seekPosition(SeekBar seekBar) {
        return Math.max(0L, playback.durationMs()) * seekBar.getProgress() / SEEK_STEPS;
    }

    /**
     * Minutes and seconds, adding hours only from 60 minutes: 59,999 ms gives "0:59", and
     * 3,725,000 ms is 62 minutes, so "1:02:05". Negative input shows "0:00". Locale.ROOT keeps
     * ASCII digits.
     */
    private static String timeLabel(long milliseconds) {
        long totalSeconds = Math.max(0L, milliseconds) / 1_000L;
        long minutes = totalSeconds / 60L;
        if (minutes >= 60L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d",
                    minutes / 60L, minutes % 60L, totalSeconds % 60L);
        }
        return String.format(Locale.ROOT, "%d:%02d", minutes, totalSeconds % 60L);
    }

    /**
     * Accepts only https URLs with a non-empty host. http, other schemes, empty and null values
     * are rejected, which also decides the visibility of the link rows and buttons.
     */
    private static boolean isWebUrl(String value) {
        if (TextUtils.isEmpty(value)) return false;
        Uri uri = Uri.parse(value);
        return "https".equalsIgnoreCase(uri.getScheme()) && !TextUtils.isEmpty(uri.getHost());
    }

    /**
     * Opens through a BROWSABLE view intent. Non-https values are ignored, and a device with no
     * handler gets a toast instead of a crash.
     */
    private void openUrl(String value) {
        if (!isWebUrl(value)) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            context.startActivity(intent);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(context, tr("这台设备没有可打开链接的浏览器。"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Icons with a shared name load a drawable through Ui.setIcon. The null ones are stroked by
     * IconButton.onDraw on a 24-unit grid.
     */
    private enum Icon {
        BACK(null),
        DOWN(null),
        HEART("heart"),
        HEART_FILLED("heart-fill"),
        PLAY("play"),
        PAUSE("pause"),
        PREVIOUS(null),
        NEXT("next"),
        SHUFFLE(null),
        REPEAT(null),
        REPEAT_ONE(null),
        QUEUE("queue"),
        EXTERNAL(null),
        CHEVRON(null);

        /** Name of the shared icon drawable, or null when the icon is drawn by hand. */
        final String shared;

        Icon(String shared) {
            this.shared = shared;
        }
    }

    private static final class CoverStage extends FrameLayout {
        CoverStage(Context context) { super(context); }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Caps the cover height at 56% of the screen height in dp, kept between 230 and 456
            // dp, and otherwise uses 1.02 times the width. On an 800 dp screen the cap is 448 dp,
            // so a 360 dp wide screen gets about 367 dp. The height is forced EXACTLY so the
            // children fill it.
            int screenHeight = getResources().getConfiguration().screenHeightDp;
            float maxHeight = Math.min(456f, Math.max(230f, screenHeight * 0.56f));
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int proportional = Math.round(width * 1.02f);
            int height = Math.min(proportional, Ui.dp(getContext(), maxHeight));
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /** Playback version pair used on the player and lyrics screens. */
    private final class VersionSelector {
        final LinearLayout view;
        private final TextView vocal;
        private final TextView backing;

        VersionSelector() {
            view = row();
            vocal = practiceButton(tr("原唱"), () -> selectVersion(true));
            backing = practiceButton(tr("伴奏"), () -> selectVersion(false));
            view.addView(vocal, new LinearLayout.LayoutParams(0, dp(48), 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
            params.setMarginStart(dp(4));
            view.addView(backing, params);
        }

        /**
         * The pair shows only when the entry names both a vocal and a backing id. The button whose
         * id equals the playing id is highlighted. Returns the availability so refreshPractice can
         * decide whether the practice card has content.
         */
        boolean refresh(PracticeResources.Entry entry, String playing) {
            boolean available = entry != null
                    && !TextUtils.isEmpty(entry.vocalId)
                    && !TextUtils.isEmpty(entry.backingId);
            view.setVisibility(available ? View.VISIBLE : View.GONE);
            if (available) {
                styleVersion(vocal, TextUtils.equals(entry.vocalId, playing));
                styleVersion(backing, TextUtils.equals(entry.backingId, playing));
            }
            return available;
        }

        /**
         * Active uses dark text on a gold fill, inactive gold text on a transparent ripple.
         * Unchanged states are skipped.
         */
        private void styleVersion(TextView button, boolean active) {
            if (button.isSelected() == active) return;
            button.setSelected(active);
            button.setTextColor(active ? 0xFF0C1213 : 0xFFDEC18F);
            Ui.ripple(button, active ? 0xFFDEC18F : 0, 12);
        }

        /**
         * Ignores missing ids and the version already playing. Otherwise it resolves the track and
         * hands it to the host, doing nothing if the lookup returns null.
         */
        private void selectVersion(boolean isVocal) {
            if (practice == null || track == null) return;
            String id = isVocal ? practice.vocalId : practice.backingId;
            if (TextUtils.isEmpty(id) || id.equals(track.id)) return;
            Track selected = lookup.find(id);
            if (selected != null) onVersionSelection.apply(selected);
        }
    }

    private final class IconButton extends ImageView {
        private final boolean primary;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private Icon icon;
        private boolean active;

        /**
         * Primary buttons get a gold diagonal gradient with a dark ripple and some elevation. All
         * buttons share round-capped 1.75-unit strokes in grid units, which the canvas scale in
         * onDraw enlarges.
         */
        IconButton(Context context, Icon icon, boolean primary) {
            super(context);
            this.icon = icon;
            this.primary = primary;
            setScaleType(ImageView.ScaleType.CENTER);
            if (primary) {
                GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        new int[]{0xFFF0D9AB, 0xFFDEC18F, 0xFFBC9562});
                base.setCornerRadius(dp(44));
                setBackground(new RippleDrawable(ColorStateList.valueOf(0x300C1213),
                        base, Ui.rounded(0xFFFFFFFF, 44, context)));
                setElevation(dp(3));
            }
            paint.setStrokeWidth(1.75f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            refreshIcon();
        }

        /**
         * Skips work when unchanged; otherwise swaps the shared drawable or clears it for a
         * hand-drawn glyph and redraws.
         */
        void setIcon(Icon value) {
            if (icon == value) return;
            icon = value;
            refreshIcon();
        }

        /**
         * Active state drives setSelected, the gold colour and, for shuffle and repeat, the dot
         * drawn under the glyph.
         */
        void setActive(boolean value) {
            if (active == value) return;
            active = value;
            setSelected(value);
            refreshIcon();
        }

        /**
         * A disabled button fades to 42% opacity.
         */
        @Override public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setAlpha(enabled ? 1f : 0.42f);
        }

        /**
         * A non-primary button gets its circular ripple only when a listener is attached, so the
         * decorative chevrons in detailRow stay flat. The primary button keeps the ripple set in
         * the constructor.
         */
        @Override public void setOnClickListener(OnClickListener listener) {
            if (!primary) Ui.ripple(this, 0, 24);
            super.setOnClickListener(listener);
        }

        /**
         * Reported as a Button so screen readers announce it as one rather than as an image.
         */
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName(Button.class.getName());
        }

        /**
         * Shared icons are already the ImageView drawable, so only null-shared icons are stroked
         * here. The glyph box is 24 dp, or 30 dp for the primary button, shrunk to fit the view,
         * then scaled from the 24-unit grid. A 48 dp view at density 3 gives 72 px, so the scale
         * is 3.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (icon.shared != null) return;
            float size = Math.min(Math.min(getWidth(), getHeight()), dp(primary ? 30 : 24));
            canvas.save();
            canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
            float scale = size / 24f;
            canvas.scale(scale, scale);
            paint.setColor(iconColor());
            paint.setStyle(Paint.Style.STROKE);
            path.reset();
            switch (icon) {
                case BACK:
                    lines(canvas, 14.5f, 6f, 8.5f, 12f, 14.5f, 18f);
                    break;
                case DOWN:
                    lines(canvas, 5.5f, 9f, 12f, 15.5f, 18.5f, 9f);
                    break;
                case CHEVRON:
                    lines(canvas, 9f, 6f, 15f, 12f, 9f, 18f);
                    break;
                case PREVIOUS:
                    // Mirrors the canvas horizontally, so the previous glyph is a filled triangle
                    // and bar pointing left.
                    canvas.translate(24f, 0f);
                    canvas.scale(-1f, 1f);
                    paint.setStyle(Paint.Style.FILL);
                    lines(canvas, 5f, 5.5f, 15f, 12f, 5f, 18.5f, 5f, 5.5f);
                    canvas.drawRoundRect(17f, 5f, 19.6f, 19f, .6f, .6f, paint);
                    break;
                case SHUFFLE:
                    lines(canvas, 3f, 7f, 7f, 7f, 10f, 10f);
                    lines(canvas, 3f, 17f, 7f, 17f, 16f, 7f, 21f, 7f);
                    lines(canvas, 13.5f, 14.5f, 16f, 17f, 21f, 17f);
                    lines(canvas, 18f, 4f, 21f, 7f, 18f, 10f);
                    lines(canvas, 18f, 14f, 21f, 17f, 18f, 20f);
                    break;
                case REPEAT:
                case REPEAT_ONE:
                    lines(canvas, 4f, 11f, 4f, 8f, 6f, 6f, 20f, 6f);
                    lines(canvas, 17f, 3f, 20f, 6f, 17f, 9f);
                    lines(canvas, 20f, 13f, 20f, 16f, 18f, 18f, 4f, 18f);
                    lines(canvas, 7f, 15f, 4f, 18f, 7f, 21f);
                    if (icon == Icon.REPEAT_ONE) lines(canvas, 10.6f, 11.2f, 12.3f, 9.8f, 12.3f, 14.5f);
                    break;
                case EXTERNAL:
                    lines(canvas, 18f, 12f, 18f, 19f, 5f, 19f, 5f, 6f, 12f, 6f);
                    lines(canvas, 13f, 4.5f, 19.5f, 4.5f, 19.5f, 11f);
                    canvas.drawLine(11f, 13f, 19f, 5f, paint);
                    break;
                default:
                    break;
            }
            canvas.restore();
            // Drawn after restore, in view pixels, as a small dot 17 dp below centre to mark an
            // active shuffle or repeat mode.
            if (active && (icon == Icon.SHUFFLE || icon == Icon.REPEAT || icon == Icon.REPEAT_ONE)) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f + dp(17), dp(1.7f), paint);
            }
        }

        /**
         * Dark on the primary gold button, gold when active, and cream otherwise.
         */
        private int iconColor() {
            if (primary) return 0xFF0C1213;
            if (active) return 0xFFDEC18F;
            return 0xFFF4EDDB;
        }

        private void refreshIcon() {
            // A hand-drawn icon clears any earlier shared drawable so both are never shown
            // together. invalidate makes onDraw repaint with the new icon or colour.
            if (icon.shared == null) setImageDrawable(null);
            else Ui.setIcon(this, icon.shared, iconColor(), primary ? 30 : 24);
            invalidate();
        }

        /**
         * Takes x,y pairs and strokes or fills them as one polyline: (5,9),(12,15.5),(18.5,9)
         * draws the down chevron. An odd number of values would read past the end.
         */
        private void lines(Canvas canvas, float... coordinates) {
            path.reset();
            path.moveTo(coordinates[0], coordinates[1]);
            for (int index = 2; index < coordinates.length; index += 2) {
                path.lineTo(coordinates[index], coordinates[index + 1]);
            }
            canvas.drawPath(path, paint);
        }
    }

    private final class QueueAdapter extends BaseAdapter {
        /**
         * The queue order is copied on change, so later edits to the model's list are not seen
         * until update runs again.
         */
        private List<String> ids = Collections.emptyList();
        private String currentId;
        /**
         * Lookup cache for this order only; update clears it whenever the order changes.
         */
        private final Map<String, Track> loadedTracks = new HashMap<>();

        /**
         * Skips notifyDataSetChanged only when both the order and the current id are unchanged. A
         * new order replaces the ids and drops cached tracks, while a current-track change alone
         * just rebinds rows.
         */
        void update(List<String> order, String playing) {
            boolean sameOrder = ids.equals(order);
            if (!sameOrder) {
                ids = new ArrayList<>(order);
                loadedTracks.clear();
            } else if (TextUtils.equals(currentId, playing)) {
                return;
            }
            currentId = playing;
            notifyDataSetChanged();
        }

        @Override public int getCount() { return ids.size(); }

        /**
         * Resolves lazily and caches successful lookups. A null result is not cached, so an
         * unknown id is looked up again on every bind.
         */
        @Override public Track getItem(int position) {
            String id = ids.get(position);
            Track cached = loadedTracks.get(id);
            if (cached != null) return cached;
            Track resolved = lookup.find(id);
            if (resolved != null) loadedTracks.put(id, resolved);
            return resolved;
        }

        /**
         * Ids are positions, which change whenever items move.
         */
        @Override public long getItemId(int position) { return position; }

        /**
         * Reuses recycled QueueRow views and binds them with a 1-based ordinal, marking the row
         * whose id equals the current id.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            QueueRow row = convertView instanceof QueueRow ? (QueueRow) convertView : new QueueRow();
            row.bind(getItem(position), position + 1, TextUtils.equals(ids.get(position), currentId));
            return row;
        }
    }

    private static final class QueueDrag {
        /**
         * Drag payload: the queue index and media id at drag start, checked again on drop.
         */
        final int index;
        final String mediaId;

        QueueDrag(int index, String mediaId) {
            this.index = index;
            this.mediaId = mediaId;
        }
    }

    private final class QueueRow extends LinearLayout {
        private final TextView ordinal;
        private final TextView rowTitle;
        private final TextView rowArtist;
        private final View activeRule;
        private final ImageView thumbnail;
        private final ImageView options;
        /**
         * Track id of the shown thumbnail, so recycled rows reload art only when the track
         * changes.
         */
        private String coverId;
        private boolean current;
        /**
         * Zero-based queue position of the bound track, set by bind from the 1-based ordinal.
         */
        private int queueIndex;
        private Track queued;

        /**
         * Row layout: an active marker bar, the ordinal that doubles as drag handle, a thumbnail,
         * title and artist, and an options button. The whole row plays its track on click and
         * accepts queue drops.
         */
        QueueRow() {
            super(PlayerScreen.this.context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dp(71));
            setPadding(dp(7), dp(8), dp(12), dp(8));

            activeRule = new View(PlayerScreen.this.context);
            activeRule.setBackground(Ui.rounded(0xFFDEC18F, 2, PlayerScreen.this.context));
            addView(activeRule, new LinearLayout.LayoutParams(dp(2), dp(24)));

            ordinal = text("", 12, 0xFFA9B1A9);
            ordinal.setFontFeatureSettings("tnum");
            ordinal.setGravity(Gravity.CENTER);
            addView(ordinal, new LinearLayout.LayoutParams(dp(37), dp(48)));
            // A long press on the ordinal starts a drag carrying a QueueDrag as local state. The
            // clip data holds the track id. The whole row serves as the drag shadow.
            ordinal.setOnLongClickListener(view -> {
                if (queued == null) return false;
                ClipData clip = ClipData.newPlainText(tr("队列歌曲"), queued.id);
                QueueDrag payload = new QueueDrag(queueIndex, queued.id);
                // startDragAndDrop exists from API 24; older releases use startDrag with the same
                // arguments.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return view.startDragAndDrop(clip, new View.DragShadowBuilder(QueueRow.this),
                            payload, 0);
                }
                return view.startDrag(clip, new View.DragShadowBuilder(QueueRow.this), payload, 0);
            });

            thumbnail = new ImageView(PlayerScreen.this.context);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setBackground(Ui.rounded(0xFF182122, 10, PlayerScreen.this.context));
            thumbnail.setClipToOutline(true);
            thumbnail.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(thumbnail, square(47));

            LinearLayout texts = column();
            rowTitle = text("", 16, 0xFFF4EDDB);
            rowTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            rowTitle.setMaxLines(1);
            rowTitle.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(rowTitle);
            rowArtist = text("", 13, 0xFFA9B1A9);
            rowArtist.setMaxLines(1);
            rowArtist.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(rowArtist, marginTop(WRAP, WRAP, 5));
            texts.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, WRAP, 1);
            textParams.setMarginStart(dp(13));
            addView(texts, textParams);

            options = Ui.icon(PlayerScreen.this.context, "more", 0xFFA9B1A9, 20);
            Ui.ripple(options, 0, 22);
            Ui.clickable(options, this::showOptions);
            addView(options, new LinearLayout.LayoutParams(dp(43), dp(48)));
            Ui.clickable(this, () -> {
                if (queued != null) onQueueSelection.apply(queued);
            });
            // Only drags from this screen carry a QueueDrag, so any other drag is refused by
            // returning false. Entering a different row dims it to 60% as a drop cue, and exit or
            // end restores it.
            setOnDragListener((target, event) -> {
                Object rawState = event.getLocalState();
                if (!(rawState instanceof QueueDrag)) return false;
                QueueDrag drag = (QueueDrag) rawState;
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        return true;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        if (drag.index != queueIndex) setAlpha(0.6f);
                        return true;
                    case DragEvent.ACTION_DRAG_EXITED:
                    case DragEvent.ACTION_DRAG_ENDED:
                        setAlpha(1f);
                        return true;
                    case DragEvent.ACTION_DROP:
                        // Before moving, the drop checks that the dragged id is still at its
                        // recorded index in the current queue. If the queue changed during the
                        // drag, the drop is ignored instead of moving some other song.
                        List<String> order = playback.editableQueueTrackIds();
                        if (drag.index < order.size() && drag.mediaId.equals(order.get(drag.index))) {
                            playback.moveQueueItem(drag.index, queueIndex);
                        }
                        setAlpha(1f);
                        return true;
                    default:
                        return true;
                }
            });
        }

        /**
         * order is 1-based for display; queueIndex stores order - 1 for model calls. A null track
         * shows a fallback title and an empty, hidden artist line.
         */
        void bind(Track queuedTrack, int order, boolean playing) {
            queueIndex = order - 1;
            queued = queuedTrack;
            String itemTitle = queuedTrack == null
                    ? tr("曲目信息不可用") : queuedTrack.title;
            String itemArtist = queuedTrack == null ? "" : queuedTrack.artist;
            String mediaId = queuedTrack == null ? null : queuedTrack.id;
            ordinal.setText(Integer.toString(order));
            ordinal.setContentDescription(tr("拖动队列 ") + itemTitle);
            options.setContentDescription(tr("队列选项 ") + itemTitle);
            rowTitle.setText(itemTitle);
            rowArtist.setText(itemArtist);
            rowArtist.setVisibility(itemArtist.isEmpty() ? View.GONE : View.VISIBLE);
            // The thumbnail is rebuilt only when the bound id changes, which avoids reloading art
            // for recycled rows showing the same track.
            if (!TextUtils.equals(coverId, mediaId)) {
                coverId = mediaId;
                thumbnail.setImageDrawable(queuedTrack == null
                        ? null : Ui.art(PlayerScreen.this.context, Ui.artIndex(queuedTrack)));
            }
            // A null background means the row has never been styled, so the first bind always
            // applies the current or normal colours even when playing is false.
            if (current != playing || getBackground() == null) {
                current = playing;
                activeRule.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
                rowTitle.setTextColor(playing ? 0xFFDEC18F : 0xFFF4EDDB);
                ordinal.setTextColor(playing ? 0xFFDEC18F : 0xFFA9B1A9);
                Ui.ripple(this, playing ? QUEUE_HIGHLIGHT : 0, 15);
            }
            // One spoken description of position, title, artist and a current marker, since the
            // text block is hidden from accessibility.
            setContentDescription(order + tr("，") + itemTitle + tr("，") + itemArtist
                    + (playing ? tr("，当前曲目") : ""));
        }

        /**
         * The track and index are captured when the menu opens, so a row rebound before an item is
         * tapped still acts on the entry it showed.
         */
        private void showOptions() {
            if (queued == null) return;
            PopupMenu menu = new PopupMenu(PlayerScreen.this.context, options);
            Track item = queued;
            int itemIndex = queueIndex;
            menu.getMenu().add(tr("下一首播放")).setOnMenuItemClickListener(menuItem -> {
                playback.enqueueNext(item);
                return true;
            });
            // Move up is offered only below the first row, and move down only above the last row
            // by adapter count.
            if (itemIndex > 0) {
                menu.getMenu().add(tr("上移")).setOnMenuItemClickListener(menuItem -> {
                    playback.moveQueueItem(itemIndex, itemIndex - 1);
                    return true;
                });
            }
            if (itemIndex + 1 < queueAdapter.getCount()) {
                menu.getMenu().add(tr("下移")).setOnMenuItemClickListener(menuItem -> {
                    playback.moveQueueItem(itemIndex, itemIndex + 1);
                    return true;
                });
            }
            menu.getMenu().add(tr("移出播放队列")).setOnMenuItemClickListener(menuItem -> {
                playback.removeQueueItem(itemIndex);
                return true;
            });
            menu.show();
        }

        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName(Button.class.getName());
        }
    }
}
