/*
 * Matches music tracks to songbook entries and groups them by song, scoring each pair from
 * normalized title keys, aliases, a hymnal number and version markers. Index builds exact and
 * basic name sets for up to 5000 unique valid tracks and for every library entry, plus maps from
 * name and from book number to entries. candidates() draws a pool from those maps, or the whole
 * library when nothing hits, then scores each entry with compare(), keeps scores of 58 or more and
 * caches the best 20 per track id. Suggestion turns that ranking into an optional automatic pick,
 * and groups() puts tracks and entries into shared buckets by basic key.
 */
package com.prilevik.worship;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Identifies exact or version alternatives conservatively. */
final class SongIdentity {
    private static String tr(String text) {
        return I18n.t("SongIdentity", text);
    }
    private static final Pattern EXTENSION = Pattern.compile(
            "(?i)\\.(?:mp3|flac|wav|m4a|aac|ogg|opus|wma)$");
    /**
     * Captures one to four leading digits, with an optional 第 before them, followed by 首 or by
     * separator characters; group 2 is the remaining title, so "12. amazing grace" yields "amazing
     * grace".
     */
    private static final Pattern LEADING_NUMBER = Pattern.compile(
            "^(?:第\\s*)?(\\d{1,4})(?:\\s*首\\s*|[\\s._、:：—–-]+)(.*)$");
    /**
     * The lookahead stops a fourth digit from being split off, so "hymnal-ch1234" does not match
     * at all rather than yielding 123.
     */
    private static final Pattern BOOK_NUMBER = Pattern.compile(
            "(?:大本(?:诗歌)?|大诗歌本|hymnal[- _]ch)(?:\\s*[第#.-]?\\s*)(\\d{1,3})(?![0-9])(?:\\s*首)?",
            Pattern.CASE_INSENSITIVE);
    /**
     * Removes one trailing version marker, optionally in brackets and with the separators before
     * it; key() applies it repeatedly to peel stacked markers.
     */
    private static final Pattern VERSION_END = Pattern.compile(
            "(?i)(?:[\\s_—–-]*(?:[（(\\[]\\s*)?(?:原唱(?:版)?|伴奏(?:版)?|现场(?:版)?|现场录音|演奏(?:版)?|钢琴(?:伴奏|演奏)?(?:版)?|纯音乐(?:版)?|人声(?:版)?|吉他(?:伴奏|演奏)?(?:版)?|卡拉ok|\\b(?:acoustic(?: version)?|instrumental(?: version)?|piano(?: accompaniment| instrumental)?|guitar(?: accompaniment| instrumental)?|backing(?: track)?|karaoke|live(?: version)?|vocal(?: version)?|original(?: version)?|remaster(?:ed)?(?:\\s*\\d{4})?))(?:\\s*[）)\\]])?)[\\s]*$");
    /**
     * Bit flags that type() ORs together, so one text can be both instrumental and live (value 3).
     */
    private static final int VOCAL = 4;
    private final static int INSTRUMENTAL = 1, LIVE = 2;
    private SongIdentity() { }
    /** Compares complete names after removing the file extension and every character that is not a letter or digit. */
    static String exactKey(String text) {
        // A null input gives an empty key, and add() never stores empty keys, so such names never
        // match anything.
        return text == null ? "" : letters(SearchText.normalize(EXTENSION.matcher(
                text.trim()).replaceFirst("")));
    }
    /** Removes book prefixes, leading numbers and trailing version markers. */
    static String key(String text) {
        if (text == null) return "";
        String value = SearchText.normalize(
                EXTENSION.matcher(text.trim()).replaceFirst(""));
        Matcher book = BOOK_NUMBER.matcher(value);
        // The book prefix is removed only when the first match sits at the very start; a book
        // reference later in the title stays part of the name.
        if (book.find() && book.start() == 0) value = value.substring(book.end())
                .replaceFirst("^[\\s._、:：—–-]+", "");
        Matcher number = LEADING_NUMBER.matcher(value);
        if (number.matches()) value = number.group(2);
        // At most three passes; a pass that would leave nothing is discarded, so a title made only
        // of a marker keeps that marker as its key.
        for (int i = 0; i < 3; i++) { String next = VERSION_END.matcher(value).replaceFirst("").trim();
            if (next.isEmpty() || next.equals(value)) break;
            value = next; }
        return letters(value);
    }
    /**
     * Walks by code point so characters outside the basic plane stay whole; spaces and punctuation
     * are dropped, so "a-b c" becomes "abc".
     */
    private static String letters(String text) { StringBuilder out =
            new StringBuilder(); for (int i = 0; i < text.length();) {
                int c = text.codePointAt(i); i += Character.charCount(c); if (
                        Character.isLetterOrDigit(c)) out.appendCodePoint(c); } return out.toString(); }
    /** Distinguishes vocals, instrumentals, or live material. */
    private static int type(String text) {
        String normalized = SearchText.normalize(text == null ? "" : text);
        int value = normalized.matches("(?s).*(?:伴奏|演奏|钢琴|纯音乐|卡拉ok|\\binstrumental\\b|\\bbacking\\b|\\bkaraoke\\b|\\bpiano\\b|\\bguitar\\b).*")
                ? INSTRUMENTAL : 0;
        if (normalized.matches("(?s).*(?:现场|\\blive\\b).*")) value |= LIVE;
        if (normalized.matches("(?s).*(?:原唱|人声|\\bvocal\\b).*")) value |= VOCAL;
        return value;
    }
    /**
     * Searches title, album and collection joined by spaces; only the first book reference counts,
     * and -1 means none was found.
     */
    private static int bookNumber(Track track) { Matcher m = BOOK_NUMBER.matcher(
            SearchText.normalize(track.title + " " + track.album + " " +
                    track.collection)); if (!m.find()) return -1; try { return
        Integer.parseInt(m.group(1)); } catch (NumberFormatException e) {
            return -1; } }
    /**
     * Only entries of book "hymnal-ch-780" carry a usable number; any other book or a non-numeric
     * number yields -1.
     */
    private static int number(SongbookLibrary.Entry entry) {
        // The regex guard keeps parseInt from throwing.
        if (!entry.bookId.equals("hymnal-ch-780") || !entry.number.matches("[0-9]{1,3}")) return -1;
        return Integer.parseInt(entry.number); }
    /**
     * Collects non-empty keys of title, alternative title and aliases in that order; duplicates
     * collapse in the set.
     */
    private static Set<String> trackNames(Track track, boolean exact) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        String title = track.title;
        add(values, exact ? exactKey(title) : key(title));
        String alternativeTitle = track.titleAlt;
        add(values, exact ? exactKey(alternativeTitle) : key(alternativeTitle));
        for (String alias : track.aliases) add(values, exact ? exactKey(alias) : key(alias));
        return values; }
    private static Set<String> entryNames(SongbookLibrary.Entry entry,
            boolean exact) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        String title = entry.title;
        add(values, exact ? exactKey(title) : key(title));
        for (String alias : entry.aliases) add(values, exact ? exactKey(alias) : key(alias));
        return values; }
    private static void add(Set<String> values, String value) {
        if (!value.isEmpty()) values.add(value);
    }
    private static boolean overlaps(Set<String> left, Set<String> right) {
        for (String value : left)
            if (right.contains(value)) return true;
        return false;
    }
    /**
     * Returns 1 minus edit distance over the longer length, or 0 early when lengths differ by more
     * than 35%, the longer exceeds 200, or fewer than 55% of the shorter length are characters of
     * second also found in first. "abcd" against "abce": distance 1, so 1 - 1/4 = 0.75.
     */
    private static double similarity(String first, String second) {
        if (first.equals(second)) return 1; int maximum = Math.max(first.length(),
                second.length());
        if (Math.abs(first.length() - second.length()) > maximum * .35) return 0;
        // Bound the work spent on long titles.
        if (maximum > 200) return 0; LinkedHashSet<Character> shared = new LinkedHashSet<>(); for (
        int i = 0; i < first.length(); i++) shared.add(first.charAt(i)); int common = 0; for (
        int i = 0; i < second.length(); i++) if (shared.contains(second.charAt(i))) common++;
        if (common < Math.min(first.length(), second.length()) * .55) return 0;
        // Classic two-row edit distance: previous holds distances for the first i-1 characters of
        // first against each prefix of second.
        int[] previous = new int[second.length() + 1];
        for (int j = 0; j <= second.length(); j++) previous[j] = j;
        for (int i = 1; i <= first.length(); i++) { int[] current =
        new int[second.length() + 1]; current[0] = i; for (
        int j = 1; j <= second.length(); j++) { int substitution = previous[j - 1] +
        (first.charAt(i - 1) == second.charAt(j - 1) ? 0 : 1); current[j] = Math.min(Math.min(current[j - 1] + 1,
                previous[j] + 1), substitution); } previous = current; } return 1 - (double)
        previous[second.length()] / maximum; }
    /**
     * Score is clamped to at most 100 by compare(); confidence() labels 90 and above, 75 to 89,
     * and the rest with three different strings.
     */
    static final class Candidate {
        final SongbookLibrary.Entry entry; final int score; final String reason; final boolean exact;
        Candidate(SongbookLibrary.Entry entry, int score, String reason, boolean exact) {
            this.entry = entry; this.score = score; this.reason = reason; this.exact = exact; }
        String confidence() { return tr(score >= 90 ? "高置信" : (score >= 75 ? "待确认" : "相近歌名")); }
    }
    /** Precomputed name indexes with a per-track candidate cache. */
    static final class Index {
        final List<Track> tracks; final List<SongbookLibrary.Entry> entries;
        /**
         * Keyed by track or entry id; compare() reads these instead of recomputing keys for
         * indexed items.
         */
        private final Map<String, Set<String>> exactTrack = new HashMap<>();
        private final Map<String, Set<String>> basicTrack = new HashMap<>();
        private final Map<String, Set<String>> exactEntry = new HashMap<>();
        private final Map<String, Set<String>> basicEntry = new HashMap<>();
        /**
         * Every exact and basic name of an entry points to all entries sharing it; byNumber keeps
         * only the last entry seen for a number.
         */
        private final Map<String, List<SongbookLibrary.Entry>> byName = new HashMap<>();
        private final Map<Integer, SongbookLibrary.Entry> byNumber = new HashMap<>();
        /**
         * Keyed by track id and never cleared, so a later call with a changed track of the same id
         * returns the first result.
         */
        private final Map<String, List<Candidate>> candidateCache = new HashMap<>();
        Index(SongbookLibrary library, List<Track> sourceTracks) {
            List<Track> boundedTracks = new ArrayList<>();
            Set<String> seenTrackIds = new LinkedHashSet<>();
            if (sourceTracks != null) for (Track track : sourceTracks) {
                // Tracks past 5000 are ignored, and a repeated id keeps only its first track.
                if (boundedTracks.size() >= 5000) break;
                if (track == null || !track.isValid() || !seenTrackIds.add(track.id))
                    continue;
                boundedTracks.add(track);
                exactTrack.put(track.id, trackNames(track, true));
                basicTrack.put(track.id, trackNames(track, false));
            }
            tracks = Collections.unmodifiableList(boundedTracks);
            entries = library.entries("", "");
            for (SongbookLibrary.Entry entry : entries) {
                exactEntry.put(entry.id, entryNames(entry, true)); basicEntry
                        .put(entry.id, entryNames(entry, false)); LinkedHashSet<String> names =
                        new LinkedHashSet<>(exactEntry.get(entry.id)); names.addAll(basicEntry
                        .get(entry.id)); for (String name : names) { List<SongbookLibrary.Entry>
                        indexed = byName.get(name); if (indexed == null) { indexed = new
                        ArrayList<>(); byName.put(name, indexed); } indexed.add(entry); } if (
                        number(entry) > 0) byNumber.put(number(entry), entry); } }
        /**
         * Synchronized because the cache is a plain HashMap shared by callers. Name hits and the
         * numbered entry form the pool; only when both are empty is every entry scored, which is
         * what lets fuzzy matches surface.
         */
        synchronized List<Candidate> candidates(Track track) {
            List<Candidate> cached = candidateCache.get(track.id); if (
            cached != null) return cached; LinkedHashSet<SongbookLibrary.Entry> pool = new
            LinkedHashSet<>(); LinkedHashSet<String> names = new LinkedHashSet<>(trackNames(track, true));
            names.addAll(trackNames(track, false)); for (
            String name : names) { List<SongbookLibrary.Entry> indexed = byName.get(name);
            if (indexed != null) pool.addAll(indexed); } SongbookLibrary.Entry numbered = byNumber
                    .get(bookNumber(track)); if (numbered != null) pool.add(numbered); if (
                    pool.isEmpty()) pool.addAll(entries); ArrayList<Candidate> result = new
                    ArrayList<>(); for (SongbookLibrary.Entry entry : pool) {
                        // Checking interruption per entry lets a cancelled background run stop
                        // inside a full-library scan.
                        if (Thread.currentThread().isInterrupted()) throw new CancellationException();
                        Candidate candidate = compare(track, entry); if (candidate != null && candidate.score >= 58)
                            result.add(candidate); } Collections.sort(result,
                    (left, right) -> Integer.compare(right.score, left.score) == 0 ?
                            left.entry.id.compareTo(right.entry.id)
                            : Integer.compare(right.score, left.score)); List<Candidate>
                    limited = Collections.unmodifiableList(new ArrayList<>(
                            result.subList(0, Math.min(20, result.size())))); candidateCache
                            .put(track.id, limited); return limited; }
        Suggestion suggestion(Track track) { return new Suggestion(track,
                candidates(track)); }
        /**
         * With onlyLocalTracks false every indexed track is included; otherwise only those marked
         * local.
         */
        List<Suggestion> suggestions(boolean onlyLocalTracks) {
            ArrayList<Suggestion> result = new ArrayList<>(); for (Track track : tracks) {
                if (Thread.currentThread().isInterrupted()) throw new CancellationException();
                if (!onlyLocalTracks || track.local) result.add(suggestion(track));
            }
            return Collections.unmodifiableList(result); }
        /**
         * Base scores: identical full title 90, shared exact alias 88, shared basic key 84. A
         * matching hymnal number raises this to 98, while two known but different numbers reject
         * the entry. With no base score, fuzzy similarity over basic names of four or more
         * characters must reach 0.70 and maps to at most 79, so 0.75 gives round(60) = 60. Album
         * and version adjustments follow, then the result is capped at 100.
         */
        private Candidate compare(Track track, SongbookLibrary.Entry entry) {
            // Tracks outside the index, such as ones past the cap, get their names computed here.
            Set<String> exactTrackValues = exactTrack.get(track.id), basicTrackValues =
                    basicTrack.get(track.id); if (exactTrackValues == null) { exactTrackValues =
                    trackNames(track, true); basicTrackValues = trackNames(track, false); }
            Set<String> exactEntryValues = exactEntry.get(entry.id), basicEntryValues =
                    basicEntry.get(entry.id); int score = 0; boolean exact = false; String reason =
                    ""; String trackExact = exactKey(track.title); String entryExact =
                    exactKey(entry.title); if (!trackExact.isEmpty() && trackExact.equals(entryExact)) {
                score = 90; exact = true; reason = tr("完整歌名一致"); } else if (overlaps(exactTrackValues,
                        exactEntryValues)) { score = 88; exact = true; reason = tr("官方别名一致"); } else if (
                        overlaps(basicTrackValues, basicEntryValues)) { score = 84; exact = true; reason =
                        tr("去除编号或版本标记后歌名一致"); } int wantedNumber = bookNumber(track), actualNumber = number(entry);
            if (wantedNumber > 0) { if (wantedNumber == actualNumber) { score = Math.max(score, 98); exact = true; reason =
                    tr("诗歌本名称与编号一致"); } else if (actualNumber > 0 && wantedNumber != actualNumber) return null; } if (
                    score == 0) { double fuzzy = 0; for (
                            String left : basicTrackValues) for (String right : basicEntryValues)
                        if (left.length() >= 4 && right.length() >= 4) fuzzy = Math.max(fuzzy,
                                similarity(left, right)); if (fuzzy < .70) return null; score = Math.min(79,
                                (int) Math.round(fuzzy * 80)); reason = tr("歌名相近，需人工核对"); } String trackAlbum = exactKey(track.album),
                    entryAlbum = exactKey(entry.album); if (!trackAlbum.isEmpty() && trackAlbum.equals(entryAlbum)) {
                score += 9; reason += tr("；专辑一致");
            }
            // The track's version and album count toward its type, and a language of
            // "instrumental" forces that flag.
            int trackType = type(track.title + " " + track.version + " " + track.album);
            if ("instrumental".equals(track.language)) trackType |= INSTRUMENTAL;
            int entryType = type(entry.title + " " + entry.series + " " + entry.album);
            // Vocal against instrumental caps at 65, low enough to block any automatic pick yet
            // still above the 58 cut in candidates().
            if ((trackType & INSTRUMENTAL) != 0 && (entryType & VOCAL) != 0 || (trackType & VOCAL) != 0 && (entryType &
                    INSTRUMENTAL) != 0) { score = Math.min(score, 65); reason += tr("；演唱与伴奏类型不同"); }
            else if ((trackType & INSTRUMENTAL) != (entryType & INSTRUMENTAL)) { score = Math.min(score, 89); reason += tr("；伴奏版本需核对"); } else if (trackType !=
                    0 && trackType == entryType) { score += 5; reason += tr("；版本标记一致"); }
            // A live mismatch caps at 89, one below the 90 needed for an automatic match.
            if ((trackType & LIVE) != (entryType & LIVE)) { score = Math.min(score, 89); reason += tr("；现场与录音室版本需核对"); }
            // Counts code points of the basic key; a key under four characters caps at 89 unless
            // the hymnal number confirmed the match.
            int visibleTitleLength = key(track.title).codePointCount(0, key(track.title).length());
            if (visibleTitleLength < 4 && !(wantedNumber > 0 && wantedNumber == actualNumber)) { score = Math.min(score, 89); reason += tr("；短歌名需确认"); }
            return new Candidate(entry, Math.min(score, 100), reason, exact); }
        /**
         * Entries are bucketed first by the basic key of their title, or "entry:" plus id when
         * that key is empty. A track follows its unique link when one exists; otherwise it uses
         * its own key, and if no bucket has it, a basic entry name of four or more characters
         * pointing to exactly one bucket redirects it.
         */
        List<Group> groups(SongLinks links, String query, boolean requireTwo) {
            LinkedHashMap<String, Bucket> buckets = new LinkedHashMap<>(); HashMap<String, Set<String>> byName =
                    new HashMap<>(); for (SongbookLibrary.Entry entry : entries) {
                        if (Thread.currentThread().isInterrupted()) throw new CancellationException();
                        String key = key(entry.title); if (key
                                .isEmpty()) key = "entry:" + entry.id; Bucket bucket = buckets
                                .get(key); if (bucket == null) { bucket = new Bucket(entry.title); buckets
                                .put(key, bucket); } bucket.entries.add(entry); for (
                                String name : basicEntry.get(entry.id)) if (name.length() >= 4) {
                            Set<String> keys = byName
                                    .get(name); if (keys == null) { keys = new LinkedHashSet<>();
                                    byName.put(name, keys); } keys.add(key); } } for (Track track : tracks) {
                String key; String linked = links == null ? "" :
                        links.uniqueEntryForTrack(track.id); if (!linked.isEmpty()) {
                            SongbookLibrary.Entry entry = findEntry(linked); key = entry == null ? key(
                                    track.title) : key(entry.title); } else { key = key(track.title);
                            if (!buckets.containsKey(key)) { Set<String> keys = byName
                                    .get(key); if (keys != null && keys.size() == 1) key = keys
                                    .iterator().next(); } } if (key.isEmpty()) key = "track:" + track.id;
                Bucket bucket = buckets.get(key); if (bucket == null) {
                    bucket = new Bucket(track.title); buckets.put(key, bucket);
                }
                bucket.tracks.add(track); } ArrayList<Group> result = new ArrayList<>(); for (
                        Map.Entry<String, Bucket> item : buckets.entrySet()) { Bucket bucket =
                        item.getValue(); Group group = new Group(item.getKey(), bucket.title,
                        bucket.tracks, bucket.entries); if ((requireTwo ? group.size() > 1 : true) && group.matches(query))
                    result.add(group); } Collections.sort(result, (left, right) -> SearchText
                    .normalize(left.title).compareTo(SearchText.normalize(right.title))); return
                    Collections.unmodifiableList(result); }
        /**
         * Linear scan over all entries, done once per linked track.
         */
        private SongbookLibrary.Entry findEntry(String id) { for (
                SongbookLibrary.Entry entry : entries) if (entry.id.equals(id)) return entry; return
                null; }
    }
    /**
     * automatic is set only when the top candidate is exact, scores 90 or more, and is alone or
     * leads the second by at least 8; 98 against 90 qualifies, 98 against 91 does not.
     */
    static final class Suggestion {
        final Track track; final List<Candidate> candidates; final Candidate automatic;
        Suggestion(Track track, List<Candidate> ranked) {
            this.track = track; candidates = Collections.unmodifiableList(new
                    ArrayList<>(ranked)); Candidate top = ranked.isEmpty() ? null : ranked
                            .get(0); boolean clearLead = top != null && (ranked.size() == 1 || top.score -
                                    ranked.get(1).score >= 8); automatic = top != null && top.exact && top.score >= 90 && clearLead ?
                                    top : null; }
    }
    /**
     * The id is a name-based UUID of the bucket key, so the same key always gives the same id.
     */
    static final class Group {
        final String id, title; final List<Track> tracks; final List<SongbookLibrary.Entry> entries;
        Group(String key, String title, List<Track> tracks, List<SongbookLibrary.Entry> entries) {
            id = UUID.nameUUIDFromBytes(key.getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
            this.title = title; this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries)); }
        int size() { return tracks.size() + entries.size(); }
        /**
         * A null or blank query matches every group; otherwise any member track or entry matching
         * is enough.
         */
        boolean matches(String query) { if (query == null || query
                .trim().isEmpty()) return true; for (
                        Track track : tracks) if (track.matches(query)) return true; for (
                        SongbookLibrary.Entry entry : entries) if (entry.matches(query)) return true; return false; }
    }
    /**
     * Mutable accumulator used only while groups() collects members; Group copies its lists.
     */
    private static final class Bucket { final List<Track> tracks = new ArrayList<>();
        final List<SongbookLibrary.Entry> entries = new ArrayList<>(); final String title; Bucket(String title) {
            this.title = title; } }
}
