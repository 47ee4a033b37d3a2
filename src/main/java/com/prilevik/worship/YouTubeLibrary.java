package com.prilevik.worship;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stores public YouTube video and playlist sources entered as explicit links. */
final class YouTubeLibrary {
    /**
     * Immutable value; an empty videoId marks a playlist-only entry, and playlistIndex is
     * zero-based.
     */
    static final class Entry {
        final String videoId;
        final String playlistId;
        final String url;
        final String remark;
        final int startSeconds;
        final int playlistIndex;

        Entry(String videoId, String playlistId, String url, String remark, int startSeconds, int playlistIndex) {
            this.videoId = videoId;
            this.playlistId = playlistId;
            this.url = url;
            // Cleaning here means every construction path, including withRemark, yields a
            // normalized remark.
            this.remark = cleanRemark(remark);
            this.startSeconds = startSeconds;
            this.playlistIndex = playlistIndex;
        }

        boolean isPlaylist() {
            // A video entry can still carry a playlistId; only the absence of a video id makes
            // this true.
            return videoId.isEmpty();
        }

        String displayName() {
            // An empty remark falls back to a translated generic label chosen by entry kind.
            if (remark.isEmpty()) return tr(isPlaylist() ? "YouTube 歌单" : "YouTube 视频");
            return remark;
        }

        private Entry withRemark(String nextRemark) {
            return new Entry(videoId, playlistId, url, nextRemark, startSeconds, playlistIndex);
        }

        private static String cleanRemark(String value) {
            // Runs of CR, LF and tab become one space, so "a\r\n\tb " becomes "a b", then the
            // result is cut to 100 chars.
            String clean = value == null ? "" : value.replaceAll("[\\r\\n\\t]+", " ").trim();
            return clean.length() <= 100 ? clean : clean.substring(0, 100);
        }
    }

    private static final String KEY = "saved_links_v1";
    private static final int MAX_SAVED = 200;
    /**
     * The lookbehind refuses a match glued to a preceding word or URL character, so
     * "notyoutube.com/x" yields nothing, and the match stops at whitespace, angle brackets or
     * straight or curly quotes.
     */
    private static final Pattern LINK = Pattern.compile(
            "(?i)(?<![A-Za-z0-9_.:/?=&%#@-])(?:https?://)?(?:(?:www|m|music)\\.)?"
                    + "(?:youtube\\.com|youtu\\.be|youtube-nocookie\\.com)/[^\\s<>\\\"“”]+"
    );
    private static final Pattern VIDEO_ID = Pattern.compile("[A-Za-z0-9_-]{11}");
    /**
     * Accepts 10 to 160 id characters or the two literal short ids WL and LL.
     */
    private static final Pattern LIST_ID = Pattern.compile("(?:[A-Za-z0-9_-]{10,160}|WL|LL)");
    /**
     * Every group is optional, so this also matches the empty string; units must appear in h, m, s
     * order, as in "1h2m3s".
     */
    private static final Pattern DURATION = Pattern.compile(
            "(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s)?",
            Pattern.CASE_INSENSITIVE
    );

    private final SharedPreferences preferences;
    /**
     * Newest first, unique by url, never longer than MAX_SAVED.
     */
    private final List<Entry> entries = new ArrayList<>();

    YouTubeLibrary(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences("youtube_library", Context.MODE_PRIVATE);
        // A corrupt stored string makes the JSONArray constructor throw, leaving the list empty
        // instead of failing construction.
        try {
            JSONArray array = new JSONArray(preferences.getString(KEY, "[]"));
            for (int index = 0; index < array.length() && entries.size() < MAX_SAVED; index++) {
                JSONObject object = array.optJSONObject(index);
                if (object == null) continue;
                // Re-parsing re-normalizes the stored url; the saved remark is reapplied because
                // parse always returns an empty remark.
                Entry entry = parse(object.optString("url"));
                if (entry != null && indexOf(entry.url) < 0) {
                    entries.add(entry.withRemark(object.optString("remark")));
                }
            }
        } catch (JSONException ignored) {
        }
    }

    List<Entry> entries() {
        // A copy, so callers cannot reorder or grow the internal list; Entry itself is immutable.
        return new ArrayList<>(entries);
    }

    /**
     * An existing url is replaced in place, keeping its position; a new one goes to the front and
     * the oldest entry is dropped past MAX_SAVED.
     */
    Entry save(Entry parsed, String remark) {
        Entry entry = parsed.withRemark(remark);
        int existing = indexOf(entry.url);
        if (existing >= 0) {
            entries.set(existing, entry);
        } else {
            entries.add(0, entry);
            if (entries.size() > MAX_SAVED) entries.remove(entries.size() - 1);
        }
        persist();
        return entry;
    }

    /**
     * Matching by url lets a stale Entry rename the current one; an unknown url is a no-op and
     * writes nothing.
     */
    void rename(Entry entry, String remark) {
        int index = indexOf(entry.url);
        if (index < 0) return;
        entries.set(index, entry.withRemark(remark));
        persist();
    }

    void remove(Entry entry) {
        int index = indexOf(entry.url);
        if (index >= 0) {
            entries.remove(index);
            persist();
        }
    }

    private int indexOf(String url) {
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).url.equals(url)) return index;
        }
        return -1;
    }

    private void persist() {
        // Only url and remark are stored; ids, start time and index are re-derived from the url on
        // load.
        JSONArray array = new JSONArray();
        for (Entry entry : entries) {
            try {
                array.put(new JSONObject()
                        .put("url", entry.url)
                        .put("remark", entry.remark));
            } catch (JSONException error) {
                // Rethrown unchecked so persist needs no throws clause.
                throw new IllegalStateException(error);
            }
        }
        // apply writes asynchronously; the in-memory list is already updated.
        preferences.edit().putString(KEY, array.toString()).apply();
    }

    static Entry parse(String text) {
        // Rejects null, input over 16 KiB, and any backslash, before any trimming or scanning.
        if (text == null || text.length() > 16 * 1024 || text.indexOf('\\') >= 0) return null;
        String input = text.trim();
        // First tries the whole input as one link with trailing punctuation removed.
        Entry direct = parseUrl(trimPunctuation(input));
        if (direct != null) return direct;
        if (input.matches("(?s).*\\s+.*") || !input.contains("://")) {
            Matcher matcher = LINK.matcher(input);
            while (matcher.find()) {
                Entry entry = parseUrl(trimPunctuation(matcher.group()));
                if (entry != null) return entry;
            }
        }
        return null;
    }

    private static Entry parseUrl(String raw) {
        // A backslash is rechecked here because trimPunctuation and LINK matches produce new
        // substrings.
        if (raw.isEmpty() || raw.length() > 2048 || raw.indexOf('\\') >= 0) return null;
        // Scheme-less candidates such as "youtu.be/x" are treated as https.
        String value = raw.matches("(?i)^https?://.*") ? raw : "https://" + raw;
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return null;
            if (uri.getRawUserInfo() != null || uri.getHost() == null) return null;
            int port = uri.getPort();
            // Only default ports pass: 443 with https or 80 with http, so http on port 443 is
            // rejected.
            if (port != -1 && ((port != 443 || !"https".equalsIgnoreCase(scheme))
                    && (port != 80 || !"http".equalsIgnoreCase(scheme)))) {
                return null;
            }
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            // Hosts are compared exactly, so any subdomain not listed is rejected.
            boolean shortLink = "youtu.be".equals(host) || "www.youtu.be".equals(host);
            boolean alternateDomain = "youtube-nocookie.com".equals(host)
                    || "www.youtube-nocookie.com".equals(host);
            boolean standardDomain = "youtube.com".equals(host) || "www.youtube.com".equals(host)
                    || "m.youtube.com".equals(host) || "music.youtube.com".equals(host);
            if (!shortLink && !alternateDomain && !standardDomain) return null;

            Map<String, String> query = query(uri.getRawQuery());
            String path = uri.getRawPath();
            if (path == null || path.isEmpty()) return null;

            String videoId = "";
            String playlistId = "";
            // For short links the whole rest of the path is the id, so "/abc/def" later fails
            // VIDEO_ID.
            if (shortLink) {
                videoId = segment(path, "/");
            } else if (path.equals("/watch") || path.equals("/watch/")) {
                // The privacy domain is limited to embed paths; watch and playlist pages need a
                // standard host.
                if (!standardDomain) return null;
                videoId = query.get("v");
            } else if (path.equals("/playlist") || path.equals("/playlist/")) {
                if (!standardDomain) return null;
                playlistId = query.get("list");
            } else if (path.equals("/embed/videoseries")) {
                playlistId = query.get("list");
            } else if (path.startsWith("/embed/")) {
                videoId = segment(path, "/embed/");
            } else if (standardDomain && path.startsWith("/shorts/")) {
                videoId = segment(path, "/shorts/");
            } else if (standardDomain && path.startsWith("/live/")) {
                videoId = segment(path, "/live/");
            } else {
                return null;
            }
            if (videoId == null) videoId = "";
            if (playlistId == null) playlistId = "";
            if (!videoId.isEmpty() && !VIDEO_ID.matcher(videoId).matches()) return null;
            if (videoId.isEmpty() && playlistId.isEmpty()) return null;
            if (!playlistId.isEmpty() && !LIST_ID.matcher(playlistId).matches()) return null;
            // A list parameter on a video link turns it into a video-in-playlist entry, and an
            // invalid list rejects the whole link.
            if (!videoId.isEmpty() && query.containsKey("list")) {
                playlistId = query.get("list");
                if (playlistId == null || !LIST_ID.matcher(playlistId).matches()) return null;
            }

            // start takes precedence over t; only when the query gives 0 is a fragment such as
            // "#t=1m5s" consulted.
            int startSeconds = seconds(query.containsKey("start") ? query.get("start") : query.get("t"));
            if (startSeconds == 0 && uri.getRawFragment() != null) {
                startSeconds = seconds(query(uri.getRawFragment()).get("t"));
            }
            // The URL index is 1-based and capped at 1000; index=3 stores 2, and a missing index
            // gives max(0, -1) = 0.
            int playlistIndex = playlistId.isEmpty() ? 0 : Math.max(
                    0,
                    integer(query.get("index"), 1000) - 1
            );

            StringBuilder clean = new StringBuilder("https://www.youtube.com/");
            if (videoId.isEmpty()) {
                clean.append("playlist?list=").append(playlistId);
            } else {
                clean.append("watch?v=").append(videoId);
                if (!playlistId.isEmpty()) clean.append("&list=").append(playlistId);
            }
            // Written back 1-based so the canonical url round-trips through parse to the same
            // playlistIndex.
            if (playlistIndex > 0) clean.append("&index=").append(playlistIndex + 1);
            if (startSeconds > 0) clean.append("&t=").append(startSeconds).append('s');
            return new Entry(videoId, playlistId, clean.toString(), "", startSeconds, playlistIndex);
        } catch (URISyntaxException | IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String segment(String path, String prefix) {
        // Assumes path starts with prefix and drops at most one trailing slash.
        String value = path.substring(prefix.length());
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int separator = pair.indexOf('=');
            // Pairs without "=" or with an empty name are skipped.
            if (separator <= 0) continue;
            String name = decode(pair.substring(0, separator));
            String value = decode(pair.substring(separator + 1));
            // The first occurrence of a name wins; pairs that fail to decode are dropped.
            if (name != null && value != null && !values.containsKey(name)) values.put(name, value);
        }
        return values;
    }

    private static String decode(String value) {
        try {
            // Turns '+' into a space; a malformed percent escape throws IllegalArgumentException,
            // giving null.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
            return null;
        }
    }

    private static int seconds(String raw) {
        if (raw == null || raw.isEmpty()) return 0;
        // A bare number is seconds, capped at one day (86400).
        if (raw.matches("[0-9]+")) return integer(raw, 24 * 60 * 60);
        Matcher matcher = DURATION.matcher(raw);
        if (!matcher.matches() || raw.isEmpty()) return 0;
        // Each unit is capped, then the total is capped at one day; "1h30m" gives 3600 + 1800 =
        // 5400.
        long total = integer(matcher.group(1), 24) * 60L * 60L
                + integer(matcher.group(2), 24 * 60) * 60L
                + integer(matcher.group(3), 24 * 60 * 60);
        return (int) Math.min(24 * 60 * 60, total);
    }

    private static int integer(String raw, int maximum) {
        if (raw == null) return 0;
        try {
            // Clamps into 0 to maximum; non-numeric text or a value too big for a long gives 0.
            return (int) Math.max(0, Math.min(maximum, Long.parseLong(raw)));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static String trimPunctuation(String value) {
        int end = value.length();
        while (end > 0 && ".,;!?)]}。，；！？》」』".indexOf(value.charAt(end - 1)) >= 0) end--;
        return value.substring(0, end);
    }

    private static String tr(String value) {
        // Passes the class name as the first argument of I18n.t together with the label.
        return I18n.t("YouTubeLibrary", value);
    }
}
