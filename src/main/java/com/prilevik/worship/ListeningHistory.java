/*
 * Keeps per-track play and skip counters as one JSON object string in a private preferences file.
 * recordPlay and recordSkip both run update, which reparses the whole stored object, changes one
 * entry, trims the oldest entries and writes everything back. snapshot parses the same string for
 * readers. A single static lock serialises these steps within the process, so concurrent records
 * cannot overwrite each other's counts.
 */
package com.prilevik.worship;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Per-track play and skip counts kept in private preferences. */
final class ListeningHistory {
  private static final String PREFERENCES = "listening_history_v1";
  private static final String ENTRIES = "tracks";
  private static final int MAX_ENTRIES = 1500;
  /**
   * Static rather than per instance, because update creates a fresh ListeningHistory on every
   * call.
   */
  private static final Object LOCK = new Object();

  static final class Stats {
    final int plays;
    final int skips;
    /**
     * Replaced by the latest listenedMs on every play or skip, and used as the eviction order with
     * the smallest value dropped first.
     */
    final long lastListenedMs;

    Stats(int plays, int skips, long lastListenedMs) {
      this.plays = plays;
      this.skips = skips;
      this.lastListenedMs = lastListenedMs;
    }
  }

  private final SharedPreferences preferences;

  ListeningHistory(Context context) {
    preferences = context.getApplicationContext()
      .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  static void recordPlay(Context context, String trackId, long listenedMs) {
    update(context, trackId, listenedMs, true);
  }

  static void recordSkip(Context context, String trackId, long listenedMs) {
    update(context, trackId, listenedMs, false);
  }

  /**
   * Returns a newly parsed map each time, so later updates never change a snapshot already handed
   * out.
   */
  Map<String, Stats> snapshot() {
    synchronized (LOCK) {
      return Collections.unmodifiableMap(read(preferences.getString(ENTRIES, "{}")));
    }
  }

  private static void update(Context context, String trackId, long listenedMs, boolean played) {
    // Invalid ids are ignored silently, matching the key rule that read applies to stored data.
    if (trackId == null || trackId.isEmpty() || trackId.length() > 240) return;
    synchronized (LOCK) {
      SharedPreferences preferences = new ListeningHistory(context).preferences;
      Map<String, Stats> current = read(preferences.getString(ENTRIES, "{}"));
      Stats previous = current.get(trackId);
      int plays = previous == null ? 0 : previous.plays;
      int skips = previous == null ? 0 : previous.skips;
      // Counts saturate at 100000. Example: stored plays 3 and skips 1, then a skip with
      // listenedMs -5, stores 3, 2 and 0.
      current.put(trackId, new Stats(
        Math.min(100_000, plays + (played ? 1 : 0)),
        Math.min(100_000, skips + (played ? 0 : 1)),
        Math.max(0, listenedMs)));
      // Drop the least recently listened entries beyond the limit.
      if (current.size() > MAX_ENTRIES) {
        List<String> keys = new ArrayList<>(current.keySet());
        Collections.sort(keys, (left, right) -> Long.compare(
          current.get(left).lastListenedMs, current.get(right).lastListenedMs));
        // Sorting is stable, so equal values drop in stored order, and the entry just written can
        // itself be dropped if its value is the smallest.
        for (int index = 0; index < keys.size() - MAX_ENTRIES; index++) current.remove(keys.get(index));
      }
      JSONObject stored = new JSONObject();
      for (Map.Entry<String, Stats> entry : current.entrySet()) {
        Stats value = entry.getValue();
        try {
          stored.put(entry.getKey(), new JSONObject()
            .put("plays", value.plays)
            .put("skips", value.skips)
            .put("last", value.lastListenedMs));
        } catch (JSONException ex) {
          throw new IllegalStateException(ex);
        }
      }
      // apply updates the in-memory preferences at once and writes to disk later, so the next
      // update sees this result.
      preferences.edit().putString(ENTRIES, stored.toString()).apply();
    }
  }

  private static Map<String, Stats> read(String raw) {
    Map<String, Stats> result = new LinkedHashMap<>();
    try {
      JSONObject object = new JSONObject(raw);
      Iterator<String> keys = object.keys();
      // Reading stops at one entry over the limit, and update then trims the surplus on its next
      // write.
      while (keys.hasNext() && result.size() < MAX_ENTRIES + 1) {
        String key = keys.next();
        JSONObject value = object.optJSONObject(key);
        if (value != null && !key.isEmpty() && key.length() <= 240) {
          result.put(key, new Stats(
            clamp(value.optInt("plays")), clamp(value.optInt("skips")),
            Math.max(0, value.optLong("last"))));
        }
      }
    } catch (JSONException ignored) {
      // A corrupt preference value keeps whatever entries were read before the error.
    }
    return result;
  }

  private static int clamp(int value) {
    return Math.max(0, Math.min(100_000, value));
  }
}
