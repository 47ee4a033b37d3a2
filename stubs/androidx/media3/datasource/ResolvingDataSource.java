// Stand-in for androidx.media3 (not served here): a data source that lets a resolver rewrite each
// DataSpec before the upstream source opens it.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;

public final class ResolvingDataSource implements DataSource {
    public interface Resolver {
        DataSpec resolveDataSpec(DataSpec dataSpec) throws IOException;
    }

    private final DataSource upstream;
    private final Resolver resolver;

    private ResolvingDataSource(DataSource upstream, Resolver resolver) {
        this.upstream = upstream;
        this.resolver = resolver;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        return upstream.open(resolver.resolveDataSpec(dataSpec));
    }

    /**
     * Gives upstream's URI as is; media3 passes it through the resolver's resolveReportedUri,
     * which by default leaves it unchanged.
     */
    @Override public Uri getUri() { return upstream.getUri(); }

    @Override public void close() throws IOException { upstream.close(); }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstreamFactory;
        private final Resolver resolver;

        public Factory(DataSource.Factory upstreamFactory, Resolver resolver) {
            this.upstreamFactory = upstreamFactory;
            this.resolver = resolver;
        }

        @Override
        public ResolvingDataSource createDataSource() {
            return new ResolvingDataSource(upstreamFactory.createDataSource(), resolver);
        }
    }
}
