/*
 * Converts the user's local worship data to and from a flat map whose keys have the form
 * "type:id". The data covers favorites, playlists, plans, score ink, song links and chord
 * documents. snapshot reads the live stores into that map. validateState and validateValues check
 * incoming maps and turn them into normalized Contents. apply writes validated Contents to
 * storage, rolls every store back if a write fails, and only after success refreshes the in-memory
 * playlists, plans and the shared favorites set.
 */
package com.prilevik.worship;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SyncData {
    private final Context context;
    private final SharedPreferences preferences;
    private final MyPlaylists playlists;
    private final WorshipPlans plans;
    /**
     * Shared with the caller: apply clears and refills this same set instance, so other holders of
     * it see the synced favorites.
     */
    private final Set<String> favorites;
    private static String translate(String key) {
        return I18n.t("SyncData", key);
    }

    SyncData(Context context, MyPlaylists playlists, WorshipPlans plans, Set<String> favorites) {
        // The application context is kept so this object does not hold on to the caller's own
        // context.
        this.context = context.getApplicationContext();
        preferences = context.getSharedPreferences("worship", Context.MODE_PRIVATE);
        this.playlists = playlists;
        this.plans = plans;
        this.favorites = favorites;
    }

    Map<String, Object> snapshot() throws IOException {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        List<String> favoriteItems = new ArrayList<String>(favorites);
        // Favorites carry the value true because validateValues accepts only Boolean.TRUE for the
        // favorite type, for example "favorite:abc" -> true.
        for (String item : favoriteItems) values.put("favorite:" + item, true);
        append(values, "playlist:", playlists.exportJson());
        append(values, "plan:", plans.exportJson());
        append(values, "ink:", ScoreAnnotations.exportSync(context));
        append(values, "songlink:", SongLinks.exportSync(context));
        append(values, "chord:", ChordStore.exportSync(context).optJSONArray("documents"));
        // The outgoing map passes the same checks as incoming data, so a snapshot that is returned
        // will also validate when it is received.
        validateValues(values);
        return values;
    }


    /**
     * The current visible values, each record's stored value and every entry in its versions array
     * are all checked under the record's own key. This means history must follow the same type and
     * id rules as live data.
     */
    static void validateState(JSONObject state) throws IOException {
        validateValues(SyncRecords.visible(state));
        JSONObject records = state.optJSONObject("records");
        if (records == null) throw new IOException(translate("同步资料格式不正确"));
        Iterator<String> keys = records.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject current = records.optJSONObject(key);
            if (current == null) throw new IOException(translate("同步资料格式不正确"));
            checkVersion(key, current);
            JSONArray versions = current.optJSONArray("versions");
            // A record without a versions array is accepted; only its own value was checked.
            if (versions == null) continue;
            for (int index = 0; index < versions.length(); index++) {
                JSONObject version = versions.optJSONObject(index);
                if (version == null) throw new IOException(translate("同步资料格式不正确"));
                checkVersion(key, version);
            }
        }
    }

    private static void checkVersion(String key, JSONObject record) throws IOException {
        Object value = record.opt("value");
        // A missing or JSON-null value is skipped, the same way validateValues skips such entries.
        if (value == null || value == JSONObject.NULL) return;
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put(key, value);
        validateValues(values);
    }

    /**
     * Each element must be an object with a string id, and its key is prefix plus id: prefix
     * "plan:" and id "p1" give "plan:p1". A non-null result from put means that id already
     * appeared under the same prefix.
     */
    private static void append(Map<String, Object> values, String prefix, JSONArray array) throws IOException {
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item == null || !(item.opt("id") instanceof String)) throw new IOException(translate("本机资料格式不正确"));
            if (values.put(prefix + item.optString("id"), item) != null) throw new IOException(translate("本机资料有重复编号"));
        }
    }

    static Contents validateValues(Map<String, Object> values) throws IOException {
        Contents contents = new Contents();
        try {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value == null || value == JSONObject.NULL) continue;
                int separator = key.indexOf(':');
                // The split is at the first colon, and both sides must be non-empty: "x" (-1),
                // ":x" (0) and "plan:" (last index) all fail. "plan:a:b" passes with id "a:b".
                if (separator < 1 || separator == key.length() - 1) throw new IOException(translate("同步项目编号不正确"));
                String type = key.substring(0, separator);
                String id = key.substring(separator + 1);
                if ("favorite".equals(type)) {
                    // A favorite must be exactly Boolean true, with an id of at most 360
                    // characters that is not blank.
                    if (!Boolean.TRUE.equals(value) || id.length() > 360 || id.trim().isEmpty()) throw new IOException(translate("收藏资料不正确"));
                    contents.favorites.add(id);
                    continue;
                }
                // opt returns the raw stored object, so the item's id must be a String equal to
                // the key's id; a numeric id 5 does not match "5".
                if (!(value instanceof JSONObject) || !id.equals(((JSONObject) value).opt("id"))) throw new IOException(translate("同步项目编号不一致"));
                JSONObject item = (JSONObject) value;
                switch (type) {
                    case "playlist": contents.playlists.put(item); break;
                    case "plan": contents.plans.put(item); break;
                    case "ink": contents.ink.put(item); break;
                    case "songlink": contents.links.put(item); break;
                    case "chord": contents.chordRows.put(item); break;
                    default: throw new IOException(translate("不支持的同步项目"));
                }
            }
            // Builds a portable package from the collected contents to check them.
            new PortablePackage("backup", "同步资料", contents.playlists, contents.plans, new JSONArray(new ArrayList<String>(contents.favorites)), Collections.<String, PortablePackage.Reference>emptyMap()).write();
            JSONArray normalizedInk = ScoreAnnotations.normalizeSync(contents.ink);
            // The original array is kept unless normalization actually changed it.
            if (!SyncRecords.same(normalizedInk, contents.ink)) contents.ink = normalizedInk;
            contents.links = SongLinks.normalizeSync(contents.links);
            // The chord rows are wrapped as a schema 1 document with a documents array before
            // normalizing. The result goes into chords, which apply writes.
            contents.chords = ChordStore.normalizeSync(new JSONObject().put("schema", 1).put("documents", contents.chordRows));
            return contents;
        } catch (JSONException | RuntimeException exception) {
            throw new IOException(translate("同步资料格式或数量不符合要求"), exception);
        }
    }

    /**
     * Validation runs before anything is written, so a rejected state leaves storage untouched.
     * Backups of every store are taken before the first write.
     */
    void apply(JSONObject state) throws IOException {
        Contents contents = validateValues(SyncRecords.visible(state));
        JSONArray normalizedInk = ScoreAnnotations.normalizeSync(contents.ink);
        JSONArray backupInk = ScoreAnnotations.exportSync(context);
        JSONArray backupLinks = SongLinks.exportSync(context);
        JSONObject backupChords = ChordStore.exportSync(context);
        Set<String> backupFavorites = new HashSet<String>(favorites);
        // Playlists and plans are backed up as their raw stored strings, with "[]" when nothing is
        // stored.
        String backupPlaylists = preferences.getString("personal_playlists_v1", "[]");
        String backupPlans = preferences.getString("worship_plans_v1", "[]");
        try {
            // The separate stores are written first and the preferences last, in one commit. A
            // false commit result is turned into an IOException so that it also triggers the
            // rollback.
            ScoreAnnotations.replaceSync(context, normalizedInk);
            SongLinks.replaceSync(context, contents.links);
            ChordStore.replaceSync(context, contents.chords);
            if (!preferences.edit()
                    .putString("personal_playlists_v1", contents.playlists.toString())
                    .putString("worship_plans_v1", contents.plans.toString())
                    .putStringSet("favorites", contents.favorites)
                    .commit()) throw new IOException(translate("无法保存同步资料，请检查手机存储空间"));
        } catch (IOException error) {
            // Every store is restored, and a failure in one restore is added as suppressed to the
            // original error instead of stopping the remaining restores.
            preferences.edit().putString("personal_playlists_v1", backupPlaylists).putString("worship_plans_v1", backupPlans).putStringSet("favorites", backupFavorites).commit();
            try { ScoreAnnotations.replaceSync(context, backupInk); } catch (IOException rollback) { error.addSuppressed(rollback); }
            try { SongLinks.replaceSync(context, backupLinks); } catch (IOException rollback) { error.addSuppressed(rollback); }
            try { ChordStore.replaceSync(context, backupChords); } catch (IOException rollback) { error.addSuppressed(rollback); }
            throw error;
        }
        // The in-memory lists are reloaded only after all writes have succeeded.
        playlists.reloadSynced();
        plans.reloadSynced();
        favorites.clear();
        favorites.addAll(contents.favorites);
    }


    /**
     * Holds the validated items grouped by type. ink, links and chordRows are not final because
     * normalization replaces them, and chords is set only at the end of validateValues.
     */
    static final class Contents {
        final JSONArray playlists = new JSONArray();
        final JSONArray plans = new JSONArray();
        JSONArray ink = new JSONArray();
        JSONArray links = new JSONArray();
        JSONArray chordRows = new JSONArray();
        final Set<String> favorites = new HashSet<String>();
        JSONObject chords;
    }
}
