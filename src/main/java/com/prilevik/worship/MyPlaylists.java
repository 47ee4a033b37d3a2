/*
 * Keeps named playlists of song IDs in memory and mirrors them as one JSON array under a single
 * SharedPreferences key. The constructor parses that array and drops entries without an id or
 * name, repeated ids, and empty or repeated track IDs. Every mutator edits the in-memory list and
 * then calls save, which rewrites the whole array. Per-song pitch offsets sit beside each track
 * list as nonzero semitones in -6..6. mergeJson and remapTracks apply outside data through the
 * same toJson form.
 */
package com.prilevik.worship;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人歌单。每个歌单保存有序的歌曲 ID 与每首歌的移调。
 */
final class MyPlaylists {
    private static final String KEY = "personal_playlists_v1";
    /**
     * Package-visible name of the storage key; once that key is rewritten from outside,
     * reloadSynced re-reads it into this instance.
     */
    static final String SYNC_KEY = KEY;

    /**
     * trackIds keeps insertion order and, through the outer class's checks, holds no repeats;
     * pitches maps a listed track ID to its nonzero semitone offset.
     */
    static final class Playlist {
        final String id;
        private String name;
        private final List<String> trackIds = new ArrayList<>();
        private final Map<String, Integer> pitches = new LinkedHashMap<>();

        Playlist(String id, String name) {
            this.id = id;
            this.name = name;
        }

        String name() { return name; }
        /**
         * Read-only view, so track changes must go through add, remove, move or remapTracks, which
         * each persist what they change.
         */
        List<String> trackIds() { return Collections.unmodifiableList(trackIds); }
    }

    private final SharedPreferences preferences;
    private final List<Playlist> playlists = new ArrayList<>();

    MyPlaylists(SharedPreferences preferences) {
        this.preferences = preferences;
        try {
            // A missing key falls back to "[]", giving no playlists; malformed JSON throws here
            // and is swallowed below, which also leaves the list empty.
            JSONArray array = new JSONArray(preferences.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json == null) continue;
                String id = json.optString("id");
                String name = json.optString("name").trim();
                // find works as a duplicate check because playlists fills as the loop runs, so a
                // repeated id keeps only its first entry.
                if (id.isEmpty() || name.isEmpty() || find(id) != null) continue;
                Playlist playlist = new Playlist(id, name);
                JSONArray tracks = json.optJSONArray("trackIds");
                if (tracks != null) {
                    // Drops repeats but keeps first-occurrence order, e.g. ["a","b","a"] becomes
                    // [a, b].
                    LinkedHashSet<String> unique = new LinkedHashSet<>();
                    for (int t = 0; t < tracks.length(); t++) {
                        String trackId = tracks.optString(t);
                        if (!trackId.isEmpty()) unique.add(trackId);
                    }
                    playlist.trackIds.addAll(unique);
                }
                // Runs after tracks are filled because readPitches only looks up IDs already in
                // trackIds.
                readPitches(playlist, json.optJSONObject("pitches"));
                playlists.add(playlist);
            }
        } catch (JSONException ignored) {}
    }

    /**
     * The list is copied so callers cannot reorder or remove entries, but the Playlist objects are
     * shared.
     */
    List<Playlist> all() { return new ArrayList<>(playlists); }

    /**
     * Parses storage into a throwaway instance and swaps its contents in, so holders of this
     * object keep it. Playlist references taken before the reload are no longer in the list.
     */
    void reloadSynced() {
        MyPlaylists restored = new MyPlaylists(preferences);
        playlists.clear();
        playlists.addAll(restored.playlists);
    }

    /**
     * Linear scan by id that returns null when absent, which the constructor and mergeJson rely
     * on.
     */
    Playlist find(String id) {
        for (Playlist playlist : playlists) if (playlist.id.equals(id)) return playlist;
        return null;
    }

    Playlist create(String name) {
        // The name is stored as given; the constructor trims names and skips blank ones when it
        // reads them back.
        Playlist playlist = new Playlist(UUID.randomUUID().toString(), name);
        playlists.add(playlist);
        save();
        return playlist;
    }

    boolean add(Playlist playlist, String songId) {
        // A repeat returns false without saving, keeping each track listed once.
        if (playlist.trackIds.contains(songId)) return false;
        playlist.trackIds.add(songId);
        save();
        return true;
    }

    void rename(Playlist playlist, String name) {
        playlist.name = name;
        save();
    }

    void delete(Playlist playlist) {
        // Saves only when the instance was actually in the list.
        if (playlists.remove(playlist)) save();
    }

    void remove(Playlist playlist, String songId) {
        if (playlist.trackIds.remove(songId)) {
            // Drops the pitch with the track so no pitch entry outlives its track.
            playlist.pitches.remove(songId);
            save();
        }
    }

    int pitchFor(Playlist playlist, String songId) {
        Integer semitones = playlist.pitches.get(songId);
        // A track with no stored entry plays at 0 semitones.
        return semitones == null ? 0 : semitones;
    }

    Map<String, Integer> pitches(Playlist playlist) {
        return new LinkedHashMap<>(playlist.pitches);
    }

    void setPitch(Playlist playlist, String songId, int semitones) {
        if (!playlist.trackIds.contains(songId)) return;
        // Clamps to -6..6, e.g. 9 becomes 6 and -10 becomes -6. A value equal to the current one
        // returns without writing, and 0 removes the entry so the map holds only nonzero offsets.
        int clamped = Math.max(-6, Math.min(6, semitones));
        if (clamped == pitchFor(playlist, songId)) return;
        if (clamped == 0) playlist.pitches.remove(songId);
        else playlist.pitches.put(songId, clamped);
        save();
    }

    /** 把歌曲移到目标歌曲原来的位置。无效移动不会写入。 */
    boolean move(Playlist playlist, String draggedId, String targetId) {
        // The dragged track takes the target's old index. For [a,b,c,d], move(a,c) removes index 0
        // to give [b,c,d], then inserts at 2 for [b,c,a,d]. move(d,b) gives [a,d,b,c].
        int from = playlist.trackIds.indexOf(draggedId);
        int to = playlist.trackIds.indexOf(targetId);
        if (from < 0 || to < 0 || from == to) return false;
        playlist.trackIds.remove(from);
        playlist.trackIds.add(to, draggedId);
        save();
        return true;
    }

    JSONArray exportJson() {
        JSONArray array = new JSONArray();
        for (Playlist playlist : playlists) array.put(toJson(playlist));
        return array;
    }

    JSONArray exportJson(Playlist playlist) {
        return new JSONArray().put(toJson(playlist));
    }

    private JSONObject toJson(Playlist playlist) {
        try {
            JSONObject pitchJson = new JSONObject();
            // Walks trackIds so pitch keys are written in track order, and only for tracks that
            // have an offset.
            for (String songId : playlist.trackIds) {
                if (playlist.pitches.containsKey(songId)) {
                    pitchJson.put(songId, playlist.pitches.get(songId));
                }
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("trackIds", new JSONArray(playlist.trackIds))
                    .put("pitches", pitchJson);
        } catch (JSONException e) {
            // Wraps the checked exception so exportJson and save need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /** 以稳定 ID 合并；同 ID 但内容不同的歌单另存为派生 ID 的副本。返回新增歌单数。 */
    int mergeJson(JSONArray array) {
        // Entries without a trackIds array are skipped; names are trimmed as the constructor does,
        // while ids and track strings are taken as given, without its empty checks.
        int imported = 0;
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) continue;
            Playlist incoming = new Playlist(json.optString("id"), json.optString("name").trim());
            JSONArray tracks = json.optJSONArray("trackIds");
            if (tracks == null) continue;
            LinkedHashSet<String> unique = new LinkedHashSet<>();
            for (int t = 0; t < tracks.length(); t++) unique.add(tracks.optString(t));
            incoming.trackIds.addAll(unique);
            readPitches(incoming, json.optJSONObject("pitches"));
            Playlist existing = find(incoming.id);
            // sameContents is false for a null existing, so a new id falls through to be added,
            // while an identical re-import is skipped and not counted.
            if (sameContents(existing, incoming)) continue;
            if (existing != null) {
                // 同 ID 但内容不同：按规范内容确定派生新 ID。同一份内容
                // 重复导入会得到同一个目标 ID，已存在的相同副本直接跳过。
                String base = toJson(incoming).toString();
                // base is the canonical JSON of incoming. The suffix n advances only when a
                // derived id is held by different contents, e.g. "#0" taken by another playlist
                // makes the loop try "#1".
                String derivedId = null;
                for (int n = 0; ; n++) {
                    derivedId = UUID.nameUUIDFromBytes((base + "#" + n)
                            .getBytes(StandardCharsets.UTF_8)).toString();
                    Playlist collision = find(derivedId);
                    if (collision == null) break;
                    if (sameContents(collision, incoming)) {
                        // null marks a copy that is already present, so it is skipped after the
                        // loop.
                        incoming = null;
                        break;
                    }
                }
                if (incoming == null) continue;
                // A fresh Playlist is needed because id is final.
                Playlist copy = new Playlist(derivedId, incoming.name);
                copy.trackIds.addAll(incoming.trackIds);
                copy.pitches.putAll(incoming.pitches);
                incoming = copy;
            }
            playlists.add(incoming);
            imported++;
        }
        // One save for the whole batch, and none when nothing was imported.
        if (imported > 0) save();
        return imported;
    }

    /** 按映射重写所有歌单中的旧 ID，去重并保留首次出现位置。 */
    void remapTracks(Map<String, String> remap) {
        boolean changed = false;
        for (Playlist playlist : playlists) {
            // Each track maps to its remapped ID or stays as itself, and the set merges results
            // that coincide. For [a,b,c] with {a→x, c→x} the result is [x,b]; a's pitch moves to x
            // and c's pitch is dropped.
            LinkedHashSet<String> ordered = new LinkedHashSet<>();
            Map<String, Integer> mappedPitches = new LinkedHashMap<>();
            for (String old : playlist.trackIds) {
                String mapped = remap.get(old);
                if (mapped == null) mapped = old;
                Integer oldPitch = playlist.pitches.get(old);
                boolean first = ordered.add(mapped);
                // 重复指向同一首时只保留首次出现的移调。
                if (first && oldPitch != null) mappedPitches.put(mapped, oldPitch);
            }
            // Rewrites and saves only when the ID list changed. Pitches change only when IDs do,
            // so this one comparison covers both.
            if (!playlist.trackIds.equals(new ArrayList<>(ordered))) {
                playlist.trackIds.clear();
                playlist.trackIds.addAll(ordered);
                playlist.pitches.clear();
                playlist.pitches.putAll(mappedPitches);
                changed = true;
            }
        }
        if (changed) save();
    }

    private static void readPitches(Playlist playlist, JSONObject json) {
        if (json == null) return;
        for (String songId : playlist.trackIds) {
            // optInt gives 0 for a missing or non-numeric value, which counts as no pitch. Values
            // outside -6..6 are dropped rather than clamped, so 8 is ignored.
            int semitones = json.optInt(songId);
            if (semitones != 0 && semitones >= -6 && semitones <= 6) {
                playlist.pitches.put(songId, semitones);
            }
        }
    }

    private static boolean sameContents(Playlist current, Playlist incoming) {
        // A null current never matches. Track order must match; the pitch maps compare by entries,
        // not order.
        return current != null
                && current.name.equals(incoming.name)
                && current.trackIds.equals(incoming.trackIds)
                && current.pitches.equals(incoming.pitches);
    }

    private void save() {
        // The whole array is rewritten on every change, and apply writes it asynchronously.
        preferences.edit().putString(KEY, exportJson().toString()).apply();
    }
}
