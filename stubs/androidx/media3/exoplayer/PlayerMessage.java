// Stand-in for androidx.media3 (not served here): a message the player hands to its target on a
// looper when playback reaches a position in a queue item.
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;

public final class PlayerMessage {
    public interface Target {
        void handleMessage(int messageType, Object payload);
    }

    private final ExoPlayer player;
    private final Target target;
    private Looper looper;
    private int mediaItemIndex;
    private long positionMs;
    private boolean deleteAfterDelivery = true;
    Object item;
    /** Playback is past the position in the current pass through its item. */
    boolean passed;
    boolean sent;
    boolean canceled;

    PlayerMessage(ExoPlayer player, Target target, Looper looper) {
        this.player = player;
        this.target = target;
        this.looper = looper;
    }

    public PlayerMessage setLooper(Looper looper) { this.looper = looper; return this; }

    public PlayerMessage setPosition(int mediaItemIndex, long positionMs) {
        this.mediaItemIndex = mediaItemIndex;
        this.positionMs = positionMs;
        return this;
    }

    public PlayerMessage setDeleteAfterDelivery(boolean deleteAfterDelivery) {
        this.deleteAfterDelivery = deleteAfterDelivery;
        return this;
    }

    public PlayerMessage send() {
        if (sent) throw new IllegalStateException("Message already sent");
        sent = true;
        player.sendMessage(this);
        return this;
    }

    public PlayerMessage cancel() {
        canceled = true;
        player.removeMessage(this);
        return this;
    }

    int mediaItemIndex() { return mediaItemIndex; }

    long positionMs() { return positionMs; }

    boolean deleteAfterDelivery() { return deleteAfterDelivery; }

    /** Posts the target's call to the message's looper; a cancel before it runs drops it. */
    void deliver() {
        new Handler(looper).post(() -> {
            if (!canceled) target.handleMessage(0, null);
        });
    }
}
