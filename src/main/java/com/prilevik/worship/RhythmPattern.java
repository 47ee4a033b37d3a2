/*
 * Maps metronome beats to sample-frame positions at a fixed 48 kHz rate and decides which beats
 * are accented.
 */
package com.prilevik.worship;

final class RhythmPattern {
    private static String tr(String s) { return I18n.t("RhythmPattern", s); }

    static final int SAMPLE_RATE = 48_000;

    private RhythmPattern() {}

    /**
     * At 80 BPM a beat is 36000 frames, so beat 3 starts at frame 108000. A tempo outside 30–240
     * or a negative beat throws.
     */
    static long frameAtBeat(int bpm, long beat) {
        if (bpm < 30 || bpm > 240 || beat < 0) {
            throw new IllegalArgumentException("Invalid rhythm");
        }
        // Each beat boundary is computed from the beat index rather than by
        // adding a rounded per-beat length, which would accumulate drift.
        return Math.round(beat * (SAMPLE_RATE * 60.0 / bpm));
    }

    /**
     * Accents beat 0 of each bar, for example beats 0, 4 and 8 in 4/4.
     */
    static boolean accented(long beat, int beatsPerBar, boolean accentFirst) {
        return accentFirst && beat % beatsPerBar == 0;
    }
}
