// Stand-in for androidx.media3.session.MediaSessionService (media3 is served by no registry here): binds controllers to sessions, keeps the foreground notification.
package androidx.media3.session;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaSessionService extends Service {
  private static final int NOTIFICATION_ID = 1001;
  private static final String CHANNEL = "media3_session";
  private static final String ACTION_PREVIOUS = "androidx.media3.session.PREVIOUS";
  private static final String ACTION_PLAY_PAUSE = "androidx.media3.session.PLAY_PAUSE";
  private static final String ACTION_NEXT = "androidx.media3.session.NEXT";

  final List<MediaSession> sessions = new ArrayList<>();
  private final IBinder binder = new SessionBinder();
  private boolean foreground;

  public abstract MediaSession onGetSession(MediaSession.ControllerInfo controller);

  /** What a controller receives from bindService: the way to this service's sessions. */
  @Override public IBinder onBind(Intent intent) {
    return binder;
  }

  /** Describes a caller by the package and uid it connects from; trusted ones may control other apps' media. */
  MediaSession.ControllerInfo controllerInfo(String packageName, int uid) {
    boolean trusted = uid == Process.myUid() || uid == Process.SYSTEM_UID
        || getPackageManager().checkPermission(Manifest.permission.MEDIA_CONTENT_CONTROL,
            packageName) == PackageManager.PERMISSION_GRANTED;
    return new MediaSession.ControllerInfo(packageName, uid, trusted, false);
  }

  /** Goes to the foreground with the session's notification while playback must go on; otherwise leaves it. */
  public void onUpdateNotification(MediaSession session, boolean startInForegroundRequired) {
    if (startInForegroundRequired) {
      startForeground(NOTIFICATION_ID, notification(session));
      foreground = true;
    } else if (foreground) {
      stopForeground(STOP_FOREGROUND_DETACH);
      foreground = false;
    }
  }

  public boolean isPlaybackOngoing() {
    return foreground;
  }

  /** The notification's buttons arrive here and act through the notification controller. */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    for (MediaSession session : sessions) {
      MediaController controller = session.notificationController();
      if (controller == null) continue;
      if (ACTION_PREVIOUS.equals(action)) controller.seekToPreviousMediaItem();
      else if (ACTION_NEXT.equals(action)) controller.seekToNextMediaItem();
      else if (ACTION_PLAY_PAUSE.equals(action)) {
        if (controller.getPlayWhenReady()) controller.pause(); else controller.play();
      }
    }
    return START_NOT_STICKY;
  }

  /** Sessions still open are released, which disconnects their controllers. */
  @Override public void onDestroy() {
    for (MediaSession session : new ArrayList<>(sessions)) session.release();
    if (foreground) stopForeground(STOP_FOREGROUND_REMOVE);
    foreground = false;
    super.onDestroy();
  }

  /** Builds a session's notification: its current item, its activity and the buttons its notification controller may use. */
  private Notification notification(MediaSession session) {
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= 26) {
      getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
          CHANNEL, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
      builder = new Notification.Builder(this, CHANNEL);
    } else {
      builder = new Notification.Builder(this);
    }
    MediaItem item = session.player.getCurrentMediaItem();
    int icon = getApplicationInfo().icon;
    builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_media_play)
        .setContentTitle(item == null ? null : item.mediaMetadata.title)
        .setContentText(item == null ? null : item.mediaMetadata.artist)
        .setContentIntent(session.sessionActivity)
        .setOngoing(true);
    MediaController controller = session.notificationController();
    if (controller != null) {
      if (controller.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM))
        builder.addAction(action(android.R.drawable.ic_media_previous, ACTION_PREVIOUS));
      if (controller.isCommandAvailable(Player.COMMAND_PLAY_PAUSE))
        builder.addAction(action(controller.getPlayWhenReady() ? android.R.drawable.ic_media_pause
            : android.R.drawable.ic_media_play, ACTION_PLAY_PAUSE));
      if (controller.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM))
        builder.addAction(action(android.R.drawable.ic_media_next, ACTION_NEXT));
    }
    return builder.build();
  }

  private Notification.Action action(int icon, String action) {
    PendingIntent intent = PendingIntent.getService(this, action.hashCode(),
        new Intent(this, getClass()).setAction(action), PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Action.Builder(icon, null, intent).build();
  }

  /** Handed out by onBind; a controller in this process reaches the service through it. */
  final class SessionBinder extends Binder {
    MediaSessionService service() {
      return MediaSessionService.this;
    }
  }
}
