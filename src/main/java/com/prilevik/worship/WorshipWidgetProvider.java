/*
 * Drives a home-screen playback widget. The player calls publish with the current item and its
 * play state; publish caches title and artist in the widget preferences and redraws every instance
 * only when something visible changed. Each redraw in update reads that cache, falls back to the
 * saved playback queue when it is empty, and wires each button to a broadcast carrying the widget
 * id so WidgetActionReceiver can act per instance. Every widget stores its own shortcut queue key,
 * seeded from a default, and loadQueue turns a key into playable media items. A listener on the
 * "worship" preferences is attached only while widgets exist and redraws them when playlists or
 * favorites change.
 */
package com.prilevik.worship;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compact remote-control widget.
 */
public final class WorshipWidgetProvider extends AppWidgetProvider {

    /**
     * Widget preferences file: holds the per-widget "queue_<id>" keys, DEFAULT_QUEUE, and the
     * last_id, last_title and last_artist cache written by publish.
     */
    static final String PREFS = "worship_widget_v1";
    static final String TOGGLE = "com.prilevik.worship.widget.TOGGLE";
    static final String PREVIOUS = "com.prilevik.worship.widget.PREVIOUS";
    static final String NEXT = "com.prilevik.worship.widget.NEXT";
    /**
     * The part after the last dot of each action also becomes the last path segment of the
     * button's data URI in action().
     */
    static final String QUICK = "com.prilevik.worship.widget.QUICK";

    static final String RESUME = "resume";
    static final String ALL = "all";
    static final String FAVORITES = "favorites";
    /**
     * A prefix, not a full key: a playlist key is this prefix followed by a playlist id, for
     * example "playlist:abc".
     */
    static final String PLAYLIST = "playlist:";
    static final String DEFAULT_QUEUE = "default_queue";

    /**
     * Caps both the entries scanned in the saved queue JSON and the items built by loadQueue.
     */
    private static final int MAX_QUEUE = 1_000;

    /**
     * The cover is picked by hashing the media id, so a track always gets the same cover;
     * reordering or resizing this array changes every mapping.
     */
    private static final int[] COVERS = {
        R.drawable.cover_dawn, R.drawable.cover_valley, R.drawable.cover_lamp,
        R.drawable.cover_water, R.drawable.cover_chapel, R.drawable.cover_trees
    };

    /**
     * State from the last publish. The fields are volatile so update sees the latest values
     * without locking.
     */
    private static volatile String liveId = "";
    private static volatile boolean livePlaying;
    /**
     * Stays false until the first publish, so that first call always redraws.
     */
    private static boolean everPublished;

    /**
     * The watched store and its listener are set together and cleared together; both are null
     * whenever no widget is placed. The listener is kept so the same instance can be unregistered.
     */
    private static SharedPreferences watchedWorship;
    private static SharedPreferences.OnSharedPreferenceChangeListener queueChanges;

    private static String tr(String s) { return I18n.t("WorshipWidgetProvider", s); }

    @Override public void onReceive(Context context, Intent intent) {
        // Translations are re-initialised before the redraw so labels appear in the new language;
        // every other broadcast goes through the normal provider dispatch.
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            I18n.init(context);
            refreshAll(context);
        } else super.onReceive(context, intent);
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Any id in the array starts or keeps the listener; an empty array stops it.
        watchQueueNames(context, ids.length > 0);
        for (int id : ids) update(context, manager, id);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int id, Bundle options) {
        // A resize or option change only redraws that one instance.
        update(context, manager, id);
    }

    @Override public void onDeleted(Context context, int[] ids) {
        // Drops the queue choice of each removed widget, then redraws the rest, which also stops
        // the listener if none remain.
        SharedPreferences.Editor editor = preferences(context).edit();
        for (int id : ids) editor.remove("queue_" + id);
        editor.apply();
        refreshAll(context);
    }

    @Override public void onDisabled(Context context) { watchQueueNames(context, false); }

    /**
     * A null item clears liveId and forces the playing state to false. The cached title is left
     * alone, so the widget keeps showing the last song with a play icon. When the same id, play
     * state and metadata arrive again, nothing is written or redrawn.
     */
    static void publish(Context context, MediaItem item, boolean playing) {
        String nextId = item == null ? "" : clean(item.mediaId);
        // Playing counts only with a non-null item, matching how livePlaying is stored two lines
        // below.
        boolean immediate = !everPublished || !nextId.equals(liveId)
                || livePlaying != (playing && item != null);
        liveId = nextId;
        livePlaying = playing && item != null;
        everPublished = true;
        if (item != null) {
            MediaMetadata metadata = item.mediaMetadata;
            SharedPreferences preferences = preferences(context);
            String title = clean(metadata.title);
            String artist = clean(metadata.artist);
            // Metadata is written only when it differs from the cache, avoiding a write on every
            // call; any difference forces a redraw even if the play state is unchanged.
            if (!nextId.equals(preferences.getString("last_id", ""))
                    || !title.equals(preferences.getString("last_title", ""))
                    || !artist.equals(preferences.getString("last_artist", ""))) {
                preferences.edit().putString("last_id", nextId)
                        .putString("last_title", title)
                        .putString("last_artist", artist).apply();
                immediate = true;
            }
        }
        if (immediate) refreshAll(context);
    }

    static void refreshAll(Context context) {
        // The application context is used so the listener and handler registered below hold no
        // activity or service.
        Context app = context.getApplicationContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int[] ids = manager.getAppWidgetIds(component(app));
        watchQueueNames(app, ids.length > 0);
        for (int id : ids) update(app, manager, id);
    }

    /**
     * Synchronized because the provider callbacks and refreshAll all call it, and the two static
     * fields must change together.
     */
    private static synchronized void watchQueueNames(Context context, boolean active) {
        if (!active) {
            if (watchedWorship != null) {
                watchedWorship.unregisterOnSharedPreferenceChangeListener(queueChanges);
                watchedWorship = null;
                queueChanges = null;
            }
            return;
        }
        // Already watching: registering again would add a second listener.
        if (watchedWorship != null) return;
        Context app = context.getApplicationContext();
        Handler handler = new Handler(Looper.getMainLooper());
        queueChanges = (prefs, key) -> {
            // Only playlist and favorite changes matter, since they alter queue labels; the redraw
            // is posted to the main looper's handler.
            if (!"personal_playlists_v1".equals(key) && !FAVORITES.equals(key)) return;
            handler.post(() -> refreshAll(app));
        };
        watchedWorship = app.getSharedPreferences("worship", Context.MODE_PRIVATE);
        watchedWorship.registerOnSharedPreferenceChangeListener(queueChanges);
    }

    static ComponentName component(Context context) {
        return new ComponentName(context, WorshipWidgetProvider.class);
    }

    /**
     * Rejects the invalid id, ids the manager has no info for, and ids belonging to another
     * provider, so update never draws into a foreign widget.
     */
    static boolean owns(Context context, int appWidgetId) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return false;
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context)
                .getAppWidgetInfo(appWidgetId);
        return info != null && component(context).equals(info.provider);
    }

    static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Lookup order: the widget's own key, then the default key, then RESUME. Any stored value that
     * fails validation also becomes RESUME.
     */
    static String queueKey(Context context, int appWidgetId) {
        SharedPreferences prefs = preferences(context);
        String key = prefs.getString("queue_" + appWidgetId,
                prefs.getString(DEFAULT_QUEUE, RESUME));
        return validQueueKey(key) ? key : RESUME;
    }

    /**
     * A playlist key needs a non-empty id of at most 200 characters after the prefix; null matches
     * nothing and is rejected.
     */
    static boolean validQueueKey(String key) {
        return RESUME.equals(key) || ALL.equals(key) || FAVORITES.equals(key)
                || (key != null && key.startsWith(PLAYLIST) && key.length() > PLAYLIST.length()
                && key.length() <= PLAYLIST.length() + 200);
    }

    static void setQueue(Context context, int appWidgetId, String key) {
        if (!validQueueKey(key)) return;
        // The invalid id writes the default rather than a widget key, so it changes what new
        // widgets start with; all widgets are redrawn so labels refresh.
        preferences(context).edit()
                .putString(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID
                        ? DEFAULT_QUEUE : "queue_" + appWidgetId, key).apply();
        refreshAll(context);
    }

    /**
     * A null or unrecognised key gets the resume label; a playlist id that can no longer be found
     * gets the removed-playlist label.
     */
    static String queueLabel(Context context, String key) {
        if (ALL.equals(key)) return tr("全部音频");
        if (FAVORITES.equals(key)) return tr("我的收藏");
        if (key != null && key.startsWith(PLAYLIST)) {
            MyPlaylists playlists = new MyPlaylists(context.getSharedPreferences(
                    "worship", Context.MODE_PRIVATE));
            MyPlaylists.Playlist playlist = playlists.find(key.substring(PLAYLIST.length()));
            return playlist == null ? tr("歌单已移除") : clean(playlist.name());
        }
        return tr("接着听");
    }

    /**
     * Order is fixed: the three built-ins first, then playlists in the order all() returns. The
     * 200 cap counts the built-ins, so at most 197 playlists appear, and a repeated playlist id
     * overwrites its entry instead of adding one.
     */
    static LinkedHashMap<String, String> queueChoices(Context context) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put(RESUME, tr("接着听上次队列"));
        values.put(ALL, tr("全部音频"));
        values.put(FAVORITES, tr("我的收藏"));
        for (MyPlaylists.Playlist playlist : new MyPlaylists(context.getSharedPreferences(
                "worship", Context.MODE_PRIVATE)).all()) {
            if (values.size() >= 200) break;
            values.put(PLAYLIST + playlist.id, playlist.name());
        }
        return values;
    }

    private static void update(Context context, AppWidgetManager manager, int appWidgetId) {
        if (!owns(context, appWidgetId)) return;
        SharedPreferences prefs = preferences(context);
        // The first draw freezes the current default into this widget's key, so later changes to
        // the default do not alter widgets that already exist.
        if (!prefs.contains("queue_" + appWidgetId)) {
            prefs.edit().putString("queue_" + appWidgetId, queueKey(context, appWidgetId)).apply();
        }
        String id = prefs.getString("last_id", "");
        String title = prefs.getString("last_title", "");
        String artist = prefs.getString("last_artist", "");
        // An empty cached title means publish has not saved metadata yet, so the entry for the
        // current item in the saved playback queue is used instead.
        if (title == null || title.isEmpty()) {
            String[] lastPlayback = lastSaved(context);
            id = lastPlayback[0];
            title = lastPlayback[1];
            artist = lastPlayback[2];
        }
        if (title == null || title.isEmpty()) title = tr("赞美之声");
        if (artist == null || artist.isEmpty()) artist = tr("点按播放，接着聆听");
        // Pause shows only when the drawn id is exactly the live one; if the cache holds a
        // different id from liveId, the play icon shows.
        boolean playing = livePlaying && id != null && id.equals(liveId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.worship_widget);
        views.setTextViewText(R.id.widget_title, clean(title));
        views.setTextViewText(R.id.widget_artist, clean(artist));
        views.setImageViewResource(R.id.widget_cover, COVERS[coverIndex(id)]);
        views.setImageViewResource(R.id.widget_play, playing ? R.drawable.widget_pause
                : R.drawable.widget_play);
        views.setContentDescription(R.id.widget_play,
                tr(playing ? "暂停赞美诗" : "播放或恢复赞美诗"));
        views.setContentDescription(R.id.widget_previous, tr("上一首赞美诗"));
        views.setContentDescription(R.id.widget_next, tr("下一首赞美诗"));
        String queueLabel = queueLabel(context, queueKey(context, appWidgetId));
        views.setTextViewText(R.id.widget_queue, "▶  " + queueLabel);
        views.setContentDescription(R.id.widget_queue, tr("播放快捷队列 ") + queueLabel);
        views.setOnClickPendingIntent(R.id.widget_play, action(context, appWidgetId, TOGGLE));
        views.setOnClickPendingIntent(R.id.widget_previous,
                action(context, appWidgetId, PREVIOUS));
        views.setOnClickPendingIntent(R.id.widget_next, action(context, appWidgetId, NEXT));
        views.setOnClickPendingIntent(R.id.widget_queue, action(context, appWidgetId, QUICK));
        // One open-app intent is shared by the cover, title and artist.
        PendingIntent open = openApp(context, appWidgetId);
        views.setOnClickPendingIntent(R.id.widget_cover, open);
        views.setOnClickPendingIntent(R.id.widget_title, open);
        views.setOnClickPendingIntent(R.id.widget_artist, open);
        manager.updateAppWidget(appWidgetId, views);
    }

    private static int coverIndex(String id) {
        int hash = id == null ? 0 : id.hashCode();
        // High bits are folded into the low bits before the remainder. Taking Math.abs after %
        // keeps the result in 0..5, since the remainder's magnitude is below the array length. For
        // example, a mixed value of -8 gives -8 % 6 = -2, then index 2.
        return Math.abs((hash ^ (hash >>> 16)) % COVERS.length);
    }

    /**
     * Both the request code and the data URI include the widget id and action, so each button's
     * PendingIntent is distinct and FLAG_UPDATE_CURRENT never replaces another one; TOGGLE on
     * widget 5 gets the path control/5/TOGGLE.
     */
    static PendingIntent action(Context context, int appWidgetId, String action) {
        return PendingIntent.getBroadcast(context, appWidgetId,
                new Intent(context, WidgetActionReceiver.class).setAction(action)
                        .setData(Uri.parse("praisevoice-widget://control/" + appWidgetId + "/"
                                + action.substring(action.lastIndexOf('.') + 1)))
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent openApp(Context context, int appWidgetId) {
        // The per-widget action string keeps each widget's activity PendingIntent distinct, since
        // extras alone do not tell them apart.
        return PendingIntent.getActivity(context, appWidgetId,
                new Intent(context, MainActivity.class).putExtra("openPlayer", true)
                        .setAction("com.prilevik.worship.widget.OPEN." + appWidgetId)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns {id, title, artist} for the entry whose id equals "current". It returns three blanks
     * when the queue text exceeds 1 MiB, does not parse, or has no matching entry among its first
     * MAX_QUEUE entries.
     */
    private static String[] lastSaved(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("playback", Context.MODE_PRIVATE);
        String current = prefs.getString("current", "");
        String queue = prefs.getString("queue", "[]");
        if (queue == null || queue.length() > 1_048_576) return new String[]{"", "", ""};
        try {
            JSONArray array = new JSONArray(queue);
            int count = Math.min(array.length(), MAX_QUEUE);
            for (int index = 0; index < count; index++) {
                JSONObject object = array.optJSONObject(index);
                if (object != null && current != null && current.equals(object.optString("id"))) {
                    return new String[]{clean(current), clean(object.optString("title")),
                            clean(object.optString("artist"))};
                }
            }
        } catch (JSONException ignored) {
            return new String[]{"", "", ""};
        }
        return new String[]{"", "", ""};
    }

    /**
     * Null becomes empty, and the trimmed text is cut to 160 characters.
     */
    static String clean(CharSequence value) {
        if (value == null) return "";
        String text = value.toString().trim();
        return text.length() > 160 ? text.substring(0, 160) : text;
    }

    /** Items of a shortcut queue and the message to show when it is empty. */
    static final class Queue {
        final List<MediaItem> items;
        final String emptyMessage;
        Queue(List<MediaItem> values, String empty) {
            items = Collections.unmodifiableList(values);
            emptyMessage = empty;
        }
    }

    /**
     * Throws on an invalid key. The catalog is closed in finally on every path, including the
     * early return for a removed playlist. Playlist keys keep the playlist's order and tag each
     * item with its planned pitch; favorites filter the catalog order; RESUME and ALL both take
     * every valid track here.
     */
    static Queue loadQueue(Context context, String key) {
        if (!validQueueKey(key)) throw new IllegalArgumentException("Invalid shortcut queue");
        Catalog catalog = new Catalog(context, new LocalSongs(context));
        try {
            List<Track> snapshot = catalog.tracks();
            List<MediaItem> items = new ArrayList<>();
            if (key.startsWith(PLAYLIST)) {
                MyPlaylists store = new MyPlaylists(context.getSharedPreferences(
                        "worship", Context.MODE_PRIVATE));
                MyPlaylists.Playlist playlist = store.find(key.substring(PLAYLIST.length()));
                if (playlist == null) return new Queue(items,
                        tr("歌单已移除，请重新选择快捷歌单"));
                for (String id : playlist.trackIds()) {
                    Track track = catalog.find(id);
                    if (track == null || !validTrack(context, track)) continue;
                    MediaItem item = track.toMediaItem();
                    // The existing extras are copied into a new bundle, and the item and its
                    // metadata are rebuilt, because MediaItem and MediaMetadata are immutable.
                    Bundle extras = new Bundle(item.mediaMetadata.extras);
                    extras.putString("plannedSemitones",
                            Integer.toString(store.pitchFor(playlist, id)));
                    items.add(item.buildUpon().setMediaMetadata(item.mediaMetadata.buildUpon()
                            .setExtras(extras).build()).build());
                    if (items.size() >= MAX_QUEUE) break;
                }
            } else {
                // The favorites set is copied before use, so the lookups below never touch the set
                // returned by preferences.
                Set<String> favorites = FAVORITES.equals(key) ? new HashSet<>(context
                        .getSharedPreferences("worship", Context.MODE_PRIVATE)
                        .getStringSet(FAVORITES, Collections.emptySet()))
                        : Collections.emptySet();
                for (Track track : snapshot) {
                    if ((FAVORITES.equals(key) && !favorites.contains(track.id))
                            || !validTrack(context, track)) continue;
                    items.add(track.toMediaItem());
                    if (items.size() >= MAX_QUEUE) break;
                }
            }
            return new Queue(items, tr(FAVORITES.equals(key)
                    ? "收藏中还没有可播放音频" : "这个队列还没有可播放音频"));
        } finally {
            catalog.close();
        }
    }

    /**
     * Local tracks must pass the stored-audio check; remote tracks need an audio URL that httpsUrl
     * does not reduce to empty.
     */
    private static boolean validTrack(Context context, Track track) {
        if (!track.isValid()) return false;
        return track.local ? LocalSongs.isStoredAudio(context, track.id,
                Uri.parse(track.audioUrl)) : !Track.httpsUrl(track.audioUrl).isEmpty();
    }
}
