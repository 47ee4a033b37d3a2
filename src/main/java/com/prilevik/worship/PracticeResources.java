/*
 * Builds a per-track index of practice data from the bundled asset practice.json and answers
 * lookups from it, with LocalSongs answering for tracks not in the asset. Lyrics entries load
 * first, then vocal/backing pairs, and each pair entry reuses lyrics already indexed for its
 * track, so the load order matters. At lookup time find also swaps in a score file from
 * DownloadedSongs.
 */
package com.prilevik.worship;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PracticeResources {
    private final LocalSongs localSongs;
    private final DownloadedSongs downloadedSongs;
    /**
     * Filled only during construction and only read after it; keys are trimmed track IDs.
     */
    private final Map<String, Entry> byTrack = new HashMap<>();

    PracticeResources(Context context, LocalSongs localSongs) {
        this.localSongs = localSongs;
        downloadedSongs = DownloadedSongs.get(context);
        // Any read or parse error is swallowed; entries added before the error stay, and lookups
        // for the rest go to LocalSongs.
        try (InputStream stream = context.getAssets().open("practice.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) output.write(buffer, 0, count);
            JSONObject root = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            loadLyrics(root.optJSONArray("lyrics"));
            loadPairs(root.optJSONArray("pairs"));
        } catch (IOException | JSONException ignored) {
        }
    }

    Entry find(String trackId) {
        Entry bundled = byTrack.get(trackId);
        // Tracks absent from the asset are answered entirely by LocalSongs and get no
        // downloaded-score swap here.
        if (bundled == null) return localSongs.practice(trackId);
        // A downloaded score file overrides the bundled entry's score.
        File score = downloadedSongs.scoreFile(trackId);
        if (score == null) return bundled;
        // A new Entry is built on each call, so the stored entry keeps a null scoreFile.
        return new Entry(bundled.vocalId, bundled.backingId, bundled.lyricsUrl, bundled.scoreUrl,
                bundled.lines, bundled.attribution, score);
    }

    boolean isPracticeTrack(String trackId) {
        Entry bundled = byTrack.get(trackId);
        if (bundled == null) return localSongs.isPracticeTrack(trackId);
        // A bundled track counts when it is the vocal side of a pair or has lyrics; the backing
        // side of a pair with no lyrics does not count.
        return trackId.equals(bundled.vocalId) || !bundled.lines.isEmpty();
    }

    private void loadLyrics(JSONArray array) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            String trackId = item.optString("trackId").trim();
            if (trackId.isEmpty()) continue;
            List<Line> lines = new ArrayList<>();
            JSONArray source = item.optJSONArray("lines");
            if (source != null) {
                for (int line = 0; line < source.length(); line++) {
                    JSONObject value = source.optJSONObject(line);
                    if (value == null) continue;
                    String text = value.optString("text").trim();
                    // Lines without a time get startMs -1, blank lines are dropped, and a track
                    // left with no lines is not indexed.
                    if (!text.isEmpty()) lines.add(new Line(text, value.optLong("atMs", -1L)));
                }
            }
            if (!lines.isEmpty()) {
                // Lyrics-only entries have empty vocal, backing and score fields; loadPairs later
                // replaces the entry for any track that is part of a pair.
                byTrack.put(trackId, new Entry("", "", page(item, "lyricsUrl"), "", Collections.unmodifiableList(lines),
                        item.optString("attribution")));
            }
        }
    }

    private void loadPairs(JSONArray array) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            String vocalId = item.optString("vocalId").trim();
            String backingId = item.optString("backingId").trim();
            // A pair with a missing side, or with the same ID on both sides, is skipped.
            if (vocalId.isEmpty() || backingId.isEmpty() || vocalId.equals(backingId)) continue;
            // Both tracks are indexed with the same pair, so either one finds its partner.
            addPairEntry(vocalId, vocalId, backingId, item);
            addPairEntry(backingId, vocalId, backingId, item);
        }
    }

    private void addPairEntry(String trackId, String vocalId, String backingId, JSONObject item) {
        // find returns lyrics loaded by loadLyrics, or for an unindexed track whatever LocalSongs
        // gives; lines and attribution carry over while the URLs come from this pair item.
        Entry lyrics = find(trackId);
        byTrack.put(trackId, new Entry(vocalId, backingId,
                page(item, "lyricsUrl"), page(item, "scoreUrl"),
                lyrics == null ? Collections.emptyList() : lyrics.lines,
                lyrics == null ? "" : lyrics.attribution));
    }

    private static String page(JSONObject item, String key) {
        // The URL rules live in Track.httpsUrl.
        return Track.httpsUrl(item.optString(key), true);
    }

    static final class Entry {
        final String vocalId;
        final String backingId;
        final String lyricsUrl;
        final String scoreUrl;
        final List<Line> lines;
        final String attribution;
        final File scoreFile;

        private Entry(String vocalId, String backingId, String lyricsUrl, String scoreUrl,
                      List<Line> lines, String attribution) {
            this(vocalId, backingId, lyricsUrl, scoreUrl, lines, attribution, null);
        }

        Entry(String vocalId, String backingId, String lyricsUrl, String scoreUrl,
              List<Line> lines, String attribution, File scoreFile) {
            this.vocalId = vocalId;
            this.backingId = backingId;
            this.lyricsUrl = lyricsUrl;
            this.scoreUrl = scoreUrl;
            this.lines = lines;
            this.attribution = attribution;
            this.scoreFile = scoreFile;
        }
    }

    /**
     * startMs is the line's time in milliseconds, or -1 when the asset gives none.
     */
    static final class Line {
        final String text;
        final long startMs;

        Line(String text, long startMs) {
            this.text = text;
            this.startMs = startMs;
        }
    }
}
