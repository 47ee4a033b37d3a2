// Stand-in for androidx.media3.session.LibraryResult (media3 is served by no registry here): the answer to a library call.
package androidx.media3.session;

import androidx.media3.common.MediaItem;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Unlike media3, whose ofItem and ofItemList reject an item with an empty media id or unset
 * browsable and playable flags, this stub accepts any item.
 */
public final class LibraryResult<V> {
  public static final int RESULT_SUCCESS = 0;
  public static final int RESULT_ERROR_BAD_VALUE = -2;
  public static final int RESULT_ERROR_PERMISSION_DENIED = -3;

  public final int resultCode;
  public final V value;
  public final MediaLibraryService.LibraryParams params;

  private LibraryResult(int resultCode, V value, MediaLibraryService.LibraryParams params) {
    this.resultCode = resultCode;
    this.value = value;
    this.params = params;
  }

  public static LibraryResult<MediaItem> ofItem(MediaItem item,
      MediaLibraryService.LibraryParams params) {
    return new LibraryResult<>(RESULT_SUCCESS, item, params);
  }

  public static LibraryResult<ImmutableList<MediaItem>> ofItemList(List<MediaItem> items,
      MediaLibraryService.LibraryParams params) {
    return new LibraryResult<>(RESULT_SUCCESS, ImmutableList.copyOf(items), params);
  }

  public static LibraryResult<Void> ofVoid() {
    return new LibraryResult<>(RESULT_SUCCESS, null, null);
  }

  public static <V> LibraryResult<V> ofError(int errorCode) {
    return new LibraryResult<>(errorCode, null, null);
  }
}
