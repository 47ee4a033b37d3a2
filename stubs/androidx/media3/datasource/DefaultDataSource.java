// Stand-in for androidx.media3 (not served here): picks the HTTP source for http(s) locations and
// opens files and content URIs locally; a missing file fails to open.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class DefaultDataSource implements DataSource {
    private final DataSource.Factory httpFactory;
    private DataSource http;
    private Uri uri;

    private DefaultDataSource(DataSource.Factory httpFactory) {
        this.httpFactory = httpFactory;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            http = httpFactory.createDataSource();
            return http.open(dataSpec);
        }
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            String path = dataSpec.uri.getPath();
            // Throws a bare FileNotFoundException; media3's file source wraps this failure in a
            // FileDataSourceException.
            if (path == null || !new File(path).isFile()) throw new FileNotFoundException(String.valueOf(path));
        }
        uri = dataSpec.uri;
        // Nothing is read, so LENGTH_UNSET comes back; media3 returns the length when it is known.
        return C.LENGTH_UNSET;
    }

    @Override public Uri getUri() { return http != null ? http.getUri() : uri; }

    @Override
    public void close() throws IOException {
        if (http != null) http.close();
        http = null;
        uri = null;
    }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory httpFactory;

        public Factory(Context context, DataSource.Factory httpFactory) {
            this.httpFactory = httpFactory;
        }

        @Override
        public DefaultDataSource createDataSource() { return new DefaultDataSource(httpFactory); }
    }
}
