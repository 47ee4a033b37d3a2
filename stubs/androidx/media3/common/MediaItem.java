// Stand-in for androidx.media3 (not served here): a queue entry (id, playback URI, metadata and
// request metadata), compared by value and carried through a Bundle.
package androidx.media3.common;

import android.net.Uri;
import android.os.Bundle;

import java.util.Objects;

public final class MediaItem {
    public final String mediaId;
    public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;
    public final RequestMetadata requestMetadata;

    private MediaItem(String mediaId, LocalConfiguration localConfiguration,
            MediaMetadata mediaMetadata, RequestMetadata requestMetadata) {
        this.mediaId = mediaId;
        this.localConfiguration = localConfiguration;
        this.mediaMetadata = mediaMetadata;
        this.requestMetadata = requestMetadata;
    }

    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        private String mediaId = "";
        private Uri uri;
        private MediaMetadata mediaMetadata = MediaMetadata.EMPTY;
        private RequestMetadata requestMetadata = RequestMetadata.EMPTY;

        public Builder() {}

        private Builder(MediaItem item) {
            mediaId = item.mediaId;
            uri = item.localConfiguration == null ? null : item.localConfiguration.uri;
            mediaMetadata = item.mediaMetadata;
            requestMetadata = item.requestMetadata;
        }

        public Builder setMediaId(String mediaId) { this.mediaId = Objects.requireNonNull(mediaId); return this; }
        public Builder setUri(String uri) { return setUri(uri == null ? null : Uri.parse(uri)); }
        public Builder setUri(Uri uri) { this.uri = uri; return this; }
        public Builder setMediaMetadata(MediaMetadata metadata) { mediaMetadata = Objects.requireNonNull(metadata); return this; }
        public Builder setRequestMetadata(RequestMetadata metadata) { requestMetadata = Objects.requireNonNull(metadata); return this; }

        public MediaItem build() {
            return new MediaItem(mediaId, uri == null ? null : new LocalConfiguration(uri),
                    mediaMetadata, requestMetadata);
        }
    }

    /** Where the item is played from; present only when a URI was set. */
    public static final class LocalConfiguration {
        public final Uri uri;

        private LocalConfiguration(Uri uri) { this.uri = uri; }

        @Override public boolean equals(Object other) {
            return other instanceof LocalConfiguration && uri.equals(((LocalConfiguration) other).uri);
        }

        @Override public int hashCode() { return uri.hashCode(); }
    }

    /** What a caller asked for: the media URI and search text it sent. */
    public static final class RequestMetadata {
        public static final RequestMetadata EMPTY = new Builder().build();

        public final Uri mediaUri;
        public final String searchQuery;

        private RequestMetadata(Uri mediaUri, String searchQuery) {
            this.mediaUri = mediaUri;
            this.searchQuery = searchQuery;
        }

        public static final class Builder {
            private Uri mediaUri;
            private String searchQuery;

            public Builder setMediaUri(Uri mediaUri) { this.mediaUri = mediaUri; return this; }
            public Builder setSearchQuery(String searchQuery) { this.searchQuery = searchQuery; return this; }
            public RequestMetadata build() { return new RequestMetadata(mediaUri, searchQuery); }
        }

        @Override public boolean equals(Object other) {
            if (!(other instanceof RequestMetadata)) return false;
            RequestMetadata that = (RequestMetadata) other;
            return Objects.equals(mediaUri, that.mediaUri) && Objects.equals(searchQuery, that.searchQuery);
        }

        @Override public int hashCode() { return Objects.hash(mediaUri, searchQuery); }
    }

    /**
     * Unlike media3, whose toBundle leaves out the local configuration so an item restored by
     * fromBundle has none, this stub writes the URI under its own key and fromBundle restores it.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("mediaId", mediaId);
        if (localConfiguration != null) bundle.putString("uri", localConfiguration.uri.toString());
        bundle.putBundle("mediaMetadata", mediaMetadata.toBundle());
        Bundle request = new Bundle();
        if (requestMetadata.mediaUri != null) request.putString("mediaUri", requestMetadata.mediaUri.toString());
        if (requestMetadata.searchQuery != null) request.putString("searchQuery", requestMetadata.searchQuery);
        bundle.putBundle("requestMetadata", request);
        return bundle;
    }

    /** Reads a bundle written by toBundle; anything else throws IllegalArgumentException. */
    @SuppressWarnings("deprecation")
    public static MediaItem fromBundle(Bundle bundle) {
        if (bundle == null) throw new IllegalArgumentException("No media item bundle");
        Object id = bundle.get("mediaId");
        Object uri = bundle.get("uri");
        Object metadata = bundle.get("mediaMetadata");
        Object request = bundle.get("requestMetadata");
        // media3's fromBundle falls back to default values for missing fields; this stub throws
        // IllegalArgumentException when the id, metadata or request bundle is missing or any value
        // has the wrong type.
        if (!(id instanceof String) || uri != null && !(uri instanceof String)
                || !(metadata instanceof Bundle) || !(request instanceof Bundle)) {
            throw new IllegalArgumentException("Not a media item bundle");
        }
        Bundle requestBundle = (Bundle) request;
        Object mediaUri = requestBundle.get("mediaUri");
        Object searchQuery = requestBundle.get("searchQuery");
        if (mediaUri != null && !(mediaUri instanceof String)
                || searchQuery != null && !(searchQuery instanceof String)) {
            throw new IllegalArgumentException("Not a media item bundle");
        }
        return new Builder()
                .setMediaId((String) id)
                .setUri((String) uri)
                .setMediaMetadata(MediaMetadata.fromBundle((Bundle) metadata))
                .setRequestMetadata(new RequestMetadata.Builder()
                        .setMediaUri(mediaUri == null ? null : Uri.parse((String) mediaUri))
                        .setSearchQuery((String) searchQuery).build())
                .build();
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MediaItem)) return false;
        MediaItem that = (MediaItem) other;
        return mediaId.equals(that.mediaId)
                && Objects.equals(localConfiguration, that.localConfiguration)
                && mediaMetadata.equals(that.mediaMetadata)
                && requestMetadata.equals(that.requestMetadata);
    }

    @Override public int hashCode() {
        return Objects.hash(mediaId, localConfiguration, mediaMetadata, requestMetadata);
    }
}
