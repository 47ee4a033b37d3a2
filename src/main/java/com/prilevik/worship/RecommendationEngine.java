/*
 * Ranks a catalog for one listener. A first pass over every track builds team and theme affinities
 * from favorites and play/skip history while collecting the tracks that pass the filter; a second
 * pass scores each candidate; a greedy loop then picks up to limit tracks, penalizing teams
 * already chosen and back-to-back picks from the same team. nowMs drives both the recent-listen
 * penalty and a per-day jitter, so the same inputs give the same order within one UTC day.
 */
package com.prilevik.worship;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RecommendationEngine {
    static final String ALL = "all";
    static final String CHINESE = "zh";
    static final String BACKING = "backing";

    private RecommendationEngine() {}

    static List<Track> recommend(List<Track> catalog, Set<String> favorites,
            Map<String, ListeningHistory.Stats> history, String filter, long nowMs, int limit) {
        List<Track> candidates = new ArrayList<>();
        Map<String, Double> teamPreference = new HashMap<>();
        Map<String, Double> themePreference = new HashMap<>();
        for (Track track : catalog) {
            ListeningHistory.Stats stats = history.get(track.id);
            // Affinity comes from the whole catalog, not only the candidates; a favorite with 16
            // plays and 2 skips gives 3 + min(3, 4) - min(2, 1) = 5. Only positive values count,
            // so heavily skipped tracks add nothing.
            double preference = (favorites.contains(track.id) ? 3.0 : 0.0)
                    + (stats == null ? 0.0 : Math.min(3.0, Math.sqrt(stats.plays))
                    - Math.min(2.0, stats.skips * 0.5));
            if (preference > 0) {
                add(teamPreference, team(track), preference);
                for (String theme : track.themes) add(themePreference, theme, preference);
            }
            if (matches(track, filter)) candidates.add(track);
        }

        Map<String, Double> scores = new HashMap<>();
        long day = nowMs / 86_400_000L;
        for (Track track : candidates) {
            ListeningHistory.Stats stats = history.get(track.id);
            // For example, a favorite with 9 plays and 1 skip scores 5 + min(5, 4.8) - 2.5 = 7.3;
            // the nowMs >= check keeps a future timestamp from drawing the recent-listen penalty.
            double score = (favorites.contains(track.id) ? 5.0 : 0.0);
            if (stats != null) {
                // Plays count in a track's favour; skips weigh more heavily against it.
                score = score + Math.min(5.0, Math.sqrt(stats.plays) * 1.6) - Math.min(12.0, stats.skips * 2.5);
                // Tracks listened to within the last twenty minutes get a penalty.
                if (nowMs >= stats.lastListenedMs && nowMs - stats.lastListenedMs < 20 * 60_000L) score -= 4.0;
            }
            // Both affinity bonuses are capped at 3; the theme score sums over all of the track's
            // themes, so shared themes add up until they reach that cap.
            score += Math.min(3.0, number(teamPreference, team(track)) * 0.35);
            double themeScore = 0.0;
            for (String theme : track.themes) themeScore += number(themePreference, theme);
            score += Math.min(3.0, themeScore * 0.18);
            // Multiplication binds before XOR, so this mixes the scaled id hash with the scaled
            // day number; the low 16 bits then give a jitter in [0, 2] that reshuffles near-ties
            // daily but stays fixed within a day.
            long seed = track.id.hashCode() * 2654435769L ^ 2246822507L * day;
            seed ^= seed >>> 33;
            score += ((seed & 0xFFFFL) / 65535.0) * 2.0;
            scores.put(track.id, score);
        }

        List<Track> result = new ArrayList<>();
        Map<String, Integer> teamCounts = new HashMap<>();
        Set<String> selected = new HashSet<>();
        String previousTeam = null;
        // A negative limit yields an empty list, and a limit larger than the candidate count is
        // capped to it.
        int remaining = Math.min(Math.max(0, limit), candidates.size());
        while (result.size() < remaining) {
            Track best = null;
            double bestScore = Double.NEGATIVE_INFINITY;
            for (Track candidate : candidates) {
                if (selected.contains(candidate.id)) continue;
                String currentTeam = team(candidate);
                // A candidate scoring 8 whose team already has two picks and also supplied the
                // previous pick ranks at 8 - 5 - 2.5 = 0.5; the strict > keeps the earliest
                // candidate in catalog order on ties.
                double diversified = scores.get(candidate.id)
                        - number(teamCounts, currentTeam) * 2.5
                        - (currentTeam.equals(previousTeam) ? 2.5 : 0.0);
                if (diversified > bestScore) {
                    bestScore = diversified;
                    best = candidate;
                }
            }
            // best stays null when every candidate id is already selected, as happens with
            // duplicate ids, so the loop stops instead of passing null to team.
            if (best == null) break;
            result.add(best);
            selected.add(best.id);
            previousTeam = team(best);
            teamCounts.put(previousTeam, (int) number(teamCounts, previousTeam) + 1);
        }
        return result;
    }

    /**
     * Any other filter, ALL or null included, matches everything; BACKING checks for the marker
     * text in the title, collection or version, or for the id patterns.
     */
    static boolean matches(Track track, String filter) {
        if (CHINESE.equals(filter)) return CHINESE.equals(track.language);
        if (BACKING.equals(filter)) {
            return track.title.contains("伴奏") || track.collection.contains("伴奏")
                    || track.version.contains("伴奏") || track.id.contains("backing")
                    || track.id.endsWith("-instrumental");
        }
        return true;
    }

    /**
     * Falls back to the artist when team is empty; add skips empty keys, so a track with neither
     * name contributes no affinity, though teamCounts still counts it under the empty name.
     */
    private static String team(Track track) {
        return track.team.isEmpty() ? track.artist : track.team;
    }

    private static void add(Map<String, Double> map, String key, double amount) {
        if (!key.isEmpty()) map.put(key, number(map, key) + amount);
    }

    /**
     * Missing keys read as 0, which lets the same helper serve both the Double and the Integer
     * maps.
     */
    private static double number(Map<String, ? extends Number> map, String key) {
        Number value = map.get(key);
        return value == null ? 0.0 : value.doubleValue();
    }
}
