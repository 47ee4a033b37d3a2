// Stand-in for androidx.media3 (not served here): a source of media data. Opening one settles
// where the media is read from (getUri); the reading itself is done by the player's media source.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
    /** Opens the source on dataSpec; returns the length when known, else C.LENGTH_UNSET. */
    long open(DataSpec dataSpec) throws IOException;

    /** The URI opened, after any resolution; null when not open. */
    Uri getUri();

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
