// Stand-in for androidx.media3.session.SessionCommands (media3 is served by no registry here): the commands a controller was granted.
package androidx.media3.session;

import com.google.common.collect.ImmutableSet;

import java.util.LinkedHashSet;
import java.util.Set;

public final class SessionCommands {
  final ImmutableSet<SessionCommand> commands;

  SessionCommands(Set<SessionCommand> commands) {
    this.commands = ImmutableSet.copyOf(commands);
  }

  /**
   * Package-private here; media3's contains is public and also accepts a command code.
   */
  boolean contains(SessionCommand command) {
    return commands.contains(command);
  }

  public Builder buildUpon() {
    return new Builder(commands);
  }

  public static final class Builder {
    private final Set<SessionCommand> commands;

    Builder(Set<SessionCommand> start) {
      commands = new LinkedHashSet<>(start);
    }

    public Builder add(SessionCommand command) {
      commands.add(command);
      return this;
    }

    public SessionCommands build() {
      return new SessionCommands(commands);
    }
  }
}
