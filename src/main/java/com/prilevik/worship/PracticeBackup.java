/*
 * Folds practice data, song links and chord documents, from a PortablePackage into the local
 * stores. merged builds the combined data without writing: rows are keyed by id, local rows keep
 * their order, new incoming ids are appended, and an incoming row that differs under a known id is
 * kept as a copy under a derived id. apply computes that merge first, snapshots both stores,
 * writes both, and restores both if either write fails.
 */
package com.prilevik.worship;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 整批合并本地练习资料，写入失败时回滚。 */
final class PracticeBackup {
    private static String tr(String key) { return I18n.t("PracticeBackup", key); }
    private PracticeBackup() {}

    static final class Contents {
        final JSONArray links;
        final JSONObject chords;
        Contents(JSONArray links, JSONObject chords) {
            this.links = links;
            this.chords = chords;
        }
    }

    static Contents merged(Context context, PortablePackage incoming) throws IOException {
        try {
            // Both sides are normalized before merging, and the merged result is normalized again
            // below.
            JSONArray links = mergeRows(
                SongLinks.exportSync(context), SongLinks.normalizeSync(incoming.songLinks),
                "link");
            JSONObject currentChords = ChordStore.exportSync(context);
            JSONObject incomingChords = ChordStore.normalizeSync(incoming.chordDocuments);
            JSONArray chordRows = mergeRows(
                currentChords.getJSONArray("documents"),
                incomingChords.getJSONArray("documents"), "chord");
            // Rebuilds a container with "schema" and "documents" around the merged rows before
            // normalizing it.
            JSONObject chordContainer = new JSONObject()
                .put("schema", 1).put("documents", chordRows);
            return new Contents(SongLinks.normalizeSync(links),
                ChordStore.normalizeSync(chordContainer));
        } catch (JSONException e) {
            // JSON errors become IOException so callers handle a single failure type.
            throw new IOException(tr("无法合并练习资料"), e);
        }
    }

    static void apply(Context context, PortablePackage incoming) throws IOException {
        // The merge runs before any write, so a merge error, including a copy conflict, leaves
        // both stores untouched.
        Contents contents = merged(context, incoming);
        // Snapshots used only for rollback.
        JSONArray originalLinks = SongLinks.exportSync(context);
        JSONObject originalChords = ChordStore.exportSync(context);
        try {
            SongLinks.replaceSync(context, contents.links);
            ChordStore.replaceSync(context, contents.chords);
        } catch (IOException e) {
            // 任一写入失败时恢复两份原始数据。
            try { SongLinks.replaceSync(context, originalLinks); }
            catch (IOException rollbackFailure) { e.addSuppressed(rollbackFailure); }
            try { ChordStore.replaceSync(context, originalChords); }
            catch (IOException rollbackFailure) { e.addSuppressed(rollbackFailure); }
            throw e;
        }
    }

    private static JSONArray mergeRows(JSONArray current, JSONArray incoming, String namespace)
            throws JSONException, IOException {
        // Local rows keep their order and new ids are appended; getString throws when a row lacks
        // an id.
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (int i = 0; i < current.length(); i++) {
            JSONObject row = current.getJSONObject(i);
            rows.put(row.getString("id"), row);
        }
        for (int i = 0; i < incoming.length(); i++) {
            JSONObject row = incoming.getJSONObject(i);
            String id = row.getString("id");
            JSONObject existing = rows.get(id);
            if (existing == null) {
                rows.put(id, row);
            } else if (!SyncRecords.same(existing, row)) {
                // Deterministic: the same namespace, id and canonical contents always give the
                // same UUID, so importing one backup twice finds the earlier copy instead of
                // adding another.
                String forked = UUID.nameUUIDFromBytes(("PraiseVoice-Practice-Backup:"
                    + namespace + ":" + id + ":" + SyncRecords.canonical(row))
                    .getBytes(StandardCharsets.UTF_8)).toString();
                // Copies through its string form so the incoming row itself is not modified.
                JSONObject copy = new JSONObject(row.toString()).put("id", forked);
                JSONObject forkedExisting = rows.get(forked);
                if (forkedExisting != null) {
                    if (!SyncRecords.same(forkedExisting, copy)) {
                        // A derived id already holding different contents aborts the whole merge.
                        throw new IOException(tr("练习资料副本冲突"));
                    }
                } else {
                    rows.put(forked, copy);
                }
            }
        }
        JSONArray merged = new JSONArray();
        for (JSONObject row : rows.values()) merged.put(row);
        return merged;
    }
}
