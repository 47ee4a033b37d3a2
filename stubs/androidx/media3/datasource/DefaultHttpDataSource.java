// Stand-in for androidx.media3 (not served here): the HTTP(S) data source with its request
// settings. Opening accepts http and https locations; it makes no connection of its own.
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

public final class DefaultHttpDataSource implements HttpDataSource {
    private final String userAgent;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private Uri uri;

    private DefaultHttpDataSource(String userAgent, int connectTimeoutMs, int readTimeoutMs) {
        this.userAgent = userAgent;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        String scheme = dataSpec.uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new HttpDataSourceException("Not an HTTP location: " + dataSpec.uri);
        }
        // No connection is made, so the user agent and timeouts go unused and no
        // InvalidResponseCodeException can arise; media3 connects here and returns the content
        // length when known.
        uri = dataSpec.uri;
        return C.LENGTH_UNSET;
    }

    @Override public Uri getUri() { return uri; }

    @Override public void close() { uri = null; }

    public static final class Factory implements DataSource.Factory {
        private String userAgent;
        private int connectTimeoutMs = 8_000;
        private int readTimeoutMs = 8_000;

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public Factory setConnectTimeoutMs(int connectTimeoutMs) { this.connectTimeoutMs = connectTimeoutMs; return this; }
        public Factory setReadTimeoutMs(int readTimeoutMs) { this.readTimeoutMs = readTimeoutMs; return this; }

        @Override
        public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(userAgent, connectTimeoutMs, readTimeoutMs);
        }
    }
}
