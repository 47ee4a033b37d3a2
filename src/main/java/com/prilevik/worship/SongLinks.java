/*
 * Keeps, for each songbook entry, a decision that links it to one audio track or marks it ignored,
 * stored as a JSON array in SharedPreferences. Reads validate the stored string through
 * normalizeSync and parse, then cache the resulting map keyed by that exact string, so repeated
 * queries skip parsing until the string changes. Writes copy the current map, change it, normalize
 * it, commit it synchronously and clear the cache. Queries group records by entryId, and several
 * records for one entry count only when they all agree. The static export and replace methods act
 * on the same preferences key without going through an instance.
 */
package com.prilevik.worship;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SongLinks {
    static final String PREFERENCES = "song_links_v1";
    static final String KEY = "records";
    /**
     * Upper bound on the array length, enforced in normalizeSync.
     */
    static final int MAX_RECORDS = 4_000;
    /**
     * Checked against the character length of the raw string in read and against its UTF-8 byte
     * length in normalizeSync.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * This is 2^53 - 1, the largest integer a double holds exactly; parse reads updated as a
     * double, so larger times could not round-trip.
     */
    private static final long MAX_TIME = 9_007_199_254_740_991L;
    private static String translate(String value) { return I18n.t("SongLinks", value); }
    private final Context context;
    private final SharedPreferences preferences;
    /**
     * The exact string last parsed, or null to force a reparse; the preferences default "[]" never
     * equals null.
     */
    private String cachedRaw;
    private Map<String, Record> cached = Collections.emptyMap();

    SongLinks(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * With no context, the local-audio file checks in resolve and confirmAutomatic are skipped.
     */
    SongLinks(SharedPreferences preferences) {
        context = null;
        this.preferences = preferences;
    }

    /**
     * Order follows read's map, which is sorted by id because stored data always passes through
     * normalizeSync.
     */
    synchronized List<Record> records(String entryId) {
        List<Record> result = new ArrayList<>();
        for (Record record : read().values())
            if (record.entryId.equals(entryId)) result.add(record);
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns null when the entry has no records or when any two disagree; otherwise it returns
     * the newest. Example: records for track "a" updated at 5 and 9 give the one at 9; adding a
     * record for "b" gives null.
     */
    synchronized Record record(String entryId) {
        Record selected = null;
        for (Record candidate : records(entryId)) {
            if (selected == null) selected = candidate;
            else if (!selected.equivalent(candidate)) return null;
            else if (candidate.updated > selected.updated) selected = candidate;
        }
        return selected;
    }

    /**
     * A single record can never conflict; conflict needs two or more records that record() refuses
     * to merge.
     */
    synchronized boolean isConflicted(String entryId) {
        return records(entryId).size() > 1 && record(entryId) == null;
    }

    synchronized boolean isIgnored(String entryId) {
        Record record = record(entryId);
        return record != null && record.ignored;
    }

    synchronized boolean hasDecision(String entryId) { return !records(entryId).isEmpty(); }

    synchronized Track resolve(SongbookLibrary.Entry entry, List<Track> tracks) {
        if (entry == null) return null;
        Record record = record(entry.id);
        // The trackId check also covers ignored records, which always carry an empty trackId.
        if (record == null || record.ignored || record.trackId.isEmpty() || tracks == null) return null;
        for (Track track : tracks) {
            if (track == null || !record.trackId.equals(track.id) || !track.isValid()) continue;
            // Only the first valid track with the matching id is considered; if its local file is
            // gone, the result is null without searching further.
            if (track.local && context != null && !LocalSongs.isStoredAudio(context, track.id,
                    Uri.parse(track.audioUrl))) return null;
            return track;
        }
        return null;
    }

    synchronized String status(SongbookLibrary.Entry entry, List<Track> tracks) {
        // Conflict is tested first because record() returns null both for conflicts and for
        // entries with no decision.
        if (isConflicted(entry.id)) return translate("匹配冲突，需重新选择");
        Record record = record(entry.id);
        if (record == null) return translate("未匹配音频");
        if (record.ignored) return translate("已忽略自动匹配");
        Track track = resolve(entry, tracks);
        if (track == null) return translate("已匹配音频不在此设备");
        return translate(track.local ? "已匹配本地音频" : "已匹配在线音频")
                + translate(record.automatic ? " · 自动" : " · 手动");
    }

    /**
     * Returns an entry id only when exactly one non-conflicted entry points at the track; two
     * entries sharing a track, or none, give "".
     */
    synchronized String uniqueEntryForTrack(String trackId) {
        Set<String> unique = new LinkedHashSet<>();
        for (Record record : read().values())
            if (!record.ignored && trackId.equals(record.trackId) && !isConflicted(record.entryId))
                unique.add(record.entryId);
        return unique.size() == 1 ? unique.iterator().next() : "";
    }

    // Returns every non-ignored record for the track, including conflicting entries.
    synchronized List<Record> forTrack(String trackId) {
        List<Record> result = new ArrayList<>();
        for (Record record : read().values())
            if (!record.ignored && trackId.equals(record.trackId)) result.add(record);
        return Collections.unmodifiableList(result);
    }

    /**
     * All existing records for the entry, including conflicting ones, are removed first, so
     * afterwards the entry holds exactly one record whose id equals its entryId.
     */
    synchronized void bind(SongbookLibrary.Entry entry, Track track, boolean automatic)
            throws IOException {
        if (entry == null || track == null || !entry.isValid() || !track.isValid())
            throw new IOException(translate("歌曲或音频不可用"));
        Map<String, Record> next = new LinkedHashMap<>(read());
        removeEntry(next, entry.id);
        // nextTime gives a time later than every stored record, so this decision is always the
        // newest.
        next.put(entry.id, new Record(entry.id, entry.id, track.id, false, automatic, nextTime(next)));
        write(next);
    }

    synchronized void ignore(SongbookLibrary.Entry entry) throws IOException {
        if (entry == null || !entry.isValid()) throw new IOException(translate("歌曲不可用"));
        Map<String, Record> next = new LinkedHashMap<>(read());
        removeEntry(next, entry.id);
        // The empty trackId is required: parse rejects a record unless ignored is true exactly
        // when trackId is empty.
        next.put(entry.id, new Record(entry.id, entry.id, "", true, false, nextTime(next)));
        write(next);
    }

    /**
     * Returns the entry to having no decision; the write happens even when nothing was removed.
     */
    synchronized void reconsider(String entryId) throws IOException {
        Map<String, Record> next = new LinkedHashMap<>(read());
        removeEntry(next, entryId);
        write(next);
    }

    /**
     * Applies automatic suggestions and returns how many were added, writing only when that count
     * is above zero.
     */
    synchronized int confirmAutomatic(List<SongIdentity.Suggestion> suggestions, List<Track> tracks)
            throws IOException {
        Map<String, Record> next = new LinkedHashMap<>(read());
        Map<String, Track> byId = new LinkedHashMap<>();
        for (Track track : tracks)
            if (track != null && track.isValid()) byId.put(track.id, track);
        // An entry proposed by more than one suggestion lands in duplicates and every suggestion
        // for it is skipped. Example: suggestions A to e1, B to e1 and C to e2 apply only C.
        Set<String> entries = new LinkedHashSet<>(), duplicates = new LinkedHashSet<>();
        for (SongIdentity.Suggestion suggestion : suggestions)
            if (suggestion.automatic != null
                    && !entries.add(suggestion.automatic.entry.id))
                duplicates.add(suggestion.automatic.entry.id);
        int added = 0;
        // One timestamp is shared by every record added in this batch.
        long updated = nextTime(next);
        for (SongIdentity.Suggestion suggestion : suggestions) {
            SongIdentity.Candidate candidate = suggestion.automatic;
            if (candidate == null || duplicates.contains(candidate.entry.id)) continue;
            Track current = byId.get(suggestion.track.id);
            // A suggestion is skipped when its track is gone or its title or audio URL changed
            // since the suggestion was made, or when the entry already has a decision.
            if (current == null || !current.title.equals(suggestion.track.title)
                    || !current.audioUrl.equals(suggestion.track.audioUrl)
                    || hasEntry(next, candidate.entry.id)) continue;
            if (current.local && context != null && !LocalSongs.isStoredAudio(context, current.id,
                    Uri.parse(current.audioUrl))) continue;
            next.put(candidate.entry.id,
                    new Record(candidate.entry.id, candidate.entry.id, current.id, false, true, updated));
            added++;
        }
        if (added > 0) write(next);
        return added;
    }

    private static boolean hasEntry(Map<String, Record> records, String entryId) {
        for (Record record : records.values())
            if (record.entryId.equals(entryId)) return true;
        return false;
    }

    private static void removeEntry(Map<String, Record> records, String entryId) {
        List<String> ids = new ArrayList<>();
        for (Record record : records.values())
            if (record.entryId.equals(entryId)) ids.add(record.id);
        for (String id : ids) records.remove(id);
    }

    private static long nextTime(Map<String, Record> records) {
        // Example: a newest record at 100 with the clock at 50 gives 101; with the clock at 200 it
        // gives 200. At MAX_TIME successive times stop increasing.
        long maximum = 0L;
        for (Record record : records.values()) maximum = Math.max(maximum, record.updated);
        return Math.min(MAX_TIME, Math.max(System.currentTimeMillis(),
                maximum < MAX_TIME ? maximum + 1L : MAX_TIME));
    }

    private synchronized Map<String, Record> read() {
        String raw = preferences.getString(KEY, "[]");
        if (raw.equals(cachedRaw)) return cached;
        Map<String, Record> result = new LinkedHashMap<>();
        try {
            // Character length is a quick bound before parsing; normalizeSync then checks the
            // UTF-8 size.
            if (raw.length() > MAX_BYTES) throw new IOException(translate("匹配资料过大"));
            // Every record is validated inside normalizeSync before any put, so a failure leaves
            // the map empty rather than partly filled.
            JSONArray normalized = normalizeSync(new JSONArray(raw));
            for (int index = 0; index < normalized.length(); index++) {
                Record record = parse(normalized.getJSONObject(index));
                result.put(record.id, record);
            }
        } catch (JSONException | IOException exception) {
            // Corrupt or oversized data reads as an empty set of records.
        }
        // The raw string is cached even after a failure, so the same bad data is not reparsed on
        // every query.
        cachedRaw = raw;
        return cached = Collections.unmodifiableMap(result);
    }

    private synchronized void write(Map<String, Record> records) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Record record : records.values()) array.put(record.json());
        } catch (JSONException exception) {
            throw new IOException(translate("无法保存匹配资料"), exception);
        }
        // Normalizing here keeps the stored form sorted by id and within the limits; an oversized
        // map throws before anything is committed.
        JSONArray normalized = normalizeSync(array);
        if (!preferences.edit().putString(KEY, normalized.toString()).commit())
            throw new IOException(translate("无法保存匹配资料，请重试"));
        // Force the next read to reload from preferences.
        cachedRaw = null;
    }

    /**
     * Unlike read, bad stored data raises an error here instead of reading as empty.
     */
    static JSONArray exportSync(Context context) throws IOException {
        String raw = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY, "[]");
        try { return normalizeSync(new JSONArray(raw)); }
        catch (JSONException exception) {
            throw new IOException(translate("匹配资料格式不正确"), exception);
        }
    }

    /**
     * Rejects a null array, too many elements, too many bytes, non-object elements, invalid
     * records and duplicate ids. The output is sorted by id, with every field written out,
     * including the defaulted entryId and automatic.
     */
    static JSONArray normalizeSync(JSONArray source) throws IOException {
        if (source == null || source.length() > MAX_RECORDS
                || source.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            throw new IOException(translate("匹配资料过大"));
        List<Record> records = new ArrayList<>();
        Set<String> ids = new LinkedHashSet<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject object = source.optJSONObject(index);
            if (object == null) throw new IOException(translate("匹配资料格式不正确"));
            Record record = parse(object);
            if (!ids.add(record.id)) throw new IOException(translate("匹配资料编号重复"));
            records.add(record);
        }
        // A fixed order makes the same set of records always serialize to the same string.
        Collections.sort(records, (left, right) -> left.id.compareTo(right.id));
        JSONArray array = new JSONArray();
        try { for (Record record : records) array.put(record.json()); }
        catch (JSONException exception) {
            throw new IOException(translate("匹配资料格式不正确"), exception);
        }
        return array;
    }

    /**
     * Instances pick up this change on their next read, because the new string no longer equals
     * their cachedRaw.
     */
    static void replaceSync(Context context, JSONArray value) throws IOException {
        JSONArray normalized = normalizeSync(value);
        if (!context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(KEY, normalized.toString()).commit())
            throw new IOException(translate("无法保存匹配资料"));
    }

    private static Record parse(JSONObject object) throws IOException {
        String id = string(object, "id", 360, false);
        // A missing entryId defaults to the record's own id.
        String entryId = object.has("entryId") ? string(object, "entryId", 200, false) : id;
        String trackId = string(object, "trackId", 360, true);
        Object ignored = object.opt("ignored");
        Object automatic = object.opt("automatic");
        Object updatedValue = object.opt("updated");
        // ignored and updated are required; automatic may be absent, which reads as false.
        if (!(ignored instanceof Boolean)
                || (automatic != null && !(automatic instanceof Boolean))
                || !(updatedValue instanceof Number))
            throw new IOException(translate("匹配资料格式不正确"));
        double numeric = ((Number) updatedValue).doubleValue();
        // updated must be a whole number from 0 to MAX_TIME; for example 12.5 and -1 are both
        // rejected.
        if (Double.isNaN(numeric) || Double.isInfinite(numeric) || numeric < 0
                || numeric > MAX_TIME || numeric != Math.floor(numeric))
            throw new IOException(translate("匹配资料时间不正确"));
        boolean ignore = (Boolean) ignored;
        if (ignore != trackId.isEmpty())
            throw new IOException(translate("匹配资料的音频编号不正确"));
        // automatic is always stored as false for ignored records.
        return new Record(id, entryId, trackId, ignore,
                Boolean.TRUE.equals(automatic) && !ignore, (long) numeric);
    }

    /**
     * Accepts only a real String no longer than max, non-empty unless allowed, without surrounding
     * whitespace and with no ISO control characters.
     */
    private static String string(JSONObject object, String key, int max, boolean allowEmpty)
            throws IOException {
        Object value = object.opt(key);
        if (!(value instanceof String)) throw new IOException(translate("匹配资料格式不正确"));
        String text = (String) value;
        if (text.length() > max || (!allowEmpty && text.isEmpty()) || !text.equals(text.trim()))
            throw new IOException(translate("匹配资料编号不正确"));
        for (int index = 0; index < text.length(); index++)
            if (Character.isISOControl(text.charAt(index)))
                throw new IOException(translate("匹配资料编号不正确"));
        return text;
    }

    static final class Record {
        final String id, entryId, trackId;
        final boolean ignored, automatic;
        final long updated;

        Record(String id, String entryId, String trackId, boolean ignored,
                boolean automatic, long updated) {
            this.id = id;
            this.entryId = entryId;
            this.trackId = trackId;
            this.ignored = ignored;
            this.automatic = automatic;
            this.updated = updated;
        }

        /**
         * automatic and updated are ignored here, so a manual and an automatic record for the same
         * track do not conflict.
         */
        boolean equivalent(Record other) {
            return ignored == other.ignored && trackId.equals(other.trackId);
        }

        /**
         * All six fields are always written, so parse can read the output back without defaults.
         */
        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("entryId", entryId)
                    .put("trackId", trackId).put("ignored", ignored)
                    .put("automatic", automatic).put("updated", updated);
        }
    }
}
