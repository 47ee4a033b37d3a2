// Stand-in for androidx.media3 (not served here): the app's player. A state machine on the looper
// it is built on: queue, current index, play-when-ready, IDLE -> BUFFERING -> READY or ENDED, a
// position that advances with that looper's clock (SystemClock.uptimeMillis) times the speed,
// repeat and shuffle through a Timeline that follows the ShuffleOrder, positioned messages, and
// listener callbacks followed by onEvents. Each item's duration is read from the media by its
// MediaSource; no audio is decoded or played.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.ShuffleOrder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ExoPlayer implements Player {
    /** One queue entry; its identity (not the item's value) tells items apart. */
    private static final class Entry {
        final MediaItem item;
        final MediaSource source;
        long durationMs = C.TIME_UNSET;

        Entry(MediaItem item, MediaSource source) {
            this.item = item;
            this.source = source;
        }
    }

    private final Context context;
    private final Handler handler;
    private final MediaSource.Factory mediaSourceFactory;
    private final AudioSink audioSink;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<Entry> playlist = new ArrayList<>();
    private ShuffleOrder shuffleOrder = new ShuffleOrder.DefaultShuffleOrder(0, new Random().nextLong());
    private int index;
    private long basePositionMs;
    private long baseClockMs;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean shuffleModeEnabled;
    private PlaybackParameters parameters = PlaybackParameters.DEFAULT;
    private float volume = 1f;
    private boolean pauseAtEndOfMediaItems;
    private boolean pausedAtEnd;
    private PlaybackException error;
    private boolean released;
    private int loadGeneration;
    private AudioAttributes audioAttributes;
    private boolean handleAudioFocus;
    private boolean handleAudioBecomingNoisy;
    private final int wakeMode;
    private final List<PlayerMessage> messages = new ArrayList<>();
    private boolean reportedPlaying;
    private final ArrayDeque<Runnable> pendingCallbacks = new ArrayDeque<>();
    private boolean dispatching;
    private final BitSet pendingEvents = new BitSet();
    private final Runnable deliverEvents = this::deliverEvents;
    private final Runnable tick = this::tick;

    private ExoPlayer(Builder builder) {
        context = builder.context;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = new Handler(looper);
        mediaSourceFactory = builder.mediaSourceFactory != null ? builder.mediaSourceFactory
                : new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(context,
                        new DefaultHttpDataSource.Factory()));
        audioSink = builder.renderersFactory.createAudioSink();
        audioAttributes = builder.audioAttributes;
        handleAudioFocus = builder.handleAudioFocus;
        handleAudioBecomingNoisy = builder.handleAudioBecomingNoisy;
        // The wake mode, like the audio focus and becoming-noisy flags, is stored but never acted
        // on; media3 uses them to hold wake locks, request audio focus and pause when output
        // becomes noisy.
        wakeMode = builder.wakeMode;
        baseClockMs = SystemClock.uptimeMillis();
    }

    public static final class Builder {
        private final Context context;
        private final RenderersFactory renderersFactory;
        private MediaSource.Factory mediaSourceFactory;
        private AudioAttributes audioAttributes = new AudioAttributes.Builder().build();
        private boolean handleAudioFocus;
        private boolean handleAudioBecomingNoisy;
        private int wakeMode;

        public Builder(Context context) { this(context, new DefaultRenderersFactory(context)); }

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.renderersFactory = renderersFactory;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory factory) { mediaSourceFactory = factory; return this; }

        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
            this.audioAttributes = audioAttributes;
            this.handleAudioFocus = handleAudioFocus;
            return this;
        }

        public Builder setHandleAudioBecomingNoisy(boolean handle) { handleAudioBecomingNoisy = handle; return this; }
        public Builder setWakeMode(int wakeMode) { this.wakeMode = wakeMode; return this; }
        public ExoPlayer build() { return new ExoPlayer(this); }
    }

    // ---- listeners and events ----

    @Override public void addListener(Listener listener) { if (!released) listeners.addIfAbsent(listener); }

    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    /**
     * Queues a callback to every listener and flags the event for the next onEvents. Callbacks run
     * when the outermost player call finishes, so a call made inside a listener has its callbacks
     * run after the current ones.
     */
    private void event(int flag, Consumer<Listener> callback) {
        pendingEvents.set(flag);
        if (callback != null) {
            pendingCallbacks.add(() -> {
                for (Listener listener : listeners) if (listeners.contains(listener)) callback.accept(listener);
            });
        }
        if (!handler.hasCallbacks(deliverEvents)) handler.post(deliverEvents);
    }

    private void flush() {
        if (dispatching) return;
        dispatching = true;
        try {
            Runnable callback;
            while ((callback = pendingCallbacks.poll()) != null) callback.run();
        } finally {
            dispatching = false;
        }
    }

    private void deliverEvents() {
        if (released || pendingEvents.isEmpty()) return;
        Events events = new Events(pendingEvents.stream().toArray());
        pendingEvents.clear();
        dispatching = true;
        try {
            for (Listener listener : listeners) if (listeners.contains(listener)) listener.onEvents(this, events);
        } finally {
            dispatching = false;
        }
        flush();
    }

    private void timelineChanged(int reason) {
        Timeline timeline = getCurrentTimeline();
        event(EVENT_TIMELINE_CHANGED, listener -> listener.onTimelineChanged(timeline, reason));
    }

    private void discontinuity(PositionInfo oldPosition, int reason) {
        PositionInfo newPosition = positionInfo();
        event(EVENT_POSITION_DISCONTINUITY, listener -> listener.onPositionDiscontinuity(oldPosition, newPosition, reason));
    }

    private void transition(int reason) {
        MediaItem item = getCurrentMediaItem();
        event(EVENT_MEDIA_ITEM_TRANSITION, listener -> listener.onMediaItemTransition(item, reason));
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        event(EVENT_PLAYBACK_STATE_CHANGED, listener -> listener.onPlaybackStateChanged(newState));
    }

    private void setPlayWhenReady(boolean newValue, int reason) {
        if (playWhenReady == newValue) return;
        playWhenReady = newValue;
        event(EVENT_PLAY_WHEN_READY_CHANGED, listener -> listener.onPlayWhenReadyChanged(newValue, reason));
    }

    /** Fixes the position before a change, so time played so far counts at the old speed and state. */
    private void begin() {
        basePositionMs = getCurrentPosition();
        baseClockMs = SystemClock.uptimeMillis();
    }

    /** Reports a change of isPlaying, reschedules the clock and runs the queued callbacks. */
    private void end() {
        if (isPlaying() != reportedPlaying) {
            reportedPlaying = isPlaying();
            event(EVENT_IS_PLAYING_CHANGED, null);
        }
        schedule();
        flush();
    }

    // ---- queue ----

    private Entry current() { return playlist.isEmpty() ? null : playlist.get(index); }

    private PositionInfo positionInfo() {
        return new PositionInfo(getCurrentMediaItem(), index, getCurrentPosition());
    }

    @Override public void setMediaItem(MediaItem mediaItem) { setMediaItems(List.of(mediaItem), 0, 0L); }

    @Override public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        setMediaItems(List.of(mediaItem), 0, startPositionMs);
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        if (released) return;
        if (!mediaItems.isEmpty() && (startIndex < 0 || startIndex >= mediaItems.size())) {
            throw new IndexOutOfBoundsException("Start index " + startIndex);
        }
        List<Entry> entries = new ArrayList<>(mediaItems.size());
        for (MediaItem item : mediaItems) entries.add(new Entry(item, mediaSourceFactory.createMediaSource(item)));
        begin();
        Entry old = current();
        PositionInfo oldPosition = positionInfo();
        playlist.clear();
        playlist.addAll(entries);
        shuffleOrder = shuffleOrder.cloneAndRemove(0, shuffleOrder.getLength()).cloneAndInsert(0, entries.size());
        index = entries.isEmpty() ? 0 : startIndex;
        moveTo(startPositionMs);
        timelineChanged(TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
        if (old != null) discontinuity(oldPosition, DISCONTINUITY_REASON_REMOVE);
        if (old != current()) transition(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
        if (state != STATE_IDLE) load();
        end();
    }

    @Override
    public void addMediaItem(int index, MediaItem mediaItem) {
        if (released) return;
        Entry entry = new Entry(mediaItem, mediaSourceFactory.createMediaSource(mediaItem));
        begin();
        int at = Math.min(index, playlist.size());
        boolean wasEmpty = playlist.isEmpty();
        playlist.add(at, entry);
        shuffleOrder = shuffleOrder.cloneAndInsert(at, 1);
        if (wasEmpty) {
            this.index = 0;
            moveTo(0L);
        } else if (at <= this.index) {
            this.index++;
        }
        timelineChanged(TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
        if (wasEmpty) {
            transition(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
            if (state != STATE_IDLE) load();
        }
        end();
    }

    /** Moves an item; the shuffle order keeps its sequence of queue indices. */
    @Override
    public void moveMediaItem(int currentIndex, int newIndex) {
        if (released || currentIndex == newIndex) return;
        begin();
        Entry playing = current();
        playlist.add(Math.min(newIndex, playlist.size() - 1), playlist.remove(currentIndex));
        index = playlist.indexOf(playing);
        timelineChanged(TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
        end();
    }

    /** Removing the current item moves on to the item that would have played next, or ends. */
    @Override
    public void removeMediaItem(int index) {
        if (released) return;
        begin();
        Entry removed = playlist.get(index);
        boolean wasCurrent = removed == current();
        PositionInfo oldPosition = positionInfo();
        int next = wasCurrent ? nextIndex(repeatMode == REPEAT_MODE_ALL ? REPEAT_MODE_ALL : REPEAT_MODE_OFF) : C.INDEX_UNSET;
        playlist.remove(index);
        shuffleOrder = shuffleOrder.cloneAndRemove(index, index + 1);
        if (!wasCurrent) {
            if (index < this.index) this.index--;
            timelineChanged(TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
            end();
            return;
        }
        if (next == index) next = C.INDEX_UNSET;
        this.index = next == C.INDEX_UNSET ? Math.max(0, Math.min(index, playlist.size() - 1))
                : next > index ? next - 1 : next;
        moveTo(0L);
        timelineChanged(TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
        discontinuity(oldPosition, DISCONTINUITY_REASON_REMOVE);
        transition(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
        if (state != STATE_IDLE) {
            if (next == C.INDEX_UNSET) setState(STATE_ENDED);
            else load();
        }
        end();
    }

    @Override public int getMediaItemCount() { return playlist.size(); }

    @Override public MediaItem getMediaItemAt(int index) { return playlist.get(index).item; }

    /** Replaces the shuffle order; its length must equal the queue's. */
    public void setShuffleOrder(ShuffleOrder shuffleOrder) {
        if (released) return;
        if (shuffleOrder.getLength() != playlist.size()) throw new IllegalArgumentException("Shuffle order length");
        begin();
        this.shuffleOrder = shuffleOrder;
        timelineChanged(TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
        end();
    }

    @Override
    public Timeline getCurrentTimeline() {
        MediaItem[] items = new MediaItem[playlist.size()];
        for (int i = 0; i < items.length; i++) items[i] = playlist.get(i).item;
        return new PlaylistTimeline(items, shuffleOrder);
    }

    /** The queue as a Timeline; shuffled play follows the ShuffleOrder exactly. */
    private static final class PlaylistTimeline extends Timeline {
        private final MediaItem[] items;
        private final ShuffleOrder order;

        PlaylistTimeline(MediaItem[] items, ShuffleOrder order) {
            this.items = items;
            this.order = order;
        }

        @Override public int getWindowCount() { return items.length; }

        @Override public Window getWindow(int windowIndex, Window window) {
            window.mediaItem = items[windowIndex];
            return window;
        }

        @Override public int getFirstWindowIndex(boolean shuffle) {
            if (items.length == 0) return C.INDEX_UNSET;
            return shuffle ? order.getFirstIndex() : 0;
        }

        int getLastWindowIndex(boolean shuffle) {
            if (items.length == 0) return C.INDEX_UNSET;
            return shuffle ? order.getLastIndex() : items.length - 1;
        }

        @Override public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffle) {
            if (repeatMode == REPEAT_MODE_ONE) return windowIndex;
            if (windowIndex == getLastWindowIndex(shuffle)) {
                return repeatMode == REPEAT_MODE_ALL ? getFirstWindowIndex(shuffle) : C.INDEX_UNSET;
            }
            return shuffle ? order.getNextIndex(windowIndex) : windowIndex + 1;
        }

        int getPreviousWindowIndex(int windowIndex, int repeatMode, boolean shuffle) {
            if (repeatMode == REPEAT_MODE_ONE) return windowIndex;
            if (windowIndex == getFirstWindowIndex(shuffle)) {
                return repeatMode == REPEAT_MODE_ALL ? getLastWindowIndex(shuffle) : C.INDEX_UNSET;
            }
            return shuffle ? order.getPreviousIndex(windowIndex) : windowIndex - 1;
        }
    }

    private int nextIndex(int repeat) {
        if (playlist.isEmpty()) return C.INDEX_UNSET;
        return ((PlaylistTimeline) getCurrentTimeline()).getNextWindowIndex(index, repeat, shuffleModeEnabled);
    }

    /** Navigation treats repeat-one as off, like a user's next and previous. */
    private int navigationRepeat() { return repeatMode == REPEAT_MODE_ONE ? REPEAT_MODE_OFF : repeatMode; }

    @Override public int getNextMediaItemIndex() { return nextIndex(navigationRepeat()); }

    @Override public int getPreviousMediaItemIndex() {
        if (playlist.isEmpty()) return C.INDEX_UNSET;
        return ((PlaylistTimeline) getCurrentTimeline()).getPreviousWindowIndex(index, navigationRepeat(), shuffleModeEnabled);
    }

    @Override public boolean hasNextMediaItem() { return getNextMediaItemIndex() != C.INDEX_UNSET; }

    @Override public boolean hasPreviousMediaItem() { return getPreviousMediaItemIndex() != C.INDEX_UNSET; }

    // ---- loading ----

    /** Makes the current item playable: READY when its duration is known, else BUFFERING while it is read. */
    private void load() {
        Entry entry = current();
        int generation = ++loadGeneration;
        if (entry == null) {
            setState(STATE_ENDED);
        } else if (entry.durationMs != C.TIME_UNSET) {
            basePositionMs = Math.min(basePositionMs, entry.durationMs);
            setState(STATE_READY);
        } else {
            setState(STATE_BUFFERING);
            handler.post(() -> finishLoad(generation, entry));
        }
    }

    private void finishLoad(int generation, Entry entry) {
        if (released || generation != loadGeneration || entry != current() || state != STATE_BUFFERING) return;
        long durationMs;
        try {
            // prepareSource runs on the player's own looper and blocks it until the duration is
            // read; media3 reads media on a separate loading thread.
            durationMs = entry.source.prepareSource(context);
        } catch (PlaybackException failure) {
            begin();
            loadGeneration++;
            error = failure;
            event(EVENT_PLAYER_ERROR, listener -> listener.onPlayerError(failure));
            setState(STATE_IDLE);
            end();
            return;
        }
        begin();
        entry.durationMs = durationMs;
        basePositionMs = Math.min(basePositionMs, durationMs);
        timelineChanged(TIMELINE_CHANGE_REASON_SOURCE_UPDATE);
        setState(STATE_READY);
        end();
    }

    @Override
    public void prepare() {
        if (released || state != STATE_IDLE) return;
        begin();
        error = null;
        load();
        end();
    }

    @Override
    public void stop() {
        if (released) return;
        begin();
        loadGeneration++;
        error = null;
        setState(STATE_IDLE);
        end();
    }

    @Override
    public void release() {
        if (released) return;
        begin();
        released = true;
        handler.removeCallbacksAndMessages(null);
        for (PlayerMessage message : messages) message.canceled = true;
        messages.clear();
        listeners.clear();
        pendingCallbacks.clear();
        state = STATE_IDLE;
        audioSink.reset();
    }

    // ---- play, pause, seek ----

    @Override public void play() { setPlayWhenReady(true); }

    @Override public void pause() { setPlayWhenReady(false); }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (released) return;
        begin();
        setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        end();
    }

    /** Puts the current item at positionMs (C.TIME_UNSET: its start), clamped to its duration. */
    private void moveTo(long positionMs) {
        Entry entry = current();
        long position = positionMs == C.TIME_UNSET ? 0L : Math.max(0L, positionMs);
        if (entry != null && entry.durationMs != C.TIME_UNSET) position = Math.min(position, entry.durationMs);
        basePositionMs = position;
        baseClockMs = SystemClock.uptimeMillis();
        for (PlayerMessage message : messages) message.passed = message.item == entry && message.positionMs() < position;
        pausedAtEnd = false;
    }

    @Override public void seekTo(long positionMs) { seekTo(index, positionMs); }

    @Override
    public void seekTo(int mediaItemIndex, long positionMs) {
        if (released || mediaItemIndex < 0 || !playlist.isEmpty() && mediaItemIndex >= playlist.size()) return;
        begin();
        Entry old = current();
        PositionInfo oldPosition = positionInfo();
        index = mediaItemIndex;
        moveTo(positionMs);
        discontinuity(oldPosition, DISCONTINUITY_REASON_SEEK);
        if (old != current()) transition(MEDIA_ITEM_TRANSITION_REASON_SEEK);
        if (state != STATE_IDLE && (old != current() || state == STATE_ENDED)) load();
        end();
    }

    @Override public void seekToDefaultPosition() { seekTo(index, C.TIME_UNSET); }

    @Override public void seekToDefaultPosition(int mediaItemIndex) { seekTo(mediaItemIndex, C.TIME_UNSET); }

    @Override public void seekToNextMediaItem() {
        int next = getNextMediaItemIndex();
        if (next != C.INDEX_UNSET) seekToDefaultPosition(next);
    }

    @Override public void seekToPreviousMediaItem() {
        int previous = getPreviousMediaItemIndex();
        if (previous != C.INDEX_UNSET) seekToDefaultPosition(previous);
    }

    /** Pauses at the end of each item instead of going on (the pause has reason END_OF_MEDIA_ITEM). */
    public void setPauseAtEndOfMediaItems(boolean pauseAtEndOfMediaItems) {
        this.pauseAtEndOfMediaItems = pauseAtEndOfMediaItems;
    }

    // ---- the clock ----

    /** Wakes the player when the current item ends or its next message falls due. */
    private void schedule() {
        handler.removeCallbacks(tick);
        Entry entry = current();
        if (released || !isPlaying() || entry == null) return;
        long position = getCurrentPosition();
        long due = entry.durationMs;
        for (PlayerMessage message : messages) {
            if (message.item == entry && !message.passed) due = Math.min(due, message.positionMs());
        }
        handler.postDelayed(tick, Math.max(0L, (long) Math.ceil((due - position) / parameters.speed)));
    }

    private void tick() {
        Entry entry = current();
        if (released || !isPlaying() || entry == null) return;
        begin();
        long position = basePositionMs;
        for (PlayerMessage message : new ArrayList<>(messages)) {
            if (message.item != entry || message.passed || message.positionMs() > position) continue;
            message.passed = true;
            if (message.deleteAfterDelivery()) messages.remove(message);
            message.deliver();
        }
        if (position >= entry.durationMs) endOfItem(entry);
        end();
    }

    /** At an item's end: pause there when asked, repeat it, go on to the next item, or end. */
    private void endOfItem(Entry entry) {
        if (pauseAtEndOfMediaItems && !pausedAtEnd) {
            pausedAtEnd = true;
            setPlayWhenReady(false, PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM);
            return;
        }
        PositionInfo oldPosition = positionInfo();
        int next = nextIndex(repeatMode);
        if (next == C.INDEX_UNSET) {
            pausedAtEnd = false;
            setState(STATE_ENDED);
            return;
        }
        index = next;
        moveTo(0L);
        discontinuity(oldPosition, DISCONTINUITY_REASON_AUTO_TRANSITION);
        transition(current() == entry ? MEDIA_ITEM_TRANSITION_REASON_REPEAT : MEDIA_ITEM_TRANSITION_REASON_AUTO);
        load();
    }

    // ---- messages ----

    public PlayerMessage createMessage(PlayerMessage.Target target) {
        return new PlayerMessage(this, target, handler.getLooper());
    }

    void sendMessage(PlayerMessage message) {
        if (released || message.mediaItemIndex() < 0 || message.mediaItemIndex() >= playlist.size()) return;
        message.item = playlist.get(message.mediaItemIndex());
        message.passed = message.item == current() && message.positionMs() < getCurrentPosition();
        messages.add(message);
        schedule();
    }

    void removeMessage(PlayerMessage message) {
        messages.remove(message);
        if (!released) schedule();
    }

    // ---- modes and parameters ----

    @Override
    public void setRepeatMode(int repeatMode) {
        if (released || this.repeatMode == repeatMode) return;
        begin();
        this.repeatMode = repeatMode;
        event(EVENT_REPEAT_MODE_CHANGED, null);
        end();
    }

    @Override public int getRepeatMode() { return repeatMode; }

    @Override
    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        if (released || this.shuffleModeEnabled == shuffleModeEnabled) return;
        begin();
        this.shuffleModeEnabled = shuffleModeEnabled;
        event(EVENT_SHUFFLE_MODE_ENABLED_CHANGED, null);
        end();
    }

    @Override public boolean getShuffleModeEnabled() { return shuffleModeEnabled; }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        if (released || parameters.equals(playbackParameters)) return;
        begin();
        parameters = playbackParameters;
        event(EVENT_PLAYBACK_PARAMETERS_CHANGED, null);
        end();
    }

    @Override public void setPlaybackSpeed(float speed) { setPlaybackParameters(new PlaybackParameters(speed, parameters.pitch)); }

    @Override public PlaybackParameters getPlaybackParameters() { return parameters; }

    /**
     * Only the clamped value is stored; nothing plays and no event is sent, whereas media3 applies
     * the volume and reports onVolumeChanged.
     */
    @Override public void setVolume(float volume) { this.volume = Math.max(0f, Math.min(1f, volume)); }

    /**
     * Stores the values only; media3 also applies them to its audio focus handling and reports
     * onAudioAttributesChanged when they change.
     */
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        this.audioAttributes = audioAttributes;
        this.handleAudioFocus = handleAudioFocus;
    }

    /**
     * Stored only; media3 listens for the becoming-noisy broadcast and pauses playback when it
     * arrives.
     */
    public void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
        this.handleAudioBecomingNoisy = handleAudioBecomingNoisy;
    }

    /** Every command works on the player itself; controllers narrow them. */
    @Override public boolean isCommandAvailable(int command) { return !released; }

    // ---- state ----

    @Override public int getPlaybackState() { return state; }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY && !released; }

    @Override public PlaybackException getPlayerError() { return error; }

    @Override public MediaItem getCurrentMediaItem() {
        Entry entry = current();
        return entry == null ? null : entry.item;
    }

    @Override public int getCurrentMediaItemIndex() { return index; }

    @Override
    public long getCurrentPosition() {
        long position = basePositionMs;
        if (isPlaying()) position += (long) ((SystemClock.uptimeMillis() - baseClockMs) * parameters.speed);
        Entry entry = current();
        return entry != null && entry.durationMs != C.TIME_UNSET ? Math.min(position, entry.durationMs) : position;
    }

    @Override public long getDuration() {
        Entry entry = current();
        return entry == null ? C.TIME_UNSET : entry.durationMs;
    }

    @Override public boolean isCurrentMediaItemSeekable() { return getDuration() != C.TIME_UNSET; }

    @Override public boolean isCurrentMediaItemDynamic() { return current() != null && getDuration() == C.TIME_UNSET; }
}
