// Stand-in for androidx.media3 (not served here): the source of one queue item; preparing it
// reads the item's duration from the media.
package androidx.media3.exoplayer.source;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;

public interface MediaSource {
    /** Reads the media's duration in ms; an unreadable source throws. Runs on the player's looper. */
    long prepareSource(Context context) throws PlaybackException;

    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }
}
