/*
 * Handles taps on the widget's toggle, previous, next and quick-queue buttons by connecting a
 * media controller to PlaybackService, applying the action and reporting the outcome through
 * toasts and widget updates. Each accepted broadcast becomes one Operation, kept alive by goAsync
 * until its finish runs. An Operation lives on the main looper. start builds the controller and
 * arms an 8-second timeout, connected dispatches on the action, load reads a queue on the
 * background thread and posts the result back, and requestPlayback asks the service to start
 * playing. Every path ends in finish, either directly or through settle's delayed call.
 */
package com.prilevik.worship;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WidgetActionReceiver extends BroadcastReceiver {
    /**
     * Every Operation callback is posted here, so done, controller and playRequest are read and
     * written on one thread without locking.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queue reads from overlapping operations run one at a time in submission
     * order.
     */
    private static final ExecutorService READS = Executors.newSingleThreadExecutor();
    /**
     * Holds the widget ids that have an operation in flight; finish removes the id again.
     */
    private static final Set<Integer> BUSY =
            Collections.synchronizedSet(new HashSet<>());

    private static String tr(String key) {
        return I18n.t("WidgetActionReceiver", key);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unknown or missing actions return before any async work is started.
        if (intent == null || !validAction(intent.getAction())) return;
        // A missing id defaults to 0, which must still pass the ownership check below.
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        Context app = context.getApplicationContext();
        // Ownership is checked first so a foreign id never enters BUSY; add returns false when the
        // id is already present, so a repeated tap on a busy widget is dropped.
        if (!WorshipWidgetProvider.owns(app, id) || !BUSY.add(id)) return;
        // goAsync keeps the broadcast alive after onReceive returns; the pending result must be
        // finished exactly once, which the done flag in finish guarantees.
        new Operation(app, id, intent.getAction(), goAsync()).start();
    }

    static boolean validAction(String action) {
        // Exact matches only; a null action compares unequal to every literal and yields false.
        return "com.prilevik.worship.widget.TOGGLE".equals(action)
                || "com.prilevik.worship.widget.PREVIOUS".equals(action)
                || "com.prilevik.worship.widget.NEXT".equals(action)
                || "com.prilevik.worship.widget.QUICK".equals(action);
    }

    /**
     * Holds the state of one widget action from connection to teardown.
     */
    private static final class Operation {
        final Context context;
        final int id;
        final String action;
        final PendingResult pending;

        /**
         * Pending controller connection, released in finish.
         */
        ListenableFuture<MediaController> future;
        /**
         * Latest WIDGET_PLAY request; its listener compares against this to ignore stale results,
         * and finish cancels it if it is still running.
         */
        ListenableFuture<SessionResult> playRequest;
        MediaController controller;
        /**
         * Set only by finish; callbacks test it first so nothing acts after teardown.
         */
        boolean done;
        final Runnable timeout = () -> {
            if (!done) {
                message(tr("连接播放器超时，请打开赞美之声后重试"));
                finish();
            }
        };
        /**
         * Republishes every player change to the widget while the operation is live, including
         * during settle's 450 ms wait.
         */
        final Player.Listener listener = new Player.Listener() {
            @Override
            public void onEvents(Player player, Player.Events events) {
                if (!done) {
                    WorshipWidgetProvider.publish(
                            context, player.getCurrentMediaItem(), player.isPlaying());
                }
            }
        };

        Operation(Context context, int id, String action, PendingResult pending) {
            this.context = context;
            this.id = id;
            this.action = action;
            this.pending = pending;
        }

        void start() {
            // Armed before building, so a connection that never completes still ends the
            // operation.
            MAIN.postDelayed(timeout, 8000L);
            try {
                future = new MediaController.Builder(
                        context,
                        new SessionToken(
                                context,
                                new ComponentName(context, PlaybackService.class)))
                        .setListener(new MediaController.Listener() {
                            @Override
                            public void onDisconnected(MediaController controller) {
                                // finish is idempotent, so a disconnect after teardown does
                                // nothing.
                                finish();
                            }
                        })
                        .buildAsync();
                // MAIN::post acts as the executor, so connected runs on the main thread.
                future.addListener(this::connected, MAIN::post);
            } catch (RuntimeException ex) {
                message(tr("无法连接播放器，请打开赞美之声后重试"));
                finish();
            }
        }

        /**
         * The timeout may already have finished the operation before the connection completed.
         */
        void connected() {
            if (done) return;
            try {
                // get throws if the connection failed; the catch below turns that into a toast and
                // finish.
                controller = future.get();
                controller.addListener(listener);
                if ("com.prilevik.worship.widget.QUICK".equals(action)) {
                    String source = WorshipWidgetProvider.queueKey(context, id);
                    // Only the "resume" key continues the existing queue, and only when it has
                    // items; every other key, or "resume" on an empty player, loads a queue.
                    if ("resume".equals(source)
                            && controller.getMediaItemCount() > 0) {
                        resume();
                    } else {
                        load(source);
                    }
                } else if ("com.prilevik.worship.widget.TOGGLE".equals(action)) {
                    // On an empty player, toggle acts as start and loads the widget's configured
                    // queue.
                    if (controller.getMediaItemCount() == 0) {
                        load(WorshipWidgetProvider.queueKey(context, id));
                    } else if (controller.getPlayWhenReady()
                            && controller.getPlaybackState() != Player.STATE_ENDED) {
                        controller.pause();
                        settle();
                    } else {
                        resume();
                    }
                } else if ("com.prilevik.worship.widget.NEXT".equals(action)) {
                    if (controller.hasNextMediaItem()) controller.seekToNextMediaItem();
                    else message(tr("当前队列已是最后一首"));
                    settle();
                } else {
                    if (controller.hasPreviousMediaItem()) {
                        controller.seekToPreviousMediaItem();
                    } else if (controller.getMediaItemCount() > 0) {
                        controller.seekTo(0L);
                    } else {
                        message(tr("还没有播放队列，请先点播放"));
                    }
                    settle();
                }
            } catch (Exception ex) {
                message(tr("播放器暂不可用，请打开赞美之声重试"));
                finish();
            }
        }

        /**
         * The queue is read on READS and applied on MAIN. A null or throwing read and an empty
         * queue each end with a toast and settle. A non-empty queue replaces the player's items
         * and requests playback.
         */
        void load(String key) {
            READS.execute(() -> {
                WorshipWidgetProvider.Queue queue = null;
                try {
                    queue = WorshipWidgetProvider.loadQueue(context, key);
                } catch (RuntimeException ignored) {}
                WorshipWidgetProvider.Queue loaded = queue;
                MAIN.post(() -> {
                    // controller is null if finish ran while the read was in progress.
                    if (done || controller == null) return;
                    try {
                        String failure = null;
                        if (loaded == null) {
                            failure = tr("读取快捷歌单失败，请打开 App 重试");
                        } else if (loaded.items.isEmpty()) {
                            failure = loaded.emptyMessage;
                        } else {
                            // Before the new items go in, the segment is cleared, shuffle is
                            // turned off and repeat-one becomes repeat-all, so the queue plays in
                            // order from its first item at position 0.
                            controller.sendCustomCommand(
                                    PlaybackService.CLEAR_SEGMENT, Bundle.EMPTY);
                            controller.setShuffleModeEnabled(false);
                            if (controller.getRepeatMode() == Player.REPEAT_MODE_ONE) {
                                controller.setRepeatMode(Player.REPEAT_MODE_ALL);
                            }
                            controller.setMediaItems(loaded.items, 0, 0L);
                            controller.prepare();
                            // Playback is requested on a later main-thread turn, after prepare has
                            // been issued.
                            MAIN.post(this::requestPlayback);
                            return;
                        }
                        message(failure);
                        settle();
                    } catch (RuntimeException ex) {
                        message(tr("无法开始播放，请在 App 中检查音源"));
                        finish();
                    }
                });
            });
        }

        /**
         * An ended player is rewound to its default position, an idle or ended one is prepared,
         * and then playback is requested.
         */
        void resume() {
            if (controller.getPlaybackState() == Player.STATE_ENDED) {
                controller.seekToDefaultPosition();
            }
            if (controller.getPlaybackState() == Player.STATE_IDLE
                    || controller.getPlaybackState() == Player.STATE_ENDED) {
                controller.prepare();
            }
            MAIN.post(this::requestPlayback);
        }

        /**
         * Sends WIDGET_PLAY with the widget id and the current item's mediaId. Success settles;
         * any failure shows a message mapped from the returned reason and finishes at once.
         */
        void requestPlayback() {
            if (done || controller == null) return;
            MediaItem item = controller.getCurrentMediaItem();
            if (item == null) {
                message(tr("队列中还没有可播放音频"));
                finish();
                return;
            }
            Bundle args = new Bundle();
            args.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            args.putString("widgetExpectedId", item.mediaId);
            try {
                ListenableFuture<SessionResult> request = playRequest = controller.sendCustomCommand(
                        PlaybackService.WIDGET_PLAY, args);
                request.addListener(() -> {
                    // Skips the result if the operation has ended or a newer request has replaced
                    // this one.
                    if (done || playRequest != request) {
                        return;
                    }
                    try {
                        SessionResult result = request.get();
                        if (result != null && result.resultCode == SessionResult.RESULT_SUCCESS) {
                            settle();
                            return;
                        }
                        // A missing result or a missing extra both fall back to "source_error",
                        // which startError maps to the default message.
                        String reason = result == null ? "source_error"
                                : result.extras.getString(
                                        "widgetStartError",
                                        "source_error");
                        Log.w("WorshipWidget", "Playback request failed: code="
                                + (result == null ? "null" : result.resultCode)
                                + " reason=" + reason);
                        message(startError(reason));
                    } catch (Exception ex) {
                        message(tr("后台播放请求未完成，请打开赞美之声后重试"));
                    }
                    // Failure paths skip settle; the widget is redrawn through refreshAll inside
                    // finish.
                    finish();
                }, MAIN::post);
            } catch (RuntimeException ex) {
                message(tr("无法请求后台播放，请打开赞美之声后重试"));
                finish();
            }
        }

        /**
         * Any reason not listed, including "source_error", gets the default message.
         */
        String startError(String reason) {
            switch (reason) {
                case "focus_denied":
                    return tr("未获得音频焦点，已保持暂停；请在 App 中重试");
                case "start_not_allowed":
                    return tr("系统未允许启动后台播放，请打开赞美之声后点播");
                case "timeout":
                    return tr("后台播放器启动超时，请打开赞美之声后重试");
                case "no_media":
                    return tr("队列中没有可播放音频，请先在 App 中选择歌曲");
                case "permission_denied":
                    return tr("桌面组件授权已失效，请重新添加小组件");
                case "cancelled":
                    return tr("播放已取消，播放器状态发生变化");
                default:
                    return tr("音频暂不可用，请在 App 中检查音源");
            }
        }

        /**
         * Publishes the current state, then waits 450 ms before finishing so the listener can
         * publish any further changes; a second call posts another finish, which returns early.
         */
        void settle() {
            if (done || controller == null) return;
            WorshipWidgetProvider.publish(
                    context, controller.getCurrentMediaItem(), controller.isPlaying());
            MAIN.postDelayed(this::finish, 450L);
        }

        void message(String value) {
            Toast.makeText(context, value, Toast.LENGTH_SHORT).show();
        }

        /**
         * Teardown order matters. done is set first so queued callbacks bail out, then the timeout
         * and any running play request are cancelled. The listener is removed before the
         * controller is released, and the id leaves BUSY so the widget accepts taps again. The
         * pending broadcast is completed last.
         */
        void finish() {
            if (done) return;
            done = true;
            MAIN.removeCallbacks(timeout);
            ListenableFuture<SessionResult> request = playRequest;
            if (request != null && !request.isDone()) {
                request.cancel(false);
            }
            if (controller != null) controller.removeListener(listener);
            if (future != null) MediaController.releaseFuture(future);
            controller = null;
            BUSY.remove(id);
            WorshipWidgetProvider.refreshAll(context);
            pending.finish();
        }
    }
}
