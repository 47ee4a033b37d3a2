/*
 * Mirrors the audio preference file into volatile fields, re-reading all of them whenever any key
 * changes. It then runs the supplied callback, so the callback sees the new values. Stored values
 * outside the allowed option lists fall back to -18 dBFS and no crossfade, and close unregisters
 * the listener.
 */
package com.prilevik.worship;

import android.content.Context;
import android.content.SharedPreferences;

final class AudioSettings {
    static final String PREFERENCES = "audio_settings_v1";
    static final String LEVELING = "rms_leveling";
    static final String TARGET = "target_dbfs";
    static final String CROSSFADE = "crossfade_ms";
    static final int[] TARGETS = {-14, -18, -22};
    static final int[] FADES = {0, 1_000, 2_000, 3_000, 5_000, 8_000};

    final SharedPreferences preferences;
    /**
     * Volatile so that threads reading these fields see values written by the change listener.
     */
    volatile boolean leveling;
    volatile int targetDbfs;
    volatile float targetRms;
    volatile int crossfadeMs;
    private final Runnable changed;
    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = this::settingsChanged;

    AudioSettings(Context context, Runnable changed) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.changed = changed;
        read();
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    private void settingsChanged(SharedPreferences shared, String key) {
        read();
        Runnable callback = changed;
        if (callback != null) callback.run();
    }

    private void read() {
        leveling = preferences.getBoolean(LEVELING, false);
        int target = preferences.getInt(TARGET, -18);
        targetDbfs = contains(TARGETS, target) ? target : -18;
        // Converts dBFS to linear RMS: -14, -18 and -22 give about 0.200, 0.126 and 0.079.
        targetRms = (float) Math.pow(10D, targetDbfs / 20D);
        int fade = preferences.getInt(CROSSFADE, 0);
        crossfadeMs = contains(FADES, fade) ? fade : 0;
    }

    void close() { preferences.unregisterOnSharedPreferenceChangeListener(listener); }

    static boolean contains(int[] values, int candidate) {
        for (int value : values) if (value == candidate) return true;
        return false;
    }
}
