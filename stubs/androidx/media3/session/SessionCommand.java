// Stand-in for androidx.media3.session.SessionCommand (media3 is served by no registry here): a custom or library command.
package androidx.media3.session;

import android.os.Bundle;

import java.util.Objects;

public final class SessionCommand {
  static final int CUSTOM = 0;
  static final int LIBRARY_ROOT = 50_000;
  static final int LIBRARY_CHILDREN = 50_001;
  static final int LIBRARY_ITEM = 50_002;
  static final int LIBRARY_SEARCH = 50_003;
  static final int LIBRARY_SEARCH_RESULT = 50_004;

  final int commandCode;
  final String customAction;

  public SessionCommand(String action, Bundle extras) {
    commandCode = CUSTOM;
    customAction = action;
  }

  SessionCommand(int commandCode) {
    this.commandCode = commandCode;
    customAction = "";
  }

  /** Commands are the same when their code and, for custom ones, their action match. */
  @Override public boolean equals(Object other) {
    return other instanceof SessionCommand && ((SessionCommand) other).commandCode == commandCode
        && ((SessionCommand) other).customAction.equals(customAction);
  }

  @Override public int hashCode() {
    return Objects.hash(commandCode, customAction);
  }
}
