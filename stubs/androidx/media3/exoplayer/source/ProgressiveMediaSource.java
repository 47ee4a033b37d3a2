// Stand-in for androidx.media3 (not served here): a media file read through a data source. The
// data source settles the location (a ResolvingDataSource's resolver runs there); the file's
// duration is then read with android.media.MediaMetadataRetriever from that location.
package androidx.media3.exoplayer.source;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * Opens and closes the data source only to learn the final URI, then reads just the duration with
 * MediaMetadataRetriever, whereas the Media3 source loads and extracts the media's samples itself
 * through the data source.
 */
public final class ProgressiveMediaSource implements MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    private ProgressiveMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public long prepareSource(Context context) throws PlaybackException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        Uri location;
        try {
            dataSource.open(new DataSpec(uri));
            location = dataSource.getUri();
        } catch (HttpDataSource.InvalidResponseCodeException error) {
            throw new PlaybackException("Bad HTTP status", error, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
        } catch (FileNotFoundException error) {
            throw new PlaybackException("File not found", error, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
        } catch (IOException error) {
            throw new PlaybackException("Source error", error, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        } finally {
            try { dataSource.close(); } catch (IOException ignored) { }
        }
        boolean remote = "http".equalsIgnoreCase(location.getScheme())
                || "https".equalsIgnoreCase(location.getScheme());
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A remote file is read by the retriever straight from the URI, not through the given
            // data source.
            if (remote) retriever.setDataSource(location.toString(), new HashMap<>());
            else retriever.setDataSource(context, location);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long durationMs = duration == null ? -1L : Long.parseLong(duration.trim());
            if (durationMs <= 0L) throw new NumberFormatException("No duration");
            return durationMs;
        } catch (NumberFormatException error) {
            throw new PlaybackException("Unsupported media", error,
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
        } catch (RuntimeException error) {
            throw new PlaybackException("Unreadable media", error, remote
                    ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    : PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED);
        } finally {
            try { retriever.release(); } catch (IOException | RuntimeException ignored) { }
        }
    }

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

        /** The item needs a URI (localConfiguration). */
        @Override
        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            if (mediaItem.localConfiguration == null) throw new NullPointerException("MediaItem without a URI");
            return new ProgressiveMediaSource(mediaItem.localConfiguration.uri, dataSourceFactory);
        }
    }
}
