// Stand-in for androidx.media3 (not served here): the player surface shared by ExoPlayer and
// MediaController, with the members the app calls on either.
package androidx.media3.common;

import java.util.BitSet;
import java.util.List;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    int MEDIA_ITEM_TRANSITION_REASON_REPEAT = 0;
    int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    int TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0;
    int TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 1;

    int DISCONTINUITY_REASON_AUTO_TRANSITION = 0;
    int DISCONTINUITY_REASON_SEEK = 1;
    /**
     * Set to 2 here; in media3 DISCONTINUITY_REASON_REMOVE is 4, and 2 is the seek-adjustment
     * reason.
     */
    int DISCONTINUITY_REASON_REMOVE = 2;

    /**
     * The values here are 0 and 1; media3 gives USER_REQUEST 1 and END_OF_MEDIA_ITEM 5.
     */
    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 0;
    int PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM = 1;

    int EVENT_TIMELINE_CHANGED = 0;
    int EVENT_MEDIA_ITEM_TRANSITION = 1;
    /**
     * From this flag on, the EVENT_ values differ from media3's, which also numbers events this
     * stub leaves out, such as track and loading changes.
     */
    int EVENT_PLAYBACK_STATE_CHANGED = 2;
    int EVENT_PLAY_WHEN_READY_CHANGED = 3;
    int EVENT_IS_PLAYING_CHANGED = 4;
    int EVENT_REPEAT_MODE_CHANGED = 5;
    int EVENT_SHUFFLE_MODE_ENABLED_CHANGED = 6;
    int EVENT_PLAYER_ERROR = 7;
    int EVENT_POSITION_DISCONTINUITY = 8;
    int EVENT_PLAYBACK_PARAMETERS_CHANGED = 9;

    int COMMAND_PLAY_PAUSE = 1;
    int COMMAND_PREPARE = 2;
    int COMMAND_STOP = 3;
    int COMMAND_SEEK_TO_DEFAULT_POSITION = 4;
    int COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM = 5;
    int COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM = 6;
    int COMMAND_SEEK_TO_PREVIOUS = 7;
    int COMMAND_SEEK_TO_NEXT_MEDIA_ITEM = 8;
    int COMMAND_SEEK_TO_NEXT = 9;
    int COMMAND_SEEK_TO_MEDIA_ITEM = 10;
    int COMMAND_SEEK_BACK = 11;
    int COMMAND_SEEK_FORWARD = 12;
    int COMMAND_SET_SPEED_AND_PITCH = 13;
    int COMMAND_SET_SHUFFLE_MODE = 14;
    int COMMAND_SET_REPEAT_MODE = 15;
    /**
     * These two values differ from media3, where 16 and 17 belong to other commands and
     * SET_MEDIA_ITEM and CHANGE_MEDIA_ITEMS have higher numbers.
     */
    int COMMAND_SET_MEDIA_ITEM = 16;
    int COMMAND_CHANGE_MEDIA_ITEMS = 17;

    void addListener(Listener listener);
    void removeListener(Listener listener);

    boolean isCommandAvailable(int command);

    void setMediaItem(MediaItem mediaItem);
    void setMediaItem(MediaItem mediaItem, long startPositionMs);
    void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);
    void addMediaItem(int index, MediaItem mediaItem);
    void moveMediaItem(int currentIndex, int newIndex);
    void removeMediaItem(int index);
    int getMediaItemCount();
    MediaItem getMediaItemAt(int index);
    Timeline getCurrentTimeline();

    void prepare();
    void play();
    void pause();
    void setPlayWhenReady(boolean playWhenReady);
    void stop();
    void release();

    void seekTo(long positionMs);
    void seekTo(int mediaItemIndex, long positionMs);
    void seekToDefaultPosition();
    void seekToDefaultPosition(int mediaItemIndex);
    void seekToNextMediaItem();
    void seekToPreviousMediaItem();
    boolean hasNextMediaItem();
    boolean hasPreviousMediaItem();
    int getNextMediaItemIndex();
    int getPreviousMediaItemIndex();

    void setRepeatMode(int repeatMode);
    int getRepeatMode();
    void setShuffleModeEnabled(boolean shuffleModeEnabled);
    boolean getShuffleModeEnabled();
    void setPlaybackParameters(PlaybackParameters playbackParameters);
    void setPlaybackSpeed(float speed);
    PlaybackParameters getPlaybackParameters();
    void setVolume(float volume);

    int getPlaybackState();
    boolean getPlayWhenReady();
    boolean isPlaying();
    PlaybackException getPlayerError();
    MediaItem getCurrentMediaItem();
    int getCurrentMediaItemIndex();
    long getCurrentPosition();
    long getDuration();
    boolean isCurrentMediaItemSeekable();
    boolean isCurrentMediaItemDynamic();

    /** Receives a player's changes; onEvents follows with the flags of everything that changed. */
    interface Listener {
        default void onEvents(Player player, Events events) {}
        default void onTimelineChanged(Timeline timeline, int reason) {}
        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}
        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {}
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
        default void onPlayerError(PlaybackException error) {}
    }

    /** The set of EVENT_ flags delivered together to onEvents. */
    final class Events {
        private final BitSet flags = new BitSet();

        public Events(int... events) {
            for (int event : events) flags.set(event);
        }

        public boolean contains(int event) { return flags.get(event); }

        public boolean containsAny(int... events) {
            for (int event : events) if (flags.get(event)) return true;
            return false;
        }
    }

    /** Where playback stood: the item, its index and the position in it. */
    final class PositionInfo {
        public final MediaItem mediaItem;
        public final int mediaItemIndex;
        public final long positionMs;

        public PositionInfo(MediaItem mediaItem, int mediaItemIndex, long positionMs) {
            this.mediaItem = mediaItem;
            this.mediaItemIndex = mediaItemIndex;
            this.positionMs = positionMs;
        }
    }

    /** A set of COMMAND_ values. */
    final class Commands {
        private final BitSet commands;

        private Commands(BitSet commands) { this.commands = commands; }

        public boolean contains(int command) { return commands.get(command); }

        public Builder buildUpon() {
            Builder builder = new Builder();
            builder.commands.or(commands);
            return builder;
        }

        public static final class Builder {
            private final BitSet commands = new BitSet();

            public Builder add(int command) { commands.set(command); return this; }
            public Builder remove(int command) { commands.clear(command); return this; }
            public Commands build() { return new Commands((BitSet) commands.clone()); }
        }
    }
}
