/*
 * Transposes ChordPro-style song text by a number of semitones and infers a song's key, capo and
 * chord count. Bracketed inline chords, lines made only of chord tokens, and {key}/{capo}
 * directives are all rewritten. Every chord goes through chord(), which checks it against CHORD
 * and shifts its root and optional slash bass with note(). chordLine() decides whether a line is
 * chord-only by running chord() at zero shift on each token. The only state is immutable static
 * patterns, so every method is stateless.
 */
package com.prilevik.worship;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** ChordPro chord transposition supporting Unicode accidentals, flats, slash chords, and capo cues. */
final class ChordTransposer {
    private static final String[] SHARPS = {"C","C#","D","D#","E","F","F#","G","G#","A","A#","B"};
    private static final String[] FLATS = {"C","Db","D","Eb","E","F","Gb","G","Ab","A","Bb","B"};
    /**
     * Group 1 is the root letter and group 2 its accidental. Group 3 is a suffix of quality words,
     * digits, altered degrees and parentheses, copied unchanged. Groups 4 and 5 are an optional
     * slash bass.
     */
    private static final Pattern CHORD = Pattern.compile("^([A-G])([#b\u266F\u266D]?)((?:(?:maj|min|dim|aug|sus|add|omit|no|m|M|\u0394|\u00F8|\u00B0|\\+|-|[0-9]{1,2}|[#b\u266F\u266D][0-9]{1,2})|[(),])*)(?:/([A-G])([#b\u266F\u266D]?))?$");
    /**
     * Captures 1 to 64 characters between brackets without crossing a line break, the same
     * 64-character limit chord() enforces.
     */
    private static final Pattern INLINE = Pattern.compile("\\[([^\\]\\r\\n]{1,64})\\]");
    private static final Pattern TOKENS = Pattern.compile("\\S+");
    private static final Pattern KEY = Pattern.compile("^([A-G])([#b\u266F\u266D]?)(m)?$");
    private static final Pattern KEY_DIRECTIVE = Pattern.compile("(?im)^\\s*\\{(?:key|k)\\s*:\\s*([A-G][#b\u266F\u266D]?m?)\\s*\\}\\s*$");
    private static final Pattern CAPO_DIRECTIVE = Pattern.compile("(?im)^\\s*\\{capo\\s*:\\s*(\\d{1,2})\\s*\\}\\s*$");

    private ChordTransposer() {}

    /**
     * Returns null for text over 64 characters, for shifts outside -24..24, or for text that is
     * not a chord. Example: "Am7/G" shifted +2 with sharps gives root B, suffix "m7" and bass A,
     * so the result is "Bm7/A".
     */
    static String chord(final String source, final int semitones, final boolean flats) {
        if (source == null || source.length() > 64 || semitones < -24 || semitones > 24) return null;
        final Matcher m = CHORD.matcher(source); if (!m.matches()) return null;
        // Any multiple of 12 returns the input unchanged, so Unicode accidentals keep their
        // spelling. A zero shift makes this a pure validity check, which chordLine and chordCount
        // rely on.
        if (semitones % 12 == 0) return source;
        String transposed = note(m.group(1), m.group(2), semitones, flats) + m.group(3);
        if (m.group(4) != null) transposed += "/" + note(m.group(4), m.group(5), semitones, flats);
        return transposed;
    }

    /**
     * Accepts only a bare key such as "F#" or "Ebm". It has no range check because note() wraps
     * any shift modulo 12.
     */
    static String key(final String source, final int semitones, final boolean flats) {
        if (source == null) return null;
        final Matcher m = KEY.matcher(source);
        if (!m.matches()) return null;
        if (semitones % 12 == 0) return source;
        return note(m.group(1), m.group(2), semitones, flats) + (m.group(3) == null ? "" : "m");
    }

    static boolean validKey(final String source) { return source != null && KEY.matcher(source).matches(); }
    /** The key directive matches in any case; its note letter is upper-cased, so "{key: g}" gives "G". */
    private static String directiveKey(final String written) { return Character.toUpperCase(written.charAt(0)) + written.substring(1); }
    /**
     * The first {key} or {k} directive anywhere wins. Otherwise the first chord in brackets, or on
     * a chord-only line, decides the key, and it counts as minor when its suffix starts with "m"
     * but not "maj". So "[Em7]" gives "Em", "[Cmaj7]" gives "C", and a song with no chords gives
     * "C".
     */
    static String detectedKey(final String source) {
        final Matcher dir = KEY_DIRECTIVE.matcher(source == null ? "" : source);
        if (dir.find()) return directiveKey(dir.group(1));
        if (source != null) for (final String line : source.split("\\n", -1)) {
            final Matcher inline = INLINE.matcher(line);
            while (inline.find()) { final Matcher chord = CHORD.matcher(inline.group(1)); if (chord.matches()) return chord.group(1) + chord.group(2) + (chord.group(3).startsWith("m") && !chord.group(3).startsWith("maj") ? "m" : ""); }
            if (!chordLine(line)) continue;
            final Matcher token = TOKENS.matcher(line);
            while (token.find()) { final Matcher chord = CHORD.matcher(token.group()); if (chord.matches()) return chord.group(1) + chord.group(2) + (chord.group(3).startsWith("m") && !chord.group(3).startsWith("maj") ? "m" : ""); }
        }
        return "C";
    }
    /**
     * Only the first capo directive counts. The regex allows at most two digits, so parseInt
     * cannot overflow, and values 13 to 99 fall back to 0.
     */
    static int detectedCapo(final String source) {
        final Matcher m = CAPO_DIRECTIVE.matcher(source == null ? "" : source);
        if (!m.find()) return 0;
        final int value = Integer.parseInt(m.group(1));
        return value <= 12 ? value : 0;
    }

    static int chordCount(final String source) {
        if (source == null) return 0;
        int count = 0;
        for (final String line : source.split("\\n", -1)) {
            final Matcher inline = INLINE.matcher(line); while (inline.find()) if (chord(inline.group(1), 0, false) != null) count++;
            // Lines containing '[' are skipped here, so their chords are counted only once, as
            // inline chords.
            if (line.indexOf('[') >= 0 || !chordLine(line)) continue;
            final Matcher token = TOKENS.matcher(line); while (token.find()) if (chord(token.group(), 0, false) != null) count++;
        }
        return count;
    }

    /**
     * Unlike chord(), bad arguments throw here. Splitting with limit -1 keeps trailing empty
     * lines, and they are joined again with '\n'.
     */
    static String transpose(final String source, final int semitones, final boolean flats, final int capo) {
        if (source == null || semitones < -24 || semitones > 24 || capo < 0 || capo > 12) throw new IllegalArgumentException("Invalid chord transposition");
        final String[] lines = source.split("\\n", -1); final StringBuilder out = new StringBuilder(source.length() + 64);
        for (int line = 0; line < lines.length; ++line) {
            if (line > 0) out.append('\n'); final String text = lines[line];
            final Matcher keyDir = KEY_DIRECTIVE.matcher(text), capoDir = CAPO_DIRECTIVE.matcher(text);
            // Directive lines are rebuilt in a fixed form, dropping their original spacing and
            // case. The capo line always takes the capo argument, not its old value.
            if (keyDir.matches()) out.append("{key: ").append(key(directiveKey(keyDir.group(1)), semitones, flats)).append('}');
            else if (capoDir.matches()) out.append("{capo: ").append(capo).append('}');
            else if (text.indexOf('[') < 0 && chordLine(text)) {
                final Matcher token = TOKENS.matcher(text); int last = 0; StringBuilder aligned = new StringBuilder();
                while (token.find()) {
                    // A gap containing a tab is copied as-is. Otherwise the gap is padded so each
                    // chord starts at its original column. If a longer earlier chord already
                    // reaches that column, one space keeps the tokens apart. Example: "C   G"
                    // shifted +1 with flats becomes "Db", then 4 - 2 = 2 spaces, then "Ab".
                    final String gap = text.substring(last, token.start());
                    if (gap.indexOf('\t') >= 0) aligned.append(gap); else {
                        int pad = Math.max(0, token.start() - aligned.length());
                        if (pad == 0 && !gap.isEmpty() && aligned.length() > 0) pad = 1;
                        for (int i = 0; i < pad; ++i) aligned.append(' ');
                    }
                    String transposed = chord(token.group(), semitones, flats);
                    // Bar lines and repeat marks pass chordLine but are not chords, so they are
                    // copied unchanged.
                    aligned.append(transposed != null ? transposed : token.group());
                    last = token.end();
                }
                out.append(aligned.append(text.substring(last)));
            } else {
                // Only bracketed text that parses as a chord is replaced, so "[Chorus]" stays.
                // quoteReplacement stops '$' and '\' in the text from being read as group
                // references.
                final Matcher inline = INLINE.matcher(text); final StringBuffer transposed = new StringBuffer();
                while (inline.find()) {
                    final String replacement = chord(inline.group(1), semitones, flats);
                    inline.appendReplacement(transposed, Matcher.quoteReplacement(replacement == null ? inline.group() : "[" + replacement + "]"));
                }
                inline.appendTail(transposed); out.append(transposed);
            }
        }
        return out.toString();
    }

    static boolean chordLine(final String line) {
        // A line with '{' is treated as a directive and never as a chord line.
        if (line == null || line.isEmpty() || line.length() > 4096 || line.indexOf('{') >= 0) return false;
        int count = 0; final Matcher m = TOKENS.matcher(line);
        while (m.find()) {
            final String token = m.group();
            // Bar and repeat tokens such as "|", "::" or "x2" are ignored, but at least one real
            // chord is required. So "| G D | x2" is a chord line, while "Go tell it" is not
            // because "Go" fails.
            if (token.matches("[|:]+") || token.matches("[xX][2-9]")) continue;
            if (chord(token, 0, false) == null) return false;
            ++count;
        }
        return count > 0;
    }

    private static String note(final String letter, final String accidental, final int steps, final boolean flats) {
        int base; switch (letter.charAt(0)) { case 'C': base = 0; break; case 'D': base = 2; break; case 'E': base = 4; break; case 'F': base = 5; break; case 'G': base = 7; break; case 'A': base = 9; break; default: base = 11; }
        if ("#".equals(accidental) || "\u266F".equals(accidental)) ++base; else if ("b".equals(accidental) || "\u266D".equals(accidental)) --base;
        // The double modulo keeps negative shifts in 0..11. Example: C shifted -1 gives (-1 % 12 +
        // 12) % 12 = 11, which is "B". Output always uses the ASCII table chosen by flats.
        final int index = ((base + steps) % 12 + 12) % 12;
        return (flats ? FLATS : SHARPS)[index];
    }
}
