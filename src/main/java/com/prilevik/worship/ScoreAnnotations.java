/*
 * Keeps pen strokes drawn on score pages as one JSON array string in private shared preferences,
 * and checks every stroke that enters or leaves that store. All input goes through toJson and is
 * re-read by readStroke and readSnapshot, whether it is a new stroke, an upsert in a batch or an
 * imported snapshot. One set of rules therefore covers ids, document keys, pages, colors, widths,
 * coordinates and collection limits. Reads and writes of the stored array and of the ordering
 * clock all run under one shared lock. New strokes get a created value from a clock that only
 * moves forward, and lists are sorted by created and then id before they are returned or encoded.
 */
package com.prilevik.worship;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bounded, canonical storage for score annotation strokes. */
final class ScoreAnnotations
{
    static final String PREFERENCES = "score_annotations";
    static final String PREF_KEY = "strokes_v1";
    static final String LAST_CREATED = "last_created_v1";
    /**
     * Upper bound for created values, checked when strokes are read and when nextCreated advances
     * the clock.
     */
    static final long MAX_CREATED = 9_007_199_254_740_991L;
    /**
     * Applied to the raw stored string and to the re-encoded canonical snapshot, measured in UTF-8
     * bytes.
     */
    static final int MAX_JSON_BYTES = 6 * 1024 * 1024;
    static final int MAX_STROKES = 5000;
    /**
     * Counted per doc and page pair within one snapshot, not per document.
     */
    static final int MAX_PAGE_STROKES = 500;
    /**
     * Counted in x,y pairs across the whole snapshot, so a float array of length 8 adds 4.
     */
    static final int MAX_TOTAL_POINTS = 180_000;
    static final int MAX_POINTS_PER_STROKE = 4096;
    static final int MAX_PAGE = 9999;
    /**
     * Same range as MIN_WIRE_WIDTH and MAX_WIRE_WIDTH, which readStroke uses to check widths
     * exactly.
     */
    static final float MIN_WIDTH = 0.0005f;
    static final float MAX_WIDTH = 0.025f;
    /**
     * Only these ARGB values pass readStroke; any other color is rejected rather than mapped to a
     * near one.
     */
    static final int[] COLORS = { 0xffd53b3b, 0xff2467d1, 0xff268650, 0xff202020 };

    /**
     * Guards the preferences entries and lastProcessCreated; every method here that reads or
     * writes them holds it.
     */
    private static final Object LOCK = new Object();
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    private static final BigDecimal ONE = BigDecimal.ONE;
    private static final BigDecimal MIN_WIRE_WIDTH = new BigDecimal("0.0005");
    private static final BigDecimal MAX_WIRE_WIDTH = new BigDecimal("0.025");
    /**
     * Six required keys plus the optional created; readStroke rejects any other key.
     */
    private static final Set<String> FIELDS = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList("id", "doc", "page", "color", "width", "points", "created")));
    /**
     * Sort order for every returned or stored list: ascending created, with ties broken by
     * lexicographic id, so strokes with equal created always come out in the same order.
     */
    private static final Comparator<Stroke> ORDER = (a, b) -> {
        int byCreated = Long.compare(a.created, b.created);
        return byCreated != 0 ? byCreated : a.id.compareTo(b.id);
    };
    /**
     * Last created value handed out in this process. It keeps values increasing when the wall
     * clock steps back, and create without a context uses only this value.
     */
    private static long lastProcessCreated;

    private ScoreAnnotations()
    {
    }

    /**
     * Stroke whose points are a flat x,y float array; the private constructor means instances are
     * built only inside ScoreAnnotations, through readStroke or ordered.
     */
    static final class Stroke
    {
        final String id, doc;
        final int page, color;
        final float width;
        final float[] points;
        final long created;

        private Stroke(String id, String doc, int page, int color, float width, float[] points, long created)
        {
            this.id = id;
            this.doc = doc;
            this.page = page;
            this.color = color;
            this.width = width;
            // Copies the caller's array so later changes to that array do not alter the stroke.
            this.points = points.clone();
            this.created = created;
        }

        /**
         * Writes the same keys that readStroke expects, so toJson followed by readStroke is the
         * validation round trip used by validatedCandidate and commit.
         */
        JSONObject toJson()
        {
            try
            {
                JSONArray encodedPoints = new JSONArray();
                // Each coordinate goes through wireFloat so the JSON holds the short decimal form
                // of the float.
                for (float point : points)
                    encodedPoints.put(wireFloat(point));
                return new JSONObject()
                    .put("id", id)
                    .put("doc", doc)
                    .put("page", page)
                    .put("color", color)
                    .put("width", wireFloat(width))
                    .put("points", encodedPoints)
                    .put("created", created);
            }
            catch (JSONException | RuntimeException error)
            {
                // Rethrown unchecked; encode, validatedCandidate and commit turn it back into an
                // IOException.
                throw new IllegalStateException("Invalid score annotation", error);
            }
        }
    }

    /**
     * Takes created from the in-process clock only, without reading stored strokes or the
     * persisted clock; the stroke is returned but not saved.
     */
    static Stroke create(String doc, int page, int color, float width, float[] points) throws IOException
    {
        Stroke candidate = validatedCandidate(doc, page, color, width, points);
        synchronized (LOCK)
        {
            lastProcessCreated = nextCreated(lastProcessCreated);
            return ordered(candidate, lastProcessCreated);
        }
    }

    /**
     * Takes created from above the persisted clock, every stored stroke and the in-process clock,
     * and persists the new clock before returning; the stroke itself is not saved. Example:
     * persisted 500, newest stored 700, in-process 650 and wall clock 600 give nextCreated(700),
     * which is 701.
     */
    static Stroke create(Context context, String doc, int page, int color, float width, float[] points) throws IOException
    {
        Stroke candidate = validatedCandidate(doc, page, color, width, points);
        synchronized (LOCK)
        {
            SharedPreferences preferences = preferences(context);
            long newest = readCreatedClock(preferences);
            for (Stroke stored : readStored(preferences))
                newest = Math.max(newest, stored.created);
            long assigned = nextCreated(Math.max(newest, lastProcessCreated));
            // Saved before lastProcessCreated changes, so a failed commit throws without moving
            // either clock.
            writeCreatedClock(preferences, assigned);
            lastProcessCreated = assigned;
            return ordered(candidate, assigned);
        }
    }

    /**
     * Checks the point count, builds the stroke and round-trips it through JSON so the same field
     * rules as stored data apply. The returned width and coordinates are the values after that
     * round trip, and created stays 0 until ordered replaces it.
     */
    private static Stroke validatedCandidate(
        String doc, int page, int color, float width, float[] points) throws IOException
    {
        // The array holds x,y pairs: at least one pair, an even length, and at most
        // MAX_POINTS_PER_STROKE pairs.
        if (points == null || points.length < 2 || points.length % 2 != 0
            || points.length > MAX_POINTS_PER_STROKE * 2)
            throw invalid("Invalid stroke point count");
        // A new random UUID is made on every call, so two creates with the same input get
        // different ids.
        Stroke candidate = new Stroke(UUID.randomUUID().toString(), doc, page, color, width, points, 0);
        try { return readStroke(candidate.toJson()); }
        catch (IllegalStateException error) { throw new IOException("Invalid score annotation", error); }
    }

    /**
     * Checks the arguments before taking the lock; the result is unmodifiable, and empty when no
     * stroke matches.
     */
    static List<Stroke> page(Context context, String doc, int page) throws IOException
    {
        requireDocument(doc);
        if (page < 0 || page > MAX_PAGE) throw invalid("Invalid page");
        synchronized (LOCK)
        {
            List<Stroke> matches = new ArrayList<>();
            for (Stroke stroke : readStored(preferences(context)))
                if (stroke.doc.equals(doc) && stroke.page == page) matches.add(stroke);
            Collections.sort(matches, ORDER);
            return Collections.unmodifiableList(matches);
        }
    }

    /**
     * The stored array is re-validated on every read, so unreadable storage raises IOException
     * instead of being exported.
     */
    static JSONArray exportSync(Context context) throws IOException
    {
        synchronized (LOCK)
        {
            return encode(readStored(preferences(context)));
        }
    }

    /**
     * Validates a snapshot without touching storage and returns it in canonical order and number
     * form; null or oversized input throws.
     */
    static JSONArray normalizeSync(JSONArray snapshot) throws IOException
    {
        return encode(readSnapshot(snapshot));
    }

    /**
     * Normalizes outside the lock, and the result replaces every stored stroke, including strokes
     * of other documents.
     */
    static void replaceSync(Context context, JSONArray snapshot) throws IOException
    {
        String canonical = normalizeSync(snapshot).toString();
        synchronized (LOCK)
        {
            write(preferences(context), canonical);
        }
    }

    /**
     * Validates every upsert and delete before the lock is taken and before any write, so nothing
     * is saved if any check fails.
     */
    static void commit(Context context, List<Stroke> upserts, List<String> deletes) throws IOException
    {
        if (upserts == null || deletes == null) throw invalid("Missing edits");
        if (upserts.size() > MAX_STROKES || deletes.size() > MAX_STROKES)
            throw invalid("Too many edits");

        List<Stroke> validUpserts = new ArrayList<>(upserts.size());
        Set<String> seen = new HashSet<>();
        for (Stroke stroke : upserts)
        {
            if (stroke == null) throw invalid("Missing stroke");
            Stroke valid;
            // The round trip normalizes the stroke the same way validatedCandidate does.
            try { valid = readStroke(stroke.toJson()); }
            catch (IllegalStateException error) { throw new IOException("Invalid score annotation", error); }
            // Ids must be unique within the batch even when the contents match.
            if (!seen.add(valid.id)) throw invalid("Duplicate stroke ID");
            validUpserts.add(valid);
        }
        Set<String> delete = new HashSet<>();
        for (String id : deletes)
        {
            requireId(id);
            delete.add(id);
        }

        synchronized (LOCK)
        {
            SharedPreferences preferences = preferences(context);
            Map<String, Stroke> current = new LinkedHashMap<>();
            for (Stroke stroke : readStored(preferences)) current.put(stroke.id, stroke);
            for (Stroke stroke : validUpserts)
            {
                Stroke previous = current.get(stroke.id);
                // An existing id may be sent again only with identical content. This check runs
                // before deletes are applied, so it also covers an id that is listed in deletes.
                if (previous != null && !same(previous, stroke))
                    throw invalid("A stroke ID cannot change content");
            }
            // Deletes are applied before upserts, so an id listed in both ends up stored. Deleting
            // an unknown id does nothing.
            for (String id : delete) current.remove(id);
            for (Stroke stroke : validUpserts) current.put(stroke.id, stroke);
            // normalizeSync re-applies the page, point and size limits to the merged set and sorts
            // it before it is saved.
            write(preferences, normalizeSync(encode(new ArrayList<>(current.values()))).toString());
        }
    }

    /**
     * Prefers the application context, so the same preferences file is used whatever context the
     * caller passes.
     */
    private static SharedPreferences preferences(Context context) throws IOException
    {
        if (context == null) throw invalid("Missing context");
        Context appContext = context.getApplicationContext();
        Context base = appContext != null ? appContext : context;
        return base.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "[]", which gives an empty list.
     */
    private static List<Stroke> readStored(SharedPreferences preferences) throws IOException
    {
        try
        {
            String raw = preferences.getString(PREF_KEY, "[]");
            // The char count is checked first: UTF-8 text has at least as many bytes as chars, so
            // text longer than the limit must fail and need not be encoded.
            if (raw == null || raw.length() > MAX_JSON_BYTES
                || raw.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_BYTES)
                throw invalid("Stored annotations exceed the size limit");
            return readSnapshot(new JSONArray(raw));
        }
        catch (JSONException | ClassCastException error)
        {
            // Malformed JSON and a value stored under another type both surface as IOException.
            throw new IOException("Stored score annotations are unreadable", error);
        }
    }

    /**
     * Checks per-stroke rules, unique ids and the collection limits in array order, so the first
     * element that breaks a rule decides the error.
     */
    private static List<Stroke> readSnapshot(JSONArray array) throws IOException
    {
        if (array == null || array.length() > MAX_STROKES) throw invalid("Too many score annotations");
        List<Stroke> result = new ArrayList<>(array.length());
        Set<String> ids = new HashSet<>();
        Map<String, Integer> pageCounts = new HashMap<>();
        int totalPoints = 0;
        for (int i = 0; i < array.length(); i++)
        {
            Object boxed = array.opt(i);
            if (!(boxed instanceof JSONObject)) throw invalid("A stroke must be an object");
            Stroke stroke = readStroke((JSONObject) boxed);
            if (!ids.add(stroke.id)) throw invalid("Duplicate stroke ID");
            // Example: doc d on page 3 gets the key d:3, and the 501st stroke under one key is
            // rejected.
            String pageKey = stroke.doc + ':' + stroke.page;
            int pageCount = 1 + (pageCounts.containsKey(pageKey)
                ? pageCounts.get(pageKey) : 0);
            if (pageCount > MAX_PAGE_STROKES) throw invalid("Too many annotations on one page");
            pageCounts.put(pageKey, pageCount);
            totalPoints += stroke.points.length / 2;
            if (totalPoints > MAX_TOTAL_POINTS) throw invalid("Too many annotation points");
            result.add(stroke);
        }
        // Sorting here gives every caller ORDER, whatever order the stored text was in.
        Collections.sort(result, ORDER);
        // Size is checked on the re-encoded form, whose length may differ from the input text.
        String canonicalText = encode(result).toString();
        if (canonicalText.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_BYTES)
            throw invalid("Score annotations exceed the size limit");
        return result;
    }

    /** Rejects unknown fields and out-of-range values; "created" may be absent. */
    private static Stroke readStroke(JSONObject object) throws IOException
    {
        // With seven known keys the count must be 6 or 7. A 6-key object that lacks a field other
        // than created fails later, when that field's value has the wrong type.
        if (object.length() < FIELDS.size() - 1 || object.length() > FIELDS.size()) throw invalid("Unexpected stroke fields");
        Iterator<String> names = object.keys();
        while (names.hasNext()) if (!FIELDS.contains(names.next())) throw invalid("Unexpected stroke field");

        String id = string(object.opt("id"), "id");
        requireId(id);
        String doc = string(object.opt("doc"), "doc");
        requireDocument(doc);
        // A page of 2.0 is accepted as 2, while 2.5 throws, because integer parses exactly.
        int page = integer(object.opt("page"), 0, MAX_PAGE, "page");
        int color = integer(object.opt("color"), Integer.MIN_VALUE, Integer.MAX_VALUE, "color");
        boolean knownColor = false;
        for (int allowed : COLORS) knownColor = knownColor || allowed == color;
        if (!knownColor) throw invalid("Unsupported pen color");
        float width = decimal(object.opt("width"), MIN_WIRE_WIDTH, MAX_WIRE_WIDTH, "width");

        Object rawPoints = object.opt("points");
        if (!(rawPoints instanceof JSONArray)) throw invalid("Missing stroke coordinates");
        JSONArray encodedPoints = (JSONArray) rawPoints;
        // The length counts floats, so this means at least one x,y pair and at most 8192 floats.
        if (encodedPoints.length() < 2 || encodedPoints.length() % 2 != 0
            || encodedPoints.length() > MAX_POINTS_PER_STROKE * 2)
            throw invalid("Invalid stroke point count");
        float[] points = new float[encodedPoints.length()];
        // Every coordinate must lie from 0 to 1 inclusive, checked exactly before it is narrowed
        // to float.
        for (int i = 0; i < points.length; i++)
            points[i] = decimal(encodedPoints.opt(i), ZERO, ONE, "coordinate");
        // A missing created reads as 0.
        long created = object.has("created")
            ? longInteger(object.opt("created"), 0, MAX_CREATED, "created")
            : 0;
        return new Stroke(id, doc, page, color, width, points, created);
    }

    /**
     * A JSON null or a number does not count as a string.
     */
    private static String string(Object value, String name) throws IOException
    {
        if (!(value instanceof String)) throw invalid("Invalid " + name);
        return (String) value;
    }

    /**
     * Parses the number's text with BigDecimal, so fractional or out-of-int values throw instead
     * of being truncated. Example: 3.0 gives 3, while 1e10 overflows int and throws.
     */
    private static int integer(Object value, int minimum, int maximum, String name) throws IOException
    {
        if (!(value instanceof Number)) throw invalid("Invalid " + name);
        try
        {
            int result = new BigDecimal(value.toString()).intValueExact();
            if (result < minimum || result > maximum) throw invalid("Invalid " + name);
            return result;
        }
        catch (NumberFormatException | ArithmeticException error)
        {
            throw new IOException("Invalid annotation " + name, error);
        }
    }

    /**
     * The range is checked on the exact decimal before float conversion, so 1.00000001 is rejected
     * even though it converts to 1.0f. NaN does not parse as a BigDecimal and throws.
     */
    private static float decimal(Object value, BigDecimal minimum, BigDecimal maximum, String name) throws IOException
    {
        if (!(value instanceof Number)) throw invalid("Invalid " + name);
        try
        {
            BigDecimal result = new BigDecimal(value.toString());
            if (result.compareTo(minimum) < 0 || result.compareTo(maximum) > 0)
                throw invalid("Invalid " + name);
            float floatValue = result.floatValue();
            if (Float.isNaN(floatValue) || Float.isInfinite(floatValue))
                throw invalid("Invalid " + name);
            return floatValue;
        }
        catch (NumberFormatException error) { throw new IOException("Invalid annotation " + name, error); }
    }

    /**
     * Same exact parsing as integer, but for long values.
     */
    private static long longInteger(Object value, long minimum, long maximum, String name) throws IOException
    {
        if (!(value instanceof Number)) throw invalid("Invalid " + name);
        try
        {
            long result = new BigDecimal(value.toString()).longValueExact();
            if (result < minimum || result > maximum) throw invalid("Invalid " + name);
            return result;
        }
        catch (NumberFormatException | ArithmeticException error)
        {
            throw new IOException("Invalid annotation " + name, error);
        }
    }

    /**
     * Round-tripping through UUID.toString accepts only the lowercase hyphenated form: an
     * uppercase id parses but prints in lowercase, so it is rejected.
     */
    private static void requireId(String id) throws IOException
    {
        if (id == null || id.length() != 36) throw invalid("Invalid stroke ID");
        try
        {
            UUID parsed = UUID.fromString(id);
            if (!parsed.toString().equals(id)) throw invalid("Invalid stroke ID");
        }
        catch (IllegalArgumentException error) { throw new IOException("Invalid stroke ID", error); }
    }

    /**
     * Exactly 64 lowercase hex characters; uppercase letters are rejected.
     */
    private static void requireDocument(String doc) throws IOException
    {
        if (doc == null || !doc.matches("[0-9a-f]{64}"))
            throw invalid("Invalid PDF document hash");
    }

    /**
     * Compares every stored field, created included; floats are compared by bit pattern through
     * Float.compare and Arrays.equals.
     */
    private static boolean same(Stroke a, Stroke b)
    {
        return a.id.equals(b.id) && a.doc.equals(b.doc) && a.page == b.page
            && a.color == b.color && a.created == b.created
            && Float.compare(a.width, b.width) == 0 && Arrays.equals(a.points, b.points);
    }

    /**
     * Copies a stroke with a new created value; the constructor clones points again.
     */
    private static Stroke ordered(Stroke stroke, long created)
    {
        return new Stroke(stroke.id, stroke.doc, stroke.page, stroke.color, stroke.width, stroke.points, created);
    }

    /**
     * Returns the wall clock or last plus one, whichever is larger. Example: last 1000 with wall
     * 900 gives 1001, and with wall 2000 it gives 2000. A last value already at MAX_CREATED throws
     * rather than go past the bound.
     */
    private static long nextCreated(long lastCreated) throws IOException
    {
        long wall = System.currentTimeMillis();
        if (lastCreated < 0 || lastCreated >= MAX_CREATED || wall > MAX_CREATED)
            throw invalid("Annotation ordering clock is out of range");
        return Math.max(Math.max(0L, wall), lastCreated + 1L);
    }

    /**
     * A missing key reads as 0; a value stored under another type raises ClassCastException, which
     * is reported as IOException.
     */
    private static long readCreatedClock(SharedPreferences preferences) throws IOException
    {
        try
        {
            long value = preferences.getLong(LAST_CREATED, 0);
            if (value < 0 || value > MAX_CREATED) throw invalid("Stored annotation ordering clock is invalid");
            return value;
        }
        catch (ClassCastException error)
        {
            throw new IOException("Stored annotation ordering clock is unreadable", error);
        }
    }

    /**
     * If the commit fails, restores the previous value, or removes the key when it was absent
     * before, and then throws.
     */
    private static void writeCreatedClock(SharedPreferences preferences, long value) throws IOException
    {
        boolean had = preferences.contains(LAST_CREATED);
        long previous = readCreatedClock(preferences);
        if (!preferences.edit().putLong(LAST_CREATED, value).commit())
        {
            SharedPreferences.Editor rollback = preferences.edit();
            if (had) rollback.putLong(LAST_CREATED, previous);
            else rollback.remove(LAST_CREATED);
            rollback.commit();
            throw new IOException("Could not save annotation ordering clock");
        }
    }

    /**
     * Keeps the list order as given.
     */
    private static JSONArray encode(List<Stroke> strokes) throws IOException
    {
        JSONArray array = new JSONArray();
        try
        {
            for (Stroke stroke : strokes) array.put(stroke.toJson());
        }
        catch (IllegalStateException error)
        {
            throw new IOException("Invalid score annotation", error);
        }
        return array;
    }

    /**
     * Skips the commit when the text is unchanged. If the commit fails, it restores the old text,
     * or removes the key when there was none, and then throws.
     */
    private static void write(SharedPreferences preferences, String canonical) throws IOException
    {
        String previous;
        try { previous = preferences.getString(PREF_KEY, null); }
        catch (ClassCastException error)
        { throw new IOException("Stored score annotations are unreadable", error); }
        if (canonical.equals(previous)) return;
        if (!preferences.edit().putString(PREF_KEY, canonical).commit())
        {
            SharedPreferences.Editor rollback = preferences.edit();
            if (previous == null) rollback.remove(PREF_KEY);
            else rollback.putString(PREF_KEY, previous);
            rollback.commit();
            throw new IOException("Could not save score annotations");
        }
    }

    /**
     * Float.toString gives the shortest decimal that reads back as the same float, so 0.1f is
     * written as 0.1 rather than 0.10000000149011612.
     */
    private static double wireFloat(float value)
    {
        return Double.parseDouble(Float.toString(value));
    }

    private static IOException invalid(String message)
    {
        return new IOException(message);
    }
}
