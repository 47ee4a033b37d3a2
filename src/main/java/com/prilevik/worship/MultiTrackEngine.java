/*
 * Plays the tracks of one project in lockstep, with one ExoPlayer per track, and must be called on
 * the main thread. load builds and prepares the players. play takes audio focus and registers a
 * receiver for audio becoming noisy, then posts a repeating tick: tryStart waits until every
 * relevant player is ready and starts them together, and followTimeline then tracks the longest
 * unfinished player and corrects the others by speed or by reseeking. Every stop path (user pause,
 * host stop, focus loss, headphone disconnect, player error, end of tracks) goes through the
 * private pause, which saves the position and releases focus and the receiver. A generation
 * counter silences callbacks from released players.
 */
package com.prilevik.worship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MultiTrackEngine {
      private static String tr(String s) { return I18n.t("MultiTrackEngine", s); }

    interface Listener { void onChanged(); }

    /**
     * After each align, tryStart waits at least this long before it checks player readiness.
     */
    private static final long START_SETTLE_MS = 100L;
    /**
     * A follower farther than this from the master is reseeked instead of corrected by speed.
     */
    private static final long LARGE_DRIFT_MS = 85L;
    private static final long TICK_MS = 100L;

    private final Context context;
    private final AudioManager audio;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<ExoPlayer> players = new ArrayList<>();
    /**
     * Temporary volumes keyed by track id. They override the stored track volume in mixedVolumes
     * until finishPreview or releasePlayers clears them.
     */
    private final Map<String, Float> previews = new LinkedHashMap<>();
    private final Listener listener;
    private MultiTrackStore.Project project;
    /**
     * False between onHostStop and onHostStart, which blocks play and makes tick stop reposting.
     */
    private boolean active = true;
    /**
     * desiredPlay records that playback was requested, while running becomes true only after
     * tryStart has actually started the players.
     */
    private boolean desiredPlay;
    private boolean running;
    private boolean closed;
    private boolean focused;
    private boolean registered;
    /**
     * The timeline position used while not running, saved on pause and set by align.
     */
    private long position;
    /**
     * anchor and startedAt form a fallback clock for positionMs when no master player is left.
     */
    private long anchor;
    private long startedAt;
    private long settleUntil;
    /**
     * Time of the last align, used by tryStart for its 20-second readiness timeout.
     */
    private long pendingAt;
    /**
     * Incremented by releasePlayers; player listeners compare it with the value captured at load.
     */
    private int generation;
    /**
     * Incremented on each request and on each abandon, so queued focus callbacks from an older
     * request are ignored.
     */
    private int focusGeneration;
    private AudioFocusRequest focusRequest;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Format arguments for status; only the private pause assigns them.
     */
    private Object[] statusArgs = new Object[0];
    private String status = "选择至少两个声部后开始练习";

    MultiTrackEngine(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    String projectId() { return project == null ? "" : project.id; }
    /**
     * True only when the ids match and the track ids match in the same order, so applyMix can
     * reject a project that does not fit the loaded players.
     */
    boolean matches(MultiTrackStore.Project candidate) {
        if (project == null || candidate == null || !project.id.equals(candidate.id) ||
                project.tracks.size() != candidate.tracks.size()) return false;
        for (int i = 0; i < candidate.tracks.size(); i++) {
            if (!project.tracks.get(i).id.equals(candidate.tracks.get(i).id)) return false;
        }
        return true;
    }
    boolean wantsPlay() { return desiredPlay; }
    boolean isPlaying() { return running; }
    String status() { return I18n.f("MultiTrackEngine", status, statusArgs); }

    /**
     * When stopped, this returns the saved position. When running, it reads the master player or,
     * if none is left, anchor plus the time elapsed since startedAt. It never returns a negative
     * value.
     */
    long positionMs() {
        if (!running) return Math.max(0L, position);
        ExoPlayer master = master();
        return master != null ? Math.max(0L, master.getCurrentPosition()) :
                Math.max(0L, anchor + SystemClock.elapsedRealtime() - startedAt);
    }

    /**
     * Takes the larger of the project's stored duration and the longest duration any player
     * reports; players report a non-positive value until their duration is known.
     */
    long durationMs() {
        long duration = project == null ? 0L : project.durationMs();
        for (ExoPlayer player : players) if (player.getDuration() > 0) duration = Math.max(duration, player.getDuration());
        return duration;
    }

    /**
     * Releases the previous players first, then builds and prepares one player per track. On any
     * failure, everything built so far is released and the project is cleared before an
     * IOException is thrown.
     */
    void load(MultiTrackStore store, MultiTrackStore.Project candidate) throws IOException {
        assertMain();
        releasePlayers();
        if (closed || candidate == null) return;
        project = candidate;
        position = 0L;
        previews.clear();
        // Captured after releasePlayers has bumped generation, so callbacks from earlier player
        // batches never match.
        int token = generation;
        try {
            for (MultiTrackStore.Track track : candidate.tracks) {
                // Passing false leaves audio focus to requestFocus, and becoming noisy is handled
                // by this class's own receiver.
                ExoPlayer player = new ExoPlayer.Builder(context)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(C.USAGE_MEDIA)
                                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                                .build(), false)
                        .setHandleAudioBecomingNoisy(false)
                        .build();
                players.add(player);
                player.addListener(new Player.Listener() {
                    @Override public void onPlaybackStateChanged(int state) {
                        if (!closed && token == generation) changed();
                    }
                    @Override public void onPlayerError(PlaybackException error) {
                        if (!closed && token == generation) pause("声部「%1$s」无法播放，请检查设备是否支持该音频格式", track.name);
                    }
                });
                player.setMediaItem(new MediaItem.Builder().setMediaId(track.id)
                        .setUri(Uri.fromFile(store.audio(candidate, track))).build());
                player.prepare();
            }
            applyMix(candidate);
            // One track still loads, but play refuses fewer than two players.
            status = candidate.tracks.size() >= 2 ? "声部已就绪，点击播放后统一开始" : "至少导入两个声部才能开始多声部练习";
            changed();
        } catch (RuntimeException | IOException error) {
            releasePlayers();
            project = null;
            throw new IOException(tr("无法打开声部音频"), error);
        }
    }

    /**
     * Returns without effect when closed, inactive, unloaded or holding fewer than two players. A
     * player error or a focus refusal only updates status.
     */
    void play() {
        assertMain();
        if (closed || !active || project == null || players.size() < 2) return;
        for (ExoPlayer player : players) if (player.getPlayerError() != null) {
            status = "声部未能解码，请重新选择工程或替换该声部";
            changed();
            return;
        }
        if (!requestFocus()) {
            status = "暂时无法取得音频使用权，请稍后重试";
            changed();
            return;
        }
        long duration = durationMs();
        // Restarts from zero near the end: with a duration of 180000 and a position of 179980,
        // playback starts again at 0.
        if (duration > 0 && position >= duration - 30L) position = 0L;
        desiredPlay = true;
        // If registration fails, pause rolls back the focus that was just acquired.
        try { registerNoisy(); } catch (RuntimeException error) {
            pause("无法监听音频输出状态，请重新进入练习页面");
            return;
        }
        // align leaves every player paused at the target; the tick starts them once they are
        // ready.
        align(position);
        status = "正在统一准备所有声部…";
        // Removing the callback first keeps a single tick chain.
        main.removeCallbacks(tick);
        main.post(tick);
        changed();
    }

    void pause() { pause("全部声部已暂停"); }

    private void pause(String message, Object... args) {
        assertMain();
        // Read before running is cleared, because positionMs only asks the master while running.
        if (running) position = positionMs();
        desiredPlay = false;
        running = false;
        for (ExoPlayer player : players) {
            player.pause();
            // Drops any speed correction applied by followTimeline.
            player.setPlaybackParameters(PlaybackParameters.DEFAULT);
        }
        main.removeCallbacks(tick);
        abandonFocus();
        unregisterNoisy();
        status = message;
        statusArgs = args;
        changed();
    }

    void seekTo(long value) {
        assertMain();
        long duration = durationMs();
        // With a duration of 60000, a request of 75000 becomes 60000 and -5 becomes 0. If the
        // duration is unknown, only the lower bound applies. While playing, the tick restarts the
        // players after the align.
        position = Math.max(0L, duration > 0 ? Math.min(duration, value) : value);
        align(position);
        status = desiredPlay ? "正在对齐所有声部…" : "全部声部已定位";
        changed();
    }

    /**
     * Ignored unless the candidate matches the loaded project and player count. Adopting the
     * candidate lets edited volume, mute and solo values take effect.
     */
    void applyMix(MultiTrackStore.Project candidate) {
        assertMain();
        if (!matches(candidate) || candidate.tracks.size() != players.size()) return;
        project = candidate;
        float[] volumes = mixedVolumes(candidate.tracks, previews);
        for (int i = 0; i < players.size(); i++) players.get(i).setVolume(volumes[i]);
        changed();
    }

    /**
     * Invalid volumes are dropped. A preview lasts until finishPreview.
     */
    void previewVolume(String trackId, float volume) {
        if (!MultiTrackStore.validVolume(volume)) return;
        previews.put(trackId, volume);
        applyMix(project);
    }

    void finishPreview() {
        previews.clear();
        applyMix(project);
    }

    void onHostStart() { active = true; }
    /**
     * Always pauses, even when idle, so the status text changes as well.
     */
    void onHostStop() { active = false; pause("已离开练习页面，全部声部暂停"); }
    /**
     * Closing is permanent: load returns at once afterwards and changed stops notifying.
     */
    void close() { if (closed) return; closed = true; releasePlayers(); project = null; main.removeCallbacksAndMessages(null); }
    void unload() { assertMain(); releasePlayers(); project = null; position = 0L; status = "选择至少两个声部后开始练习"; changed(); }

    /**
     * Clamps each player to its own duration, so shorter tracks wait at their end. Clearing
     * running sends the next tick to tryStart.
     */
    private void align(long target) {
        for (ExoPlayer player : players) {
            player.pause();
            player.setPlaybackParameters(PlaybackParameters.DEFAULT);
            long duration = player.getDuration();
            player.seekTo(duration > 0 ? Math.min(target, duration) : target);
        }
        running = false;
        position = target;
        pendingAt = SystemClock.elapsedRealtime();
        settleUntil = pendingAt + START_SETTLE_MS;
    }

    /**
     * Reposts itself every TICK_MS while playback is wanted; pause and releasePlayers remove it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed || !desiredPlay || !active) return;
            if (!running) tryStart(); else followTimeline();
            if (desiredPlay) main.postDelayed(this, TICK_MS);
        }
    };

    private void tryStart() {
        if (SystemClock.elapsedRealtime() - pendingAt > 20_000L) {
            pause("音频准备超时，请检查声部文件后重试");
            return;
        }
        if (SystemClock.elapsedRealtime() < settleUntil) return;
        boolean ready = false;
        for (ExoPlayer player : players) {
            if (!eligible(player, position)) continue;
            // One eligible player that is not ready yet defers the start to a later tick.
            if (player.getPlaybackState() != Player.STATE_READY || player.getPlayerError() != null) return;
            ready = true;
        }
        // No player is eligible when position is at or past every known duration, so playback has
        // finished.
        if (!ready) {
            position = durationMs();
            pause("多声部练习已播放结束");
            return;
        }
        // Eligible players are started in the same loop, and anchor and startedAt are set just
        // before.
        anchor = position;
        startedAt = SystemClock.elapsedRealtime();
        for (ExoPlayer player : players) if (eligible(player, position)) player.play();
        running = true;
        status = "全部声部同步练习中";
        changed();
    }

    /**
     * The master's position becomes the timeline. Any eligible player that is not playing, or
     * drifts beyond LARGE_DRIFT_MS, triggers a full realign at that position.
     */
    private void followTimeline() {
        ExoPlayer master = master();
        if (master == null) {
            position = durationMs();
            running = false;
            pause("多声部练习已播放结束");
            return;
        }
        long current = Math.max(0L, master.getCurrentPosition());
        position = current;
        for (ExoPlayer player : players) {
            if (!eligible(player, current)) continue;
            if (player.getPlaybackState() != Player.STATE_READY || !player.isPlaying()) {
                align(current);
                status = "声部缓冲中，正在重新对齐…";
                changed();
                return;
            }
            if (player == master) continue;
            long drift = player.getCurrentPosition() - current;
            if (Math.abs(drift) > LARGE_DRIFT_MS) {
                align(current);
                status = "正在校正声部同步…";
                changed();
                return;
            }
            // Followers ahead by more than 25 ms slow down and those behind speed up. For example,
            // drift 60 gives 0.985, drift -40 gives 1.015, drift 10 gives 1, and drift 100 has
            // already realigned above.
            float speed = drift > 25L ? 0.985f : drift < -25L ? 1.015f : 1f;
            // Parameters are set only when the speed really changes, so each tick does not reapply
            // them.
            if (Math.abs(player.getPlaybackParameters().speed - speed) > 0.001f) {
                player.setPlaybackParameters(new PlaybackParameters(speed, 1f));
            }
        }
        // Refreshes the fallback clock in case the master disappears before the next tick.
        anchor = current;
        startedAt = SystemClock.elapsedRealtime();
        changed();
    }

    private ExoPlayer master() {
        // The longest track that has not yet reached its end drives the shared timeline.
        ExoPlayer master = null;
        long longest = -1L;
        for (ExoPlayer player : players) {
            if (player.getPlaybackState() == Player.STATE_ENDED) continue;
            long candidateDuration = player.getDuration();
            // Also skips players whose known duration is shorter than the saved position. A player
            // with an unknown duration is accepted only until one with a longer known duration
            // appears; on equal durations the earlier player is kept.
            boolean pastEnd = candidateDuration > 0 &&
                    (player.getCurrentPosition() >= candidateDuration || candidateDuration < position);
            if (pastEnd) continue;
            if (master == null || candidateDuration > longest) {
                master = player;
                longest = candidateDuration;
            }
        }
        return master;
    }

    /**
     * A player takes part only while the value lies before its end; an unknown duration counts as
     * eligible.
     */
    private static boolean eligible(ExoPlayer player, long value) {
        long duration = player.getDuration();
        return duration <= 0 || value < duration;
    }

    /**
     * A valid preview overrides the stored volume, and mute or exclusion by another track's solo
     * forces zero. If the sum exceeds 1, every volume is divided by it: 0.8, 0.6 and a muted track
     * give a total of 1.4, which yields about 0.571, 0.429 and 0.
     */
    static float[] mixedVolumes(List<MultiTrackStore.Track> tracks, Map<String, Float> previews) {
        boolean solo = false;
        for (MultiTrackStore.Track track : tracks) solo |= track.solo;
        float[] result = new float[tracks.size()];
        float total = 0f;
        for (int i = 0; i < tracks.size(); i++) {
            MultiTrackStore.Track track = tracks.get(i);
            Float previewed = previews == null ? null : previews.get(track.id);
            float volume = previewed != null && MultiTrackStore.validVolume(previewed)
                    ? previewed : track.volume;
            if (track.mute || (solo && !track.solo)) volume = 0f;
            result[i] = volume;
            total += volume;
        }
        if (total > 1f) for (int i = 0; i < result.length; i++) result[i] /= total;
        return result;
    }

    /**
     * Reuses focus already held. Any change other than a full gain pauses playback while it is
     * wanted. An exception during the request counts as refused.
     */
    private boolean requestFocus() {
        if (focused) return true;
        if (audio == null) return false;
        final int token = ++focusGeneration;
        // Posting to main keeps callbacks on the main thread on every API level, and the token
        // ignores callbacks that arrive after abandonFocus.
        focusListener = change -> main.post(() -> {
            if (token != focusGeneration || !focused) return;
            if (desiredPlay && change != AudioManager.AUDIOFOCUS_GAIN) {
                pause("音频被其他应用使用，已暂停全部声部");
            }
        });
        int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new android.media.AudioAttributes.Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(focusListener, main)
                        .build();
                result = audio.requestAudioFocus(focusRequest);
            } else {
                result = audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (RuntimeException ignored) {}
        focused = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        // This clears the listener fields; no system abandon is made because focused is false.
        if (!focused) abandonFocus();
        return focused;
    }

    private void abandonFocus() {
        // Bumped first so that focus callbacks already posted are ignored.
        focusGeneration++;
        if (audio != null && focused) {
            if (Build.VERSION.SDK_INT >= 26 && focusRequest != null) {
                audio.abandonAudioFocusRequest(focusRequest);
            } else if (focusListener != null) {
                audio.abandonAudioFocus(focusListener);
            }
        }
        focused = false;
        focusRequest = null;
        focusListener = null;
    }

    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context receiverContext, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pause("耳机或蓝牙已断开，全部声部已暂停");
            }
        }
    };

    private void registerNoisy() {
        if (registered) return;
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The form with the exported flag is used from API 33 on.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(noisy, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(noisy, filter);
        registered = true;
    }

    private void unregisterNoisy() {
        if (!registered) return;
        // Tolerates the receiver having been unregistered already.
        try { context.unregisterReceiver(noisy); } catch (IllegalArgumentException ignored) {}
        registered = false;
    }

    private void releasePlayers() {
        // Makes the listeners of the released players ignore any late callbacks.
        generation++;
        desiredPlay = false;
        running = false;
        main.removeCallbacks(tick);
        abandonFocus();
        unregisterNoisy();
        for (ExoPlayer player : players) player.release();
        players.clear();
        previews.clear();
    }

    /**
     * Silenced after close and when no listener is set.
     */
    private void changed() { if (!closed && listener != null) listener.onChanged(); }
    /**
     * Every public entry that touches players or state calls this to enforce main-thread use.
     */
    private static void assertMain() { if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("MultiTrackEngine requires the main thread"); }
}
