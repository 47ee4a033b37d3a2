/*
 * Resolves typed Bible references and topic words into a parsed reference, and finds the scripture
 * entry on a song track that overlaps it. The constructor loads the simplification table through
 * SearchText, then reads scripture.json from the assets into maps of book codes, book names, topic
 * aliases and per-track match lists. If that file is unreadable or malformed, loading stops and
 * the maps stay partly or wholly empty, so lookups return null. User input and stored data both
 * pass through compact, so their keys compare after the same normalisation, separator removal and
 * dash folding. query turns input into a Query, and match then tests that Query against a track's
 * list in stored order.
 */
package com.prilevik.worship;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScriptureIndex {
    private static final String NUMBER = "([0-9零〇一二三四五六七八九十百两廿]{1,7})";
    private static final String CHINESE_DIGITS = "零一二三四五六七八九";
    /**
     * Group 1 is the shortest book prefix that lets the rest match, and group 2 is the chapter.
     * After the chapter, either a colon, 章 or 篇 is followed by verse group 3, an optional range
     * end in group 4 and an optional 节, or a bare 章/篇 ends the text. For example, 约翰福音3:16-18
     * gives 约翰福音, 3, 16 and 18.
     */
    private static final Pattern REFERENCE = Pattern.compile("^(.+?)第?" + NUMBER
            + "(?:[:章篇]第?" + NUMBER + "(?:-第?" + NUMBER + ")?节?|章|篇)?$");
    private static final Pattern SEPARATORS = Pattern.compile("[\\s\\p{Z}.·]+");
    /**
     * Folding these marks to a hyphen lets 3:16至18 parse as a range.
     */
    private static final Pattern DASHES = Pattern.compile("[‐‑‒–—−~至到]");

    /**
     * Holds every title, second name and alias; fullBookNames holds only names that can stand
     * alone as a whole-book reference.
     */
    private final Map<String, Book> bookNames = new HashMap<>();
    private final Map<String, Book> fullBookNames = new HashMap<>();
    private final Map<String, Book> bookCodes = new HashMap<>();
    private final Map<String, Query> topics = new HashMap<>();
    /**
     * Every track id in one song row shares the same list instance.
     */
    private final Map<String, List<Match>> byTrack = new HashMap<>();

    ScriptureIndex(Context context) {
        SearchText.load(context);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("scripture.json"), StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) text.append(line);
            // Exceptions are swallowed, so entries loaded before a failure stay in place.
            load(new JSONObject(text.toString()));
        } catch (IOException | JSONException ignored) { }
    }

    Query query(String input) {
        // Inputs over 128 characters are rejected before any normalisation work.
        if (input == null || input.length() > 128) return null;
        String key = compact(input);
        // Topic aliases are checked before reference parsing, so an alias wins even when it would
        // also parse as a reference.
        Query topic = topics.get(key);
        if (topic != null) return topic;
        Reference reference = parse(key);
        return reference == null ? null : new Query(reference, reference.display());
    }

    /**
     * Returns the first overlapping entry; lists are filled direct first, then related, then
     * books, so a direct adaptation wins.
     */
    Match match(Query query, String trackId) {
        if (query == null) return null;
        List<Match> matches = byTrack.get(trackId);
        if (matches == null) return null;
        for (Match candidate : matches) {
            if (candidate.reference.overlaps(query.reference)) return candidate;
        }
        return null;
    }

    private void load(JSONObject root) throws JSONException {
        JSONArray books = root.getJSONArray("books");
        for (int index = 0; index < books.length(); index++) {
            JSONArray row = books.getJSONArray(index);
            // Row layout is code, title, second name, chapter count, then any number of aliases.
            Book book = new Book(row.getString(1), row.getInt(3));
            bookCodes.put(row.getString(0), book);
            addFullName(row.getString(1), book);
            addFullName(row.getString(2), book);
            if ("ps".equals(row.getString(0))) addFullName("Psalm", book);
            for (int aliasIndex = 4; aliasIndex < row.length(); aliasIndex++) {
                bookNames.put(compact(row.getString(aliasIndex)), book);
            }
        }

        JSONArray topicRows = root.getJSONArray("topics");
        for (int index = 0; index < topicRows.length(); index++) {
            JSONArray row = topicRows.getJSONArray(index);
            Reference reference = parseStored(row.getString(0));
            if (reference == null) continue;
            // Index 1 serves both as the translated label key and, because the alias loop starts
            // at 1, as the first alias.
            Query query = new Query(reference, I18n.t("ScriptureIndex", row.getString(1))
                    + " · " + reference.display());
            for (int aliasIndex = 1; aliasIndex < row.length(); aliasIndex++) {
                topics.put(compact(row.getString(aliasIndex)), query);
            }
        }

        JSONArray soundTracks = root.getJSONArray("songs");
        for (int index = 0; index < soundTracks.length(); index++) {
            JSONObject row = soundTracks.getJSONObject(index);
            ArrayList<Match> matches = new ArrayList<>();
            String sourceUrl = row.getString("source");
            appendMatches(matches, row.optJSONArray("direct"), "经文改编", true, sourceUrl);
            appendMatches(matches, row.optJSONArray("related"), "相关经文", false, sourceUrl);
            appendMatches(matches, row.optJSONArray("books"), "经卷主题", false, sourceUrl);
            JSONArray tracks = row.getJSONArray("tracks");
            for (int track = 0; track < tracks.length(); track++) {
                byTrack.put(tracks.getString(track), matches);
            }
        }
    }

    /**
     * Full names also go into bookNames, so they work as a prefix before a chapter as well as
     * alone.
     */
    private void addFullName(String title, Book book) {
        String key = compact(title);
        fullBookNames.put(key, book);
        bookNames.put(key, book);
    }

    private void appendMatches(List<Match> target, JSONArray references, String scopeKey, boolean direct,
                               String sourceUrl) throws JSONException {
        if (references == null) return;
        for (int index = 0; index < references.length(); index++) {
            Reference reference = parseStored(references.getString(index));
            if (reference != null) target.add(new Match(reference, scopeKey, direct, sourceUrl));
        }
    }

    /**
     * The stored form is a book code, optionally followed by a space and the rest; the code is
     * replaced by the book title and the result is parsed like user input. Unknown codes return
     * null, and such entries are skipped.
     */
    private Reference parseStored(String stored) {
        int separator = stored.indexOf(' ');
        String code = separator < 0 ? stored : stored.substring(0, separator);
        Book book = bookCodes.get(code);
        if (book == null) return null;
        String reference = book.title + (separator < 0 ? "" : stored.substring(separator));
        return parse(compact(reference));
    }

    private Reference parse(String input) {
        Book wholeBook = fullBookNames.get(input);
        // Chapter 0 marks a whole-book reference, and verse 0 marks a chapter-level one.
        if (wholeBook != null) return new Reference(wholeBook, 0, 0, 0);
        Matcher matcher = REFERENCE.matcher(input);
        if (!matcher.matches()) return null;
        Book book = bookNames.get(matcher.group(1));
        if (book == null) return null;
        int chapter = number(matcher.group(2));
        // The chapter must lie within the book's chapter count from the data.
        if (chapter < 1 || chapter > book.chapters) return null;

        String firstText = matcher.group(3);
        if (firstText == null) return new Reference(book, chapter, 0, 0);
        int first = number(firstText);
        int last = matcher.group(4) == null ? first : number(matcher.group(4));
        // Reversed ranges are rejected, and the verse bound is the same for every book.
        if (first < 1 || last < first || last > 176) return null;
        return new Reference(book, chapter, first, last);
    }

    private static String compact(String input) {
        String normalized = SearchText.normalize(input);
        normalized = SEPARATORS.matcher(normalized).replaceAll("");
        return DASHES.matcher(normalized).replaceAll("-");
    }

    /**
     * One to three Arabic digits are parsed directly; longer Arabic strings reach the loop, where
     * a non-Chinese character returns -1.
     */
    private static int number(String input) {
        if (input.matches("[0-9]{1,3}")) return Integer.parseInt(input);
        String text = input.replace('〇', '零').replace('两', '二').replace("廿", "二十");
        // Without 十 or 百, digits are read positionally, e.g. 一一九 gives 119.
        boolean positional = text.indexOf('十') >= 0 || text.indexOf('百') >= 0;
        int total = 0;
        int current = -1;
        int previousMagnitude = 1000;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            int digit = CHINESE_DIGITS.indexOf(character);
            if (digit >= 0) {
                if (positional) {
                    // A second digit with no unit between them fails, e.g. 二三十, but a digit after
                    // 零 is allowed: 一百零五 gives 100, then 0, then 5, for 105.
                    if (current > 0) return -1;
                    current = digit;
                } else {
                    total = total * 10 + digit;
                }
                continue;
            }
            int magnitude = character == '百' ? 100 : character == '十' ? 10 : 0;
            // Units must decrease and cannot follow 零, so 十百 and 零十 both fail.
            if (magnitude == 0 || magnitude >= previousMagnitude || current == 0) return -1;
            // A bare unit counts as one of it, so 十二 gives 10 + 2 = 12.
            if (current < 0) current = 1;
            total += current * magnitude;
            current = -1;
            previousMagnitude = magnitude;
        }
        // Adds any trailing digit, e.g. 三十五 gives 30 + 5 = 35; after a unit, current is -1 and
        // adds nothing.
        return total + Math.max(0, current);
    }

    static final class Query {
        final String label;
        private final Reference reference;
        private Query(Reference reference, String label) { this.reference = reference; this.label = label; }
    }

    /**
     * label joins the translated scope key to the reference text, and direct is true only for the
     * song's direct list.
     */
    static final class Match {
        final String label;
        final String referenceLabel;
        final boolean direct;
        final String sourceUrl;
        private final Reference reference;

        private Match(Reference reference, String scopeKey, boolean direct, String sourceUrl) {
            this.reference = reference;
            this.referenceLabel = reference.display();
            this.label = I18n.t("ScriptureIndex", scopeKey) + " · " + referenceLabel;
            this.direct = direct;
            this.sourceUrl = sourceUrl;
        }
    }

    /**
     * One instance exists per book row and every name maps to it, so references compare books by
     * identity.
     */
    private static final class Book {
        private final String title;
        private final int chapters;

        private Book(String title, int chapters) { this.title = title; this.chapters = chapters; }
        String displayName() { return I18n.t("ScriptureIndex", title); }
    }

    private static final class Reference {
        private final Book book;
        private final int chapter;
        private final int firstVerse;
        private final int lastVerse;

        private Reference(Book book, int chapter, int firstVerse, int lastVerse) {
            this.book = book;
            this.chapter = chapter;
            this.firstVerse = firstVerse;
            this.lastVerse = lastVerse;
        }

        /**
         * Produces the translated book name alone, the name with the chapter and a translated unit
         * (篇 for 诗篇, otherwise 章), or chapter:verse with an en dash for ranges.
         */
        String display() {
            if (chapter == 0) return book.displayName();
            if (firstVerse == 0) {
                String unit = "诗篇".equals(book.title) ? " 篇" : " 章";
                return book.displayName() + " " + chapter + I18n.t("ScriptureIndex", unit);
            }
            String start = book.displayName() + " " + chapter + ":" + firstVerse;
            return lastVerse == firstVerse ? start : start + "–" + lastVerse;
        }

        /**
         * A whole-book request matches any entry in that book, and a chapter-level entry or
         * request matches the same chapter; otherwise the verse ranges must intersect, e.g. stored
         * 3:16–18 against requested 3:17 gives 16 ≤ 17 and 18 ≥ 17. A stored whole-book entry
         * matches only a whole-book request.
         */
        boolean overlaps(Reference requested) {
            if (book != requested.book) return false;
            if (requested.chapter == 0) return true;
            if (chapter != requested.chapter) return false;
            if (requested.firstVerse == 0 || firstVerse == 0) return true;
            return firstVerse <= requested.lastVerse && lastVerse >= requested.firstVerse;
        }
    }
}
