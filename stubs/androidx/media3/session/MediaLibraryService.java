// Stand-in for androidx.media3.session.MediaLibraryService (media3 is served by no registry here): a session service whose session also answers browsing.
package androidx.media3.session;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;

/**
 * A session service whose session also answers browse calls, all within one process.
 */
public abstract class MediaLibraryService extends MediaSessionService {
  @Override public abstract MediaLibrarySession onGetSession(MediaSession.ControllerInfo controller);

  public static final class LibraryParams {
    public final Bundle extras;

    private LibraryParams(Bundle extras) {
      this.extras = extras;
    }

    public static final class Builder {
      private Bundle extras = Bundle.EMPTY;

      public Builder setExtras(Bundle extras) {
        this.extras = extras;
        return this;
      }

      public LibraryParams build() {
        return new LibraryParams(extras);
      }
    }
  }

  public static final class MediaLibrarySession extends MediaSession {
    final Callback libraryCallback;

    private MediaLibrarySession(MediaLibraryService service, Player player, Callback callback,
        Bundle extras, PendingIntent activity) {
      super(service, player, callback, extras, activity);
      libraryCallback = callback;
    }

    /** Tells every connected browser that a parent's children changed. */
    public void notifyChildrenChanged(String parentId, int itemCount, LibraryParams params) {
      // This reaches every connected browser, while media3 tells only the browsers subscribed to
      // that parent.
      for (MediaController controller : new ArrayList<>(controllers.values())) {
        if (controller instanceof MediaBrowser) {
          ((MediaBrowser) controller).childrenChanged(parentId, itemCount, params);
        }
      }
    }

    /** Tells the browser that searched how many results its query has. */
    public void notifySearchResultChanged(ControllerInfo controller, String query, int itemCount,
        LibraryParams params) {
      MediaController browser = controllers.get(controller);
      if (browser instanceof MediaBrowser) {
        ((MediaBrowser) browser).searchResultChanged(query, itemCount, params);
      }
    }

    /**
     * Every method here must be implemented, while media3's library callback gives each a default
     * that answers RESULT_ERROR_NOT_SUPPORTED.
     */
    public interface Callback extends MediaSession.Callback {
      ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(MediaLibrarySession session,
          ControllerInfo browser, LibraryParams params);

      ListenableFuture<LibraryResult<MediaItem>> onGetItem(MediaLibrarySession session,
          ControllerInfo browser, String mediaId);

      ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
          MediaLibrarySession session, ControllerInfo browser, String parentId, int page,
          int pageSize, LibraryParams params);

      ListenableFuture<LibraryResult<Void>> onSearch(MediaLibrarySession session,
          ControllerInfo browser, String query, LibraryParams params);

      ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(
          MediaLibrarySession session, ControllerInfo browser, String query, int page,
          int pageSize, LibraryParams params);
    }

    public static final class Builder {
      private final MediaLibraryService service;
      private final Player player;
      private final Callback callback;
      private Bundle extras = Bundle.EMPTY;
      private PendingIntent activity;

      public Builder(MediaLibraryService service, Player player, Callback callback) {
        this.service = service;
        this.player = player;
        this.callback = callback;
      }

      public Builder setSessionExtras(Bundle extras) {
        this.extras = extras;
        return this;
      }

      public Builder setSessionActivity(PendingIntent activity) {
        this.activity = activity;
        return this;
      }

      public MediaLibrarySession build() {
        return new MediaLibrarySession(service, player, callback, extras, activity);
      }
    }
  }
}
