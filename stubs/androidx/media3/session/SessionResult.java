// Stand-in for androidx.media3.session.SessionResult (media3 is served by no registry here): the answer to a custom command.
package androidx.media3.session;

import android.os.Bundle;

public final class SessionResult {
  public static final int RESULT_SUCCESS = 0;
  public static final int RESULT_ERROR_INVALID_STATE = -1;
  public static final int RESULT_ERROR_BAD_VALUE = -2;
  public static final int RESULT_ERROR_PERMISSION_DENIED = -3;
  public static final int RESULT_ERROR_NOT_SUPPORTED = -4;

  public final int resultCode;
  public final Bundle extras;

  public SessionResult(int resultCode) {
    this(resultCode, Bundle.EMPTY);
  }

  public SessionResult(int resultCode, Bundle extras) {
    this.resultCode = resultCode;
    this.extras = extras;
  }
}
