/*
 * Holds the smoothed power envelope and gain for the leveler across blocks, and beginBlock must
 * run before each block's step and scale calls.
 */
package com.prilevik.worship;

final class AudioLevelState {
    private double envelopePower;
    private double gain = 1D;
    private double wanted = 1D;
    private double attack;
    private double release;
    private boolean initialized;

    void reset() {
        envelopePower = 0;
        gain = 1;
        wanted = 1;
        initialized = false;
    }

    void beginBlock(double blockMeanSquare, int frames, int sampleRate, double targetRms) {
        blockMeanSquare = Math.max(0D, Math.min(1D, blockMeanSquare));
        // The envelope follows block power with a 0.4 s time constant scaled by block length: 1024
        // frames at 44100 Hz give a coefficient of about 0.056.
        double coefficient = 1D - Math.exp(-frames / (0.4D * sampleRate));
        envelopePower = initialized ? envelopePower + coefficient * (blockMeanSquare - envelopePower) : blockMeanSquare;
        initialized = true;
        double envelope = Math.sqrt(envelopePower);
        // Gain only ever reduces: a target of -18 dBFS (about 0.126) against an envelope of 0.25
        // wants about 0.50, floored at 0.01.
        wanted = envelope <= targetRms || targetRms <= 0 ? 1D : Math.max(0.01D, Math.min(1D, targetRms / envelope));
        attack = 1D - Math.exp(-1D / (0.020D * sampleRate));
        release = 1D - Math.exp(-1D / (1.5D * sampleRate));
    }

    /**
     * Falling gain uses the 20 ms attack and rising gain the slower 1.5 s release.
     */
    void step() { gain += (wanted - gain) * (wanted < gain ? attack : release); }
    short scale(short sample) {
        long value = Math.round(sample * Math.max(0D, Math.min(1D, gain)));
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
    }
    double gain() { return gain; }

    static float fadeIn(long elapsedMs, long durationMs) {
        if (durationMs <= 0) return 1f;
        return (float) Math.max(0D, Math.min(1D, elapsedMs / (double) durationMs));
    }
}
