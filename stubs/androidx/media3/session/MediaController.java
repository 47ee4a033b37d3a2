// Stand-in for androidx.media3.session.MediaController (media3 is served by no registry here): a Player that binds a session service and acts through its session.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * The controller acts straight on the session's player in the same process and never checks which
 * thread calls it. Media3's controller throws when called off its application thread and works
 * from a copy of the player's state sent over the connection. Its Listener offers only the
 * disconnect and extras callbacks of the many that media3's has.
 */
public class MediaController implements Player {
  private final Context context;
  private final Listener listener;
  private final Handler main = new Handler(Looper.getMainLooper());
  /** Runs at once on the main thread, else posts there; results of the session's futures apply here. */
  private final Executor mainExecutor = runnable -> {
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run(); else main.post(runnable);
  };
  private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
  /** Commands wait here, in order, while the session still resolves earlier media items. */
  private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
  private boolean waiting;
  private ServiceConnection connection;
  MediaSession session;
  MediaSession.ControllerInfo info;
  SessionCommands sessionCommands;
  private Player.Commands playerCommands;
  private Bundle extras = Bundle.EMPTY;
  boolean connected;
  private boolean released;

  MediaController(Context context, Listener listener) {
    this.context = context;
    this.listener = listener;
  }

  public interface Listener {
    default void onDisconnected(MediaController controller) {}

    default void onExtrasChanged(MediaController controller, Bundle extras) {}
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

    public ListenableFuture<MediaController> buildAsync() {
      return new MediaController(context, listener).bind(token);
    }
  }

  /** Releases the controller once connected, or gives up a connection still under way. */
  public static void releaseFuture(Future<? extends MediaController> future) {
    if (future.cancel(false)) return;
    try {
      future.get().release();
    } catch (ExecutionException | CancellationException ignored) {
      // Nothing was connected.
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Binds the service the token names, as Android would, and asks it for its session with this
   * caller's package and uid; the session's onConnect then accepts or rejects the controller.
   */
  @SuppressWarnings("unchecked")
  <T extends MediaController> ListenableFuture<T> bind(SessionToken token) {
    SettableFuture<T> future = SettableFuture.create();
    connection = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder binder) {
        if (future.isCancelled() || released) { unbind(); return; }
        if (!(binder instanceof MediaSessionService.SessionBinder)) {
          unbind();
          future.setException(new IllegalStateException(name + " is not a session service"));
          return;
        }
        MediaSessionService service = ((MediaSessionService.SessionBinder) binder).service();
        MediaSession.ControllerInfo caller = service.controllerInfo(context.getPackageName(),
            context.getApplicationInfo().uid);
        MediaSession target = service.onGetSession(caller);
        if (target == null || !attach(target, caller)) {
          unbind();
          future.setException(new SecurityException("The session rejected the controller"));
        } else if (!future.set((T) MediaController.this)) {
          release();
        }
      }

      @Override public void onServiceDisconnected(ComponentName name) {
        if (connected) session.disconnect(info);
      }
    };
    try {
      if (!context.bindService(new Intent().setComponent(token.service), connection,
          Context.BIND_AUTO_CREATE)) {
        unbind();
        future.setException(new IllegalStateException("Cannot bind " + token.service));
      }
    } catch (SecurityException denied) {
      connection = null;
      future.setException(denied);
    }
    return future;
  }

  /** Connects to the session if its callback accepts this caller, keeping the commands it grants. */
  boolean attach(MediaSession target, MediaSession.ControllerInfo caller) {
    MediaSession.ConnectionResult result = target.connect(this, caller);
    if (!result.isAccepted) return false;
    session = target;
    info = caller;
    sessionCommands = result.sessionCommands;
    playerCommands = result.playerCommands;
    extras = target.sessionExtras;
    connected = true;
    return true;
  }

  /** Called by the session when the connection ends, from either side. */
  void disconnected() {
    connected = false;
    queue.clear();
    unbind();
    if (listener != null) listener.onDisconnected(this);
  }

  private void unbind() {
    if (connection == null) return;
    ServiceConnection bound = connection;
    connection = null;
    try {
      context.unbindService(bound);
    } catch (IllegalArgumentException notBound) {
      // Already unbound.
    }
  }

  @Override public final void release() {
    if (released) return;
    released = true;
    if (connected) session.disconnect(info);
    unbind();
  }

  public final Bundle getSessionExtras() {
    return extras;
  }

  void extrasChanged(Bundle newExtras) {
    extras = newExtras;
    if (listener != null) listener.onExtrasChanged(this, newExtras);
  }

  /** A custom command reaches the session's onCustomCommand only when it was granted. */
  public final ListenableFuture<SessionResult> sendCustomCommand(SessionCommand command,
      Bundle args) {
    // Not being connected and not being granted both give RESULT_ERROR_PERMISSION_DENIED here,
    // while media3 answers a disconnected controller with RESULT_ERROR_SESSION_DISCONNECTED.
    // Nothing here checks that the command is a custom one, whereas media3 throws
    // IllegalArgumentException for any other command code.
    if (!connected || !sessionCommands.contains(command)) {
      return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED));
    }
    SettableFuture<SessionResult> result = SettableFuture.create();
    enqueue(() -> result.setFuture(session.callback.onCustomCommand(session, info, command, args)));
    return result;
  }

  // ---- events from the session's player, with this controller as the player ----

  List<Player.Listener> listeners() {
    return listeners;
  }

  void onEvents(Events events) {
    for (Player.Listener each : listeners) each.onEvents(this, events);
  }

  @Override public final void addListener(Player.Listener listener) {
    if (!listeners.contains(listener)) listeners.add(listener);
  }

  @Override public final void removeListener(Player.Listener listener) {
    listeners.remove(listener);
  }

  // ---- commands: granted, then allowed by onPlayerCommandRequest, then applied in order ----

  @Override public final boolean isCommandAvailable(int command) {
    return connected && playerCommands.contains(command) && session.player.isCommandAvailable(command);
  }

  private void command(int command, Runnable action) {
    if (!isCommandAvailable(command)) return;
    enqueue(() -> {
      if (session.callback.onPlayerCommandRequest(session, info, command)
          == SessionResult.RESULT_SUCCESS) action.run();
    });
  }

  private void enqueue(Runnable action) {
    queue.add(action);
    drain();
  }

  private void drain() {
    while (connected && !waiting && !queue.isEmpty()) queue.poll().run();
  }

  /** Holds later commands until the session's answer arrives, then applies it on the main thread. */
  private <T> void await(ListenableFuture<T> future, Consumer<T> apply) {
    waiting = true;
    future.addListener(() -> {
      waiting = false;
      try {
        T value = Futures.getDone(future);
        if (connected) apply.accept(value);
      } catch (ExecutionException | CancellationException refused) {
        // The session refused the items; the player stays as it was.
      }
      drain();
    }, mainExecutor);
  }

  private void setItems(int command, List<MediaItem> items, int startIndex, long startPositionMs) {
    List<MediaItem> request = new ArrayList<>(items);
    command(command, () -> await(session.callback.onSetMediaItems(session, info, request, startIndex,
        startPositionMs), result -> session.player.setMediaItems(result.mediaItems,
        result.startIndex == C.INDEX_UNSET ? 0 : result.startIndex, result.startPositionMs)));
  }

  @Override public final void setMediaItem(MediaItem mediaItem) {
    setItems(COMMAND_SET_MEDIA_ITEM, Collections.singletonList(mediaItem), C.INDEX_UNSET, C.TIME_UNSET);
  }

  @Override public final void setMediaItem(MediaItem mediaItem, long startPositionMs) {
    setItems(COMMAND_SET_MEDIA_ITEM, Collections.singletonList(mediaItem), 0, startPositionMs);
  }

  @Override public final void setMediaItems(List<MediaItem> mediaItems, int startIndex,
      long startPositionMs) {
    setItems(COMMAND_CHANGE_MEDIA_ITEMS, mediaItems, startIndex, startPositionMs);
  }

  @Override public final void addMediaItem(int index, MediaItem mediaItem) {
    command(COMMAND_CHANGE_MEDIA_ITEMS, () -> await(session.callback.onAddMediaItems(session, info,
        Collections.singletonList(mediaItem)), items -> {
          for (int i = 0; i < items.size(); i++) {
            session.player.addMediaItem(Math.min(index + i, session.player.getMediaItemCount()),
                items.get(i));
          }
        }));
  }

  @Override public final void moveMediaItem(int currentIndex, int newIndex) {
    command(COMMAND_CHANGE_MEDIA_ITEMS, () -> session.player.moveMediaItem(currentIndex, newIndex));
  }

  @Override public final void removeMediaItem(int index) {
    command(COMMAND_CHANGE_MEDIA_ITEMS, () -> session.player.removeMediaItem(index));
  }

  @Override public final void prepare() {
    command(COMMAND_PREPARE, () -> session.player.prepare());
  }

  /** Playing an empty session first asks onPlaybackResumption what to resume. */
  @Override public final void play() {
    command(COMMAND_PLAY_PAUSE, () -> {
      if (session.player.getMediaItemCount() > 0) { session.player.play(); return; }
      await(session.callback.onPlaybackResumption(session, info), resumed -> {
        session.player.setMediaItems(resumed.mediaItems, resumed.startIndex, resumed.startPositionMs);
        session.player.prepare();
        session.player.play();
      });
    });
  }

  @Override public final void pause() {
    command(COMMAND_PLAY_PAUSE, () -> session.player.pause());
  }

  @Override public final void setPlayWhenReady(boolean playWhenReady) {
    if (playWhenReady) play(); else pause();
  }

  @Override public final void stop() {
    command(COMMAND_STOP, () -> session.player.stop());
  }

  @Override public final void seekTo(long positionMs) {
    command(COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, () -> session.player.seekTo(positionMs));
  }

  @Override public final void seekTo(int mediaItemIndex, long positionMs) {
    command(COMMAND_SEEK_TO_MEDIA_ITEM, () -> session.player.seekTo(mediaItemIndex, positionMs));
  }

  @Override public final void seekToDefaultPosition() {
    command(COMMAND_SEEK_TO_DEFAULT_POSITION, () -> session.player.seekToDefaultPosition());
  }

  @Override public final void seekToDefaultPosition(int mediaItemIndex) {
    command(COMMAND_SEEK_TO_MEDIA_ITEM, () -> session.player.seekToDefaultPosition(mediaItemIndex));
  }

  @Override public final void seekToNextMediaItem() {
    command(COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, () -> session.player.seekToNextMediaItem());
  }

  @Override public final void seekToPreviousMediaItem() {
    command(COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, () -> session.player.seekToPreviousMediaItem());
  }

  @Override public final void setRepeatMode(int repeatMode) {
    command(COMMAND_SET_REPEAT_MODE, () -> session.player.setRepeatMode(repeatMode));
  }

  @Override public final void setShuffleModeEnabled(boolean shuffleModeEnabled) {
    command(COMMAND_SET_SHUFFLE_MODE, () -> session.player.setShuffleModeEnabled(shuffleModeEnabled));
  }

  @Override public final void setPlaybackParameters(PlaybackParameters playbackParameters) {
    command(COMMAND_SET_SPEED_AND_PITCH, () -> session.player.setPlaybackParameters(playbackParameters));
  }

  @Override public final void setPlaybackSpeed(float speed) {
    command(COMMAND_SET_SPEED_AND_PITCH, () -> session.player.setPlaybackSpeed(speed));
  }

  /** No command grants a controller the volume here, so the session's volume stays its own. */
  @Override public final void setVolume(float volume) { }

  // ---- state, read from the session's current player ----

  @Override public final int getMediaItemCount() { return session.player.getMediaItemCount(); }
  /**
   * These getters read the session's player with no connection check, so after release they still
   * reflect the session. Media3's controller returns defaults once disconnected, such as
   * STATE_IDLE from getPlaybackState.
   */
  @Override public final MediaItem getMediaItemAt(int index) { return session.player.getMediaItemAt(index); }
  @Override public final Timeline getCurrentTimeline() { return session.player.getCurrentTimeline(); }
  @Override public final boolean hasNextMediaItem() { return session.player.hasNextMediaItem(); }
  @Override public final boolean hasPreviousMediaItem() { return session.player.hasPreviousMediaItem(); }
  @Override public final int getNextMediaItemIndex() { return session.player.getNextMediaItemIndex(); }
  @Override public final int getPreviousMediaItemIndex() { return session.player.getPreviousMediaItemIndex(); }
  @Override public final int getRepeatMode() { return session.player.getRepeatMode(); }
  @Override public final boolean getShuffleModeEnabled() { return session.player.getShuffleModeEnabled(); }
  @Override public final PlaybackParameters getPlaybackParameters() { return session.player.getPlaybackParameters(); }
  @Override public final int getPlaybackState() { return session.player.getPlaybackState(); }
  @Override public final boolean getPlayWhenReady() { return session.player.getPlayWhenReady(); }
  @Override public final boolean isPlaying() { return session.player.isPlaying(); }
  @Override public final PlaybackException getPlayerError() { return session.player.getPlayerError(); }
  @Override public final MediaItem getCurrentMediaItem() { return session.player.getCurrentMediaItem(); }
  @Override public final int getCurrentMediaItemIndex() { return session.player.getCurrentMediaItemIndex(); }
  @Override public final long getCurrentPosition() { return session.player.getCurrentPosition(); }
  @Override public final long getDuration() { return session.player.getDuration(); }
  @Override public final boolean isCurrentMediaItemSeekable() { return session.player.isCurrentMediaItemSeekable(); }
  @Override public final boolean isCurrentMediaItemDynamic() { return session.player.isCurrentMediaItemDynamic(); }
}
