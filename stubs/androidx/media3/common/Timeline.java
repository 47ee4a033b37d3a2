// Stand-in for androidx.media3 (not served here): the ordered windows (queue items) of a player.
package androidx.media3.common;

public abstract class Timeline {
    public abstract int getWindowCount();

    public abstract Window getWindow(int windowIndex, Window window);

    /** First window in play order, or C.INDEX_UNSET when empty. */
    public abstract int getFirstWindowIndex(boolean shuffleModeEnabled);

    /** The window played after windowIndex under the repeat mode, or C.INDEX_UNSET. */
    public abstract int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled);

    public static final class Window {
        public MediaItem mediaItem;
    }
}
