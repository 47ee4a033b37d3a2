/*
 * Builds a fixed, read-only snapshot of playable tracks and serves it as a Media3 browse tree for
 * car clients. load gathers catalog tracks, drops local songs with missing audio, and marks local
 * or downloaded songs as offline. It then reads favorites, playlists and recents from shared
 * preferences and hands everything to Snapshot. Snapshot removes duplicate tracks, builds the
 * fixed folders plus one folder per playlist, and maps each parent to an ordered list of track
 * ids. Song rows get ids that encode both parent and track, so resolve and playbackQueue can later
 * rebuild the list a tapped song came from and its start index.
 */
package com.prilevik.worship;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Media3 browse tree of songs, favorites, playlists, recents and offline
 * audio for car media clients.
 */
final class CarMediaLibrary {
    /**
     * Every folder and song id shares PREFIX; load and Snapshot drop tracks whose own id starts
     * with it, so a track id can never collide with a folder or song id.
     */
    static final String ROOT = "pv-car:root";
    static final String ALL = "pv-car:all";
    static final String FAVORITES = "pv-car:favorites";
    static final String PLAYLISTS = "pv-car:playlists";
    static final String LIBRARY = "pv-car:library";
    static final String RECENT = "pv-car:recent";
    static final String OFFLINE = "pv-car:offline";

    /**
     * Caps only the length of a returned page; page() still computes the offset from the caller's
     * pageSize. For example, page 1 with pageSize 10000 starts at item 10000 and returns at most
     * 5000 items.
     */
    static final int MAX_PAGE_SIZE = 5000;
    private static final int MAX_TRACKS = 5000;
    private static final int MAX_PLAYLISTS = 1000;
    private static final int MAX_QUERY = 256;
    private static final String PREFIX = "pv-car:";
    private static final String SONG = PREFIX + "play/";
    private static final String PLAYLIST = PREFIX + "playlist/";

    private static String tr(String key) {
        return I18n.t("CarMediaLibrary", key);
    }

    private CarMediaLibrary() {
    }

    static MediaItem rootItem() {
        return folder(ROOT, tr("赞美之声"), tr("赞美诗歌与个人歌单"));
    }

    /**
     * MAX_TRACKS counts accepted tracks, not scanned ones, so skipped rows do not use up the
     * limit. The finally block closes the catalog even if reading preferences throws.
     */
    static Snapshot load(Context context) {
        Context app = context.getApplicationContext();
        LocalSongs local = new LocalSongs(app);
        Catalog catalog = new Catalog(app, local);
        try {
            List<Track> available = new ArrayList<>();
            Set<String> offline = new LinkedHashSet<>();
            for (Track track : catalog.tracks()) {
                if (available.size() >= MAX_TRACKS) {
                    break;
                }
                // Invalid or prefixed tracks are rejected before their audio URL is parsed.
                if (!track.isValid() || track.id.startsWith(PREFIX)) {
                    continue;
                }
                Uri uri = Uri.parse(track.audioUrl);
                if (track.local) {
                    // Skip local songs whose stored audio is missing, so no
                    // row is offered that cannot play.
                    if (!LocalSongs.isStoredAudio(app, track.id, uri)) {
                        continue;
                    }
                    offline.add(track.id);
                } else if (!uri.equals(DownloadedSongs.resolve(app, uri))) {
                    offline.add(track.id);
                }
                available.add(track);
            }

            SharedPreferences worship = app.getSharedPreferences("worship", Context.MODE_PRIVATE);
            Set<String> favorites =
                    new LinkedHashSet<>(worship.getStringSet("favorites", Collections.emptySet()));
            List<MyPlaylists.Playlist> playlists = new MyPlaylists(worship).all();
            // The default "[]" is read when no recents have been stored yet.
            List<PlaybackModel.Recent> recents = PlaybackModel.readRecents(
                    app.getSharedPreferences("playback", Context.MODE_PRIVATE)
                            .getString("recent", "[]"));
            return new Snapshot(available, favorites, playlists, recents, offline);
        } finally {
            // Release the catalog once the snapshot is built.
            catalog.close();
        }
    }

    /**
     * Produces "pv-car:play/<parent>/<track>". The URL-safe Base64 alphabet has no '/', so
     * selection() can split the result into exactly two segments.
     */
    private static String songId(String parent, String trackId) {
        return SONG + encode(parent) + "/" + encode(trackId);
    }

    private static String encode(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Rejects empty input, input over 2048 characters, and characters outside the URL-safe
     * alphabet. Input that is not valid Base64 throws IllegalArgumentException and maps to null.
     * Re-encoding must give back the exact input, so only the canonical encoding of a value is
     * accepted.
     */
    private static String decode(String encoded) {
        if (encoded.isEmpty() || encoded.length() > 2048 || !encoded.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        try {
            String value =
                    new String(Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                            StandardCharsets.UTF_8);
            return encode(value).equals(encoded) ? value : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static MediaItem folder(String id, String title, String subtitle) {
        // Content style hints: show browsable and playable children as list items.
        Bundle extras = new Bundle();
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
        return new MediaItem.Builder()
                .setMediaId(id)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(title)
                        .setSubtitle(subtitle)
                        .setIsBrowsable(true)
                        .setIsPlayable(false)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                        .setExtras(extras)
                        .build())
                .build();
    }

    private static MediaItem browse(Track track, String id) {
        // Browse rows carry display metadata only; the playable item comes
        // from resolve().
        return new MediaItem.Builder()
                .setMediaId(id)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(track.title)
                        .setArtist(track.artist)
                        .setAlbumTitle(track.collection)
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                        .build())
                .build();
    }

    /**
     * Keeps source order, drops ids not in allowed, and keeps only the first copy of each id. For
     * example, source [a, b, a, c] with allowed {a, c} gives [a, c].
     */
    private static List<String> select(List<String> source, Set<String> allowed) {
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        for (String id : source) {
            if (allowed.contains(id)) {
                selected.add(id);
            }
        }
        return new ArrayList<>(selected);
    }

    /**
     * A negative page or a pageSize below 1 yields an empty list. The start is computed as a long
     * so page * pageSize cannot overflow. For example, 12 items with page 1 and size 5 return
     * items 5 to 9 as an unmodifiable copy.
     */
    private static <T> List<T> page(List<T> items, int page, int pageSize) {
        if (page < 0 || pageSize < 1) {
            return Collections.emptyList();
        }
        long start = (long) page * pageSize;
        if (start >= items.size()) {
            return Collections.emptyList();
        }
        int bounded = Math.min(pageSize, MAX_PAGE_SIZE);
        int from = (int) start;
        int to = (int) Math.min(items.size(), start + bounded);
        return Collections.unmodifiableList(new ArrayList<>(items.subList(from, to)));
    }

    /**
     * Holds the parent list id and the track id taken from a song media id.
     */
    private static final class Selection {
        final String parent;
        final String trackId;

        Selection(String parent, String trackId) {
            this.parent = parent;
            this.trackId = trackId;
        }
    }

    /**
     * Holds the items to queue, the index of the first item to play, and the offset into that
     * item, in milliseconds, where playback should resume.
     */
    static final class Queue {
        final List<MediaItem> items;
        final int startIndex;
        final long startPositionMs;

        Queue(List<MediaItem> items, int startIndex, long startPositionMs) {
            this.items = Collections.unmodifiableList(items);
            this.startIndex = startIndex;
            this.startPositionMs = startPositionMs;
        }
    }

    /**
     * All maps are filled in the constructor, and no shown method changes them afterwards. Every
     * id in a children list is a key of tracks, which lets children() and playbackQueue call
     * tracks.get without a null check.
     */
    static final class Snapshot {
        private final Map<String, Track> tracks = new LinkedHashMap<>();
        private final Map<String, MediaItem> folders = new LinkedHashMap<>();
        private final Map<String, List<String>> children = new LinkedHashMap<>();
        private final Map<String, Long> recentPositions = new LinkedHashMap<>();
        private final List<String> playlistParents = new ArrayList<>();

        Snapshot(List<Track> sourceTracks,
                 Set<String> favorites,
                 List<MyPlaylists.Playlist> playlists,
                 List<PlaybackModel.Recent> recents,
                 Set<String> offline) {
            // Duplicate tracks are detected by audio URL as well as by id. A second track with the
            // same audioUrl is skipped even if its id differs, and the first one kept wins.
            Set<String> audioUrls = new LinkedHashSet<>();
            for (Track track : sourceTracks) {
                if (tracks.size() >= MAX_TRACKS) {
                    break;
                }
                if (track == null || !track.isValid() || track.id.startsWith(PREFIX)
                        || tracks.containsKey(track.id) || !audioUrls.add(track.audioUrl)) {
                    continue;
                }
                tracks.put(track.id, track);
            }

            // The order of these puts is the order that parentIds() reports.
            folders.put(ROOT, rootItem());
            folders.put(ALL, folder(ALL, tr("赞美曲库"),
                    tr("连续播放全部可用音频")));
            folders.put(FAVORITES, folder(FAVORITES, tr("我的收藏"),
                    tr("手机上收藏的赞美诗歌")));
            folders.put(PLAYLISTS, folder(PLAYLISTS, tr("我的歌单"),
                    tr("按歌单顺序连续播放")));
            folders.put(LIBRARY, folder(LIBRARY, tr("最近与离线"),
                    tr("继续收听或播放离线音频")));
            folders.put(RECENT, folder(RECENT, tr("最近播放"), tr("继续收听最近的赞美诗歌")));
            folders.put(OFFLINE, folder(OFFLINE, tr("离线歌曲"),
                    tr("已导入与已下载的音频")));

            // FAVORITES and OFFLINE follow library order, not the order in which songs were
            // favorited or downloaded.
            List<String> allSongs = new ArrayList<>(tracks.keySet());
            children.put(ALL, allSongs);
            children.put(FAVORITES, select(allSongs, favorites));
            children.put(OFFLINE, select(allSongs, offline));

            // Only the first entry for each track id is kept, with its saved position clamped to
            // zero or more. Later duplicates and entries for tracks outside the snapshot are
            // ignored.
            LinkedHashSet<String> recentIds = new LinkedHashSet<>();
            for (PlaybackModel.Recent recent : recents) {
                if (tracks.containsKey(recent.trackId) && recentIds.add(recent.trackId)) {
                    recentPositions.put(recent.trackId, Math.max(0L, recent.positionMs));
                }
            }
            children.put(RECENT, new ArrayList<>(recentIds));

            // A playlist's folder id comes from its encoded playlist id, so a repeated playlist id
            // is skipped after the first. The subtitle counts only tracks still present in this
            // snapshot.
            for (MyPlaylists.Playlist playlist : playlists) {
                if (playlistParents.size() >= MAX_PLAYLISTS) {
                    break;
                }
                String parent = PLAYLIST + encode(playlist.id);
                if (folders.containsKey(parent)) {
                    continue;
                }
                List<String> ids = select(playlist.trackIds(), tracks.keySet());
                folders.put(parent, folder(parent, playlist.name(),
                        I18n.f("CarMediaLibrary", "%1$d 首歌曲", ids.size())));
                children.put(parent, ids);
                playlistParents.add(parent);
            }
        }

        MediaItem root() {
            return folders.get(ROOT);
        }

        List<String> parentIds() {
            return Collections.unmodifiableList(new ArrayList<>(folders.keySet()));
        }

        MediaItem item(String mediaId) {
            if (mediaId == null) {
                return null;
            }
            MediaItem folder = folders.get(mediaId);
            if (folder != null) {
                return folder;
            }
            Selection selection = selection(mediaId);
            return selection == null ? null : browse(tracks.get(selection.trackId), mediaId);
        }

        /**
         * The values 4 and 2 must match the fixed rows that children() builds for ROOT and
         * LIBRARY. An unknown parent yields -1 here, while children() returns an empty list for
         * it.
         */
        int childCount(String parent) {
            if (ROOT.equals(parent)) {
                return 4;
            }
            if (LIBRARY.equals(parent)) {
                return 2;
            }
            if (PLAYLISTS.equals(parent)) {
                return playlistParents.size();
            }
            List<String> ids = children.get(parent);
            return ids == null ? -1 : ids.size();
        }

        /**
         * Each song row's id includes its parent, so the same track listed in two folders gets two
         * distinct ids.
         */
        List<MediaItem> children(String parent, int page, int pageSize) {
            if (ROOT.equals(parent)) {
                List<MediaItem> rows = new ArrayList<>();
                for (String id : new String[]{ALL, FAVORITES, PLAYLISTS, LIBRARY}) {
                    rows.add(folders.get(id));
                }
                return page(rows, page, pageSize);
            }
            if (LIBRARY.equals(parent)) {
                List<MediaItem> rows = new ArrayList<>();
                rows.add(folders.get(RECENT));
                rows.add(folders.get(OFFLINE));
                return page(rows, page, pageSize);
            }

            List<MediaItem> rows = new ArrayList<>();
            if (PLAYLISTS.equals(parent)) {
                for (String id : playlistParents) {
                    rows.add(folders.get(id));
                }
            } else {
                List<String> ids = children.get(parent);
                if (ids == null) {
                    return Collections.emptyList();
                }
                for (String trackId : ids) {
                    rows.add(browse(tracks.get(trackId), songId(parent, trackId)));
                }
            }
            return page(rows, page, pageSize);
        }

        int searchCount(String query) {
            return matching(query).size();
        }

        /**
         * Search hits use ALL as their parent, so playing a hit queues the whole library starting
         * at that track.
         */
        List<MediaItem> search(String query, int page, int pageSize) {
            List<MediaItem> rows = new ArrayList<>();
            for (String id : matching(query)) {
                rows.add(browse(tracks.get(id), songId(ALL, id)));
            }
            return page(rows, page, pageSize);
        }

        /**
         * Accepts either a bare track id, which is treated as part of ALL, or a song id that
         * selection() accepts. Any other id yields null.
         */
        MediaItem resolve(String mediaId) {
            Selection selection = selection(mediaId);
            Track track = selection == null ? null : tracks.get(selection.trackId);
            return track == null ? null : track.toMediaItem();
        }

        MediaItem resolveRequest(MediaItem request) {
            return request == null ? null : resolve(request.mediaId);
        }

        /**
         * A null, empty or ROOT id means ALL. An id with its own children list queues that whole
         * list from index 0. Otherwise the id is parsed as a song selection. PLAYLISTS and LIBRARY
         * have no children list and are not song ids, so they yield null.
         */
        Queue playbackQueue(String startId) {
            String parent = startId == null || startId.isEmpty() || ROOT.equals(startId)
                    ? ALL : startId;
            List<String> parentChildren = children.get(parent);
            if (parentChildren != null) {
                List<MediaItem> items = new ArrayList<>(parentChildren.size());
                for (String id : parentChildren) {
                    items.add(tracks.get(id).toMediaItem());
                }
                // Only RECENT resumes its first track at the saved position; every other folder
                // starts at zero.
                long resume = RECENT.equals(parent) && !parentChildren.isEmpty()
                        ? Math.max(0L, recentPositions.getOrDefault(parentChildren.get(0), 0L)) : 0L;
                return new Queue(items, 0, resume);
            }

            Selection selection = selection(parent);
            if (selection == null) {
                return null;
            }
            List<String> ids = children.get(selection.parent);
            if (ids == null) {
                return null;
            }
            // Every children list is free of duplicates, because it comes from map keys, select,
            // or recentIds. So indexOf finds the single position of the track.
            int start = ids.indexOf(selection.trackId);
            if (start < 0) {
                return null;
            }
            List<MediaItem> items = new ArrayList<>(ids.size());
            for (String id : ids) {
                items.add(tracks.get(id).toMediaItem());
            }
            long position = 0L;
            Long saved = recentPositions.get(selection.trackId);
            // A saved position applies only when the song was picked from RECENT. The same track
            // picked from ALL starts at zero.
            if (RECENT.equals(selection.parent) && saved != null) {
                position = Math.max(0L, saved);
            }
            return new Queue(items, start, position);
        }

        private List<String> matching(String raw) {
            // The length limit is checked on the raw string, before trimming, so a 300-character
            // query that is mostly spaces still returns no matches.
            if (raw == null || raw.length() > MAX_QUERY) {
                return Collections.emptyList();
            }
            String query = raw.trim();
            List<String> matches = new ArrayList<>();
            for (Track track : tracks.values()) {
                if (track.matches(query)) {
                    matches.add(track.id);
                }
            }
            return matches;
        }

        /**
         * A bare track id maps to ALL. A song id must split into exactly two segments. The -1
         * limit keeps trailing empty strings, so "a/b/" gives three parts and is rejected. The
         * decoded track must also be listed under the decoded parent, so an id naming a track
         * outside that folder returns null.
         */
        private Selection selection(String mediaId) {
            if (mediaId == null || mediaId.isEmpty() || mediaId.length() > 4096) {
                return null;
            }
            if (tracks.containsKey(mediaId)) {
                return new Selection(ALL, mediaId);
            }
            if (!mediaId.startsWith(SONG)) {
                return null;
            }
            String[] parts = mediaId.substring(SONG.length()).split("/", -1);
            if (parts.length != 2) {
                return null;
            }
            String parent = decode(parts[0]);
            String trackId = decode(parts[1]);
            if (parent == null || trackId == null || !tracks.containsKey(trackId)) {
                return null;
            }
            List<String> parentChildren = children.get(parent);
            if (parentChildren == null || !parentChildren.contains(trackId)) {
                return null;
            }
            return new Selection(parent, trackId);
        }
    }
}
