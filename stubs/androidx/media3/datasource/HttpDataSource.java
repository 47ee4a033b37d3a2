// Stand-in for androidx.media3 (not served here): a data source over HTTP and its failures.
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource extends DataSource {
    class HttpDataSourceException extends IOException {
        public HttpDataSourceException(String message) { super(message); }
    }

    /** The server answered with a status outside 2xx. */
    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }
}
