/*
 * Runs a media library session around an ExoPlayer that is replaced by a silently prepared second
 * player when a crossfade begins, so code must read the player field fresh instead of holding a
 * reference. Player events reach playbackListener, which saves queue, position, recents and
 * listening counts to the playback preferences and keeps segment loops, sleep timers and pitch
 * tied to the current item. App-process custom commands edit queue, pitch, speed, segment and
 * sleep timer after cancelling any pending widget start and crossfade. Browsing controllers get
 * CarMediaLibrary snapshots loaded on one worker thread, with results handed back on the main
 * handler.
 */
package com.prilevik.worship;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.PlayerMessage;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.ShuffleOrder;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackService extends MediaLibraryService {
  /**
   * Name of the private preferences file holding queue, position, repeat, shuffle, speed, pitch,
   * recents and the sleep timer; the keys below double as session-command argument keys and
   * session-extra keys.
   */
  static final String PREFERENCES = "playback";
  static final String RECENT = "recent";
  /**
   * Wall-clock deadline in epoch milliseconds, or 0 when no timed sleep is set; written to
   * preferences and published in session extras.
   */
  static final String SLEEP_DEADLINE = "sleepDeadlineMs";
  /**
   * Argument key for a timed sleep length, accepted only from 1_000 to 7_200_000 ms, that is one
   * second to two hours.
   */
  static final String SLEEP_DURATION = "sleepDurationMs";
  /**
   * Argument flag asking to pause at the end of the current item instead of at a deadline; the
   * session extras publish the same key as a boolean.
   */
  static final String SLEEP_AFTER_CURRENT = "sleepAfterCurrent";
  /**
   * Segment start and end in milliseconds within the item named by SEGMENT_TRACK; -1 in the fields
   * means unset.
   */
  static final String SEGMENT_A = "segmentStartMs";
  static final String SEGMENT_B = "segmentEndMs";
  static final String SEGMENT_POSITION = "segmentPositionMs";
  static final String SEGMENT_TRACK = "segmentTrack";
  static final String PITCH_TRACK = "pitchTrack";
  static final String PITCH_VALUE = "pitchSemitones";
  static final String PITCH_HINT = "plannedSemitones";
  static final String SPEED_VALUE = "speed";
  static final String CUE_ITEM = "cueItem";
  static final String QUEUE_OPERATION = "queueOperation";
  static final String QUEUE_ITEM = "queueItem";
  static final String QUEUE_MOVE = "move";
  static final String QUEUE_REMOVE = "remove";
  static final String QUEUE_NEXT = "next";
  static final String QUEUE_LAST = "last";
  static final String QUEUE_INDEX = "queueIndex";
  static final String QUEUE_DESTINATION = "queueDestination";
  /**
   * Media ID the caller expects at QUEUE_INDEX; a mismatch rejects a move or remove, so an edit
   * made against an outdated queue view fails instead of touching another item.
   */
  static final String QUEUE_EXPECTED_ID = "queueExpectedId";
  /**
   * Media ID the widget was showing; a widget start proceeds only while the player's current item
   * still has this ID.
   */
  static final String WIDGET_EXPECTED_ID = "widgetExpectedId";
  /**
   * Extras key of the short error string returned with every widget start result, empty on
   * success.
   */
  static final String WIDGET_START_ERROR = "widgetStartError";
  /**
   * Session-extra keys that mirror the AudioSettings values and whether a crossfade is in
   * progress, refreshed by publishSegment.
   */
  static final String AUDIO_LEVELING_ENABLED = "audioLevelingEnabled";
  static final String AUDIO_CROSSFADE_ACTIVE = "audioCrossfadeActive";
  static final String AUDIO_CROSSFADE_MS = "audioCrossfadeMs";

  /**
   * Custom commands offered only to controllers from this app's own package and UID in onConnect,
   * and checked again in onCustomCommand.
   */
  static final SessionCommand MARK_SEGMENT_START =
      new SessionCommand("markSegmentStart", Bundle.EMPTY);
  static final SessionCommand MARK_SEGMENT_END =
      new SessionCommand("markSegmentEnd", Bundle.EMPTY);
  static final SessionCommand CLEAR_SEGMENT =
      new SessionCommand("clearSegment", Bundle.EMPTY);
  static final SessionCommand SET_PITCH =
      new SessionCommand("setPitch", Bundle.EMPTY);
  static final SessionCommand SET_SPEED =
      new SessionCommand("setSpeed", Bundle.EMPTY);
  static final SessionCommand PLAY_SERVICE_CUE =
      new SessionCommand("playServiceCue", Bundle.EMPTY);
  static final SessionCommand EDIT_QUEUE =
      new SessionCommand("editQueue", Bundle.EMPTY);
  static final SessionCommand SET_SLEEP_TIMER =
      new SessionCommand("setSleepTimer", Bundle.EMPTY);
  static final SessionCommand CANCEL_SLEEP_TIMER =
      new SessionCommand("cancelSleepTimer", Bundle.EMPTY);
  static final SessionCommand WIDGET_PLAY =
      new SessionCommand("playFromOwnedWidget", Bundle.EMPTY);

  /**
   * A segment end is clamped to at least this far before the item's duration, and the boundary
   * message accepts positions up to this much before the end.
   */
  static final long SEGMENT_END_MARGIN_MS = 75L;
  /**
   * During the last ten seconds before a sleep stop, the volume falls linearly to zero.
   */
  private static final long SLEEP_FADE_MS = 10_000L;
  /**
   * Preference key storing the media ID that a sleep-after-current timer is bound to.
   */
  private static final String SLEEP_TRACK = "sleepTrack";
  /**
   * Interval for the periodic position save and listening sample while playback is running.
   */
  private static final long SAVE_INTERVAL_MS = 5_000L;
  /**
   * Upper bound on the recents list; saveRecent drops the oldest entry beyond it.
   */
  static final int MAX_RECENT = 30;

  /**
   * Main-looper handler; the runnables, library results and widget retries below all run on it, so
   * shared fields are only touched from the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Media IDs that failed as broken streams during the current skip run; consulted by
   * skipBrokenTrack so playback does not cycle through the same failures forever.
   */
  private final Set<String> failedTracks = new HashSet<>();
  /**
   * Newest-first mirror of the RECENT JSON, loaded in onCreate and rewritten in full by
   * saveRecent.
   */
  private final List<PlaybackModel.Recent> recent = new ArrayList<>();
  private ExoPlayer player;
  private MediaLibrarySession session;
  private SharedPreferences preferences;
  private boolean widgetPlaying;
  private AudioSettings audioSettings;
  /**
   * Silent player already prepared at the next item; preparedFrom, preparedTo and preparedIndex
   * record the transition it was built for, so it is discarded when any of them stops matching.
   */
  private ExoPlayer preparedPlayer;
  /**
   * Outgoing player after a crossfade has begun; it keeps playing at falling volume until
   * fadeDuration has passed since fadeStarted.
   */
  private ExoPlayer fadingPlayer;
  private String preparedFrom;
  private String preparedTo;
  private int preparedIndex = -1;
  private String fadingTo;
  /**
   * Current media ID whose next-item preparation failed; no further crossfade is attempted from it
   * until cancelAudioTransition clears it.
   */
  private String failedPreparationFrom;
  private long fadeStarted;
  private long fadeDuration;
  /**
   * True only inside beginCrossfade, so the listener does not cancel the transition it is itself
   * performing.
   */
  private boolean swappingPlayers;
  /**
   * Sleep-fade factor from 0 to 1, multiplied into both players' volumes by applyAudioVolumes.
   */
  private float sleepVolume = 1f;
  private String segmentTrack;
  private long segmentStart = -1L;
  private long segmentEnd = -1L;
  /**
   * Player message sent at the segment end position; it stays registered across loops and is
   * cancelled whenever the segment changes or is cleared.
   */
  private PlayerMessage segmentBoundary;
  /**
   * pitchTrackId and pitchHint record the item and hint that semitones was last applied for;
   * followTrackPitch reapplies the planned pitch only when either changes.
   */
  private String pitchTrackId;
  private String pitchHint;
  private int semitones;
  /**
   * sleepDeadline is the persisted wall-clock time, while sleepDeadlineElapsed on the
   * elapsed-realtime clock drives the countdown so wall-clock changes do not shorten or lengthen
   * it.
   */
  private long sleepDeadline;
  private long sleepDeadlineElapsed;
  private String sleepTrack;
  /**
   * Media ID seen playing and not yet written to recents on leaving it; positionEditor and
   * onPositionDiscontinuity write recents only for this ID.
   */
  private String activeHistoryId;
  /**
   * Listening accumulator for one track: milliseconds heard, the last sample time, whether the
   * clock is running, and whether a play was already recorded.
   */
  private String listeningTrack;
  private long listeningMs;
  private long listeningSampleAt;
  private boolean listeningRunning;
  private boolean countedPlay;
  private WidgetPlayRequest widgetPlayRequest;
  /**
   * Set when a widget start raised the foreground notification itself, so
   * releaseUnusedWidgetForeground can drop it if playback never started.
   */
  private boolean widgetBootstrapForeground;
  private String widgetTrackId;
  private boolean widgetPublished;
  /**
   * Single worker thread, so CarMediaLibrary snapshots are loaded one at a time and off the main
   * thread.
   */
  private final ListeningExecutorService libraryWorker = MoreExecutors.listeningDecorator(
      Executors.newSingleThreadExecutor());
  private final List<SharedPreferences> libraryPreferences = new ArrayList<>();
  /**
   * Last parent IDs and child lists reported to browsers, used to notify only the parents whose
   * children actually changed.
   */
  private final Set<String> knownLibraryParents = new LinkedHashSet<>();
  private final Map<String, List<MediaItem>> knownLibraryChildren = new LinkedHashMap<>();
  private FileObserver localLibraryObserver;
  /**
   * Any change in the other watched files schedules a refresh, but in this service's own file only
   * a RECENT change does, so the frequent position saves do not trigger reloads.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener libraryChanges = (sharedPreferences, key) -> {
    if (sharedPreferences != preferences || PlaybackService.RECENT.equals(key)) scheduleLibraryRefresh();
  };
  /**
   * Loads a snapshot on the worker, then compares it on the main handler with the cached children
   * and notifies browsers of each changed parent.
   */
  private final Runnable refreshLibrary = () -> {
    if (session == null) return;
    ListenableFuture<CarMediaLibrary.Snapshot> future = libraryWorker.submit(
        () -> CarMediaLibrary.load(this));
    future.addListener(() -> {
      if (session == null) return;
      try {
        CarMediaLibrary.Snapshot snapshot = future.get();
        // Parents from the previous refresh are included as well, so a parent that disappeared is
        // still checked and notified.
        Set<String> parentIds = new LinkedHashSet<>(knownLibraryParents);
        parentIds.addAll(snapshot.parentIds());
        knownLibraryParents.clear();
        knownLibraryParents.addAll(snapshot.parentIds());
        for (String parentId : parentIds) {
          List<MediaItem> children = snapshot.children(parentId, 0, Integer.MAX_VALUE);
          if (!children.equals(knownLibraryChildren.get(parentId))) {
            session.notifyChildrenChanged(parentId, Math.max(0, snapshot.childCount(parentId)), null);
          }
          // A negative child count means the parent no longer exists, so its cache entry is
          // dropped; otherwise the fresh list becomes the comparison basis for the next refresh.
          int count = snapshot.childCount(parentId);
          if (count < 0) knownLibraryChildren.remove(parentId);
          else knownLibraryChildren.put(parentId, children);
        }
      } catch (Exception exception) {
        Log.w("PraiseVoiceCar", "Could not refresh car media library", exception);
      }
    }, runnable -> handler.post(runnable));
  };
  /**
   * Polls the crossfade state every 80 ms while preparation, a fade, or a possible crossfade is
   * pending, and stops itself once audioTickNeeded turns false.
   */
  private final Runnable audioTick = new Runnable() {
    @Override public void run() {
      if (player == null) return;
      updateCrossfade();
      if (audioTickNeeded()) handler.postDelayed(this, 80L);
    }
  };
  /**
   * Drives the sleep fade and stop: timed mode counts down on the elapsed clock, and after-current
   * mode measures what remains of the item.
   */
  private final Runnable sleepTick = new Runnable() {
    @Override public void run() {
      if (player == null || sleepDeadline == 0L && sleepTrack == null) return;
      long remaining;
      if (sleepDeadline > 0L) {
        remaining = sleepDeadlineElapsed - SystemClock.elapsedRealtime();
        if (remaining <= 0L) { finishSleepTimer(); return; }
      } else {
        // Remaining playback time is scaled by speed; for example 30_000 ms of media left at speed
        // 1.5 gives 20_000 ms, and an unknown duration gives no fade.
        long duration = player.getDuration();
        remaining = duration > 0L ? (long) ((duration - player.getCurrentPosition())
            / player.getPlaybackParameters().speed) : Long.MAX_VALUE;
      }
      // For example 5_000 ms remaining yields a volume of 0.5, and anything above ten seconds
      // keeps full volume.
      sleepVolume = remaining < SLEEP_FADE_MS ? Math.max(0f, remaining / (float) SLEEP_FADE_MS) : 1f;
      applyAudioVolumes();
      // Ticks wake at most once a second, then just at the fade start, then every 200 ms; for
      // example 10_500 ms remaining waits min(1_000, 500) = 500 ms.
      handler.postDelayed(this, remaining > SLEEP_FADE_MS ? Math.min(1_000L, remaining - SLEEP_FADE_MS) : 200L);
    }
  };

  /**
   * Every five seconds while playing, samples listening time and saves the position and recent
   * entry; it stops when playback stops and is rescheduled by the listener.
   */
  private final Runnable saveProgress = new Runnable() {
    @Override public void run() {
      if (player == null || !player.isPlaying()) return;
      // Playback is progressing, so earlier stream failures no longer apply.
      failedTracks.clear();
      sampleListening();
      savePosition();
      handler.postDelayed(this, SAVE_INTERVAL_MS);
    }
  };

  /**
   * Central reaction to player changes; it keeps persistence, listening statistics, segment loops,
   * widget and crossfade ticking in step with the current player.
   */
  private final Player.Listener playbackListener = new Player.Listener() {
    @Override public void onEvents(Player currentPlayer, Player.Events events) {
      // Events from a player that is no longer the current one are ignored, including late events
      // from a player swapped out by a crossfade.
      if (currentPlayer != player) return;
      if (!swappingPlayers) {
        // A pause or any user-visible change of position, queue, order, repeat or parameters
        // invalidates a prepared or running crossfade.
        if (!currentPlayer.getPlayWhenReady() || events.containsAny(
            Player.EVENT_POSITION_DISCONTINUITY, Player.EVENT_TIMELINE_CHANGED,
            Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
            Player.EVENT_REPEAT_MODE_CHANGED, Player.EVENT_PLAYBACK_PARAMETERS_CHANGED)) {
          cancelAudioTransition();
        } else if (fadingPlayer != null && !currentPlayer.isPlaying()) {
          cancelAudioTransition();
        }
      }
      MediaItem currentItem = currentPlayer.getCurrentMediaItem();
      followTrackPitch(currentItem);
      updateListening(currentItem);
      // An item that played to its end counts as a natural finish for the listening record.
      if (currentPlayer.getPlaybackState() == Player.STATE_ENDED) {
        finishListening(false, true);
      }
      if (currentPlayer.isPlaying() && currentItem != null)
        activeHistoryId = currentItem.mediaId;
      // A shuffle change saves the whole queue because the saved queue includes the shuffle order;
      // the other events only need the position.
      if (events.contains(Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED)) saveQueue();
      else if (events.containsAny(Player.EVENT_POSITION_DISCONTINUITY,
          Player.EVENT_MEDIA_ITEM_TRANSITION,
          Player.EVENT_PLAY_WHEN_READY_CHANGED,
          Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_IS_PLAYING_CHANGED,
          Player.EVENT_REPEAT_MODE_CHANGED,
          Player.EVENT_PLAYBACK_PARAMETERS_CHANGED)) savePosition();
      // Backstop a seek that cannot be scheduled, including repeat-one.
      if (segmentTrack != null && (currentItem == null
          || !segmentTrack.equals(currentItem.mediaId))) clearSegment();
      else if (segmentEnd >= 0L && currentPlayer.getPlayWhenReady()
          && currentPlayer.getCurrentPosition() >= segmentEnd
          && events.containsAny(Player.EVENT_POSITION_DISCONTINUITY,
          Player.EVENT_PLAY_WHEN_READY_CHANGED)) {
        final String trackId = segmentTrack;
        final long end = segmentEnd;
        handler.post(() -> {
          if (end == segmentEnd && trackId.equals(segmentTrack) && player != null
              && player.getPlayWhenReady() && player.getCurrentPosition() >= end)
            seekToSegmentStart();
        });
      }
      // The periodic save runs only while playing and is restarted from zero on every play state
      // change.
      if (events.contains(Player.EVENT_IS_PLAYING_CHANGED)) {
        handler.removeCallbacks(saveProgress);
        if (currentPlayer.isPlaying()) handler.postDelayed(saveProgress, SAVE_INTERVAL_MS);
      }
      // Called on every event, but publishWidget returns early unless the track or playing state
      // changed.
      publishWidget(false);
      if (events.containsAny(Player.EVENT_IS_PLAYING_CHANGED,
          Player.EVENT_POSITION_DISCONTINUITY, Player.EVENT_MEDIA_ITEM_TRANSITION,
          Player.EVENT_TIMELINE_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED,
          Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_REPEAT_MODE_CHANGED,
          Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
          Player.EVENT_PLAYBACK_PARAMETERS_CHANGED)) {
        // The crossfade poll is restarted after any change that could start, move or stop a
        // transition.
        handler.removeCallbacks(audioTick);
        if (audioTickNeeded()) handler.post(audioTick);
      }
    }

    // Repeating the same item keeps its media ID, so onPositionDiscontinuity does not finish its
    // listening record; it is finished here as a natural end.
    @Override public void onMediaItemTransition(MediaItem currentItem, int reason) {
      if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
        finishListening(false, true);
      }
      followTrackPitch(currentItem);
      // Sleep-after-current is bound to the track it was set for.
      if (sleepTrack != null && (currentItem == null
          || !sleepTrack.equals(currentItem.mediaId))) finishSleepTimer();
    }

    // Only playlist edits matter here: they drop crossfades, failure memory and saved queue state,
    // and may prepare an idle queue that has play requested.
    @Override public void onTimelineChanged(Timeline timeline, int reason) {
      if (reason != Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) return;
      if (!swappingPlayers) cancelAudioTransition();
      failedTracks.clear();
      saveQueue();
      prepareIfRequested();
    }

    // Records listening and recents when the current item changes to a different media ID.
    @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
        Player.PositionInfo newPosition, int reason) {
      MediaItem oldItem = oldPosition.mediaItem;
      MediaItem newItem = newPosition.mediaItem;
      if (oldItem != null && (newItem == null || !oldItem.mediaId.equals(newItem.mediaId))) {
        // A user seek or removal can count as a skip, and an automatic transition counts as a
        // natural finish.
        finishListening(reason == Player.DISCONTINUITY_REASON_SEEK
            || reason == Player.DISCONTINUITY_REASON_REMOVE, reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION);
      }
      // Recents are written only for the item that was actually heard and only when the item
      // really changed.
      if (oldItem == null || !oldItem.mediaId.equals(activeHistoryId) || (newItem != null
          && oldItem.mediaId.equals(newItem.mediaId))) return;
      // After an automatic transition the old track finished, so it is saved to resume from zero;
      // otherwise from where it was left.
      long oldTrackStart = reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION
          ? 0L : oldPosition.positionMs;
      SharedPreferences.Editor editor = preferences.edit();
      saveRecent(editor, oldItem, oldTrackStart);
      editor.apply();
      activeHistoryId = null;
    }

    // A pause caused by reaching the end of the item ends a sleep-after-current timer.
    @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
      if (!playWhenReady && sleepTrack != null
          && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
        finishSleepTimer();
      }
      // Prepare an idle queue once playback is requested.
      prepareIfRequested();
    }

    // Broken-stream errors skip ahead on the next handler turn; skipBrokenTrack then checks that
    // the same error and item are still current before acting.
    @Override public void onPlayerError(PlaybackException error) {
      cancelAudioTransition();
      MediaItem failed = player.getCurrentMediaItem();
      if (failed != null && isBrokenStream(error)) {
        handler.post(() -> skipBrokenTrack(error, failed.mediaId));
      }
    }
  };

  /**
   * Startup order matters: the player and queue exist before the session is built, and the sleep
   * timer and widget publish after it, because publishSegment does nothing while session is null.
   */
  @Override public void onCreate() {
    super.onCreate();
    preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    // When audio settings change, any crossfade is dropped, the extras are republished and the
    // crossfade poll is restarted with the new values.
    audioSettings = new AudioSettings(this, () -> handler.post(() -> {
      if (player == null) return;
      cancelAudioTransition();
      publishSegment();
      handler.removeCallbacks(audioTick);
      if (audioTickNeeded()) handler.post(audioTick);
    }));
    recent.addAll(PlaybackModel.readRecents(preferences.getString(RECENT, "[]")));
    // The main player takes audio focus and reacts to becoming noisy; prepared crossfade players
    // do not.
    player = createAudioPlayer(true);

    restoreQueue();
    MediaItem restored = player.getCurrentMediaItem();
    // With no history yet, a restored queue that had progress seeds the recents list with its
    // current item and position.
    if (recent.isEmpty() && restored != null && player.getCurrentPosition() > 0L) {
      SharedPreferences.Editor editor = preferences.edit();
      saveRecent(editor, restored, player.getCurrentPosition());
      editor.apply();
    }
    player.addListener(playbackListener);
    MediaLibrarySession.Builder sessionBuilder = new MediaLibrarySession.Builder(
        this, player, new SessionCallback()).setSessionExtras(musicSessionExtras());
    // Tapping the session opens the app's launch activity, reusing a top instance and asking it to
    // show the player.
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch != null) {
      launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      launch.putExtra("openPlayer", true);
      sessionBuilder.setSessionActivity(PendingIntent.getActivity(this, 0, launch,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    session = sessionBuilder.build();
    restoreSleepTimer();
    watchLibraryChanges();
    publishWidget(true);
  }

  @Override public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controller) {
    return session;
  }

  /**
   * Refreshes localized text in the car library and widget after a configuration change.
   */
  @Override public void onConfigurationChanged(Configuration newConfiguration) {
    super.onConfigurationChanged(newConfiguration);
    // System configuration changes do not recreate the service object.
    I18n.init(this);
    scheduleLibraryRefresh();
    publishWidget(true);
  }

  /**
   * Teardown order matters: pending widget and crossfade work is cancelled first, watchers and
   * callbacks are removed, listening and position are saved, and only then are the session and
   * player released.
   */
  @Override public void onDestroy() {
    cancelWidgetPlayRequest();
    cancelAudioTransition();
    if (audioSettings != null) audioSettings.close();
    // The widget is left showing the current item as not playing.
    if (player != null) WorshipWidgetProvider.publish(this, player.getCurrentMediaItem(), false);
    for (SharedPreferences source : libraryPreferences) {
      source.unregisterOnSharedPreferenceChangeListener(libraryChanges);
    }
    libraryPreferences.clear();
    if (localLibraryObserver != null) localLibraryObserver.stopWatching();
    libraryWorker.shutdownNow();
    handler.removeCallbacksAndMessages(null);
    // Finishes the listening record with neither skip nor natural finish, so only a play already
    // past its threshold stays counted.
    finishListening(false, false);
    if (segmentBoundary != null) segmentBoundary.cancel();
    if (player != null) {
      savePosition();
      player.removeListener(playbackListener);
    }
    if (session != null) {
      session.release();
      session = null;
    }
    if (player != null) {
      player.release();
      player = null;
    }
    super.onDestroy();
  }

  private boolean canBrowse(MediaSession.ControllerInfo controller) {
    // Trusted system controllers may browse the library.
    return isAppController(controller) || controller.isTrusted();
  }

  private static <T> ListenableFuture<LibraryResult<T>> libraryDenied() {
    return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_PERMISSION_DENIED));
  }

  private static <T> ListenableFuture<T> deniedPlayback() {
    return Futures.immediateFailedFuture(new SecurityException("Media access denied"));
  }

  /**
   * Search text must be non-blank and at most 200 characters.
   */
  private static boolean validCarQuery(String query) {
    return query != null && !query.trim().isEmpty() && query.length() <= 200;
  }

  /**
   * C.TIME_UNSET passes through unchanged so the session picks the default position; any other
   * negative value is rejected.
   */
  private static long validCarPosition(long position) {
    if (position == C.TIME_UNSET || position >= 0L) return position;
    throw new IllegalArgumentException("Invalid position");
  }

  /**
   * Maps one requested item to a library item: a search query picks the first match, a completely
   * empty request selects the whole library, and otherwise the media ID must exist in the
   * snapshot.
   */
  private static MediaItem carSelection(CarMediaLibrary.Snapshot snapshot, MediaItem mediaItem) {
    String query = mediaItem.requestMetadata.searchQuery;
    if (!TextUtils.isEmpty(query)) {
      if (!validCarQuery(query)) throw new IllegalArgumentException("Invalid search");
      List<MediaItem> results = snapshot.search(query, 0, 1);
      if (results.isEmpty()) throw new IllegalArgumentException("No matching songs");
      return results.get(0);
    }
    if (TextUtils.isEmpty(mediaItem.mediaId) && mediaItem.localConfiguration == null
        && mediaItem.requestMetadata.mediaUri == null) {
      // An empty request selects the whole library.
      return new MediaItem.Builder().setMediaId("pv-car:all").build();
    }
    if (snapshot.item(mediaItem.mediaId) == null) throw new IllegalArgumentException("Unknown song");
    return mediaItem;
  }

  /**
   * Resolves 1 to 1_000 requested items to playable library items; a single unknown or unmatched
   * item fails the whole request.
   */
  private static List<MediaItem> resolveCarItems(
      CarMediaLibrary.Snapshot snapshot, List<MediaItem> items) {
    if (items.isEmpty() || items.size() > 1_000) throw new IllegalArgumentException("Invalid queue");
    List<MediaItem> resolved = new ArrayList<>();
    for (MediaItem item : items) {
      MediaItem selected = carSelection(snapshot, item);
      MediaItem playable = snapshot.resolve(selected.mediaId);
      if (playable == null) throw new IllegalArgumentException("Unknown song");
      resolved.add(playable);
    }
    return resolved;
  }

  /**
   * Watches the four preference files and the local-songs directory, then schedules an initial
   * refresh so browsers see the current library.
   */
  private void watchLibraryChanges() {
    String[] names = {PREFERENCES, "worship", "catalog", "downloaded_songs"};
    for (String name : names) {
      SharedPreferences source = getSharedPreferences(name, MODE_PRIVATE);
      source.registerOnSharedPreferenceChangeListener(libraryChanges);
      libraryPreferences.add(source);
    }
    File local = new File(getFilesDir(), "local-songs");
    // The directory is created if needed, and the observer starts only if the directory exists
    // afterwards.
    if (local.isDirectory() || local.mkdirs()) {
      localLibraryObserver = new FileObserver(local.getAbsolutePath(),
          FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_TO
              | FileObserver.MOVED_FROM) {
        @Override public void onEvent(int event, String path) { scheduleLibraryRefresh(); }
      };
      localLibraryObserver.startWatching();
    }
    scheduleLibraryRefresh();
  }

  /**
   * Each new change pushes the refresh 400 ms further out.
   */
  private void scheduleLibraryRefresh() {
    handler.removeCallbacks(refreshLibrary);
    // Coalesce a burst of changes into one worker snapshot.
    handler.postDelayed(refreshLibrary, 400L);
  }

  /**
   * Builds a player whose sources resolve through DownloadedSongs and whose audio passes through
   * AudioLevelProcessor; ownsAudioFocus is false for the silent crossfade player until
   * beginCrossfade hands it focus.
   */
  private ExoPlayer createAudioPlayer(boolean ownsAudioFocus) {
    DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
        .setUserAgent("PrileVik/1.0 (Android media player)")
        .setConnectTimeoutMs(10_000)
        .setReadTimeoutMs(15_000);
    DefaultRenderersFactory renderers = new DefaultRenderersFactory(this) {
      @Override protected AudioSink buildAudioSink(Context context,
          boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        // Float output is turned off and AudioLevelProcessor is installed as the only extra
        // processor, sharing audioSettings with this service.
        return new DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(false)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .setAudioProcessors(new AudioProcessor[] {new AudioLevelProcessor(audioSettings)})
            .build();
      }
    };
    // Every data spec is rewritten by DownloadedSongs.resolve before loading, and wake mode keeps
    // the CPU awake during playback.
    return new ExoPlayer.Builder(this, renderers)
        .setMediaSourceFactory(new ProgressiveMediaSource.Factory(new ResolvingDataSource.Factory(
            new DefaultDataSource.Factory(this, httpFactory),
            spec -> spec.withUri(DownloadedSongs.resolve(this, spec.uri)))))
        .setAudioAttributes(musicAudioAttributes(), ownsAudioFocus)
        .setHandleAudioBecomingNoisy(ownsAudioFocus)
        .setWakeMode(C.WAKE_MODE_LOCAL)
        .build();
  }

  private static AudioAttributes musicAudioAttributes() {
    return new AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .build();
  }

  /**
   * Pushes the current item and playing state to the widget; without force it returns early when
   * both match what was last published.
   */
  private void publishWidget(boolean force) {
    MediaItem current = player == null ? null : player.getCurrentMediaItem();
    String trackId = current == null ? null : current.mediaId;
    boolean playing = player != null && player.isPlaying();
    if (!force && widgetPublished && TextUtils.equals(trackId, widgetTrackId)
        && playing == widgetPlaying) return;
    WorshipWidgetProvider.publish(this, current, playing);
    widgetTrackId = trackId;
    widgetPlaying = playing;
    widgetPublished = true;
  }

  /**
   * Starts playback for a widget owned by this app, only if the widget's expected media ID is
   * current, and returns a future completed by WidgetPlayRequest.
   */
  private ListenableFuture<SessionResult> requestWidgetPlayback(
      MediaSession.ControllerInfo owner, Bundle args) {
    int widgetId = args.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    String expected = args.getString(WIDGET_EXPECTED_ID, "");
    if (!WorshipWidgetProvider.owns(this, widgetId)) {
      return Futures.immediateFuture(widgetStartResult(
          SessionResult.RESULT_ERROR_PERMISSION_DENIED, "permission_denied"));
    }
    // The expected ID must be 1 to 512 characters and equal the player's current media ID,
    // otherwise no_media is returned.
    if (expected.isEmpty() || expected.length() > 512 || player == null
        || player.getCurrentMediaItem() == null
        || !expected.equals(player.getCurrentMediaItem().mediaId)) {
      return Futures.immediateFuture(widgetStartResult(
          SessionResult.RESULT_ERROR_BAD_VALUE, "no_media"));
    }
    cancelWidgetPlayRequest();
    cancelAudioTransition();
    WidgetPlayRequest request = new WidgetPlayRequest(owner, expected);
    widgetPlayRequest = request;
    request.run();
    return request.result;
  }

  /**
   * Retries the start every 80 ms for up to 2_500 ms, about 31 passes, raising the foreground
   * notification first and calling play only once playback counts as ongoing.
   */
  private final class WidgetPlayRequest implements Runnable {
    final MediaSession.ControllerInfo owner;
    final SettableFuture<SessionResult> result = SettableFuture.create();
    final String expectedId;
    final boolean foregroundAtStart;
    final long deadline = SystemClock.elapsedRealtime() + 2_500L;
    int focusAttempts;

    WidgetPlayRequest(MediaSession.ControllerInfo owner, String expectedId) {
      this.owner = owner;
      this.expectedId = expectedId;
      // Records whether the service was already in the foreground, so only a foreground raised by
      // this request is released on failure.
      foregroundAtStart = isPlaybackOngoing();
    }

    @Override public void run() {
      if (widgetPlayRequest != this) return;
      // A result already set elsewhere ends the request.
      if (result.isDone()) { cancelWidgetPlayRequest(); return; }
      if (player == null || session == null || player.getCurrentMediaItem() == null
          || !expectedId.equals(player.getCurrentMediaItem().mediaId)) {
        finish(SessionResult.RESULT_ERROR_INVALID_STATE, "cancelled");
        return;
      }
      // At the deadline the error is focus_denied if play was attempted and timeout if the
      // foreground was never reached.
      if (SystemClock.elapsedRealtime() >= deadline) {
        finish(SessionResult.RESULT_ERROR_INVALID_STATE,
            focusAttempts > 0 ? "focus_denied" : "timeout");
        return;
      }
      try {
        if (player.getPlayerError() != null) {
          finish(SessionResult.RESULT_ERROR_INVALID_STATE, "source_error");
          return;
        }
        // An ended item is rewound and an idle or ended player is prepared before play.
        if (player.getPlaybackState() == Player.STATE_ENDED) player.seekToDefaultPosition();
        if (player.getPlaybackState() == Player.STATE_IDLE
            || player.getPlaybackState() == Player.STATE_ENDED) player.prepare();
        if (!foregroundAtStart) widgetBootstrapForeground = true;
        onUpdateNotification(session, true);
        // Only call play() once the service is in the foreground.
        if (isPlaybackOngoing()) {
          player.play();
          focusAttempts++;
          // If play took effect the request succeeds; if playWhenReady is still false after a
          // second play call, focus is taken to be denied.
          if (player.getPlayWhenReady()) {
            widgetBootstrapForeground = false;
            finish(SessionResult.RESULT_SUCCESS, "");
            return;
          }
          if (focusAttempts >= 2) {
            finish(SessionResult.RESULT_ERROR_INVALID_STATE, "focus_denied");
            return;
          }
        }
        handler.postDelayed(this, 80L);
      } catch (SecurityException denied) {
        finish(SessionResult.RESULT_ERROR_PERMISSION_DENIED, "permission_denied");
      } catch (IllegalStateException rejected) {
        // On API 31 and above, a foreground start refused by the system is reported as
        // start_not_allowed; other rejections count as source errors.
        String error = Build.VERSION.SDK_INT >= 31 && WidgetApi31.isStartNotAllowed(rejected)
            ? "start_not_allowed" : "source_error";
        finish(SessionResult.RESULT_ERROR_INVALID_STATE, error);
      }
    }

    /**
     * Completes the request once: a failure first releases any foreground this request raised, and
     * the finally block sets the result even if that release throws.
     */
    void finish(int code, String error) {
      if (widgetPlayRequest != this) return;
      widgetPlayRequest = null;
      handler.removeCallbacks(this);
      try {
        if (code != 0) releaseUnusedWidgetForeground();
      } finally {
        result.set(widgetStartResult(code, error));
      }
    }
  }

  /**
   * Keeps the API 31 exception type in a class that is only used after the SDK check.
   */
  @RequiresApi(31)
  private static final class WidgetApi31 {
    static boolean isStartNotAllowed(IllegalStateException exception) {
      return exception instanceof ForegroundServiceStartNotAllowedException;
    }
  }

  /**
   * Wraps a session code with the error string under WIDGET_START_ERROR.
   */
  private static SessionResult widgetStartResult(int code, String error) {
    Bundle extras = new Bundle();
    extras.putString(WIDGET_START_ERROR, error);
    return new SessionResult(code, extras);
  }

  /**
   * Cancels the pending widget start with a cancelled result and releases its foreground on a
   * later handler turn, after the caller's own action has run.
   */
  private void cancelWidgetPlayRequest() {
    WidgetPlayRequest request = widgetPlayRequest;
    if (request == null) return;
    widgetPlayRequest = null;
    handler.removeCallbacks(request);
    request.result.set(widgetStartResult(SessionResult.RESULT_ERROR_INVALID_STATE, "cancelled"));
    handler.post(this::releaseUnusedWidgetForeground);
  }

  /**
   * Drops the notification raised for a widget start unless playback was requested meanwhile or
   * another request is pending; the flag is cleared even if the update throws.
   */
  private void releaseUnusedWidgetForeground() {
    if (!widgetBootstrapForeground || widgetPlayRequest != null) return;
    if (player == null || session == null) return;
    if (player.getPlayWhenReady()) {
      widgetBootstrapForeground = false;
      return;
    }
    try {
      onUpdateNotification(session, false);
    } finally {
      widgetBootstrapForeground = false;
    }
  }

  /**
   * A crossfade needs the feature turned on, active playback of a seekable, static item over one
   * second long, more than one queue item, no repeat-one, no segment, no sleep timer and default
   * speed and pitch.
   */
  private boolean canCrossfade() {
    return audioSettings != null && audioSettings.crossfadeMs > 0 && player != null
        && player.isPlaying() && player.getMediaItemCount() > 1
        && player.getRepeatMode() != Player.REPEAT_MODE_ONE && segmentTrack == null
        && sleepDeadline == 0L && sleepTrack == null
        && player.getPlaybackParameters().speed == PlaybackParameters.DEFAULT.speed
        && player.getPlaybackParameters().pitch == PlaybackParameters.DEFAULT.pitch
        && player.isCurrentMediaItemSeekable() && !player.isCurrentMediaItemDynamic()
        && player.getDuration() > 1_000;
  }

  /**
   * The poll runs while a prepared or fading player exists, or while playing with crossfade
   * enabled.
   */
  private boolean audioTickNeeded() {
    return preparedPlayer != null || fadingPlayer != null
        || (player != null && player.isPlaying() && audioSettings != null
        && audioSettings.crossfadeMs > 0);
  }

  /**
   * Drives the crossfade state machine each tick: continue or finish a running fade, otherwise
   * decide whether to prepare the next item and when to start fading.
   */
  private void updateCrossfade() {
    if (fadingPlayer != null) {
      MediaItem current = player.getCurrentMediaItem();
      // A running fade stops if conditions fail or the incoming player left the faded-to item or
      // is not ready.
      if (!canCrossfade() || current == null || !current.mediaId.equals(fadingTo)
          || player.getPlaybackState() != Player.STATE_READY) { cancelAudioTransition(); return; }
      applyAudioVolumes();
      // When the fade time has passed, the outgoing player is released and full volume restored.
      if (SystemClock.elapsedRealtime() - fadeStarted >= fadeDuration) {
        ExoPlayer completed = fadingPlayer; fadingPlayer = null; fadingTo = null;
        completed.stop(); completed.release(); applyAudioVolumes(); publishSegment();
      }
      return;
    }
    if (!canCrossfade()) { releasePreparedPlayer(); return; }
    long position = player.getCurrentPosition();
    // Nothing is prepared during the first second of an item.
    if (position < 1_000L) return;
    MediaItem current = player.getCurrentMediaItem();
    if (current == null || current.mediaId.equals(failedPreparationFrom)) return;
    // The next index follows the player's repeat and shuffle order.
    int nextIndex = player.getNextMediaItemIndex();
    if (nextIndex == C.INDEX_UNSET || nextIndex == player.getCurrentMediaItemIndex()) {
      releasePreparedPlayer(); return;
    }
    MediaItem nextItem = player.getMediaItemAt(nextIndex);
    if (nextItem.mediaId.equals(current.mediaId)
        || PlaybackModel.plannedPitch(nextItem) != 0) {
      // Replays of the same track and pitch-shifted items skip the crossfade.
      releasePreparedPlayer(); return;
    }
    // The fade is at most a third of the item; for example crossfadeMs 6_000 on a 12_000 ms item
    // gives 4_000 ms, so preparation begins when 14_000 ms or less remain.
    long remaining = player.getDuration() - position;
    long fade = Math.min(audioSettings.crossfadeMs, player.getDuration() / 3L);
    // Prepare the next item silently up to ten seconds before the fade starts.
    if (remaining <= 0L || remaining > 10_000L + fade) return;
    // A prepared player built for another current item, next item or index is discarded.
    if (preparedPlayer != null && (!current.mediaId.equals(preparedFrom)
        || !nextItem.mediaId.equals(preparedTo) || nextIndex != preparedIndex)) {
      releasePreparedPlayer();
    }
    if (preparedPlayer == null) {
      try {
        preparedPlayer = createAudioPlayer(false);
        preparedFrom = current.mediaId;
        preparedTo = nextItem.mediaId;
        preparedIndex = nextIndex;
        preparedPlayer.setVolume(0f);
        // The prepared player copies repeat, shuffle, the full queue and the shuffle order, so
        // after the swap it continues exactly as the old one would have.
        preparedPlayer.setRepeatMode(player.getRepeatMode());
        preparedPlayer.setShuffleModeEnabled(player.getShuffleModeEnabled());
        List<MediaItem> queue = new ArrayList<>(player.getMediaItemCount());
        for (int i = 0; i < player.getMediaItemCount(); i++) queue.add(player.getMediaItemAt(i));
        // Mirror the current queue and shuffle order, starting at the next item.
        preparedPlayer.setMediaItems(queue, nextIndex, 0L);
        copyShuffleOrder(player, preparedPlayer);
        preparedPlayer.prepare();
      } catch (RuntimeException preparationError) {
        // Do not retry this track; normal playback continues without a crossfade.
        failedPreparationFrom = current.mediaId;
        releasePreparedPlayer();
        return;
      }
    }
    if (preparedPlayer.getPlayerError() != null) {
      // prepare() may report the failure through the player instead of throwing.
      failedPreparationFrom = current.mediaId;
      releasePreparedPlayer();
      return;
    }
    // The fade starts only once the remainder is within the fade, at least 150 ms, and the
    // prepared item is ready, static and longer than one second.
    if (remaining > fade || remaining < 150L || preparedPlayer.getPlaybackState() != Player.STATE_READY
        || preparedPlayer.getDuration() <= 1_000L || preparedPlayer.isCurrentMediaItemDynamic()) return;
    // The fade is also capped at a third of the incoming item, then started with the remaining
    // time as its length.
    fade = Math.min(fade, preparedPlayer.getDuration() / 3L);
    if (remaining > fade) return;
    long fadeLength = Math.min(remaining, fade);
    if (fadeLength < 150L) return;
    beginCrossfade(fadeLength);
  }

  /**
   * Copies the source's shuffle traversal to the target as an explicit order.
   */
  private static void copyShuffleOrder(ExoPlayer source, ExoPlayer target) {
    Timeline timeline = source.getCurrentTimeline();
    int count = source.getMediaItemCount();
    int[] order = new int[count];
    int item = 0;
    for (int index = timeline.getFirstWindowIndex(true); index != C.INDEX_UNSET
        && item < count; index = timeline.getNextWindowIndex(index, Player.REPEAT_MODE_OFF, true)) {
      order[item++] = index;
    }
    // Do not change a prepared queue order if the source timeline cannot be
    // enumerated as an exact permutation.
    if (item == count) target.setShuffleOrder(new ShuffleOrder.DefaultShuffleOrder(order, 0L));
  }

  /**
   * Swaps the prepared player in as the current one and keeps the old one fading out, moving the
   * listener, audio focus, noisy handling and session over to the new player.
   */
  private void beginCrossfade(long fade) {
    ExoPlayer outgoing = player; ExoPlayer incoming = preparedPlayer;
    if (incoming == null || session == null) return;
    MediaItem outgoingItem = outgoing.getCurrentMediaItem();
    // Suppress listener reactions while the players are exchanged.
    swappingPlayers = true;
    try {
      // The prepared player is taken out of preparedPlayer so later cleanup does not release the
      // new current player.
      preparedPlayer = null; preparedTo = null; preparedFrom = null; preparedIndex = -1;
      // The outgoing track is recorded as a natural finish and saved to recents to resume from
      // zero, since it is heard to its end.
      finishListening(false, true);
      if (outgoingItem != null) {
        SharedPreferences.Editor editor = preferences.edit();
        saveRecent(editor, outgoingItem, 0L);
        editor.apply();
      }
      activeHistoryId = null;
      // Without the listener, events from the fading player no longer reach this service.
      outgoing.removeListener(playbackListener);
      // Keep the outgoing player from advancing while it fades out.
      outgoing.setPauseAtEndOfMediaItems(true);
      // The outgoing player gives up audio focus and noisy handling so the incoming player owns
      // them.
      outgoing.setHandleAudioBecomingNoisy(false);
      outgoing.setAudioAttributes(musicAudioAttributes(), false);
      fadingPlayer = outgoing; fadeStarted = SystemClock.elapsedRealtime();
      fadeDuration = fade;
      player = incoming; fadingTo = player.getCurrentMediaItem().mediaId;
      player.setHandleAudioBecomingNoisy(true);
      player.setAudioAttributes(musicAudioAttributes(), true);
      player.addListener(playbackListener);
      // Connected controllers now see and control the incoming player.
      session.setPlayer(player);
      // Clearing the pitch tracking forces the incoming item's planned pitch onto the new player.
      pitchHint = null; pitchTrackId = null; followTrackPitch(player.getCurrentMediaItem());
      applyAudioVolumes();
      player.play();
      updateListening(player.getCurrentMediaItem());
      saveQueue();
      publishSegment();
      publishWidget(true);
    } finally {
      swappingPlayers = false;
    }
  }

  /**
   * The incoming player gets fadeIn for the elapsed fade time and the outgoing one the complement,
   * both scaled by sleepVolume; for example sleepVolume 0.5 with gain 0.4 gives 0.2 and 0.3.
   */
  private void applyAudioVolumes() {
    if (player == null) return;
    float inGain = fadingPlayer == null ? 1f
        : AudioLevelState.fadeIn(SystemClock.elapsedRealtime() - fadeStarted, fadeDuration);
    player.setVolume(sleepVolume * inGain);
    if (fadingPlayer != null) fadingPlayer.setVolume(sleepVolume * (1f - inGain));
  }

  /**
   * Clears the preparation fields before releasing, so the fields never point at a released
   * player.
   */
  private void releasePreparedPlayer() {
    ExoPlayer spare = preparedPlayer;
    preparedPlayer = null; preparedTo = null; preparedFrom = null; preparedIndex = -1;
    if (spare != null) { spare.stop(); spare.release(); }
  }

  /**
   * Drops both the prepared and fading player, forgets the failed preparation and restores
   * volumes; extras are republished only if a fade was cut.
   */
  private void cancelAudioTransition() {
    releasePreparedPlayer(); failedPreparationFrom = null;
    ExoPlayer spare = fadingPlayer; fadingPlayer = null; fadingTo = null;
    if (spare != null) { spare.stop(); spare.release(); }
    applyAudioVolumes(); if (spare != null) publishSegment();
  }

  /**
   * Only a controller with this app's package name and UID counts as the app's own.
   */
  private boolean isAppController(MediaSession.ControllerInfo controller) {
    return getPackageName().equals(controller.getPackageName())
        && controller.getUid() == android.os.Process.myUid();
  }

  /**
   * Remote streams must use https with a host.
   */
  private static boolean isStreamUri(Uri uri) {
    return uri != null && "https".equalsIgnoreCase(uri.getScheme())
        && uri.getHost() != null;
  }

  private boolean isPlayableUri(String mediaId, Uri uri) {
    return isStreamUri(uri) || LocalSongs.isStoredAudio(this, mediaId, uri);
  }

  /**
   * Takes the request URI first, then the local configuration URI, and rebuilds the item with it;
   * returns null when the URI is neither an https stream nor stored local audio.
   */
  private MediaItem resolvePlayableItem(MediaItem item) {
    Uri uri = item.requestMetadata.mediaUri == null
        ? item.localConfiguration == null ? null : item.localConfiguration.uri
        : item.requestMetadata.mediaUri;
    if (!isPlayableUri(item.mediaId, uri)) return null;
    return item.buildUpon().setUri(uri).build();
  }

  /**
   * Applies one queue edit from app arguments and returns a session result code; every accepted
   * edit saves the queue.
   */
  private int editQueue(Bundle args) {
    String operation = args.getString(QUEUE_OPERATION, "");
    int count = player.getMediaItemCount();
    if (QUEUE_MOVE.equals(operation) || QUEUE_REMOVE.equals(operation)) {
      int index = args.getInt(QUEUE_INDEX, -1);
      // The index must be in range and its item's ID must equal QUEUE_EXPECTED_ID.
      if (index < 0 || index >= count || !player.getMediaItemAt(index)
          .mediaId.equals(args.getString(QUEUE_EXPECTED_ID))) return SessionResult.RESULT_ERROR_BAD_VALUE;
      if (QUEUE_MOVE.equals(operation)) {
        int destination = args.getInt(QUEUE_DESTINATION, -1);
        if (destination < 0 || destination >= count) return SessionResult.RESULT_ERROR_BAD_VALUE;
        player.moveMediaItem(index, destination);
      } else player.removeMediaItem(index);
      saveQueue();
      return SessionResult.RESULT_SUCCESS;
    }
    if (QUEUE_NEXT.equals(operation) || QUEUE_LAST.equals(operation)) {
      Bundle itemBundle = args.getBundle(QUEUE_ITEM);
      if (itemBundle == null) return SessionResult.RESULT_ERROR_BAD_VALUE;
      MediaItem item;
      try {
        item = resolvePlayableItem(MediaItem.fromBundle(itemBundle));
      } catch (IllegalArgumentException malformed) { return SessionResult.RESULT_ERROR_BAD_VALUE; }
      // Items must resolve to a playable URI, and insertion is refused once the queue holds 1_000
      // items.
      if (item == null || count >= 1_000) return SessionResult.RESULT_ERROR_BAD_VALUE;
      int current = player.getCurrentMediaItemIndex(), index = C.INDEX_UNSET;
      for (int i = 0; i < count; i++) if (item.mediaId.equals(player.getMediaItemAt(i).mediaId)) {
        index = i; break;
      }
      // The item is already the one playing.
      if (index != C.INDEX_UNSET && index == current) return SessionResult.RESULT_ERROR_INVALID_STATE;
      // For example, item already at index 2 with current index 4 and play-next gives target 5,
      // lowered to 4 because removing index 2 shifts later items down, so it lands right after the
      // current item.
      int target = QUEUE_NEXT.equals(operation) && current != C.INDEX_UNSET ? current + 1 : count;
      if (index == C.INDEX_UNSET) player.addMediaItem(target, item);
      else {
        // Moving an item from before the target shifts the target down by one.
        if (index < target) target--;
        player.moveMediaItem(index, target);
      }
      if (player.getShuffleModeEnabled()) {
        // Place the item right after the current one in shuffle order, or last.
        arrangeInsertedShuffle(target, QUEUE_NEXT.equals(operation));
      }
      saveQueue();
      return SessionResult.RESULT_SUCCESS;
    }
    return SessionResult.RESULT_ERROR_BAD_VALUE;
  }

  /**
   * Rebuilds the shuffle order with the inserted index after the current item or at the end; for
   * example order [3, 0, 2], inserted 1 and current 0 with play-next gives [3, 0, 1, 2].
   */
  private void arrangeInsertedShuffle(int insertedIndex, boolean playNext) {
    Timeline timeline = player.getCurrentTimeline();
    List<Integer> active = new ArrayList<>(timeline.getWindowCount());
    for (int index = timeline.getFirstWindowIndex(true); index != C.INDEX_UNSET;
        index = timeline.getNextWindowIndex(index, Player.REPEAT_MODE_OFF, true)) {
      if (index != insertedIndex) active.add(index);
    }
    int current = player.getCurrentMediaItemIndex();
    // If the current index is missing from the order, indexOf gives -1 and the item goes first.
    int position = playNext
        ? Math.max(0, active.indexOf(current) + 1) : active.size();
    active.add(position, insertedIndex);
    int[] order = new int[active.size()];
    for (int i = 0; i < order.length; i++) order[i] = active.get(i);
    player.setShuffleOrder(new ShuffleOrder.DefaultShuffleOrder(
        order, new Random().nextLong()));
  }

  /**
   * Sets either sleep-after-current or a timed sleep, replacing any earlier timer, then persists
   * it, publishes it and starts the tick.
   */
  private int setSleepTimer(Bundle args) {
    if (args.getBoolean(SLEEP_AFTER_CURRENT)) {
      MediaItem current = player.getCurrentMediaItem();
      // After-current needs a current item that has not ended.
      if (current == null || player.getPlaybackState() == Player.STATE_ENDED) {
        return SessionResult.RESULT_ERROR_INVALID_STATE;
      }
      cancelSleepTimer();
      // Sleep-after-current and an A/B segment loop are exclusive.
      clearSegment();
      sleepTrack = current.mediaId;
      player.setPauseAtEndOfMediaItems(true);
    } else {
      long duration = args.getLong(SLEEP_DURATION, 0L);
      if (duration < 1_000L || duration > 7_200_000L) return SessionResult.RESULT_ERROR_BAD_VALUE;
      cancelSleepTimer();
      // The deadline is kept on both clocks: wall time for persistence and elapsed time for the
      // countdown.
      sleepDeadline = System.currentTimeMillis() + duration;
      sleepDeadlineElapsed = SystemClock.elapsedRealtime() + duration;
    }
    persistSleepTimer(); publishSegment(); handler.post(sleepTick); return SessionResult.RESULT_SUCCESS;
  }

  /**
   * Pauses first, then clears the timer, which also restores full volume.
   */
  private void finishSleepTimer() {
    player.pause();
    cancelSleepTimer();
  }

  /**
   * Clears both timer modes, turns off pause-at-end, restores full volume and republishes.
   */
  private void cancelSleepTimer() {
    handler.removeCallbacks(sleepTick);
    sleepDeadline = 0L; sleepDeadlineElapsed = 0L; sleepTrack = null;
    player.setPauseAtEndOfMediaItems(false); sleepVolume = 1f; applyAudioVolumes();
    persistSleepTimer();
    publishSegment();
  }

  private void persistSleepTimer() {
    preferences.edit().putLong(SLEEP_DEADLINE, sleepDeadline)
        .putString(SLEEP_TRACK, sleepTrack).apply();
  }

  /**
   * Restores a timed sleep that still has 1 ms to two hours left, or an after-current timer whose
   * track is still current; otherwise the cleared state is saved back.
   */
  private void restoreSleepTimer() {
    long deadline = preferences.getLong(SLEEP_DEADLINE, 0L);
    long wallRemaining = deadline - System.currentTimeMillis();
    String savedTrack = preferences.getString(SLEEP_TRACK, null);
    MediaItem current = player.getCurrentMediaItem();
    if (deadline > 0L && wallRemaining > 0L && wallRemaining <= 7_200_000L) {
      // Keep the saved wall-clock deadline and track the rest on the elapsed clock.
      sleepDeadline = deadline;
      sleepDeadlineElapsed = SystemClock.elapsedRealtime() + wallRemaining;
    } else if (savedTrack != null && current != null && savedTrack.equals(current.mediaId)) {
      sleepTrack = savedTrack;
      player.setPauseAtEndOfMediaItems(true);
      // Sleep-after-current replaces any segment loop.
      clearSegment();
    } else {
      persistSleepTimer();
    }
    publishSegment();
    if (sleepDeadline > 0L || sleepTrack != null) handler.post(sleepTick);
  }

  /**
   * Starts a new record when the track changes, then samples and restarts the clock, which runs
   * only while an item is playing.
   */
  private void updateListening(MediaItem current) {
    String trackId = current == null ? null : current.mediaId;
    if (!TextUtils.equals(listeningTrack, trackId)) {
      finishListening(false, false);
      listeningTrack = trackId;
    }
    sampleListening();
    // Only time spent playing counts as listening.
    listeningRunning = current != null && player.isPlaying();
    listeningSampleAt = SystemClock.elapsedRealtime();
  }

  /**
   * Adds the time since the last sample when the clock runs; for example two samples 5_000 ms
   * apart while playing add 5_000 ms.
   */
  private void sampleListening() {
    long now = SystemClock.elapsedRealtime();
    if (listeningRunning) listeningMs += Math.max(0L, now - listeningSampleAt);
    listeningSampleAt = now;
    // Count a play once, after ten seconds of listening.
    if (!countedPlay && listeningTrack != null && listeningMs >= 10_000L) {
      ListeningHistory.recordPlay(this, listeningTrack, System.currentTimeMillis());
      countedPlay = true;
    }
  }

  /**
   * Closes the current record: a natural end heard for at least one second counts as a play if not
   * yet counted, and a user seek or removal after more than 0 and less than 30 seconds counts as a
   * skip.
   */
  private void finishListening(boolean explicitSeek, boolean naturalTransition) {
    sampleListening();
    if (listeningTrack != null) {
      if (!countedPlay && naturalTransition && listeningMs >= 1_000L) {
        // A track that played to its natural end counts after one second.
        ListeningHistory.recordPlay(this, listeningTrack, System.currentTimeMillis());
      }
      if (explicitSeek && listeningMs > 0L && listeningMs < 30_000L) {
        ListeningHistory.recordSkip(this, listeningTrack, System.currentTimeMillis());
      }
    }
    listeningTrack = null; listeningMs = 0L; listeningSampleAt = 0L;
    listeningRunning = false; countedPlay = false;
  }

  /**
   * Replaces the queue with one playable item, turns repeat and shuffle off, applies its planned
   * pitch and plays from the start.
   */
  private int playServiceCue(Bundle args) {
    Bundle itemBundle = args.getBundle(CUE_ITEM);
    if (itemBundle == null) return SessionResult.RESULT_ERROR_BAD_VALUE;
    MediaItem item;
    try {
      item = resolvePlayableItem(MediaItem.fromBundle(itemBundle));
    } catch (IllegalArgumentException malformed) { return SessionResult.RESULT_ERROR_BAD_VALUE; }
    if (item == null) return SessionResult.RESULT_ERROR_BAD_VALUE;
    // A cue plays a single item from its beginning.
    clearSegment();
    player.setRepeatMode(Player.REPEAT_MODE_OFF);
    player.setShuffleModeEnabled(false);
    player.setMediaItem(item, 0L);
    // The pitch is applied explicitly because followTrackPitch returns early when the ID and hint
    // are unchanged.
    followTrackPitch(item); applyPitch(PlaybackModel.plannedPitch(item)); player.prepare(); player.play();
    return SessionResult.RESULT_SUCCESS;
  }

  /**
   * Sets pitch only for the item the caller names as current, after PlaybackModel validates the
   * semitone value.
   */
  private int setTrackPitch(Bundle args) {
    MediaItem current = player.getCurrentMediaItem();
    if (current == null || !current.mediaId.equals(args.getString(PITCH_TRACK))) {
      return SessionResult.RESULT_ERROR_INVALID_STATE;
    }
    // A missing value defaults to Integer.MIN_VALUE so it fails validation.
    int semitones = args.getInt(PITCH_VALUE, Integer.MIN_VALUE);
    if (!PlaybackModel.validSemitones(semitones)) return SessionResult.RESULT_ERROR_BAD_VALUE;
    followTrackPitch(current); applyPitch(semitones); return SessionResult.RESULT_SUCCESS;
  }

  /**
   * Speed is accepted from 0.5 to 2.0.
   */
  private int setSpeed(float speed) {
    if (speed < 0.5f || speed > 2f) return SessionResult.RESULT_ERROR_BAD_VALUE;
    player.setPlaybackSpeed(speed); return SessionResult.RESULT_SUCCESS;
  }

  /**
   * Applies the planned pitch only when the track ID or its pitch hint changed, so a manual pitch
   * survives repeated events for the same item.
   */
  private void followTrackPitch(MediaItem current) {
    String trackId = current == null ? null : current.mediaId, hint = PlaybackModel.pitchHint(current);
    if (TextUtils.equals(trackId, pitchTrackId) && TextUtils.equals(hint, pitchHint)) return;
    pitchTrackId = trackId; pitchHint = hint; applyPitch(PlaybackModel.plannedPitch(current));
  }

  /**
   * The multiplier is two to the power value / 12; for example 12 gives 2.0, -12 gives 0.5 and 0
   * gives 1.0, and the current speed is kept.
   */
  private void applyPitch(int value) {
    semitones = value;
    PlaybackParameters current = player.getPlaybackParameters();
    float multiplier = (float) Math.pow(2d, value / 12d);
    if (current.pitch != multiplier) {
      player.setPlaybackParameters(new PlaybackParameters(current.speed, multiplier));
    }
  }

  /**
   * Marks segment start or end on the named current item; setting the end installs a repeating
   * boundary message and seeks back to the start.
   */
  private int markSegment(boolean setStart, Bundle args) {
    MediaItem current = player.getCurrentMediaItem();
    long duration = player.getDuration();
    if (current == null || !current.mediaId.equals(args.getString(SEGMENT_TRACK))
        || duration <= 0L || !player.isCurrentMediaItemSeekable())
      return SessionResult.RESULT_ERROR_INVALID_STATE;
    // The position is clamped to the item's end margin; for example 200_000 on a 180_000 ms item
    // becomes 179_925.
    long position = Math.min(args.getLong(SEGMENT_POSITION, -1L),
        duration - SEGMENT_END_MARGIN_MS);
    // An end is accepted only on the item holding the start and at least 500 ms after it.
    if (position < 0L || !setStart && (!current.mediaId.equals(segmentTrack)
        || position - segmentStart < 500L)) return SessionResult.RESULT_ERROR_BAD_VALUE;
    if (segmentBoundary != null) { segmentBoundary.cancel(); segmentBoundary = null; }
    if (setStart) { segmentTrack = current.mediaId; segmentStart = position; segmentEnd = -1L; }
    else {
      segmentEnd = position;
      final long end = segmentEnd;
      final MediaItem endedItem = current;
      // The message checks that the segment, item and playing state are unchanged before looping,
      // so stale messages do nothing.
      segmentBoundary = player.createMessage((type, payload) -> {
        if (end != segmentEnd || !endedItem.mediaId.equals(segmentTrack)
            || player == null || !player.isPlaying()
            || player.getCurrentPosition() < end - SEGMENT_END_MARGIN_MS) return;
        seekToSegmentStart();
      }).setLooper(handler.getLooper()).setPosition(player.getCurrentMediaItemIndex(), segmentEnd)
          .setDeleteAfterDelivery(false).send();
      // Setting the end starts the loop from its beginning.
      seekToSegmentStart();
    }
    publishSegment();
    return SessionResult.RESULT_SUCCESS;
  }

  /**
   * Seeks only while the segment's item is current.
   */
  private void seekToSegmentStart() {
    MediaItem current = player.getCurrentMediaItem();
    if (current != null && current.mediaId.equals(segmentTrack)) player.seekTo(segmentStart);
  }

  /**
   * Cancels the boundary message and publishes the cleared segment; does nothing when no segment
   * is set.
   */
  private void clearSegment() {
    if (segmentTrack == null) return;
    if (segmentBoundary != null) { segmentBoundary.cancel(); segmentBoundary = null; }
    segmentTrack = null; segmentStart = -1L; segmentEnd = -1L; publishSegment();
  }

  private static Bundle musicSessionExtras() {
    Bundle extras = new Bundle();
    // Keep the previous and next slots reserved in system media controls.
    extras.putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true);
    extras.putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true);
    return extras;
  }

  /**
   * Publishes segment, sleep and audio state as session extras, on top of the reserved skip slots.
   */
  private void publishSegment() {
    if (session == null) return;
    Bundle extras = musicSessionExtras();
    if (segmentTrack != null) {
      extras.putString(SEGMENT_TRACK, segmentTrack);
      extras.putLong(SEGMENT_A, segmentStart);
      extras.putLong(SEGMENT_B, segmentEnd);
    }
    extras.putLong(SLEEP_DEADLINE, sleepDeadline);
    extras.putBoolean(SLEEP_AFTER_CURRENT, sleepTrack != null);
    extras.putBoolean(AUDIO_CROSSFADE_ACTIVE, fadingPlayer != null);
    extras.putBoolean(AUDIO_LEVELING_ENABLED, audioSettings != null && audioSettings.leveling);
    extras.putInt(AUDIO_CROSSFADE_MS, audioSettings == null ? 0 : audioSettings.crossfadeMs);
    session.setSessionExtras(extras);
  }

  /**
   * Prepares only an idle player that has play requested, a current item and no pending error.
   */
  private void prepareIfRequested() {
    if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_IDLE
        && player.getCurrentMediaItem() != null && player.getPlayerError() == null) {
      player.prepare();
    }
  }

  /**
   * Marks the failed item and jumps to the next one unless it also failed; reaching a failed or
   * missing next item clears the record and leaves the error in place.
   */
  private void skipBrokenTrack(PlaybackException error, String trackId) {
    if (player == null || player.getPlayerError() != error) return;
    if (!player.getPlayWhenReady()) return;
    MediaItem current = player.getCurrentMediaItem();
    if (current == null || !trackId.equals(current.mediaId)) return;
    failedTracks.add(trackId);
    int nextIndex = player.getNextMediaItemIndex();
    if (nextIndex != C.INDEX_UNSET && !failedTracks.contains(
        player.getMediaItemAt(nextIndex).mediaId)) {
      player.seekToDefaultPosition(nextIndex);
      player.prepare();
    } else {
      // No playable item is left to skip to; stop skipping.
      failedTracks.clear();
    }
  }

  /**
   * Only malformed or unsupported containers, wrong content types, missing files and HTTP status
   * 401, 403, 404 or 410 found in the cause chain count as broken streams.
   */
  private static boolean isBrokenStream(PlaybackException error) {
    switch (error.errorCode) {
      case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
      case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
      case PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE:
      case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
        return true;
      case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
        Throwable cause = error.getCause();
        while (cause != null) {
          if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
            int status = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
            return status == 401 || status == 403 || status == 404 || status == 410;
          }
          cause = cause.getCause();
        }
        return false;
      default:
        // Connectivity and other failures are not treated as a broken stream.
        return false;
    }
  }

  /**
   * Saves queue items and shuffle order along with the position state; an empty queue stores empty
   * lists and also cancels sleep-after-current.
   */
  private void saveQueue() {
    if (player.getCurrentMediaItem() == null) {
      preferences.edit().putString("queue", "[]").putString("shuffleOrder", "[]")
          .remove("current").putLong("position", 0L).apply();
      if (sleepTrack != null) cancelSleepTimer();
      return;
    }
    JSONArray array = new JSONArray();
    int count = player.getMediaItemCount();
    int[] queueIndex = new int[count];
    Arrays.fill(queueIndex, -1);
    for (int i = 0; i < count; i++) {
      MediaItem item = player.getMediaItemAt(i);
      // Items without a local configuration have no URI to save and are left out.
      if (item.localConfiguration == null) continue;
      MediaMetadata metadata = item.mediaMetadata;
      JSONObject object = new JSONObject();
      try {
        object.put("id", item.mediaId);
        object.put("uri", item.localConfiguration.uri.toString());
        object.put("title", metadata.title);
        object.put("artist", metadata.artist);
        object.put("album", metadata.albumTitle);
        if (metadata.artworkUri != null) object.put("artwork", metadata.artworkUri.toString());
        if (metadata.extras != null) {
          JSONObject extras = new JSONObject();
          // Extras are saved through getString, so each value is stored as its string form.
          for (String key : metadata.extras.keySet())
            extras.put(key, metadata.extras.getString(key));
          object.put("extras", extras);
        }
        // Maps each player index to its saved index, so the shuffle order can refer to saved items
        // only.
        queueIndex[i] = array.length();
        array.put(object);
      } catch (JSONException ignored) { }
    }
    Timeline timeline = player.getCurrentTimeline();
    JSONArray order = new JSONArray();
    // Walks the shuffle order and keeps saved items; for example order [2, 0, 1] with item 1
    // unsaved stores [1, 0] in saved indices.
    for (int item = timeline.getFirstWindowIndex(true); item != C.INDEX_UNSET;
        item = timeline.getNextWindowIndex(item, Player.REPEAT_MODE_OFF, true)) {
      if (item < count && queueIndex[item] != -1) order.put(queueIndex[item]);
    }
    positionEditor().putString("queue", array.toString())
        .putString("shuffleOrder", order.toString()).apply();
  }

  private void savePosition() {
    if (player.getCurrentMediaItem() != null) positionEditor().apply();
  }

  /**
   * Builds, without applying, an edit holding current ID, position, repeat, shuffle, speed and
   * pitch, plus the recent entry when this item is the active history item.
   */
  private android.content.SharedPreferences.Editor positionEditor() {
    MediaItem current = player.getCurrentMediaItem();
    int state = player.getPlaybackState();
    // An ended item resumes from its beginning.
    long position = state == Player.STATE_ENDED
        ? 0L : Math.max(0L, player.getCurrentPosition());
    // A pitch override is kept only for the item it was set for; otherwise the
    // item's planned pitch is saved.
    int pitch = current.mediaId.equals(pitchTrackId)
        && TextUtils.equals(PlaybackModel.pitchHint(current), pitchHint)
        ? semitones : PlaybackModel.plannedPitch(current);
    SharedPreferences.Editor editor = preferences.edit()
        .putString("current", current.mediaId)
        .putLong("position", position)
        .putInt("repeat", player.getRepeatMode())
        .putBoolean("shuffle", player.getShuffleModeEnabled())
        .putFloat(SPEED_VALUE, player.getPlaybackParameters().speed)
        .putInt(PITCH_VALUE, pitch);
    if (current.mediaId.equals(activeHistoryId)) saveRecent(editor, current, position);
    return editor;
  }

  /**
   * Moves the item to the front of recents with its title, artist and position, removing any older
   * entry for the same ID and trimming to MAX_RECENT, then stages the whole JSON list on the
   * editor.
   */
  private void saveRecent(SharedPreferences.Editor editor, MediaItem item,
      long position) {
    String id = item.mediaId;
    MediaMetadata metadata = item.mediaMetadata;
    String title = metadata.title == null ? id : metadata.title.toString();
    String artist = metadata.artist == null ? "" : metadata.artist.toString();
    long savedPosition = Math.max(0L, position);
    // Skip rewriting an unchanged newest entry.
    if (!recent.isEmpty()) {
      PlaybackModel.Recent newest = recent.get(0);
      if (id.equals(newest.trackId) && title.equals(newest.title)
          && artist.equals(newest.artist) && savedPosition == newest.positionMs) return;
    }
    for (Iterator<PlaybackModel.Recent> iterator = recent.iterator(); iterator.hasNext(); ) {
      if (id.equals(iterator.next().trackId)) iterator.remove();
    }
    recent.add(0, new PlaybackModel.Recent(id, title, artist, savedPosition));
    if (recent.size() > MAX_RECENT) recent.remove(recent.size() - 1);
    JSONArray array = new JSONArray();
    for (PlaybackModel.Recent entry : recent) {
      JSONObject object = new JSONObject();
      try {
        object.put("id", entry.trackId);
        object.put("title", entry.title);
        object.put("artist", entry.artist);
        object.put("position", entry.positionMs);
        array.put(object);
      } catch (JSONException ignored) { }
    }
    editor.putString(RECENT, array.toString());
  }

  /**
   * Rebuilds repeat, shuffle, speed and the queue from preferences, skipping entries without an
   * ID, stale entries or unplayable URIs, and restores the saved position only for the saved
   * current item.
   */
  private void restoreQueue() {
    // An absent value defaults to repeat-all, and values outside the three modes are ignored.
    int repeat = preferences.getInt("repeat", Player.REPEAT_MODE_ALL);
    if (repeat == Player.REPEAT_MODE_OFF || repeat == Player.REPEAT_MODE_ONE
        || repeat == Player.REPEAT_MODE_ALL) player.setRepeatMode(repeat);
    player.setShuffleModeEnabled(preferences.getBoolean("shuffle", false));
    float speed = preferences.getFloat(SPEED_VALUE, 1f);
    if (speed >= 0.5f && speed <= 2f) player.setPlaybackSpeed(speed);
    List<MediaItem> items = new ArrayList<>();
    String currentId = preferences.getString("current", "");
    int index = 0;
    long position = 0L;
    try {
      JSONArray array = new JSONArray(preferences.getString("queue", "[]"));
      int[] queueIndex = new int[array.length()];
      Arrays.fill(queueIndex, -1);
      for (int i = 0; i < array.length(); i++) {
        JSONObject object = array.optJSONObject(i);
        if (object == null) continue;
        String id = object.optString("id");
        Uri uri = Uri.parse(object.optString("uri"));
        // Entries whose ID starts with wp- and whose URI points at that one host are dropped as
        // stale.
        boolean staleStream = id.startsWith("wp-")
            && "www.wordproaudio.com".equalsIgnoreCase(uri.getHost());
        if (id.isEmpty() || staleStream || !isPlayableUri(id, uri)) continue;
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
            .setTitle(object.optString("title"))
            .setArtist(object.optString("artist"))
            .setAlbumTitle(object.optString("album"))
            .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC);
        if (object.has("artwork"))
          metadata.setArtworkUri(Uri.parse(object.optString("artwork")));
        JSONObject extras = object.optJSONObject("extras");
        if (extras != null) {
          Bundle bundle = new Bundle();
          Iterator<String> keys = extras.keys();
          while (keys.hasNext()) {
            String key = keys.next(); bundle.putString(key, extras.optString(key));
          }
          metadata.setExtras(bundle);
        }
        if (id.equals(currentId)) {
          index = items.size();
          position = Math.max(0L, preferences.getLong("position", 0L));
        }
        items.add(new MediaItem.Builder().setMediaId(id).setUri(uri)
            .setRequestMetadata(new MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
            .setMediaMetadata(metadata.build()).build());
        // Maps each saved index to its restored index, or -1 when the entry was skipped.
        queueIndex[i] = items.size() - 1;
      }
      if (!items.isEmpty()) {
        player.setMediaItems(items, index, position);
        restoreShuffleOrder(queueIndex, items.size());
        MediaItem restoredCurrent = items.get(index);
        followTrackPitch(restoredCurrent);
        // A saved pitch applies only to the item it was saved for.
        int savedPitch = preferences.getInt(PITCH_VALUE,
            PlaybackModel.plannedPitch(restoredCurrent));
        if (restoredCurrent.mediaId.equals(currentId)
            && PlaybackModel.validSemitones(savedPitch)) {
          applyPitch(savedPitch);
        }
      }
    } catch (JSONException ignored) { }
  }

  /**
   * Translates the saved order through queueIndex, skipping dropped or repeated entries; for
   * example saved [2, 0, 1] with queueIndex [0, -1, 1] restores [1, 0].
   */
  private void restoreShuffleOrder(int[] queueIndex, int itemCount) {
    try {
      JSONArray order = new JSONArray(preferences.getString("shuffleOrder", "[]"));
      int[] restored = new int[itemCount];
      boolean[] seen = new boolean[itemCount];
      int item = 0;
      for (int i = 0; i < order.length(); i++) {
        int saved = order.optInt(i, -1);
        if (saved < 0 || saved >= queueIndex.length) continue;
        int playable = queueIndex[saved];
        if (playable == -1 || seen[playable]) continue;
        seen[playable] = true; restored[item++] = playable;
      }
      // Restore only an exact permutation; malformed, partial, or stale order
      // falls back to ExoPlayer's ordinary random order.
      if (item == itemCount) player.setShuffleOrder(
          new ShuffleOrder.DefaultShuffleOrder(restored, new Random().nextLong()));
    } catch (JSONException ignored) { }
  }

  /**
   * Decides what each controller may do and routes custom commands, media item requests and
   * library browsing.
   */
  private final class SessionCallback implements MediaLibrarySession.Callback {
    @Override public MediaSession.ConnectionResult onConnect(MediaSession mediaSession,
        MediaSession.ControllerInfo controller) {
      // The system notification controller keeps default commands except seek back and forward.
      if (mediaSession.isMediaNotificationController(controller)) {
        Player.Commands commands =
            MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
                .remove(Player.COMMAND_SEEK_BACK)
                .remove(Player.COMMAND_SEEK_FORWARD)
                .build();
        return new MediaSession.ConnectionResult.AcceptedResultBuilder(mediaSession)
            .setAvailablePlayerCommands(commands)
            .build();
      }
      // The app's own controllers get the default session and library commands plus every custom
      // command.
      if (isAppController(controller)) {
        return new MediaSession.ConnectionResult.AcceptedResultBuilder(mediaSession)
            .setAvailableSessionCommands(MediaSession.ConnectionResult
                .DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
                .add(MARK_SEGMENT_START)
                .add(MARK_SEGMENT_END)
                .add(CLEAR_SEGMENT)
                .add(SET_PITCH)
                .add(SET_SPEED)
                .add(PLAY_SERVICE_CUE)
                .add(EDIT_QUEUE)
                .add(SET_SLEEP_TIMER)
                .add(CANCEL_SLEEP_TIMER)
                .add(WIDGET_PLAY)
                .build())
            .build();
      }
      // Other controllers are rejected unless isTrusted() holds, and those accepted cannot change
      // media items, speed or pitch directly, or seek back or forward.
      if (!controller.isTrusted()) return MediaSession.ConnectionResult.reject();
      Player.Commands browseCommands =
          MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
              .remove(Player.COMMAND_SEEK_BACK)
              .remove(Player.COMMAND_SEEK_FORWARD)
              .remove(Player.COMMAND_CHANGE_MEDIA_ITEMS)
              .remove(Player.COMMAND_SET_SPEED_AND_PITCH)
              .build();
      return new MediaSession.ConnectionResult.AcceptedResultBuilder(mediaSession)
          .setAvailablePlayerCommands(browseCommands)
          .build();
    }

    /**
     * Runs app-only custom commands; every command except a widget start first cancels any pending
     * widget start and crossfade.
     */
    @Override public ListenableFuture<SessionResult> onCustomCommand(
        MediaSession mediaSession, MediaSession.ControllerInfo controller,
        SessionCommand customCommand, Bundle args) {
      if (!isAppController(controller)) return Futures.immediateFuture(
          new SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED));
      if (WIDGET_PLAY.equals(customCommand)) return requestWidgetPlayback(controller, args);
      cancelWidgetPlayRequest();
      cancelAudioTransition();
      int code;
      if (CLEAR_SEGMENT.equals(customCommand)) {
        clearSegment();
        code = SessionResult.RESULT_SUCCESS;
      } else if (MARK_SEGMENT_START.equals(customCommand) || MARK_SEGMENT_END.equals(customCommand)) {
        code = markSegment(MARK_SEGMENT_START.equals(customCommand), args);
      } else if (SET_PITCH.equals(customCommand)) {
        code = setTrackPitch(args);
      } else if (SET_SPEED.equals(customCommand)) {
        code = setSpeed(args.getFloat(SPEED_VALUE, 0f));
      } else if (PLAY_SERVICE_CUE.equals(customCommand)) {
        code = playServiceCue(args);
      } else if (EDIT_QUEUE.equals(customCommand)) {
        code = editQueue(args);
      } else if (SET_SLEEP_TIMER.equals(customCommand)) {
        code = setSleepTimer(args);
      } else if (CANCEL_SLEEP_TIMER.equals(customCommand)) {
        cancelSleepTimer();
        code = SessionResult.RESULT_SUCCESS;
      } else {
        code = SessionResult.RESULT_ERROR_NOT_SUPPORTED;
      }
      return Futures.immediateFuture(new SessionResult(code));
    }

    /**
     * Any playback or queue command from a controller cancels a pending widget start and
     * crossfade, then is always allowed.
     */
    @Override public int onPlayerCommandRequest(MediaSession mediaSession,
        MediaSession.ControllerInfo controller, int commandCode) {
      if (commandCode == Player.COMMAND_PLAY_PAUSE || commandCode == Player.COMMAND_STOP
          || commandCode == Player.COMMAND_SET_MEDIA_ITEM
          || commandCode == Player.COMMAND_CHANGE_MEDIA_ITEMS
          || commandCode == Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM
          || commandCode == Player.COMMAND_SEEK_TO_MEDIA_ITEM
          || commandCode == Player.COMMAND_SEEK_TO_NEXT
          || commandCode == Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM
          || commandCode == Player.COMMAND_SEEK_TO_PREVIOUS
          || commandCode == Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
          || commandCode == Player.COMMAND_SEEK_BACK
          || commandCode == Player.COMMAND_SEEK_FORWARD
          || commandCode == Player.COMMAND_SET_SPEED_AND_PITCH
          || commandCode == Player.COMMAND_SET_REPEAT_MODE
          || commandCode == Player.COMMAND_SET_SHUFFLE_MODE) {
        cancelWidgetPlayRequest();
        cancelAudioTransition();
      }
      return SessionResult.RESULT_SUCCESS;
    }

    /**
     * A widget start is cancelled when the controller that asked for it disconnects.
     */
    @Override public void onDisconnected(MediaSession mediaSession, MediaSession.ControllerInfo controller) {
      if (widgetPlayRequest != null && widgetPlayRequest.owner.equals(controller)) {
        cancelWidgetPlayRequest();
      }
    }

    /**
     * App items are resolved to playable URIs directly; other controllers passing isTrusted() get
     * library items resolved on the worker, and the rest are refused.
     */
    @Override public ListenableFuture<List<MediaItem>> onAddMediaItems(
        MediaSession mediaSession, MediaSession.ControllerInfo controller, List<MediaItem> mediaItems) {
      if (!isAppController(controller)) {
        if (!controller.isTrusted()) return deniedPlayback();
        return libraryWorker.submit(() ->
            resolveCarItems(CarMediaLibrary.load(PlaybackService.this), mediaItems));
      }
      List<MediaItem> resolved = new ArrayList<>(mediaItems.size());
      for (MediaItem item : mediaItems) {
        MediaItem playable = resolvePlayableItem(item);
        if (playable == null) return Futures.immediateFailedFuture(
            new IllegalArgumentException("Invalid stream URI"));
        resolved.add(playable);
      }
      return Futures.immediateFuture(resolved);
    }

    /**
     * App requests reuse onAddMediaItems and keep the caller's start index and position; library
     * requests are resolved on the worker.
     */
    @Override public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
        MediaSession mediaSession, MediaSession.ControllerInfo controller, List<MediaItem> mediaItems,
        int startIndex, long startPositionMs) {
      if (isAppController(controller)) {
        return Futures.transform(onAddMediaItems(mediaSession, controller, mediaItems),
            resolved -> new MediaSession.MediaItemsWithStartPosition(
                resolved, startIndex, startPositionMs), MoreExecutors.directExecutor());
      }
      if (!controller.isTrusted()) return deniedPlayback();
      return libraryWorker.submit(() -> {
        CarMediaLibrary.Snapshot snapshot = CarMediaLibrary.load(PlaybackService.this);
        // A single requested item expands to the library queue that contains it, starting at the
        // queue's own index and, unless given, its own position.
        if (mediaItems.size() == 1) {
          MediaItem requested = carSelection(snapshot, mediaItems.get(0));
          CarMediaLibrary.Queue queue = snapshot.playbackQueue(requested.mediaId);
          if (queue == null || queue.items.isEmpty()) {
            throw new IllegalArgumentException("No playable songs");
          }
          long position = startPositionMs == C.TIME_UNSET
              ? queue.startPositionMs : validCarPosition(startPositionMs);
          return new MediaSession.MediaItemsWithStartPosition(
              queue.items, queue.startIndex, position);
        }
        List<MediaItem> resolved = resolveCarItems(snapshot, mediaItems);
        return new MediaSession.MediaItemsWithStartPosition(
            resolved, startIndex, validCarPosition(startPositionMs));
      });
    }

    /**
     * Resumes the live queue when one exists; otherwise the worker loads the snapshot's
     * playbackQueue for an empty ID, from position zero.
     */
    @Override public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(
        MediaSession mediaSession, MediaSession.ControllerInfo controller) {
      if (!isAppController(controller) && !controller.isTrusted()) return deniedPlayback();
      List<MediaItem> queue = new ArrayList<>();
      for (int i = 0; i < player.getMediaItemCount(); i++) queue.add(player.getMediaItemAt(i));
      if (!queue.isEmpty()) return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(
          queue, player.getCurrentMediaItemIndex(), player.getCurrentPosition()));
      return libraryWorker.submit(() -> {
        CarMediaLibrary.Queue saved = CarMediaLibrary.load(PlaybackService.this).playbackQueue("");
        if (saved.items.isEmpty()) throw new IllegalArgumentException("No playable songs");
        return new MediaSession.MediaItemsWithStartPosition(
            saved.items, saved.startIndex, 0L);
      });
    }

    /**
     * Returns the library root and advertises search support to browsers.
     */
    @Override public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
        MediaLibrarySession mediaSession, MediaSession.ControllerInfo controller,
        MediaLibraryService.LibraryParams params) {
      if (!canBrowse(controller)) return libraryDenied();
      Bundle extras = new Bundle();
      extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
      return Futures.immediateFuture(LibraryResult.ofItem(
          CarMediaLibrary.rootItem(), new MediaLibraryService.LibraryParams.Builder()
              .setExtras(extras).build()));
    }

    @Override public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
        MediaLibrarySession mediaSession, MediaSession.ControllerInfo controller, String mediaId) {
      if (!canBrowse(controller)) return libraryDenied();
      return libraryWorker.submit(() -> {
        MediaItem item = CarMediaLibrary.load(PlaybackService.this).item(mediaId);
        if (item == null) return LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE);
        return LibraryResult.ofItem(item, null);
      });
    }

    /**
     * Pages must be non-negative, page sizes positive and the parent known to the snapshot.
     */
    @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
        MediaLibrarySession mediaSession, MediaSession.ControllerInfo controller, String parentId,
        int page, int pageSize, MediaLibraryService.LibraryParams params) {
      if (!canBrowse(controller)) return libraryDenied();
      return libraryWorker.submit(() -> {
        CarMediaLibrary.Snapshot snapshot = CarMediaLibrary.load(PlaybackService.this);
        if (page < 0 || pageSize < 1 || snapshot.childCount(parentId) < 0) return
            LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE);
        return LibraryResult.ofItemList(snapshot.children(parentId, page, pageSize), params);
      });
    }

    /**
     * Counts matches on the worker, then announces the count to the searching controller from the
     * main handler.
     */
    @Override public ListenableFuture<LibraryResult<Void>> onSearch(
        MediaLibrarySession mediaSession, MediaSession.ControllerInfo controller, String query,
        MediaLibraryService.LibraryParams params) {
      if (!canBrowse(controller)) return libraryDenied();
      if (!validCarQuery(query)) return Futures.immediateFuture(
          LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE));
      ListenableFuture<Integer> results = libraryWorker.submit(
          () -> CarMediaLibrary.load(PlaybackService.this).searchCount(query));
      return Futures.transform(results, count -> {
        if (session != null) mediaSession.notifySearchResultChanged(
            controller, query, count, params);
        return LibraryResult.ofVoid();
      }, runnable -> handler.post(runnable));
    }

    /**
     * Returns one page of matches for a valid query from a fresh snapshot.
     */
    @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(
        MediaLibrarySession mediaSession, MediaSession.ControllerInfo controller, String query,
        int page, int pageSize, MediaLibraryService.LibraryParams params) {
      if (!canBrowse(controller)) return libraryDenied();
      if (!validCarQuery(query) || page < 0 || pageSize < 1) return Futures.immediateFuture(
          LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE));
      return libraryWorker.submit(() -> LibraryResult.ofItemList(
          CarMediaLibrary.load(PlaybackService.this).search(query, page, pageSize), params));
    }
  }
}
