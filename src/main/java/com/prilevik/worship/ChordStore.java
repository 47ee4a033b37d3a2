/*
 * Stores chord-sheet documents as one JSON envelope, {"schema":1,"documents":[...]}, in a single
 * preferences string. Every load, save, export and import goes through normalizeSync, which checks
 * each record strictly and rebuilds it through Document.json, so the stored data always has one
 * shape within fixed limits. Changes read the current list, rebuild the array and commit
 * synchronously, and write tries to restore the old value when a commit fails. Document is
 * immutable: edits make a new instance with change, and the displayed keys and text come from
 * ChordTransposer using sourceCapo, transpose and capo.
 */
package com.prilevik.worship;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChordStore {
    private static String tr(String value) { return I18n.t("ChordStore", value); }
    /**
     * Package-visible so the static export and import methods use the same storage.
     */
    static final String PREFS = "chord_sheets";
    static final String KEY = "documents_v1";
    static final int MAX_DOCUMENTS = 100;
    /**
     * Per-document text limit in UTF-8 bytes, on top of the 65536-character limit.
     */
    static final int MAX_TEXT_BYTES = 128 * 1024;
    /**
     * Limit on the whole serialized envelope.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    private final SharedPreferences preferences;

    ChordStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Errors are swallowed, so readers see a corrupt store as empty; save and remove use
     * readStrict instead so they fail rather than overwrite stored records with a partial list.
     */
    List<Document> all() {
        try {
            return readStrict();
        } catch (IOException ignored) {
            return Collections.emptyList();
        }
    }

    private List<Document> readStrict() throws IOException {
        try {
            // The default applies only when the key is absent and gives an empty list.
            JSONObject root = normalizeSync(new JSONObject(preferences.getString(
                    KEY, "{\"schema\":1,\"documents\":[]}")));
            List<Document> result = new ArrayList<>();
            JSONArray records = root.getJSONArray("documents");
            for (int index = 0; index < records.length(); index++) {
                // After normalizeSync every field exists with the right type, so the strict
                // getters succeed.
                result.add(new Document(records.getJSONObject(index)));
            }
            return Collections.unmodifiableList(result);
        } catch (JSONException exception) {
            throw new IOException(tr("和弦谱存储格式无效"), exception);
        }
    }

    Document find(String id) {
        // Each call reads and validates the whole store again.
        for (Document document : all()) if (document.id.equals(id)) return document;
        return null;
    }

    Document forTrack(String trackId) {
        // Unlinked documents store "" as trackId, so an empty argument would otherwise match them.
        if (trackId == null || trackId.isEmpty()) return null;
        for (Document document : all()) if (document.trackId.equals(trackId)) return document;
        return null;
    }

    Document create(String title, String trackId, String text) throws IOException {
        // The title is trimmed, stripped of control characters and cut to 160, with a default when
        // blank; an unlinked trackId becomes "". The detected capo is used as both sourceCapo and
        // capo with transpose 0, so the shape offset sourceCapo + transpose - capo starts at 0.
        Document document = new Document(UUID.randomUUID().toString(), clean(title, 160, "未命名和弦谱"),
                clean(trackId, 200, ""), normalizeText(text), ChordTransposer.detectedKey(text),
                ChordTransposer.detectedCapo(text), 0, ChordTransposer.detectedCapo(text),
                false, System.currentTimeMillis());
        save(document);
        return document;
    }

    void save(Document document) throws IOException {
        JSONArray records = new JSONArray();
        boolean replaced = false;
        // Keeps the stored order; a matching id is replaced in place, otherwise the document goes
        // last.
        for (Document existing : readStrict()) {
            if (existing.id.equals(document.id)) {
                records.put(document.json());
                replaced = true;
            } else records.put(existing.json());
        }
        if (!replaced) records.put(document.json());
        // Normalization here can reject the save, for example a 101st document or a store over 2
        // MiB.
        commit(envelope(records));
    }

    void remove(String id) throws IOException {
        JSONArray records = new JSONArray();
        // An unknown id still rewrites the same records.
        for (Document document : readStrict()) if (!document.id.equals(id)) records.put(document.json());
        commit(envelope(records));
    }

    private void commit(JSONObject root) throws IOException {
        root = normalizeSync(root);
        write(preferences, root);
    }

    static JSONObject exportSync(Context context) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = preferences.getString(KEY, "{\"schema\":1,\"documents\":[]}");
        try {
            return normalizeSync(new JSONObject(raw));
        } catch (JSONException exception) {
            throw new IOException(tr("和弦谱存储格式无效"), exception);
        }
    }

    /** Writes only after every record passes the same strict validation. */
    static void replaceSync(Context context, JSONObject source) throws IOException {
        JSONObject normalized = normalizeSync(source);
        write(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE), normalized);
    }

    private static void write(
            SharedPreferences preferences, JSONObject normalized) throws IOException {
        // Tells an absent key apart from a stored value, so a rollback can remove the key instead
        // of writing "".
        boolean hadPrevious = preferences.contains(KEY);
        String previous = preferences.getString(KEY, "");
        // commit() is synchronous and reports failure; the rollback's own result is not checked.
        if (!preferences.edit().putString(KEY, normalized.toString()).commit()) {
            SharedPreferences.Editor rollback = preferences.edit();
            if (hadPrevious) rollback.putString(KEY, previous); else rollback.remove(KEY);
            rollback.commit();
            throw new IOException(tr("无法保存和弦谱"));
        }
    }

    static JSONObject normalizeSync(JSONObject source) throws IOException {
        String serialized = source == null ? null : source.toString();
        // The size check runs before any per-record work. The schema must be the number 1; 1.0
        // also passes.
        if (serialized == null
                || serialized.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES
                || !(source.opt("schema") instanceof Number) || ((Number) source.opt("schema")).doubleValue() != 1.0
                || !(source.opt("documents") instanceof JSONArray)) {
            throw new IOException(tr("和弦谱备份格式无效"));
        }
        JSONArray records = source.optJSONArray("documents");
        // A list over the limit is rejected whole, not cut short.
        if (records.length() > MAX_DOCUMENTS) throw new IOException(tr("和弦谱最多100份"));
        Set<String> ids = new HashSet<>();
        JSONArray documents = new JSONArray();
        for (int index = 0; index < records.length(); index++) {
            JSONObject value = records.optJSONObject(index);
            if (value == null) throw new IOException(tr("和弦谱记录无效"));
            String id = require(value, "id", 36, false);
            try {
                // The round trip only accepts the lower-case canonical form: an upper-case id
                // parses, but toString gives lower case, so it fails.
                if (!UUID.fromString(id).toString().equals(id)) throw new IllegalArgumentException();
            } catch (IllegalArgumentException ignored) {
                throw new IOException(tr("和弦谱编号无效"));
            }
            if (!ids.add(id)) throw new IOException(tr("和弦谱编号重复"));
            String title = require(value, "title", 160, false);
            String trackId = require(value, "trackId", 200, true);
            // 65536 characters is checked here, then normalizeText applies the byte limit and
            // character rules.
            String text = normalizeText(require(value, "text", 65536, true));
            String baseKey = require(value, "baseKey", 8, false);
            if (!ChordTransposer.validKey(baseKey)) throw new IOException(tr("原谱调性无效"));
            int sourceCapo = integer(value, "sourceCapo", 0, 12);
            int transpose = integer(value, "transpose", -12, 12);
            int capo = integer(value, "capo", 0, 12);
            if (!(value.opt("flats") instanceof Boolean)) throw new IOException(tr("和弦记谱偏好无效"));
            Object updatedAtValue = value.opt("updatedAt");
            // Must be a whole number from 0 to 2^53 − 1, the largest integer a double holds
            // exactly, so the value survives a JSON number round trip.
            if (!(updatedAtValue instanceof Number)
                    || ((Number) updatedAtValue).doubleValue()
                            != ((Number) updatedAtValue).longValue()
                    || ((Number) updatedAtValue).longValue() < 0
                    || ((Number) updatedAtValue).longValue() > 9_007_199_254_740_991L) {
                throw new IOException(tr("和弦谱时间无效"));
            }
            long updatedAt = ((Number) updatedAtValue).longValue();
            // Rebuilt through Document, so unknown fields are dropped and every record has the
            // same fields.
            documents.put(new Document(id, title, trackId, text, baseKey, sourceCapo,
                    transpose, capo, value.optBoolean("flats"), updatedAt).json());
        }
        JSONObject normalized = envelope(documents);
        // The rebuilt envelope is checked again, since its serialized form can differ from the
        // source's.
        if (normalized.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IOException(tr("和弦谱资料超过2MiB"));
        }
        return normalized;
    }

    private static int integer(
            JSONObject value, String key, int minimum, int maximum) throws IOException {
        Object number = value.opt(key);
        if (!(number instanceof Number)) throw new IOException(tr("和弦谱数值无效"));
        double parsed = ((Number) number).doubleValue();
        // rint rejects fractions: 2.5 fails, while 3.0 is accepted as 3.
        if (parsed != Math.rint(parsed) || parsed < minimum || parsed > maximum) {
            throw new IOException(tr("和弦谱数值越界"));
        }
        return (int) parsed;
    }

    private static String require(JSONObject value,
                                  String key,
                                  int maxLength,
                                  boolean allowEmpty) throws IOException {
        Object raw = value.opt(key);
        if (!(raw instanceof String)) throw new IOException(tr("和弦谱字段无效"));
        String text = (String) raw;
        // Length counts UTF-16 units; whitespace-only values count as empty.
        if (text.length() > maxLength || (!allowEmpty && text.trim().isEmpty())) {
            throw new IOException(tr("和弦谱字段过长或为空"));
        }
        // Fails on unpaired surrogates.
        if (!StandardCharsets.UTF_8.newEncoder().canEncode(text)) {
            throw new IOException(tr("和弦谱文本编码无效"));
        }
        // The text field may contain newlines and tabs; normalizeText checks it instead.
        if (!"text".equals(key)) {
            for (int index = 0; index < text.length(); index++) {
                if (text.charAt(index) < 32) {
                    throw new IOException(tr("和弦谱字段含控制字符"));
                }
            }
        }
        return text;
    }

    static String normalizeText(String input) throws IOException {
        // Null becomes ""; CRLF and lone CR both become LF, so "a\r\nb\rc" becomes "a\nb\nc".
        String value = input == null ? "" : input.replace("\r\n", "\n").replace('\r', '\n');
        if (value.startsWith("\uFEFF")) value = value.substring(1);
        if (!StandardCharsets.UTF_8.newEncoder().canEncode(value)) {
            throw new IOException(tr("和弦谱文本编码无效"));
        }
        // Both limits apply: 50000 three-byte characters are under 65536 characters but 150000
        // bytes, above 131072, so they are rejected.
        if (value.length() > 65536 || value.getBytes(StandardCharsets.UTF_8).length > MAX_TEXT_BYTES) {
            throw new IOException(tr("单份和弦谱最多128KiB／65536字符"));
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // Only newline and tab are allowed below code 32.
            if (character < 32 && character != '\n' && character != '\t') {
                throw new IOException(tr("和弦谱包含非文本内容"));
            }
        }
        return value;
    }

    private static String clean(String value,
                                int maxLength,
                                String fallback) {
        if (value == null || value.trim().isEmpty()) return fallback;
        // Trims, then removes control characters anywhere, then cuts to maxLength.
        String output = value.trim().replaceAll("[\\p{Cntrl}]", "");
        if (output.length() <= maxLength) return output;
        return output.substring(0, Character.isHighSurrogate(output.charAt(maxLength - 1)) ? maxLength - 1 : maxLength);
    }

    private static JSONObject envelope(JSONArray documents) {
        try {
            return new JSONObject().put("schema", 1).put("documents", documents);
        } catch (JSONException invalid) {
            // Only reachable if the JSON library rejects these fixed keys, so it is treated as a
            // programming error.
            throw new IllegalStateException(invalid);
        }
    }

    /**
     * Immutable; field names match the keys normalizeSync requires.
     */
    static final class Document {
        final String id;
        final String title;
        final String trackId;
        final String text;
        final String baseKey;
        final int sourceCapo;
        final int transpose;
        final int capo;
        final boolean flats;
        final long updatedAt;

        /**
         * Strict getters throw on missing or wrong-typed fields.
         */
        Document(JSONObject object) throws JSONException {
            this(object.getString("id"), object.getString("title"), object.getString("trackId"),
                    object.getString("text"), object.getString("baseKey"), object.getInt("sourceCapo"),
                    object.getInt("transpose"), object.getInt("capo"), object.getBoolean("flats"),
                    object.getLong("updatedAt"));
        }

        Document(String id,
                 String title,
                 String trackId,
                 String text,
                 String baseKey,
                 int sourceCapo,
                 int transpose,
                 int capo,
                 boolean flats,
                 long updatedAt) {
            this.id = id;
            this.title = title;
            this.trackId = trackId;
            this.text = text;
            this.baseKey = baseKey;
            this.sourceCapo = sourceCapo;
            this.transpose = transpose;
            this.capo = capo;
            this.flats = flats;
            this.updatedAt = updatedAt;
        }

        Document change(String title,
                        String text,
                        String baseKey,
                        int sourceCapo,
                        int transpose,
                        int capo,
                        boolean flats) {
            // id and trackId are kept. The timestamp always rises, even when two edits fall in the
            // same millisecond or the clock goes back.
            return new Document(id, title, trackId, text, baseKey, sourceCapo, transpose,
                    capo, flats, Math.max(updatedAt + 1, System.currentTimeMillis()));
        }

        /**
         * Both keys offset baseKey by sourceCapo + transpose; shapeKey also subtracts the current
         * capo. With sourceCapo 2, transpose 1 and capo 3, the offsets are 3 and 0.
         */
        String soundingKey() { return ChordTransposer.key(baseKey, sourceCapo + transpose, flats); }
        String shapeKey() { return ChordTransposer.key(baseKey, sourceCapo + transpose - capo, flats); }
        /**
         * Passes the shape offset and the capo to ChordTransposer.transpose.
         */
        String rendered() { return ChordTransposer.transpose(text, sourceCapo + transpose - capo, flats, capo); }

        JSONObject json() {
            try {
                return new JSONObject().put("id", id).put("title", title).put("trackId", trackId)
                        .put("text", text).put("baseKey", baseKey).put("sourceCapo", sourceCapo)
                        .put("transpose", transpose).put("capo", capo).put("flats", flats)
                        .put("updatedAt", updatedAt);
            } catch (JSONException invalid) {
                throw new IllegalStateException(invalid);
            }
        }
    }
}
