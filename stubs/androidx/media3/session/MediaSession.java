// Stand-in for androidx.media3.session.MediaSession (media3 is served by no registry here): connects controllers to a player through the app's callback.
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The session keeps each accepted controller in controllers and hands player events and extras to
 * them directly in one process. Unlike media3, its constructor checks nothing about the player,
 * such as its application looper.
 */
public class MediaSession {
  final Context context;
  final MediaSessionService service;
  final Callback callback;
  final PendingIntent sessionActivity;
  final Map<ControllerInfo, MediaController> controllers = new LinkedHashMap<>();
  Player player;
  Bundle sessionExtras;
  private MediaController notificationController;
  private boolean released;

  /** Hands each player event on to every connected controller, then refreshes the notification. */
  private final Player.Listener forwarder = new Player.Listener() {
    @Override public void onEvents(Player eventPlayer, Player.Events events) {
      for (MediaController controller : connected()) controller.onEvents(events);
      if (service != null && !released) service.onUpdateNotification(MediaSession.this,
          player.getPlayWhenReady() && (player.getPlaybackState() == Player.STATE_READY
              || player.getPlaybackState() == Player.STATE_BUFFERING));
    }

    // Besides onEvents, only these six callbacks reach controllers' listeners in this stub, while
    // media3 forwards every Player.Listener event.
    @Override public void onMediaItemTransition(MediaItem item, int reason) {
      each(listener -> listener.onMediaItemTransition(item, reason));
    }

    @Override public void onTimelineChanged(Timeline timeline, int reason) {
      each(listener -> listener.onTimelineChanged(timeline, reason));
    }

    @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
        Player.PositionInfo newPosition, int reason) {
      each(listener -> listener.onPositionDiscontinuity(oldPosition, newPosition, reason));
    }

    @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
      each(listener -> listener.onPlayWhenReadyChanged(playWhenReady, reason));
    }

    @Override public void onPlaybackStateChanged(int state) {
      each(listener -> listener.onPlaybackStateChanged(state));
    }

    @Override public void onPlayerError(PlaybackException error) {
      each(listener -> listener.onPlayerError(error));
    }

    private void each(Consumer<Player.Listener> callback) {
      for (MediaController controller : connected()) {
        for (Player.Listener listener : controller.listeners()) callback.accept(listener);
      }
    }
  };

  MediaSession(Context context, Player player, Callback callback, Bundle extras,
      PendingIntent activity) {
    this.context = context;
    this.player = player;
    this.callback = callback;
    sessionExtras = extras;
    sessionActivity = activity;
    service = context instanceof MediaSessionService ? (MediaSessionService) context : null;
    player.addListener(forwarder);
    if (service != null) service.sessions.add(this);
  }

  /** The controller the service's notification acts through, connected on first use like any other. */
  MediaController notificationController() {
    if (notificationController == null && !released) {
      MediaController controller = new MediaController(context, null);
      if (controller.attach(this, new ControllerInfo(context.getPackageName(), Process.myUid(),
          true, true))) notificationController = controller;
    }
    return notificationController;
  }

  public final boolean isMediaNotificationController(ControllerInfo controller) {
    return controller.notification && controller.packageName.equals(context.getPackageName());
  }

  /** Moves the session, and so every controller, over to another player. */
  public final void setPlayer(Player newPlayer) {
    // No check is made on the new player here, while media3 requires it to be able to advertise a
    // session and to share the current player's application looper.
    if (newPlayer == player) return;
    player.removeListener(forwarder);
    player = newPlayer;
    newPlayer.addListener(forwarder);
  }

  public final void setSessionExtras(Bundle extras) {
    sessionExtras = extras;
    for (MediaController controller : connected()) controller.extrasChanged(extras);
  }

  /** Disconnects every controller and stops following the player. */
  public final void release() {
    if (released) return;
    released = true;
    player.removeListener(forwarder);
    for (ControllerInfo controller : new ArrayList<>(controllers.keySet())) disconnect(controller);
    notificationController = null;
    if (service != null) service.sessions.remove(this);
  }

  private List<MediaController> connected() {
    return new ArrayList<>(controllers.values());
  }

  /** Asks the callback whether this controller may connect and with which commands. */
  ConnectionResult connect(MediaController controller, ControllerInfo info) {
    if (released) return ConnectionResult.reject();
    ConnectionResult result = callback.onConnect(this, info);
    if (result.isAccepted) controllers.put(info, controller);
    return result;
  }

  /** Ends one controller's connection on both sides. */
  void disconnect(ControllerInfo info) {
    MediaController controller = controllers.remove(info);
    if (controller == null) return;
    callback.onDisconnected(this, info);
    controller.disconnected();
  }

  public static final class ControllerInfo {
    final String packageName;
    final int uid;
    final boolean trusted;
    final boolean notification;

    ControllerInfo(String packageName, int uid, boolean trusted, boolean notification) {
      this.packageName = packageName;
      this.uid = uid;
      this.trusted = trusted;
      this.notification = notification;
    }

    public String getPackageName() {
      return packageName;
    }

    public int getUid() {
      return uid;
    }

    public boolean isTrusted() {
      return trusted;
    }
  }

  public static final class ConnectionResult {
    /**
     * Media3's DEFAULT_PLAYER_COMMANDS holds every player command, while this stub grants only the
     * listed subset, leaving out, for example, COMMAND_SET_VOLUME.
     */
    public static final Player.Commands DEFAULT_PLAYER_COMMANDS = new Player.Commands.Builder()
        .add(Player.COMMAND_PLAY_PAUSE).add(Player.COMMAND_PREPARE).add(Player.COMMAND_STOP)
        .add(Player.COMMAND_SEEK_TO_DEFAULT_POSITION).add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
        .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM).add(Player.COMMAND_SEEK_TO_PREVIOUS)
        .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM).add(Player.COMMAND_SEEK_TO_NEXT)
        .add(Player.COMMAND_SEEK_TO_MEDIA_ITEM).add(Player.COMMAND_SEEK_BACK)
        .add(Player.COMMAND_SEEK_FORWARD).add(Player.COMMAND_SET_SPEED_AND_PITCH)
        .add(Player.COMMAND_SET_SHUFFLE_MODE).add(Player.COMMAND_SET_REPEAT_MODE)
        .add(Player.COMMAND_SET_MEDIA_ITEM).add(Player.COMMAND_CHANGE_MEDIA_ITEMS).build();
    public static final SessionCommands DEFAULT_SESSION_AND_LIBRARY_COMMANDS =
        new SessionCommands.Builder(Collections.emptySet())
            .add(new SessionCommand(SessionCommand.LIBRARY_ROOT))
            .add(new SessionCommand(SessionCommand.LIBRARY_CHILDREN))
            .add(new SessionCommand(SessionCommand.LIBRARY_ITEM))
            .add(new SessionCommand(SessionCommand.LIBRARY_SEARCH))
            .add(new SessionCommand(SessionCommand.LIBRARY_SEARCH_RESULT))
            .build();

    final boolean isAccepted;
    final SessionCommands sessionCommands;
    final Player.Commands playerCommands;

    private ConnectionResult(boolean accepted, SessionCommands sessionCommands,
        Player.Commands playerCommands) {
      isAccepted = accepted;
      this.sessionCommands = sessionCommands;
      this.playerCommands = playerCommands;
    }

    public static ConnectionResult reject() {
      return new ConnectionResult(false, null, null);
    }

    public static final class AcceptedResultBuilder {
      private SessionCommands sessionCommands;
      private Player.Commands playerCommands = DEFAULT_PLAYER_COMMANDS;

      /** A library session grants browsing by default; a plain one no session commands. */
      public AcceptedResultBuilder(MediaSession session) {
        sessionCommands = session instanceof MediaLibraryService.MediaLibrarySession
            ? DEFAULT_SESSION_AND_LIBRARY_COMMANDS
            : new SessionCommands(Collections.emptySet());
      }

      public AcceptedResultBuilder setAvailableSessionCommands(SessionCommands commands) {
        sessionCommands = commands;
        return this;
      }

      public AcceptedResultBuilder setAvailablePlayerCommands(Player.Commands commands) {
        playerCommands = commands;
        return this;
      }

      public ConnectionResult build() {
        return new ConnectionResult(true, sessionCommands, playerCommands);
      }
    }
  }

  public static final class MediaItemsWithStartPosition {
    final List<MediaItem> mediaItems;
    final int startIndex;
    final long startPositionMs;

    public MediaItemsWithStartPosition(List<MediaItem> mediaItems, int startIndex,
        long startPositionMs) {
      this.mediaItems = mediaItems;
      this.startIndex = startIndex;
      this.startPositionMs = startPositionMs;
    }
  }

  /**
   * Every method must be implemented here, while media3 gives each a default, such as onConnect
   * accepting the controller with the default commands.
   */
  public interface Callback {
    ConnectionResult onConnect(MediaSession session, ControllerInfo controller);

    void onDisconnected(MediaSession session, ControllerInfo controller);

    int onPlayerCommandRequest(MediaSession session, ControllerInfo controller, int playerCommand);

    ListenableFuture<SessionResult> onCustomCommand(MediaSession session,
        ControllerInfo controller, SessionCommand customCommand, Bundle args);

    ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession session,
        ControllerInfo controller, List<MediaItem> mediaItems);

    ListenableFuture<MediaItemsWithStartPosition> onSetMediaItems(MediaSession session,
        ControllerInfo controller, List<MediaItem> mediaItems, int startIndex,
        long startPositionMs);

    ListenableFuture<MediaItemsWithStartPosition> onPlaybackResumption(MediaSession session,
        ControllerInfo controller);
  }
}
