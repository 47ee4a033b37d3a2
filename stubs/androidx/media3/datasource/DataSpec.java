// Stand-in for androidx.media3 (not served here): the location a data source is opened on.
package androidx.media3.datasource;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) { this.uri = uri; }

    public DataSpec withUri(Uri uri) { return new DataSpec(uri); }
}
