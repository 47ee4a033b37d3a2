// Stand-in for androidx.media3.session.MediaBrowser (media3 is served by no registry here): a controller that browses a library session, as a car's does.
package androidx.media3.session;

import android.content.Context;

import androidx.media3.common.MediaItem;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.function.Function;

/**
 * Library calls here run the session's callback directly in one process and check no arguments.
 * Media3's browser throws IllegalArgumentException for an empty parent id, media id or query, a
 * negative page or a page size below one, while this stub passes them on.
 */
public final class MediaBrowser extends MediaController {
  private final Listener browserListener;

  private MediaBrowser(Context context, Listener listener) {
    super(context, listener);
    browserListener = listener;
  }

  public interface Listener extends MediaController.Listener {
    default void onChildrenChanged(MediaBrowser browser, String parentId, int itemCount,
        MediaLibraryService.LibraryParams params) {}

    default void onSearchResultChanged(MediaBrowser browser, String query, int itemCount,
        MediaLibraryService.LibraryParams params) {}
  }

  public static final class Builder {
    private final Context context;
    private final SessionToken token;
    private Listener listener;

    public Builder(Context context, SessionToken token) {
      this.context = context;
      this.token = token;
    }

    public Builder setListener(Listener listener) {
      this.listener = listener;
      return this;
    }

    public ListenableFuture<MediaBrowser> buildAsync() {
      return new MediaBrowser(context, listener).bind(token);
    }
  }

  public ListenableFuture<LibraryResult<MediaItem>> getLibraryRoot(
      MediaLibraryService.LibraryParams params) {
    return library(SessionCommand.LIBRARY_ROOT,
        session -> session.libraryCallback.onGetLibraryRoot(session, info, params));
  }

  public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> getChildren(String parentId,
      int page, int pageSize, MediaLibraryService.LibraryParams params) {
    return library(SessionCommand.LIBRARY_CHILDREN, session -> session.libraryCallback
        .onGetChildren(session, info, parentId, page, pageSize, params));
  }

  public ListenableFuture<LibraryResult<MediaItem>> getItem(String mediaId) {
    return library(SessionCommand.LIBRARY_ITEM,
        session -> session.libraryCallback.onGetItem(session, info, mediaId));
  }

  public ListenableFuture<LibraryResult<Void>> search(String query,
      MediaLibraryService.LibraryParams params) {
    return library(SessionCommand.LIBRARY_SEARCH,
        session -> session.libraryCallback.onSearch(session, info, query, params));
  }

  public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> getSearchResult(String query,
      int page, int pageSize, MediaLibraryService.LibraryParams params) {
    return library(SessionCommand.LIBRARY_SEARCH_RESULT, session -> session.libraryCallback
        .onGetSearchResult(session, info, query, page, pageSize, params));
  }

  /** A library call reaches the session's callback only when the command was granted. */
  private <V> ListenableFuture<LibraryResult<V>> library(int command,
      Function<MediaLibraryService.MediaLibrarySession, ListenableFuture<LibraryResult<V>>> call) {
    // A browser that is not connected gets RESULT_ERROR_PERMISSION_DENIED here, while media3
    // answers it with RESULT_ERROR_SESSION_DISCONNECTED.
    if (!connected || !(session instanceof MediaLibraryService.MediaLibrarySession)
        || !sessionCommands.contains(new SessionCommand(command))) {
      return Futures.immediateFuture(
          LibraryResult.ofError(LibraryResult.RESULT_ERROR_PERMISSION_DENIED));
    }
    return call.apply((MediaLibraryService.MediaLibrarySession) session);
  }

  void childrenChanged(String parentId, int itemCount, MediaLibraryService.LibraryParams params) {
    if (browserListener != null) browserListener.onChildrenChanged(this, parentId, itemCount, params);
  }

  void searchResultChanged(String query, int itemCount, MediaLibraryService.LibraryParams params) {
    if (browserListener != null) browserListener.onSearchResultChanged(this, query, itemCount, params);
  }
}
