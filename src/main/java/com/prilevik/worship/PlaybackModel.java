/*
 * Wraps an asynchronously connected Media3 MediaController bound to PlaybackService, and exposes
 * playback, queue, pitch, speed, segment, sleep-timer and repeat/shuffle operations to one caller
 * who is notified through onChanged. start() builds the controller, and completeConnection() later
 * runs on the main thread, where it attaches the player listener and runs the single play request
 * stored in pendingPlay while no controller existed. Getters read the controller or the service's
 * session extras and return neutral defaults while disconnected. Many setters send custom session
 * commands to the service instead of changing the player directly. Recent history is parsed from
 * the "recent" preference string and cached by its exact text.
 */
package com.prilevik.worship;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter around the Media3 session controller.
 */
public final class PlaybackModel {
    /**
     * Inclusive semitone bounds checked by validSemitones, so -6 through 6 are accepted and
     * anything else is ignored or treated as 0.
     */
    public static final int MAX_SEMITONES = 6;
    public static final int MIN_SEMITONES = -6;
    /**
     * Smallest gap setSegmentEnd accepts between segment start and end.
     */
    static final long MIN_SEGMENT_MS = 500L;
    /**
     * setPlaybackSpeed silently ignores speeds outside 0.5 to 2.0.
     */
    static final float MIN_SPEED = 0.5F;
    static final float MAX_SPEED = 2.0F;

    /**
     * Every user-facing message in this class goes through here with "PlaybackModel" as the I18n
     * scope.
     */
    private static String tr(String text) {
        return I18n.t("PlaybackModel", text);
    }

    /**
     * Immutable history entry built only by readRecents, which guarantees non-empty trackId and
     * title and a non-negative positionMs.
     */
    public static final class Recent {
        public final String trackId;
        public final String title;
        public final String artist;
        public final long positionMs;

        Recent(String trackId, String title, String artist, long positionMs) {
            this.trackId = trackId;
            this.title = title;
            this.artist = artist;
            this.positionMs = positionMs;
        }
    }

    /**
     * Stored as the application context, so the model does not keep the caller's own context.
     */
    private final Context context;
    /**
     * Runs after every player event batch, every session extras change from the current
     * controller, a disconnect and each connection completion.
     */
    private final Runnable onChanged;
    private final SharedPreferences preferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A non-null future means a connection is in flight or complete, which makes start() a no-op.
     * Disconnect, failure and close() clear it.
     */
    private ListenableFuture<MediaController> connection;
    /**
     * Non-null only after completeConnection succeeds. Almost every public method checks it first.
     */
    private MediaController controller;
    /**
     * A single slot, so a newer request made before connecting replaces an older one.
     * pendingServiceCue records whether the stored action is a service cue, so that
     * pauseServiceCue cancels only that kind.
     */
    private Runnable pendingPlay;
    private boolean pendingServiceCue;
    /**
     * Takes priority over player errors in errorMessage. start() clears it.
     */
    private String connectionError;
    /**
     * Text of the history last parsed. It starts as null, so the first recentTracks call always
     * parses.
     */
    private String recentJson;
    private List<Recent> cachedRecent = Collections.emptyList();

    /**
     * The same listener instance is added on connection and removed on disconnect or close(), so
     * removal matches what was added.
     */
    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            onChanged.run();
        }
    };

    public PlaybackModel(Context context, Runnable onChanged) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("playback", Context.MODE_PRIVATE);
        this.onChanged = onChanged;
    }

    /**
     * Calls while a connection exists or is pending return at once, so repeated play requests do
     * not create extra controllers.
     */
    public void start() {
        if (connection != null) return;
        connectionError = null;
        SessionToken token = new SessionToken(context,
                new ComponentName(context, PlaybackService.class));
        ListenableFuture<MediaController> future = new MediaController.Builder(context, token)
                // Drop the controller and report an error when the service disconnects.
                .setListener(new MediaController.Listener() {
                    @Override
                    public void onDisconnected(MediaController disconnectedController) {
                        // Disconnects from a controller this model no longer holds (after close()
                        // or a newer connection) must not wipe the current state.
                        if (controller != disconnectedController) return;
                        controller.removeListener(listener);
                        controller = null;
                        // Clearing connection lets the next start(), which every play path calls
                        // when disconnected, reconnect.
                        connection = null;
                        connectionError = tr("播放器连接已断开，请重新点播");
                        onChanged.run();
                    }

                    @Override
                    public void onExtrasChanged(MediaController changedController, Bundle extras) {
                        if (controller == changedController) onChanged.run();
                    }
                })
                .buildAsync();
        // Assigned before the listener is added, so the identity check in completeConnection
        // already matches when the callback fires.
        connection = future;
        // Bind the callback to this specific future, avoiding late stale state.
        future.addListener(() -> completeConnection(future), mainHandler::post);
    }

    /**
     * If close() cleared connection or a newer start() replaced it, the future is stale and this
     * returns without touching state or calling onChanged.
     */
    private void completeConnection(ListenableFuture<MediaController> future) {
        if (connection != future) return;
        try {
            controller = future.get();
            controller.addListener(listener);
            // The slot is emptied before running, so the action runs exactly once. Because
            // controller is now set, the action plays directly and does not store itself again.
            Runnable pending = pendingPlay;
            pendingPlay = null;
            pendingServiceCue = false;
            if (pending != null) pending.run();
        } catch (ExecutionException | CancellationException failure) {
            handleConnectionFailure();
        } catch (InterruptedException failure) {
            // Restores the interrupt flag that get() consumed, then fails the same way as other
            // errors.
            Thread.currentThread().interrupt();
            handleConnectionFailure();
        }
        // Runs on both success and failure, so the UI sees either readiness or connectionError.
        onChanged.run();
    }

    /**
     * Drops queued work with the failed connection. Leaving connection null allows the next play
     * request to retry.
     */
    private void handleConnectionFailure() {
        connection = null;
        pendingPlay = null;
        pendingServiceCue = false;
        connectionError = tr("播放器连接失败，请重新点播");
    }

    /**
     * Pending work is dropped first. Nulling connection before releaseFuture makes any late
     * completeConnection call see a stale future, and with controller null a later onDisconnected
     * returns early. This neither calls onChanged nor clears connectionError.
     */
    public void close() {
        pendingPlay = null;
        pendingServiceCue = false;
        if (controller != null) {
            controller.removeListener(listener);
            controller = null;
        }
        if (connection != null) {
            ListenableFuture<MediaController> current = connection;
            connection = null;
            MediaController.releaseFuture(current);
        }
    }

    public boolean isReady() {
        return controller != null;
    }

    /**
     * Null both when disconnected and when nothing is current.
     */
    public String currentTrackId() {
        MediaItem item = controller == null ? null : controller.getCurrentMediaItem();
        return item == null ? null : item.mediaId;
    }

    /**
     * The current item is checked first. Otherwise the queue is scanned in index order and the
     * first matching id wins.
     */
    public Track queuedTrack(String trackId) {
        if (controller == null || trackId == null) return null;
        MediaItem current = controller.getCurrentMediaItem();
        if (current != null && trackId.equals(current.mediaId)) {
            return Track.fromMediaItem(current);
        }
        for (int index = 0; index < controller.getMediaItemCount(); index++) {
            MediaItem item = controller.getMediaItemAt(index);
            if (trackId.equals(item.mediaId)) return Track.fromMediaItem(item);
        }
        return null;
    }

    public boolean isPlaying() {
        return controller != null && controller.isPlaying();
    }

    /**
     * Reports the play/pause intent rather than the transient isPlaying state.
     */
    public boolean playWhenReady() {
        // Returns false after a player error or at STATE_ENDED even if the play flag stays set, so
        // the control offers play in those cases.
        return controller != null && controller.getPlayerError() == null
                && controller.getPlaybackState() != Player.STATE_ENDED
                && controller.getPlayWhenReady();
    }

    public boolean isBuffering() {
        return controller != null && controller.getPlaybackState() == Player.STATE_BUFFERING;
    }

    public boolean isCrossfading() {
        // Flag published by the service in the session extras. It is false when absent or
        // disconnected.
        return controller != null && controller.getSessionExtras()
                .getBoolean("audioCrossfadeActive", false);
    }

    public boolean isVolumeLevelingEnabled() {
        return controller != null && controller.getSessionExtras()
                .getBoolean("audioLevelingEnabled", false);
    }

    public long positionMs() {
        // Negative controller values, such as C.TIME_UNSET while unknown, are clamped to 0.
        // durationMs does the same.
        return controller == null ? 0 : Math.max(0, controller.getCurrentPosition());
    }

    public long durationMs() {
        return controller == null ? 0 : Math.max(0, controller.getDuration());
    }

    public float playbackSpeed() {
        // Reports normal speed 1 while disconnected.
        return controller == null ? 1F : controller.getPlaybackParameters().speed;
    }

    /**
     * Speed changes go through the service as a custom command.
     */
    public void setPlaybackSpeed(float speed) {
        // The value is only sent to the service. playbackSpeed reflects it once the player's
        // parameters change.
        if (controller == null || speed < MIN_SPEED || speed > MAX_SPEED) return;
        Bundle arguments = new Bundle();
        arguments.putFloat("speed", speed);
        controller.sendCustomCommand(PlaybackService.SET_SPEED, arguments);
    }

    public int pitchSemitones() {
        if (controller == null) return 0;
        // Converts the pitch frequency ratio to semitones as 12·log2(ratio), rounded. For example,
        // 1.1225 gives 12 × 0.1667 ≈ 2, and 1.0 gives 0.
        return (int) Math.round(
                12D * Math.log(controller.getPlaybackParameters().pitch) / Math.log(2D));
    }

    public void setPitchSemitones(int semitones) {
        // Targets only the current track, and does nothing when no item is current.
        requestPitch(currentTrackId(), semitones);
    }

    private void requestPitch(String trackId, int semitones) {
        // The track id travels with the value, so the command names the exact track whose pitch is
        // meant.
        if (controller == null || trackId == null || !validSemitones(semitones)) return;
        Bundle arguments = new Bundle();
        arguments.putString("pitchTrack", trackId);
        arguments.putInt("pitchSemitones", semitones);
        controller.sendCustomCommand(PlaybackService.SET_PITCH, arguments);
    }

    /**
     * The planned pitch travels as a string in the media metadata extras.
     */
    static String pitchHint(MediaItem item) {
        // Returns the raw string, which may be out of range or non-numeric. plannedPitch validates
        // it.
        return item == null || item.mediaMetadata.extras == null ? null
                : item.mediaMetadata.extras.getString("plannedSemitones");
    }

    static int plannedPitch(MediaItem item) {
        // "3" gives 3, while "9" (out of range) and "x" (NumberFormatException) both give 0.
        String semitones = pitchHint(item);
        if (semitones != null) {
            try {
                int value = Integer.parseInt(semitones);
                if (validSemitones(value)) return value;
            } catch (NumberFormatException ignored) {}
        }
        return 0;
    }

    private MediaItem toPlaybackItem(Track track, Integer planned) {
        MediaItem item = track.toMediaItem();
        // A null or out-of-range plan leaves the item without a hint, which later decides whether
        // playItems requests a pitch.
        if (planned == null || !validSemitones(planned)) return item;
        // Extras are copied into a new Bundle, so the item built by track.toMediaItem() is not
        // modified in place.
        Bundle extras = new Bundle(item.mediaMetadata.extras);
        extras.putString("plannedSemitones", planned.toString());
        return item.buildUpon()
                .setMediaMetadata(item.mediaMetadata.buildUpon().setExtras(extras).build())
                .build();
    }

    public long segmentStartMs() {
        return segmentPoint("segmentStartMs");
    }

    public long segmentEndMs() {
        return segmentPoint("segmentEndMs");
    }

    private long segmentPoint(String key) {
        // Returns -1 when disconnected, and also when the service's segment belongs to a track
        // other than the current one.
        if (controller == null) return -1L;
        String trackId = currentTrackId();
        Bundle extras = controller.getSessionExtras();
        return trackId != null && trackId.equals(extras.getString("segmentTrack"))
                ? extras.getLong(key, -1L) : -1L;
    }

    public boolean setSegmentStart() {
        return editSegment(PlaybackService.MARK_SEGMENT_START);
    }

    public boolean setSegmentEnd() {
        long start = segmentStartMs();
        // The end is capped 75 ms before the duration. With start 10,000 and position 10,300 the
        // gap is 300 ms, which is under 500, so this returns false without sending anything.
        long end = Math.min(positionMs(), durationMs() - 75L);
        if (start < 0 || end - start < MIN_SEGMENT_MS) return false;
        return editSegment(PlaybackService.MARK_SEGMENT_END);
    }

    public void clearSegment() {
        // Also used by sequential playback to drop any segment before starting.
        if (controller != null) {
            controller.sendCustomCommand(PlaybackService.CLEAR_SEGMENT, Bundle.EMPTY);
        }
    }

    private boolean editSegment(SessionCommand command) {
        // currentTrackId() is null while disconnected, so controller is non-null past this check.
        // The duration must be known and the item seekable.
        String trackId = currentTrackId();
        if (trackId == null || durationMs() <= 0 || !controller.isCurrentMediaItemSeekable()) {
            return false;
        }
        Bundle arguments = new Bundle();
        arguments.putString("segmentTrack", trackId);
        arguments.putLong("segmentPositionMs", positionMs());
        controller.sendCustomCommand(command, arguments);
        // True means the command was sent, not that the service applied it.
        return true;
    }

    /**
     * Re-parses recent history only when the stored JSON value changes.
     */
    public List<Recent> recentTracks() {
        // A missing key reads as "[]", which parses to an empty list.
        String json = preferences.getString("recent", "[]");
        if (!json.equals(recentJson)) {
            // Stored unmodifiable, so callers sharing the cached list cannot change it.
            cachedRecent = Collections.unmodifiableList(readRecents(json));
            recentJson = json;
        }
        return cachedRecent;
    }

    static List<Recent> readRecents(String json) {
        List<Recent> recents = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            // Stops after 30 valid entries. Non-object elements and entries with an empty id or
            // title are skipped.
            for (int index = 0; index < array.length()
                    && recents.size() < 30; index++) {
                JSONObject object = array.optJSONObject(index);
                if (object == null) continue;
                String id = object.optString("id");
                String title = object.optString("title");
                if (!id.isEmpty() && !title.isEmpty()) {
                    // A missing position reads as 0, and negative positions are clamped to 0.
                    recents.add(new Recent(id, title, object.optString("artist"),
                            Math.max(0, object.optLong("position"))));
                }
            }
        } catch (JSONException ignored) {}
        return recents;
    }

    public boolean resumeLast() {
        // When connected, this resumes only if the player already holds an item.
        if (controller != null) {
            if (controller.getCurrentMediaItem() == null) return false;
            playCurrent();
        } else {
            // A non-empty "current" preference is the only check made before connecting. The
            // pending action checks again, because the connected player may still have no item.
            if (preferences.getString("current", "").isEmpty()) return false;
            pendingPlay = () -> {
                if (controller.getCurrentMediaItem() != null) playCurrent();
            };
            // Marked as a normal play so pauseServiceCue leaves it alone. A true return means a
            // resume was attempted.
            pendingServiceCue = false;
            start();
        }
        return true;
    }

    public List<String> queueTrackIds() {
        if (controller == null) return Collections.emptyList();
        // Walks windows in shuffle order when shuffle is on. Passing REPEAT_MODE_OFF makes
        // getNextWindowIndex return C.INDEX_UNSET after the last window, so the loop ends even
        // when repeat is on.
        Timeline timeline = controller.getCurrentTimeline();
        boolean shuffle = isShuffleEnabled();
        List<String> ids = new ArrayList<>(timeline.getWindowCount());
        Timeline.Window window = new Timeline.Window();
        int index = timeline.getFirstWindowIndex(shuffle);
        while (index != C.INDEX_UNSET) {
            ids.add(timeline.getWindow(index, window).mediaItem.mediaId);
            index = timeline.getNextWindowIndex(index, Player.REPEAT_MODE_OFF, shuffle);
        }
        return ids;
    }

    /**
     * Queue ids in their physical (non-shuffled) order, as opposed to the
     * play-through order above.
     */
    public List<String> editableQueueTrackIds() {
        // Index order here matches the indices moveQueueItem and removeQueueItem expect.
        // queueTrackIds may differ under shuffle.
        if (controller == null) return Collections.emptyList();
        List<String> ids = new ArrayList<>(controller.getMediaItemCount());
        for (int index = 0; index < controller.getMediaItemCount(); index++) {
            ids.add(controller.getMediaItemAt(index).mediaId);
        }
        return ids;
    }

    public boolean enqueueNext(Track track) { return enqueue(track, "next"); }

    public boolean enqueueLast(Track track) { return enqueue(track, "last"); }

    private boolean enqueue(Track track, String operation) {
        // Refuses the current track. A true result means the command was sent with the whole item
        // serialized.
        if (controller == null || track == null || track.id.equals(currentTrackId())) return false;
        Bundle arguments = new Bundle();
        arguments.putString("queueOperation", operation);
        arguments.putBundle("queueItem", track.toMediaItem().toBundle());
        controller.sendCustomCommand(PlaybackService.EDIT_QUEUE, arguments);
        return true;
    }

    /** Moves a queue item, sending along the id expected at the source index. */
    public boolean moveQueueItem(int from, int to) {
        // Both indices must lie inside the current queue and differ. Otherwise nothing is sent.
        if (controller == null || from == to || from < 0 || to < 0
                || from >= controller.getMediaItemCount()
                || to >= controller.getMediaItemCount()) return false;
        Bundle arguments = new Bundle();
        arguments.putString("queueOperation", "move");
        arguments.putInt("queueIndex", from);
        arguments.putInt("queueDestination", to);
        // The id at the source index is read now, so the receiver can check the index still refers
        // to the same item when the command arrives.
        arguments.putString("queueExpectedId",
                controller.getMediaItemAt(from).mediaId);
        controller.sendCustomCommand(PlaybackService.EDIT_QUEUE, arguments);
        return true;
    }

    public boolean removeQueueItem(int index) {
        if (controller == null || index < 0 || index >= controller.getMediaItemCount()) {
            return false;
        }
        Bundle arguments = new Bundle();
        arguments.putString("queueOperation", "remove");
        arguments.putInt("queueIndex", index);
        arguments.putString("queueExpectedId",
                controller.getMediaItemAt(index).mediaId);
        controller.sendCustomCommand(PlaybackService.EDIT_QUEUE, arguments);
        return true;
    }

    public void setSleepTimerMinutes(int minutes) {
        // 1 to 120 minutes. For example, 30 becomes 1,800,000 ms, inside the 1 s to 7,200,000 ms
        // range checked below.
        if (minutes > 0 && minutes <= 120) setSleepTimerDurationMs(minutes * 60_000L);
    }

    public void setSleepTimerDurationMs(long durationMs) {
        if (controller == null || durationMs < 1_000L || durationMs > 7_200_000L) return;
        Bundle arguments = new Bundle();
        arguments.putLong("sleepDurationMs", durationMs);
        controller.sendCustomCommand(PlaybackService.SET_SLEEP_TIMER, arguments);
    }

    public void sleepAfterCurrent() {
        // Needs a current track, because the timer is tied to that track finishing.
        if (controller == null || currentTrackId() == null) return;
        Bundle arguments = new Bundle();
        arguments.putBoolean("sleepAfterCurrent", true);
        controller.sendCustomCommand(PlaybackService.SET_SLEEP_TIMER, arguments);
    }

    public void cancelSleepTimer() {
        if (controller != null) controller.sendCustomCommand(PlaybackService.CANCEL_SLEEP_TIMER, Bundle.EMPTY);
    }

    public long sleepDeadlineMs() {
        // 0 means no deadline is set or the controller is disconnected.
        return controller == null ? 0
                : controller.getSessionExtras().getLong("sleepDeadlineMs", 0);
    }

    public long sleepRemainingMs() {
        long deadline = sleepDeadlineMs();
        // Measured against the wall clock and never negative, so a passed deadline reports 0.
        return deadline <= 0 ? 0 : Math.max(0, deadline - System.currentTimeMillis());
    }

    public boolean sleepsAfterCurrent() {
        return controller != null && controller.getSessionExtras()
                .getBoolean("sleepAfterCurrent", false);
    }

    public void play(List<Track> tracks, Track selected) {
        // With C.TIME_UNSET the current position is kept when the queue is unchanged, and a new
        // queue starts at 0.
        playAt(tracks, selected, C.TIME_UNSET);
    }

    public void playAt(List<Track> tracks, Track selected, long startMs) {
        play(tracks, selected, startMs, false, Collections.emptyMap());
    }

    public void playAt(List<Track> tracks, Track selected, long startMs, int semitones) {
        if (selected == null || !validSemitones(semitones)) return;
        // The planned pitch applies only to the selected track.
        play(tracks, selected, startMs, false, Collections.singletonMap(selected.id, semitones));
    }

    /** Plays in order from the start, with shuffle off and repeat-one widened to repeat-all. */
    public void playSequential(List<Track> tracks, Track selected) {
        playSequential(tracks, selected, Collections.emptyMap());
    }

    public void playSequential(List<Track> tracks, Track selected, Map<String, Integer> plannedPitches) {
        // Starts at 0 and sets sequential, so playItems resets shuffle, repeat-one and any
        // segment.
        play(tracks, selected, 0, true, plannedPitches);
    }

    public void playServiceCue(Track cue, int semitones) {
        // The cue carries its planned pitch in its metadata extras and is flagged as a cue.
        // pauseServiceCue can then drop it if it is still waiting for a connection.
        if (cue == null || !validSemitones(semitones)) return;
        Bundle arguments = new Bundle();
        arguments.putBundle("cueItem",
                toPlaybackItem(cue, semitones).toBundle());
        dispatchWhenConnected(() -> controller.sendCustomCommand(
                PlaybackService.PLAY_SERVICE_CUE, arguments), true);
    }

    public void pauseServiceCue() {
        // Cancels only a pending cue. A pending normal play is kept, and a connected player is
        // paused in either case.
        if (pendingServiceCue) {
            pendingPlay = null;
            pendingServiceCue = false;
        }
        if (controller != null) controller.pause();
    }

    private void play(List<Track> tracks, Track selected, long startMs, boolean sequential,
                      Map<String, Integer> plannedPitches) {
        if (selected == null) return;
        // The queue is built now, so later changes to tracks do not affect the request. If the
        // selected id appears more than once, the last occurrence is chosen.
        List<MediaItem> queue = new ArrayList<>(tracks.size());
        int index = -1;
        for (Track track : tracks) {
            if (selected.id.equals(track.id)) index = queue.size();
            queue.add(toPlaybackItem(track, plannedPitches.get(track.id)));
        }
        // A selection missing from the list is appended. Tracks [A, B] with selected C give the
        // queue [A, B, C] at index 2.
        int selectedIndex = index == -1 ? queue.size() : index;
        if (index == -1) {
            queue.add(toPlaybackItem(selected, plannedPitches.get(selected.id)));
        }
        dispatchWhenConnected(
                () -> playItems(queue, selectedIndex, startMs, sequential), false);
    }

    private void dispatchWhenConnected(Runnable play, boolean cue) {
        // While disconnected, the action is stored and runs after completeConnection sets
        // controller. Otherwise it runs at once.
        if (controller == null) {
            pendingPlay = play;
            pendingServiceCue = cue;
            start();
        } else {
            play.run();
        }
    }

    private void playItems(List<MediaItem> queue, int index, long startMs, boolean sequential) {
        // Sequential play turns shuffle off and widens repeat-one to repeat-all, leaving
        // repeat-off unchanged.
        if (sequential) {
            clearSegment();
            if (controller.getShuffleModeEnabled()) {
                controller.setShuffleModeEnabled(false);
            }
            if (controller.getRepeatMode() == Player.REPEAT_MODE_ONE) {
                controller.setRepeatMode(Player.REPEAT_MODE_ALL);
            }
        }
        // An identical queue is reused through a seek, so the player is not reset. With no start
        // time and the same index, playback continues where it is.
        if (sameQueue(queue)) {
            if (startMs != C.TIME_UNSET) {
                controller.seekTo(index, Math.max(0, startMs));
            } else if (controller.getCurrentMediaItemIndex() != index) {
                controller.seekToDefaultPosition(index);
            }
        } else {
            // A new queue replaces everything. C.TIME_UNSET is clamped to 0 here.
            controller.setMediaItems(queue, index, Math.max(0, startMs));
        }
        MediaItem selected = queue.get(index);
        // Plain plays without a hint leave pitch alone. Sequential plays always request one, so a
        // track without a valid hint is reset to 0.
        if (sequential || pitchHint(selected) != null) {
            requestPitch(selected.mediaId, plannedPitch(selected));
        }
        playCurrent();
    }

    private boolean sameQueue(List<MediaItem> queue) {
        // Items are equal only when the id, the request metadata and the pitch hint all match at
        // the same index.
        if (controller.getMediaItemCount() != queue.size()) return false;
        for (int index = 0; index < queue.size(); index++) {
            MediaItem next = queue.get(index);
            MediaItem current = controller.getMediaItemAt(index);
            if (!next.mediaId.equals(current.mediaId)
                    || !next.requestMetadata.equals(current.requestMetadata)
                    || !TextUtils.equals(pitchHint(next), pitchHint(current))) return false;
        }
        return true;
    }

    public boolean playQueued(String trackId) {
        if (controller == null || trackId == null) return false;
        for (int index = 0; index < controller.getMediaItemCount(); index++) {
            // Jumps to the first item with the id, seeking only when it is not already current.
            if (trackId.equals(controller.getMediaItemAt(index).mediaId)) {
                if (controller.getCurrentMediaItemIndex() != index) {
                    controller.seekToDefaultPosition(index);
                }
                playCurrent();
                return true;
            }
        }
        return false;
    }

    public boolean switchRecording(Track replacement) {
        return switchRecording(replacement, false);
    }

    /** Removes an unavailable recording, switching to the promoted track if it is current. */
    void removeUnavailableRecording(String recordingId, Track promoted) {
        // Only the first matching entry is handled. A null promoted track makes switchRecording
        // refuse, so a current entry then stays queued.
        if (controller == null || !controller.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS)) {
            return;
        }
        for (int index = 0; index < controller.getMediaItemCount(); index++) {
            if (!recordingId.equals(controller.getMediaItemAt(index).mediaId)) continue;
            if (index == controller.getCurrentMediaItemIndex()) {
                switchRecording(promoted, true);
            } else {
                controller.removeMediaItem(index);
            }
            return;
        }
    }

    /** Replaces the current queue entry while preserving order and position. */
    private boolean switchRecording(Track replacement, boolean removeOriginal) {
        // Queue [A, B, C] with current A and replacement C becomes [C, B, A] at index 0, because
        // the other copy of the replacement receives the old current item. With removeOriginal
        // that copy is dropped instead, giving [C, B].
        if (controller == null || replacement == null
                || !controller.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS)) return false;
        MediaItem current = controller.getCurrentMediaItem();
        if (current == null || replacement.id.equals(current.mediaId)) return false;

        int currentIndex = controller.getCurrentMediaItemIndex();
        int count = controller.getMediaItemCount();
        List<MediaItem> replacements = new ArrayList<>(count);
        // The pitch is read before the queue changes, so the current shift carries over to the
        // replacement.
        int semitones = pitchSemitones();
        MediaItem replacementItem = toPlaybackItem(replacement,
                pitchHint(current) == null ? null : plannedPitch(current));
        int newCurrentIndex = currentIndex;
        for (int index = 0; index < count; index++) {
            MediaItem item = controller.getMediaItemAt(index);
            if (index == currentIndex) {
                // Dropping an earlier copy can shift the index. For example, [C, A, B] with
                // current A at 1, replaced by C with removeOriginal, gives [C, B] with the new
                // current index 0.
                newCurrentIndex = replacements.size();
                replacements.add(replacementItem);
            } else if (!replacement.id.equals(item.mediaId)) {
                replacements.add(item);
            } else if (!removeOriginal) {
                replacements.add(current);
            }
        }
        // The play intent and position are captured before setMediaItems changes them. An ended
        // item resumes from 0.
        boolean wasPlayWhenReady = playWhenReady();
        long keepPositionMs = controller.getPlaybackState() == Player.STATE_ENDED ? 0 : positionMs();
        controller.setMediaItems(replacements, newCurrentIndex, keepPositionMs);
        requestPitch(replacementItem.mediaId, semitones);
        // The player is prepared first and the play intent restored afterwards, so a paused player
        // stays paused.
        controller.prepare();
        controller.setPlayWhenReady(wasPlayWhenReady);
        return true;
    }

    public void togglePlayPause() {
        // Does nothing without a current item. Pausing depends on the intent, not on isPlaying, so
        // buffering counts as playing.
        if (controller == null || controller.getCurrentMediaItem() == null) return;
        if (playWhenReady()) {
            controller.pause();
        } else {
            playCurrent();
        }
    }

    private void playCurrent() {
        // An ended item restarts from its default position, and an idle player is prepared before
        // play() is called.
        if (controller.getPlaybackState() == Player.STATE_ENDED) {
            controller.seekToDefaultPosition();
        } else if (controller.getPlaybackState() == Player.STATE_IDLE) {
            controller.prepare();
        }
        controller.play();
    }

    public void next() {
        // The controller's next index follows its shuffle and repeat settings.
        if (canSkipToNext()) moveTo(controller.getNextMediaItemIndex());
    }

    public boolean canSkipToNext() {
        return controller != null && controller.hasNextMediaItem();
    }

    public void previous() {
        if (controller == null || controller.getCurrentMediaItem() == null) return;
        if (controller.hasPreviousMediaItem()) {
            moveTo(controller.getPreviousMediaItemIndex());
        } else {
            // At the first item this restarts the current item instead of moving.
            controller.seekToDefaultPosition();
        }
    }

    private void moveTo(int index) {
        controller.seekToDefaultPosition(index);
        // Prepares only when idle and meant to play, so a paused idle player stays idle.
        if (controller.getPlaybackState() == Player.STATE_IDLE && controller.getPlayWhenReady()) {
            controller.prepare();
        }
    }

    public void seekTo(long positionMs) {
        // Negative targets are clamped to 0, and the seek is skipped when the command is
        // unavailable.
        if (controller != null && controller.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
            controller.seekTo(Math.max(0, positionMs));
        }
    }

    public boolean isShuffleEnabled() {
        return controller != null && controller.getShuffleModeEnabled();
    }

    public void toggleShuffle() {
        if (controller != null) controller.setShuffleModeEnabled(!controller.getShuffleModeEnabled());
    }

    public int repeatMode() {
        // Reports repeat-all while disconnected, the first mode in cycleRepeat's order.
        return controller == null ? Player.REPEAT_MODE_ALL : controller.getRepeatMode();
    }

    /** Cycles all -> one -> off -> all. */
    public void cycleRepeat() {
        if (controller == null) return;
        int mode = controller.getRepeatMode();
        // Any mode other than all or one, including off, goes back to all.
        controller.setRepeatMode(mode == Player.REPEAT_MODE_ALL ? Player.REPEAT_MODE_ONE
                : (mode == Player.REPEAT_MODE_ONE ? Player.REPEAT_MODE_OFF
                        : Player.REPEAT_MODE_ALL));
    }

    public String errorMessage() {
        // Connection errors win. Player errors are grouped into network, source and generic
        // messages by errorCode.
        if (connectionError != null) return connectionError;
        PlaybackException error = controller == null ? null : controller.getPlayerError();
        if (error == null) return null;
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                return tr("网络连接失败，请检查网络后重试");
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                return tr("当前音源暂时无法播放，请重试或切换歌曲");
            default:
                return tr("播放失败，请重试或切换歌曲");
        }
    }

    static boolean validSemitones(int semitones) {
        // Range check used for every semitone input and for parsed hints.
        return semitones >= MIN_SEMITONES && semitones <= MAX_SEMITONES;
    }
}
