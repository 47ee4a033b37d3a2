/*
 * Builds an immutable song record either from a catalog JSON object or from a stored audio URI,
 * cutting every text field to a length limit and keeping only https links. The constructor
 * precomputes one normalized search string from titles, credits, language names and lists, which
 * matches() then tests word by word. toMediaItem() packs the record into a Media3 MediaItem and
 * carries fields that have no native metadata slot as Bundle extras. fromMediaItem() rebuilds a
 * JSON object from those same keys and sends it back through the constructor, so a queued item
 * passes the same validation again.
 */
package com.prilevik.worship;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Track {
    static final String LOCAL_COLLECTION = "本地歌曲";

    final String id;
    final String title;
    final String artist;
    final String language;
    final boolean local;
    final String collection;
    final String audioUrl;
    final String sourceUrl;
    final String license;
    final String licenseUrl;
    final String titleAlt;
    final String imageUrl;
    final String team;
    final List<String> themes;
    final String version;
    final List<String> aliases;
    final String album;
    private final String searchText;

    Track(JSONObject item, String catalogPrefix) { this(item, catalogPrefix, null); }

    Track(JSONObject item, String catalogPrefix, Uri persistedUri) {
        // An empty item id stays empty instead of becoming just the prefix, so isValid() rejects
        // the track; without a prefix the item id may run to 180 characters instead of 120.
        String itemId = field(item, "id", catalogPrefix.isEmpty() ? 180 : 120);
        id = itemId.isEmpty() ? "" : catalogPrefix + itemId;
        title = field(item, "title", 160);
        artist = field(item, "artist", 160);
        language = field(item, "language", 24).toLowerCase(Locale.ROOT);
        // Local status depends on the full prefixed id and the URI together; when it holds, the
        // collection, audio URL, links and license below are fixed values rather than catalog
        // data.
        local = LocalSongs.hasStoredAudioShape(id, persistedUri);
        collection = local ? LOCAL_COLLECTION : field(item, "collection", 80);
        // Catalog audio must pass httpsUrl without a fragment, while source and license links may
        // carry one; any rejected URL becomes "" and then fails isValid().
        audioUrl = local ? persistedUri.toString() : httpsUrl(item.optString("audioUrl"));
        sourceUrl = local ? "" : httpsUrl(item.optString("sourceUrl"), true);
        license = local ? "由你导入" : field(item, "license", 160);
        licenseUrl = local ? "" : httpsUrl(item.optString("licenseUrl"), true);
        titleAlt = field(item, "titleAlt", 160);
        imageUrl = httpsUrl(item.optString("imageUrl"));
        team = field(item, "team", 120);
        themes = list(item.optJSONArray("themes"));
        version = field(item, "version", 80);
        aliases = list(item.optJSONArray("aliases"));
        album = field(item, "album", 120);
        // Both the Chinese language label and the bilingual aliases go in, so a language's name in
        // either script finds the track; empty fields only add spaces.
        searchText = SearchText.normalize(title + " " + titleAlt + " " + artist + " " + collection + " "
                + sourceLanguageLabel() + " " + languageSearchAliases()
                + " " + team + " " + TextUtils.join(" ", themes) + " " + version + " "
                + TextUtils.join(" ", aliases) + " " + album);
    }

    /**
     * Local tracks skip the source and license checks because the constructor sets sourceUrl and
     * licenseUrl to "" for them.
     */
    boolean isValid() {
        if (id.isEmpty() || title.isEmpty() || artist.isEmpty() || audioUrl.isEmpty()) return false;
        return local || (!sourceUrl.isEmpty() && !license.isEmpty() && !licenseUrl.isEmpty());
    }


    /**
     * Only this fixed set of built-in labels goes through I18n under the "Track" group; any other
     * text, such as a catalog collection name, comes back unchanged, and null stays null.
     */
    static String label(String text) {
        if (text == null) return null;
        return switch (text) {
            case "中文", "原唱", "本地导入", "中文敬拜", "敬拜练唱", "本地歌曲",
                    "由你导入", "本地歌词", "纯音乐", "器乐", "英文", "英文敬拜", "英文圣诗",
                    "中文伴奏", "伴奏", "圣诞颂歌", "男声版", "女声版", "童声版", "其他",
                    "现场", "翻唱" -> I18n.t("Track", text);
            default -> text;
        };
    }

    String languageLabel() { return label(sourceLanguageLabel()); }

    /**
     * Any code other than zh, en or instrumental lands in the Other bucket, both here and in
     * sourceLanguageLabel, so the two switches have to stay in step.
     */
    private String languageSearchAliases() {
        return switch (language) {
            case "zh" -> "Chinese 中文";
            case "en" -> "English 英文";
            case "instrumental" -> "Instrumental 纯音乐 純音樂";
            default -> "Other 其他";
        };
    }

    private String sourceLanguageLabel() {
        return switch (language) {
            case "zh" -> "中文";
            case "en" -> "英文";
            case "instrumental" -> "纯音乐";
            default -> "其他";
        };
    }


    /**
     * Each whitespace-separated query word must occur as a substring of searchText, in any order;
     * an empty or all-space query splits into one empty word, which every track contains, so it
     * matches all tracks.
     */
    boolean matches(String rawQuery) {
        String[] words = SearchText.normalize(rawQuery).trim().split("\\s+");
        for (String word : words) if (!searchText.contains(word)) return false;
        return true;
    }

    /**
     * Lists go into extras as JSON array strings, and the audio URL is set both as the playback
     * URI and as the request media URI, which fromMediaItem reads first.
     */
    MediaItem toMediaItem() {
        // Rich metadata lives in extras so the queue matches catalog/stored songs.
        Bundle extras = new Bundle();
        extras.putString("language", language);
        extras.putString("sourceUrl", sourceUrl);
        extras.putString("license", license);
        extras.putString("licenseUrl", licenseUrl);
        extras.putString("titleAlt", titleAlt);
        extras.putString("imageUrl", imageUrl);
        extras.putString("team", team);
        extras.putString("themes", new JSONArray(themes).toString());
        extras.putString("version", version);
        extras.putString("aliases", new JSONArray(aliases).toString());
        extras.putString("album", album);
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .setTitle(title).setArtist(artist).setAlbumTitle(collection)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC).setExtras(extras);
        return new MediaItem.Builder()
                .setMediaId(id).setUri(audioUrl)
                .setRequestMetadata(new MediaItem.RequestMetadata.Builder()
                        .setMediaUri(Uri.parse(audioUrl)).build())
                .setMediaMetadata(metadata.build()).build();
    }

    /**
     * Returns null when extras or a URI are missing or when the rebuilt track fails isValid(); the
     * prefix is "" because mediaId already holds the full prefixed id.
     */
    static Track fromMediaItem(MediaItem mediaItem) {
        if (mediaItem == null || mediaItem.mediaMetadata.extras == null) return null;
        MediaMetadata metadata = mediaItem.mediaMetadata;
        Uri persistedUri = mediaItem.requestMetadata.mediaUri != null
                ? mediaItem.requestMetadata.mediaUri
                : (mediaItem.localConfiguration == null ? null : mediaItem.localConfiguration.uri);
        if (persistedUri == null) return null;
        JSONObject item = new JSONObject();
        try {
            item.put("id", mediaItem.mediaId);
            item.put("title", metadata.title);
            item.put("artist", metadata.artist);
            item.put("collection", metadata.albumTitle);
            item.put("audioUrl", persistedUri.toString());
            for (String key : QUEUE_FIELDS) {
                // A null extra leaves the key unset, which field() then reads as "".
                item.put(key, metadata.extras.getString(key));
            }
            item.put("themes", extrasArray(metadata.extras, "themes"));
            item.put("aliases", extrasArray(metadata.extras, "aliases"));
        } catch (JSONException error) {
            return null;
        }
        // Passing the URI lets a local song be recognized again, so its local collection and
        // license values are restored instead of the copied ones.
        Track track = new Track(item, "", persistedUri);
        return track.isValid() ? track : null;
    }

    static String httpsUrl(String value) { return httpsUrl(value, false); }
    /**
     * Accepts only absolute https URLs that have a host and no user info, up to 2048 characters,
     * and with no fragment unless allowFragment is set; anything else, including text URI.create
     * cannot parse, gives "".
     */
    static String httpsUrl(String value, boolean allowFragment) {
        if (value == null || value.length() > 2048) return "";
        try {
            URI uri = URI.create(value.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || (!allowFragment && uri.getFragment() != null)) return "";
            return uri.toASCIIString();
        } catch (IllegalArgumentException error) {
            return "";
        }
    }

    /**
     * These must match the plain string extras written by toMediaItem; themes and aliases are
     * handled apart because they are stored as JSON text.
     */
    private static final String[] QUEUE_FIELDS = {"language", "sourceUrl", "license",
            "licenseUrl", "titleAlt", "imageUrl", "team", "version", "album"};

    /**
     * A missing or malformed array string gives null, the key is then left unset, and list()
     * returns an empty list.
     */
    private static JSONArray extrasArray(Bundle extras, String key) {
        try {
            String arrayText = extras.getString(key);
            return arrayText == null ? null : new JSONArray(arrayText);
        } catch (JSONException invalid) {
            return null;
        }
    }

    /**
     * Missing or JSON-null values become "", and the rest are trimmed and then cut; for example, a
     * 200-character title keeps its first 160 characters.
     */
    private static String field(JSONObject object, String name, int maxLength) {
        if (object.isNull(name)) return "";
        String value = object.optString(name, "").trim();
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * Reads only the first 20 positions, and skipped non-strings or blanks still count toward that
     * 20; each entry is cut to 120 characters, and the result cannot be modified.
     */
    private static List<String> list(JSONArray values) {
        if (values == null) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        for (int index = 0; index < Math.min(values.length(), 20); index++) {
            Object value = values.opt(index);
            if (!(value instanceof String)) continue;
            String clean = ((String) value).trim();
            if (!clean.isEmpty()) out.add(clean.length() <= 120 ? clean : clean.substring(0, 120));
        }
        return Collections.unmodifiableList(out);
    }
}
