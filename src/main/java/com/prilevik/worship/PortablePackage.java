/*
 * Writes and reads a "PraiseVoice" JSON package of playlists, service plans, favorites and track
 * references, plus annotations, song links and chord documents for backups only. write() checks
 * the in-memory arrays with the same validators that read() uses, builds one root object and caps
 * its UTF-8 size. read() buffers the stream up to a byte cap, decodes strict UTF-8, pre-scans the
 * raw text with checkDepth, then validates every section through the shared helpers id,
 * optionalText, requiredText, array, integer and pitch. The kind decides what a package may hold,
 * and trackIds gathers every referenced track so read can reject unused references. shareText
 * renders a capped plain-text preview.
 */
package com.prilevik.worship;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are final and the with* methods return new packages, but the constructor stores the given
 * JSON arrays and map directly rather than copying them.
 */
final class PortablePackage {
    private static final String FORMAT = "PraiseVoice";
    private static final int VERSION = 1;
    /**
     * 16 MiB (16,777,216 bytes) caps both the bytes write returns and the bytes read will buffer,
     * so anything write produces fits read's byte limit.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Applied to playlists and plans separately, so a backup may hold 500 of each.
     */
    private static final int MAX_LISTS = 500;
    /**
     * Caps favorites, track references, each playlist's trackIds and each plan's items.
     */
    private static final int MAX_TRACKS = 6000;
    private static final int MAX_LINES = 600;
    /**
     * Limit in chars for one lyric line's text (262,144), checked through requiredText.
     */
    private static final int MAX_LYRIC_TEXT = 256 * 1024;
    /**
     * shareText stops adding items once the preview reaches this length and then cuts the result
     * to exactly this many chars.
     */
    private static final int MAX_PREVIEW_CHARS = 30_000;
    /**
     * The Chinese literals passed here act as lookup text for I18n.t under the "PortablePackage"
     * scope.
     */
    private static String localize(String text) {
        return I18n.t("PortablePackage", text);
    }

    /**
     * read accepts only "backup", "playlist" or "plan", and everything beyond playlists and plans
     * is allowed only for "backup".
     */
    final String kind;
    final String label;
    final JSONArray playlists;
    final JSONArray plans;
    final JSONArray favorites;
    /**
     * Keyed by track id; readReferences fills a LinkedHashMap, so the order of the file's "tracks"
     * array is kept and reused by writeReferences.
     */
    final Map<String, Reference> references;
    final JSONArray annotations;
    final JSONArray songLinks;
    /**
     * Holds a "schema" number and a "documents" array, the shape emptyChords builds and trackIds
     * reads.
     */
    final JSONObject chordDocuments;

    /**
     * Chains to the next constructor with an empty annotations array.
     */
    PortablePackage(String kind, String label, JSONArray playlists, JSONArray plans, JSONArray favorites,
                    Map<String, Reference> references) {
        this(kind, label, playlists, plans, favorites, references, new JSONArray());
    }

    /**
     * Chains to the full constructor with no song links and an empty chord store.
     */
    PortablePackage(String kind, String label, JSONArray playlists, JSONArray plans, JSONArray favorites,
                    Map<String, Reference> references, JSONArray annotations) {
        this(kind, label, playlists, plans, favorites, references, annotations,
                new JSONArray(), emptyChords());
    }

    PortablePackage(String kind, String label, JSONArray playlists, JSONArray plans, JSONArray favorites,
                    Map<String, Reference> references, JSONArray annotations,
                    JSONArray songLinks, JSONObject chordDocuments) {
        this.kind = kind;
        this.label = label;
        this.playlists = playlists;
        this.plans = plans;
        this.favorites = favorites;
        this.references = references;
        this.annotations = annotations;
        this.songLinks = songLinks;
        this.chordDocuments = chordDocuments;
    }

    /**
     * A non-backup package may take an empty array, so callers can pass empty annotations for any
     * kind; the documents are still normalized before being stored.
     */
    PortablePackage withAnnotations(JSONArray documents) throws IOException {
        if (!"backup".equals(kind) && documents.length() != 0) {
            throw new IOException("Annotations require a backup");
        }
        return new PortablePackage(kind, label, playlists, plans, favorites, references,
                ScoreAnnotations.normalizeSync(documents), songLinks, chordDocuments);
    }

    /**
     * Unlike withAnnotations, this rejects every non-backup package even when the links and chords
     * are empty.
     */
    PortablePackage withTools(JSONArray links, JSONObject chords) throws IOException {
        if (!"backup".equals(kind)) {
            throw new IOException("Practice tools require a backup");
        }
        return new PortablePackage(kind, label, playlists, plans, favorites, references, annotations,
                SongLinks.normalizeSync(links), ChordStore.normalizeSync(chords));
    }

    /**
     * Turns the checked JSONException from put into an unchecked one so the constructor chain can
     * build a default without declaring it.
     */
    private static JSONObject emptyChords() {
        try {
            return new JSONObject().put("schema", 1).put("documents", new JSONArray());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks run before anything is built: list counts, then playlist and plan structure, then
     * favorite ids. References go to writeReferences without revalidation. Annotations and
     * practice tools are normalized again here, and a non-backup package holding any of them
     * fails.
     */
    byte[] write() throws JSONException, IOException {
        if (playlists.length() > MAX_LISTS || plans.length() > MAX_LISTS
                || favorites.length() > MAX_TRACKS || references.size() > MAX_TRACKS) {
            throw new IOException("Portable lists exceed size limit");
        }
        validatePlaylists(playlists);
        validatePlans(plans);
        // id() throws on a non-string or malformed entry; its return value is not needed here.
        for (int i = 0; i < favorites.length(); i++) id(favorites.get(i));

        JSONObject root = new JSONObject()
                .put("format", FORMAT)
                .put("version", VERSION)
                .put("kind", kind)
                .put("label", label)
                .put("playlists", playlists)
                .put("plans", plans)
                .put("favorites", favorites)
                .put("tracks", writeReferences(references));
        if (annotations.length() != 0) {
            if (!"backup".equals(kind)) {
                throw new IOException("Unexpected shared annotations");
            }
            root.put("annotations", ScoreAnnotations.normalizeSync(annotations));
        }
        // Both are normalized even when empty, so the emptiness test judges the normalized data;
        // links and chords are then written together, both keys or neither.
        JSONArray normalizedLinks = SongLinks.normalizeSync(songLinks);
        JSONObject normalizedChords = ChordStore.normalizeSync(chordDocuments);
        if (normalizedLinks.length() != 0 || normalizedChords.getJSONArray("documents").length() != 0) {
            if (!"backup".equals(kind)) {
                throw new IOException("Unexpected shared practice tools");
            }
            root.put("songLinks", normalizedLinks);
            root.put("chordDocuments", normalizedChords);
        }
        // Packages with annotations are written compact, all others indented by two spaces; the
        // byte cap is checked on the encoded result.
        byte[] bytes = (annotations.length() == 0 ? root.toString(2) : root.toString())
                .getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) throw new IOException("Portable contents exceed size limit");
        return bytes;
    }

    /**
     * Steps run in a fixed order: bounded buffering, strict decoding, raw-text scan, parse, header
     * check, shape check by kind, section validation, then the reference-usage check on the built
     * package.
     */
    static PortablePackage read(InputStream input) throws IOException, JSONException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Checked before writing so the buffer never passes the cap; with 16,770,000 bytes
            // held and 8,192 just read, only 7,216 remain, so it throws, while a file of exactly
            // MAX_BYTES is accepted.
            if (read > MAX_BYTES - output.size()) throw new IOException("Portable file too large");
            output.write(buffer, 0, read);
        }
        // REPORT makes the decoder throw a CharacterCodingException, an IOException, on bad UTF-8
        // instead of substituting replacement characters.
        CharBuffer chars = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray()));
        String text = chars.toString();
        // A leading byte-order mark is dropped so both checkDepth and the parser start at the JSON
        // value.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        // Runs before JSONObject parses anything, so nesting depth, stray single quotes and
        // trailing text are judged on the raw characters.
        checkDepth(text);

        JSONObject root = new JSONObject(text);
        // integer() accepts only Integer or Long, so a version written as 1.0 or "1" fails here as
        // an unknown format.
        if (!FORMAT.equals(root.opt("format")) || integer(root.opt("version")) != VERSION) {
            throw new JSONException("Unknown PraiseVoice format");
        }
        String kind = requiredText(root, "kind", 15);
        String label = requiredText(root, "label", 160);
        JSONArray playlists = array(root, "playlists", MAX_LISTS);
        JSONArray plans = array(root, "plans", MAX_LISTS);
        JSONArray favorites = array(root, "favorites", MAX_TRACKS);
        boolean backup = "backup".equals(kind);
        // Only three shapes pass: any backup, or a playlist package with exactly one playlist and
        // no plans, or a plan package with exactly one plan and no playlists; e.g. kind "playlist"
        // with two playlists, or any non-backup with favorites, throws.
        boolean singlePlaylist = "playlist".equals(kind) && playlists.length() == 1 && plans.length() == 0;
        boolean singlePlan = "plan".equals(kind) && plans.length() == 1 && playlists.length() == 0;
        if (!(backup || singlePlaylist || singlePlan) || (!backup && favorites.length() != 0)) {
            throw new JSONException("Unexpected portable contents");
        }
        validatePlaylists(playlists);
        validatePlans(plans);
        for (int i = 0; i < favorites.length(); i++) id(favorites.get(i));
        // Duplicate ids and embedded lyrics on remote tracks are rejected inside readReferences.
        Map<String, Reference> references = readReferences(array(root, "tracks", MAX_TRACKS));
        JSONArray documents = new JSONArray();
        // A non-backup file may carry the key only if it normalizes to an empty array.
        if (root.has("annotations")) {
            Object value = root.get("annotations");
            if (!(value instanceof JSONArray)) throw new JSONException("Invalid annotations");
            documents = ScoreAnnotations.normalizeSync((JSONArray) value);
            if (!backup && documents.length() != 0) throw new JSONException("Unexpected shared annotations");
        }
        JSONArray links = new JSONArray();
        JSONObject chords = emptyChords();
        // Stricter than annotations: a non-backup file is rejected for merely having the key, even
        // with an empty array.
        if (root.has("songLinks")) {
            if (!backup || !(root.opt("songLinks") instanceof JSONArray)) {
                throw new IOException("Unexpected song links");
            }
            links = SongLinks.normalizeSync(root.getJSONArray("songLinks"));
        }
        if (root.has("chordDocuments")) {
            if (!backup || !(root.opt("chordDocuments") instanceof JSONObject)) {
                throw new IOException("Unexpected chord documents");
            }
            chords = ChordStore.normalizeSync(root.getJSONObject("chordDocuments"));
        }
        PortablePackage parsed = new PortablePackage(kind, label, playlists, plans, favorites, references,
                documents, links, chords);
        // Every reference must be used by a favorite, song link, chord document, playlist or plan
        // item; the reverse is not required, and shareText falls back to item titles for ids
        // without a reference.
        if (!parsed.trackIds().containsAll(references.keySet())) {
            throw new JSONException("Unexpected standalone track references");
        }
        return parsed;
    }

    /**
     * Order is favorites, song links, chord documents, playlists, then plan items; the
     * LinkedHashSet keeps the first position of a repeated id. Playlist and plan entries are
     * dereferenced without null checks, so this expects arrays that passed validatePlaylists and
     * validatePlans.
     */
    Set<String> trackIds() {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (int i = 0; i < favorites.length(); i++) appendId(ids, favorites.optString(i));
        for (int i = 0; i < songLinks.length(); i++) {
            JSONObject item = songLinks.optJSONObject(i);
            if (item != null) appendId(ids, item.optString("trackId"));
        }
        JSONArray documents = chordDocuments.optJSONArray("documents");
        if (documents != null) {
            for (int i = 0; i < documents.length(); i++) {
                JSONObject item = documents.optJSONObject(i);
                if (item != null) appendId(ids, item.optString("trackId"));
            }
        }
        for (int p = 0; p < playlists.length(); p++) {
            JSONArray tracks = playlists.optJSONObject(p).optJSONArray("trackIds");
            for (int i = 0; i < tracks.length(); i++) appendId(ids, tracks.optString(i));
        }
        for (int p = 0; p < plans.length(); p++) {
            JSONArray items = plans.optJSONObject(p).optJSONArray("items");
            for (int i = 0; i < items.length(); i++) appendId(ids, items.optJSONObject(i).optString("trackId"));
        }
        return ids;
    }

    /**
     * optString yields "" for a missing field, and those empty ids are skipped here.
     */
    private static void appendId(Set<String> ids, String id) {
        if (!id.isEmpty()) ids.add(id);
    }

    /**
     * Starts with the label; a backup gets only that line, since only playlist and plan kinds add
     * a body. Loops stop once the preview limit is reached, and anything past it is cut: 30,500
     * chars become the first 30,000 followed by a localized note that the full contents are in the
     * shared file.
     */
    String shareText() {
        StringBuilder output = new StringBuilder(label).append("\n");
        if ("playlist".equals(kind)) {
            // read guarantees exactly one playlist for this kind, and validation guarantees its
            // trackIds and pitches.
            JSONObject list = playlists.optJSONObject(0);
            JSONArray trackIds = list.optJSONArray("trackIds");
            JSONObject pitches = list.optJSONObject("pitches");
            for (int i = 0; i < trackIds.length() && output.length() < MAX_PREVIEW_CHARS; i++) {
                Reference reference = references.get(trackIds.optString(i));
                output.append("\n").append(i + 1).append(". ")
                        .append(trackName(reference, ""));
                // Tracks without a pitch entry read as 0 and appendPitch prints nothing for 0.
                if (pitches != null) appendPitch(output, pitches.optInt(trackIds.optString(i)));
                output.append('\n');
                appendLyrics(output, reference);
            }
        } else if ("plan".equals(kind)) {
            // The plan kind always holds exactly one plan after read.
            JSONObject plan = plans.optJSONObject(0);
            JSONArray items = plan.optJSONArray("items");
            appendDetail(output, localize("排练备注"), plan.optString("rehearsalNote"));
            JSONArray team = plan.optJSONArray("team");
            if (team != null && team.length() > 0) {
                // The heading notes that the confirmation states are manual records as of sharing
                // time.
                output.append(localize("\n团队排练分工（确认状态为分享时的手动记录）\n"));
                for (int a = 0; a < team.length() && output.length() < MAX_PREVIEW_CHARS; a++) {
                    JSONObject assignment = team.optJSONObject(a);
                    output.append(assignment.optString("name"));
                    if (!assignment.optString("role").isEmpty()) {
                        output.append(" · ").append(assignment.optString("role"));
                    }
                    output.append(" · ").append(WorshipPlans.Confirmation.fromValue(assignment.optString("confirmation")).displayLabel()).append('\n');
                    JSONArray ids = assignment.optJSONArray("itemIds");
                    List<String> titles = new ArrayList<>();
                    if (ids != null) {
                        // Titles follow the plan's item order, not the assignment's: items a, b, c
                        // with itemIds ["c", "a"] list "1. …" then "3. …".
                        Set<String> selected = new LinkedHashSet<>();
                        for (int i = 0; i < ids.length(); i++) selected.add(ids.optString(i));
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (selected.contains(item.optString("id"))) {
                                titles.add((i + 1) + ". "
                                        + trackName(references.get(item.optString("trackId")), item.optString("title")));
                            }
                        }
                    }
                    // With no matching titles, "general" defaults to true when itemIds is missing
                    // or empty; general shows a "general duty, no section assigned" label,
                    // otherwise a "needs reassignment, original section removed" label.
                    appendDetail(output, localize("负责环节"), titles.isEmpty()
                            ? localize(assignment.optBoolean("general", ids == null || ids.length() == 0)
                            ? "通用分工（未指定环节）"
                            : "待重新分配（原环节已移除）") : joinTitles(titles));
                    appendDetail(output, localize("分工备注"), assignment.optString("note"));
                }
            }
            // Song items show the reference name and transposition; other types show a label for
            // reading, prayer, or a generic prompt label for anything else (including "note"),
            // plus the title when set.
            for (int i = 0; i < items.length() && output.length() < MAX_PREVIEW_CHARS; i++) {
                JSONObject item = items.optJSONObject(i);
                Reference reference = references.get(item.optString("trackId"));
                String type = item.optString("type");
                String title = item.optString("title");
                output.append("\n").append(i + 1).append(". ");
                if ("song".equals(type)) {
                    output.append(trackName(reference, title));
                    appendPitch(output, item.optInt("semitones"));
                } else {
                    output.append("reading".equals(type) ? localize("读经")
                            : "prayer".equals(type) ? localize("祷告") : localize("提示"));
                    if (!title.isEmpty()) output.append(" · ").append(title);
                }
                output.append('\n');
                appendDetail(output, localize("调号"), item.optString("key"));
                appendDetail(output, localize("前奏"), item.optString("intro"));
                appendDetail(output, localize("段落"), item.optString("sectionOrder"));
                appendDetail(output, localize("备注"), item.optString("cue"));
                appendLyrics(output, reference);
            }
        }
        if (output.length() <= MAX_PREVIEW_CHARS) return output.toString();
        return output.substring(0, MAX_PREVIEW_CHARS) + localize("\n… 完整内容见分享文件");
    }

    /**
     * A known reference shows "title · artist", or the title alone when the artist is empty;
     * without one, the fallback or a placeholder meaning "song missing its audio source" is used.
     */
    private static String trackName(Reference reference, String fallback) {
        if (reference != null) {
            return reference.artist.isEmpty() ? reference.title : reference.title + " · " + reference.artist;
        }
        return fallback.isEmpty() ? localize("缺少音源的诗歌") : fallback;
    }

    /**
     * Joins with the ideographic enumeration comma '、', e.g. ["1. A", "3. C"] becomes "1. A、3. C".
     */
    private static String joinTitles(List<String> titles) {
        StringBuilder output = new StringBuilder();
        for (String title : titles) {
            if (output.length() > 0) output.append('、');
            output.append(title);
        }
        return output.toString();
    }

    /**
     * Positive values get an explicit sign and a localized semitone suffix: 3 gives " · +3 半音", -2
     * gives " · -2 半音", 0 adds nothing.
     */
    private static void appendPitch(StringBuilder output, int pitch) {
        if (pitch == 0) return;
        output.append(" · ").append(pitch > 0 ? "+" : "").append(pitch).append(localize(" 半音"));
    }

    /**
     * Empty values are skipped, so optional fields leave no blank label lines.
     */
    private static void appendDetail(StringBuilder output, String label, String value) {
        if (!value.isEmpty()) output.append(label).append("  ").append(value).append('\n');
    }

    /**
     * The limit is checked before each lyric line, so one long line can overshoot it; shareText's
     * final substring trims that.
     */
    private static void appendLyrics(StringBuilder output, Reference reference) {
        if (reference == null) return;
        if (!reference.lyricsUrl.isEmpty()) output.append(reference.lyricsUrl).append('\n');
        if (!reference.lines.isEmpty()) {
            output.append(localize("歌词\n"));
            for (PracticeResources.Line line : reference.lines) {
                if (output.length() >= MAX_PREVIEW_CHARS) return;
                output.append(line.text).append('\n');
            }
        }
    }

    /**
     * Emits each reference in map order with no validation; each line's startMs is written as
     * "atMs", the field readReferences parses back.
     */
    static JSONArray writeReferences(Map<String, Reference> references) throws JSONException {
        JSONArray output = new JSONArray();
        for (Reference reference : references.values()) {
            JSONArray lines = new JSONArray();
            for (PracticeResources.Line line : reference.lines) {
                lines.put(new JSONObject().put("text", line.text).put("atMs", line.startMs));
            }
            output.put(new JSONObject()
                    .put("id", reference.id)
                    .put("title", reference.title)
                    .put("artist", reference.artist)
                    .put("local", reference.local)
                    .put("lyricsUrl", reference.lyricsUrl)
                    .put("lines", lines));
        }
        return output;
    }

    /**
     * Each entry needs a valid id, a title up to 160 chars, an optional artist and lyricsUrl
     * passed through Track.httpsUrl, a boolean "local" and a "lines" array; a repeated id or a
     * non-boolean "local" throws.
     */
    static Map<String, Reference> readReferences(JSONArray array) throws JSONException {
        Map<String, Reference> output = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String id = id(item.get("id"));
            String title = requiredText(item, "title", 160);
            String artist = optionalText(item, "artist", 160);
            String lyricsUrl = Track.httpsUrl(optionalText(item, "lyricsUrl", 2048), true);
            if (!(item.opt("local") instanceof Boolean) || output.containsKey(id)) {
                throw new JSONException("Track reference is invalid");
            }
            boolean local = item.getBoolean("local");
            JSONArray rawLines = array(item, "lines", MAX_LINES);
            // Only local tracks may embed lyric lines; a remote track with any line fails.
            if (!local && rawLines.length() > 0) throw new JSONException("Remote lyrics may not be embedded");
            List<PracticeResources.Line> lines = new ArrayList<>();
            // Starts at -1 so the first line's timing is never compared against an earlier one.
            long previous = -1;
            for (int j = 0; j < rawLines.length(); j++) {
                JSONObject line = rawLines.getJSONObject(j);
                String text = requiredText(line, "text", MAX_LYRIC_TEXT);
                long atMs = integer(line.opt("atMs"));
                // Times are -1 (untimed) or up to one week; timed lines must be strictly increasing.
                if (atMs < -1 || atMs > 604800000L
                        || (j > 0 && ((atMs < 0) != (previous < 0) || atMs >= 0 && atMs <= previous))) {
                    throw new JSONException("Lyric time is invalid");
                }
                lines.add(new PracticeResources.Line(text, atMs));
                previous = atMs;
            }
            // The line list is wrapped unmodifiable before being stored in the Reference.
            output.put(id, new Reference(id, title, artist, local, lyricsUrl, Collections.unmodifiableList(lines)));
        }
        return output;
    }

    /**
     * Each playlist needs a unique id, a name, unique track ids and a "pitches" object; every
     * pitch key must be one of the playlist's tracks with an integer value in -6..6, and a missing
     * pitches object throws.
     */
    private static void validatePlaylists(JSONArray playlists) throws JSONException {
        Set<String> ids = new LinkedHashSet<>();
        for (int i = 0; i < playlists.length(); i++) {
            JSONObject playlist = playlists.getJSONObject(i);
            if (!ids.add(id(playlist.get("id")))) throw new JSONException("Duplicate playlist ID");
            requiredText(playlist, "name", 160);
            JSONArray trackIds = array(playlist, "trackIds", MAX_TRACKS);
            Set<String> trackSet = new LinkedHashSet<>();
            for (int j = 0; j < trackIds.length(); j++) {
                if (!trackSet.add(id(trackIds.get(j)))) throw new JSONException("Duplicate playlist track");
            }
            JSONObject pitches = playlist.optJSONObject("pitches");
            if (pitches == null || pitches.length() > trackIds.length()) throw new JSONException("Playlist pitches are invalid");
            Iterator<String> keys = pitches.keys();
            while (keys.hasNext()) {
                // id() also validates the key's format before the membership test.
                String trackId = id(keys.next());
                if (!trackSet.contains(trackId)) throw new JSONException("Unknown playlist pitch track");
                pitch(pitches.get(trackId));
            }
        }
    }

    /**
     * Plan ids and item ids must be unique within their scope; a team member's itemIds may refer
     * only to item ids from the same plan.
     */
    private static void validatePlans(JSONArray plans) throws JSONException {
        Set<String> ids = new LinkedHashSet<>();
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (!ids.add(id(plan.get("id")))) throw new JSONException("Duplicate service plan ID");
            requiredText(plan, "name", 160);
            JSONArray items = array(plan, "items", MAX_TRACKS);
            Set<String> itemIds = new LinkedHashSet<>();
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                if (!itemIds.add(id(item.get("id")))) throw new JSONException("Duplicate service item ID");
                String type = requiredText(item, "type", 15);
                // Songs need a valid trackId; other types must leave it empty.
                String trackId = optionalText(item, "trackId", 180);
                if ("song".equals(type)) id(trackId);
                else if (!type.equals("reading") && !type.equals("prayer") && !type.equals("note") || !trackId.isEmpty()) {
                    throw new JSONException("Invalid service item");
                }
                optionalText(item, "title", 180);
                optionalText(item, "key", 30);
                optionalText(item, "intro", 400);
                optionalText(item, "sectionOrder", 400);
                optionalText(item, "cue", 4000);
                // get() throws when "semitones" is missing, so every item, songs or not, must
                // carry an integer in -6..6.
                pitch(item.get("semitones"));
            }
            optionalText(plan, "rehearsalNote", 4000);
            // The team is optional, but when present it holds at most 60 members and each needs an
            // "itemIds" array.
            if (plan.has("team")) {
                JSONArray team = array(plan, "team", 60);
                Set<String> memberIds = new LinkedHashSet<>();
                for (int m = 0; m < team.length(); m++) {
                    JSONObject assignment = team.getJSONObject(m);
                    // The member id passes requiredText's 120-char limit and then id()'s format
                    // check.
                    if (!memberIds.add(id(requiredText(assignment, "id", 120)))) throw new JSONException("Duplicate team member ID");
                    requiredText(assignment, "name", 60);
                    optionalText(assignment, "role", 80);
                    optionalText(assignment, "note", 800);
                    String confirmation = requiredText(assignment, "confirmation", 20);
                    if (!"pending".equals(confirmation) && !"confirmed".equals(confirmation)
                            && !"adjust".equals(confirmation)) throw new JSONException("Invalid confirmation state");
                    // An assignment can name at most as many item ids as the plan has items.
                    JSONArray assignedIds = array(assignment, "itemIds", items.length());
                    Object general = assignment.opt("general");
                    // "general" is optional, but when present it must be a boolean, and true is
                    // rejected alongside a non-empty itemIds.
                    if (general != null && (!(general instanceof Boolean)
                            || Boolean.TRUE.equals(general) && assignedIds.length() > 0)) {
                        throw new JSONException("Invalid team assignment scope");
                    }
                    Set<String> selected = new LinkedHashSet<>();
                    for (int k = 0; k < assignedIds.length(); k++) {
                        String itemId = id(assignedIds.get(k));
                        if (!itemIds.contains(itemId) || !selected.add(itemId)) throw new JSONException("Unknown or duplicate team assignment");
                    }
                }
            }
        }
    }

    /**
     * Accepts integers from -6 to 6 inclusive; 7 or a non-integer throws.
     */
    private static void pitch(Object value) throws JSONException {
        long pitch = integer(value);
        if (pitch < -6 || pitch > 6) throw new JSONException("Pitch out of range");
    }

    /**
     * Only Integer or Long pass, so 1.0 or "1" throw; the result is widened to long.
     */
    private static long integer(Object value) throws JSONException {
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new JSONException("Expected integer");
        return ((Number) value).longValue();
    }

    /**
     * An id is a non-empty string of at most 180 chars with no control char below 0x20, so tab or
     * newline inside an id throws.
     */
    private static String id(Object value) throws JSONException {
        if (!(value instanceof String)) throw new JSONException("Expected ID");
        String id = (String) value;
        if (id.isEmpty() || id.length() > 180) throw new JSONException("Invalid ID");
        for (int i = 0; i < id.length(); i++) {
            if (id.charAt(i) < 0x20) throw new JSONException("Invalid ID");
        }
        return id;
    }

    /**
     * getJSONArray throws when the key is missing or not an array, so every list read this way is
     * required.
     */
    private static JSONArray array(JSONObject object, String name, int max) throws JSONException {
        JSONArray array = object.getJSONArray(name);
        if (array.length() > max) throw new JSONException("Portable list too long");
        return array;
    }

    /**
     * Whitespace-only text is rejected, but the value is returned untrimmed.
     */
    private static String requiredText(JSONObject object, String name, int max) throws JSONException {
        String value = optionalText(object, name, max);
        if (value.trim().isEmpty()) throw new JSONException("Missing text");
        return value;
    }

    /**
     * A missing key yields ""; an explicit JSON null arrives as JSONObject.NULL, which is not a
     * String, so it throws.
     */
    private static String optionalText(JSONObject object, String name, int max) throws JSONException {
        Object value = object.opt(name);
        if (value == null) return "";
        if (!(value instanceof String) || ((String) value).length() > max) {
            throw new JSONException("Invalid text field");
        }
        return (String) value;
    }

    // Scans the raw text before parsing: limits nesting, rejects single quotes and trailing content.
    static void checkDepth(String text) throws JSONException {
        // The top level must be an object or array: a bare value like 5 never sets complete and
        // fails at the end.
        int depth = 0;
        boolean inString = false;
        boolean complete = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Once the outermost bracket closes, only whitespace may follow: "{}x" and "{}{}" both
            // throw.
            if (complete && !Character.isWhitespace(c)) throw new JSONException("Trailing portable content");
            // Skipping the char after a backslash keeps an escaped quote from ending the string.
            if (inString && c == '\\') {
                i++;
            } else if (c == '"') {
                inString = !inString;
            } else if (!inString) {
                // Single quotes are rejected outside strings; inside strings they are ordinary
                // text.
                if (c == '\'') throw new JSONException("Invalid quotation");
                if (c == '[' || c == '{') {
                    depth++;
                    // Depth 16 is allowed; the 17th open bracket throws.
                    if (depth > 16) throw new JSONException("Portable file nesting too deep");
                } else if (c == ']' || c == '}') {
                    depth--;
                    complete = depth == 0;
                    if (depth < 0) throw new JSONException("Invalid portable structure");
                }
            }
        }
        // Empty or whitespace-only text, or text ending inside a string, fails here.
        if (!complete || inString) throw new JSONException("Unfinished portable file");
    }

    /**
     * Track metadata and lyric lines carried in a package; withId and withoutLyrics return copies
     * instead of changing fields.
     */
    static final class Reference {
        final String id;
        final String title;
        final String artist;
        final boolean local;
        final String lyricsUrl;
        final List<PracticeResources.Line> lines;

        Reference(String id, String title, String artist, boolean local, String lyricsUrl,
                  List<PracticeResources.Line> lines) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.local = local;
            this.lyricsUrl = lyricsUrl;
            this.lines = lines;
        }

        /**
         * The copy shares the same lines list object as this reference.
         */
        Reference withId(String id) {
            return new Reference(id, title, artist, local, lyricsUrl, lines);
        }

        /**
         * Keeps the lyricsUrl while dropping the embedded lines.
         */
        Reference withoutLyrics() {
            return new Reference(id, title, artist, local, lyricsUrl, Collections.emptyList());
        }
    }
}
