/*
 * Builds the app's track list by merging a bundled asset catalog, up to eight user-added HTTPS
 * JSON feeds and the tracks from LocalSongs, dropping repeats by id or audio URL. Feeds are
 * downloaded and parsed on one background thread; the results are posted back to the main looper,
 * and only that posted callback changes the feed map, the preferences and the merged list. The
 * working flag lets one fetch run at a time and blocks removals while it runs. Each feed's raw
 * JSON is cached in preferences under a key derived from its URL, so the constructor can rebuild
 * feeds without the network.
 */
package com.prilevik.worship;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalog {
    private static String tr(String value) { return I18n.t("Catalog", value); }
    /**
     * Hard caps: feed count, tracks kept per feed or bundled file, and bytes read per download or
     * asset.
     */
    private static final int MAX_FEEDS = 8;
    private static final int MAX_FEED_TRACKS = 250;
    private static final int MAX_BUNDLED_TRACKS = 1000;
    private static final int MAX_FEED_BYTES = 384 * 1024;
    private static final int MAX_BUNDLED_BYTES = 2 * 1024 * 1024;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so downloads never run at once.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final SharedPreferences preferences;
    private final LocalSongs localSongs;
    private final List<Track> bundled;
    /**
     * Keyed by normalized HTTPS URL; insertion order sets both the merge order and the saved
     * "urls" list. A value may be an empty list when its cached JSON could not be parsed.
     */
    private final Map<String, List<Track>> feeds = new LinkedHashMap<>();
    /**
     * Replaced as a whole by rebuild with an unmodifiable list, so callers never see a half-built
     * list.
     */
    private List<Track> tracks = Collections.emptyList();
    private boolean working;
    private boolean closed;

    interface Completion { void complete(String message); }

    Catalog(Context context, LocalSongs localSongs) {
        this.localSongs = localSongs;
        preferences = context.getSharedPreferences("catalog", Context.MODE_PRIVATE);
        List<Track> loaded = Collections.emptyList();
        // Any read or parse failure leaves bundled empty instead of failing construction.
        try (InputStream input = context.getAssets().open("catalog.json")) {
            loaded = parse(read(input, MAX_BUNDLED_BYTES), "", MAX_BUNDLED_TRACKS);
        } catch (IOException | JSONException ignored) {}
        bundled = loaded;
        // Cached feeds must be restored before the first rebuild so they appear at once.
        restoreFeeds();
        rebuild();
    }

    List<Track> tracks() { return tracks; }

    /**
     * Re-merges after LocalSongs changes; no network is used.
     */
    void refreshLocal() { rebuild(); }

    /**
     * Linear scan of the merged list; returns null when no track has this id.
     */
    Track find(String id) {
        for (Track track : tracks) if (track.id.equals(id)) return track;
        return null;
    }

    List<String> feedUrls() { return new ArrayList<>(feeds.keySet()); }

    boolean isWorking() { return working; }

    void addFeed(String rawUrl, Completion completion) {
        String url = Track.httpsUrl(rawUrl);
        // A URL already in the map is still allowed at the limit, because fetching it only
        // replaces its entry; with eight feeds, a new ninth URL is rejected but one of the eight
        // can be re-fetched.
        if (url.isEmpty() || (!feeds.containsKey(url) && feeds.size() >= MAX_FEEDS)) {
            completion.complete(url.isEmpty() ? tr("请输入有效的 HTTPS 歌单地址") : tr("最多可添加 8 个自定义歌单"));
            return;
        }
        // refresh=false makes the result message report this one URL's track count.
        fetch(Collections.singletonList(url), false, completion);
    }

    void refreshFeeds(Completion completion) {
        if (feeds.isEmpty()) {
            completion.complete(tr("还没有添加自定义歌单"));
            return;
        }
        fetch(feedUrls(), true, completion);
    }

    void removeFeed(String url) {
        // Ignored during a fetch, because the posted putAll would otherwise put a just-removed URL
        // back.
        if (working || feeds.remove(url) == null) return;
        // Drops the cached JSON and rewrites the URL list in one edit.
        preferences.edit().remove(namespace(url)).putString("urls", urlsJson()).apply();
        rebuild();
    }

    void close() {
        // closed is set first so an already-posted result returns early; shutdownNow interrupts
        // the worker, which checks for that between URLs.
        closed = true;
        network.shutdownNow();
    }

    private void fetch(List<String> urls, boolean refresh, Completion completion) {
        if (working || closed) {
            completion.complete(tr("歌单正在更新"));
            return;
        }
        working = true;
        network.execute(() -> {
            Map<String, String> raw = new LinkedHashMap<>();
            Map<String, List<Track>> parsed = new LinkedHashMap<>();
            for (String url : urls) {
                // Interruption is checked only between URLs, not during a download.
                if (Thread.currentThread().isInterrupted()) break;
                try {
                    String content = download(url);
                    List<Track> result = parse(content, namespace(url), MAX_FEED_TRACKS);
                    // A feed that fails or has no valid tracks is left out, so on refresh its
                    // previous tracks and cache stay as they were.
                    if (!result.isEmpty()) {
                        raw.put(url, content);
                        parsed.put(url, result);
                    }
                } catch (IOException | JSONException ignored) {}
            }
            main.post(() -> {
                // After close the results are dropped and working is never reset.
                if (closed) return;
                working = false;
                // Replaces entries for fetched URLs in place and appends new URLs at the end.
                feeds.putAll(parsed);
                SharedPreferences.Editor editor = preferences.edit();
                for (Map.Entry<String, String> entry : raw.entrySet()) {
                    editor.putString(namespace(entry.getKey()), entry.getValue());
                }
                editor.putString("urls", urlsJson()).apply();
                rebuild();
                String message;
                if (refresh) {
                    // For example, 3 of 5 feeds succeeding gives a message built from 3 and 5.
                    message = tr("已更新 ") + parsed.size() + " / " + urls.size() + tr(" 个来源");
                } else if (!parsed.isEmpty()) {
                    // When adding, urls holds the single new URL, and a non-empty parsed map must
                    // contain it.
                    message = tr("已添加 ") + parsed.get(urls.get(0)).size() + tr(" 首诗歌");
                } else {
                    message = tr("无法读取有效歌单，请检查网址、网络和授权信息");
                }
                completion.complete(message);
            });
        });
    }

    private void restoreFeeds() {
        try {
            JSONArray urls = new JSONArray(preferences.getString("urls", "[]"));
            // Saved URLs are normalized again and capped at MAX_FEEDS; blank ones are skipped.
            for (int index = 0; index < Math.min(urls.length(), MAX_FEEDS); index++) {
                String url = Track.httpsUrl(urls.optString(index));
                if (url.isEmpty()) continue;
                String namespace = namespace(url);
                try {
                    // A missing cache gives "", which fails as JSON, so the URL is kept with an
                    // empty list and a later refresh can fill it.
                    feeds.put(url, parse(preferences.getString(namespace, ""), namespace, MAX_FEED_TRACKS));
                } catch (JSONException ignored) {
                    feeds.put(url, Collections.emptyList());
                }
            }
        } catch (JSONException ignored) {}
    }

    private String urlsJson() {
        return new JSONArray(feeds.keySet()).toString();
    }

    /**
     * Bundled tracks come first, then feeds in insertion order, then local songs; the first
     * occurrence of an id or audio URL wins.
     */
    private void rebuild() {
        List<Track> merged = new ArrayList<>();
        Set<String> seenIds = new LinkedHashSet<>();
        Set<String> seenAudio = new LinkedHashSet<>();
        append(bundled, merged, seenIds, seenAudio);
        for (List<Track> feed : feeds.values()) append(feed, merged, seenIds, seenAudio);
        append(localSongs.tracks(), merged, seenIds, seenAudio);
        tracks = Collections.unmodifiableList(merged);
    }

    private static void append(List<Track> source, List<Track> target, Set<String> ids, Set<String> audio) {
        for (Track track : source) {
            // A track is skipped if either its id or its audio URL has been seen.
            if (ids.contains(track.id) || audio.contains(track.audioUrl)) continue;
            ids.add(track.id);
            audio.add(track.audioUrl);
            target.add(track);
        }
    }

    /**
     * Expects a top-level object with a "tracks" array. The limit counts raw entries, not valid
     * ones: non-object entries and invalid tracks still use up slots.
     */
    private static List<Track> parse(String content, String namespace, int limit) throws JSONException {
        JSONArray songs = new JSONObject(content).getJSONArray("tracks");
        List<Track> result = new ArrayList<>();
        for (int index = 0; index < Math.min(songs.length(), limit); index++) {
            JSONObject object = songs.optJSONObject(index);
            if (object == null) continue;
            Track track = new Track(object, namespace);
            if (track.isValid()) result.add(track);
        }
        return result;
    }

    /**
     * A name-based UUID of the URL plus ":"; the same URL always gives the same preferences key
     * and the same prefix passed to Track.
     */
    private static String namespace(String url) {
        return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + ":";
    }

    private static String download(String rawUrl) throws IOException {
        URL url = new URL(rawUrl);
        // Follows at most five redirect hops by hand; needing a sixth response throws.
        for (int redirect = 0; redirect < 5; redirect++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are handled here so that each target passes through Track.httpsUrl again.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(7_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json, text/plain;q=0.8");
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Missing redirect location");
                    // A relative Location is resolved against the current URL.
                    String redirected = Track.httpsUrl(new URL(url, location).toExternalForm());
                    if (redirected.isEmpty()) throw new IOException("Invalid redirect");
                    url = new URL(redirected);
                    continue;
                }
                // An unknown length (-1) passes here; read enforces the cap while streaming.
                if (status != HttpURLConnection.HTTP_OK || connection.getContentLength() > MAX_FEED_BYTES) {
                    throw new IOException("Could not load catalog");
                }
                try (InputStream input = connection.getInputStream()) {
                    return read(input, MAX_FEED_BYTES);
                }
            } finally {
                // Runs on every path, including redirect responses and errors.
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects");
    }

    private static String read(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Checked before writing, so the buffer never goes past maximum; a 400 KiB feed fails
            // against the 384 KiB cap.
            if (output.size() + read > maximum) throw new IOException("Catalog too large");
            output.write(buffer, 0, read);
        }
        String content = new String(output.toByteArray(), StandardCharsets.UTF_8);
        // Drops a leading byte-order mark, which JSON parsing would otherwise reject.
        return content.startsWith("\uFEFF") ? content.substring(1) : content;
    }
}
