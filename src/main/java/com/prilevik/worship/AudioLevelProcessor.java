/*
 * Scales decoded 16-bit PCM inside the Media3 processing chain to bring loud passages down, and
 * passes audio through unchanged when leveling is off. Each queued block is measured for mean
 * square power. That power is handed to a shared AudioLevelState with the frame count, sample rate
 * and target from AudioSettings. The block is then rewritten sample by sample with the smoothed
 * gain.
 */
package com.prilevik.worship;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class AudioLevelProcessor extends BaseAudioProcessor {
    private final AudioSettings settings;
    private final AudioLevelState state = new AudioLevelState();

    AudioLevelProcessor(AudioSettings settings) {
        this.settings = settings;
    }

    @Override
    protected AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat inputAudioFormat)
            throws AudioProcessor.UnhandledAudioFormatException {
        // Only 16-bit PCM is accepted, and the output format equals the input because samples are
        // scaled in place.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) throw new AudioProcessor.UnhandledAudioFormatException(inputAudioFormat);
        return inputAudioFormat;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        if (!inputBuffer.hasRemaining()) return;
        int byteCount = inputBuffer.remaining();
        ByteBuffer out = replaceOutputBuffer(byteCount);
        if (!settings.leveling) {
            // Resetting while bypassed makes the envelope start fresh when leveling is switched
            // back on.
            state.reset();
            ((Buffer) out.put(inputBuffer)).flip();
            return;
        }
        inputBuffer.order(ByteOrder.nativeOrder());
        int sampleCount = byteCount / Short.BYTES;
        double sum = 0;
        // Absolute reads leave the position untouched, so the scaling loop below still starts at
        // the first sample and then consumes the input.
        for (int i = inputBuffer.position(); i < inputBuffer.limit(); i += Short.BYTES) {
            double sample = inputBuffer.getShort(i) / 32_768D;
            sum += sample * sample;
        }
        int channels = Math.max(1, inputAudioFormat.channelCount);
        int sampleRate = Math.max(1, inputAudioFormat.sampleRate);
        // sampleCount covers every channel, so frames divide it by the channel count: 4096 stereo
        // bytes give 2048 samples and 1024 frames.
        state.beginBlock(sampleCount == 0 ? 0D : sum / sampleCount, Math.max(1, sampleCount / channels), sampleRate, settings.targetRms);
        for (int i = 0; i < sampleCount; i++) {
            // Gain advances once per frame, so all channels of one frame share the same factor.
            if (i % channels == 0) state.step();
            out.putShort(state.scale(inputBuffer.getShort()));
        }
        ((Buffer) out).flip();
    }

    @Override protected void onFlush() { state.reset(); }
    @Override protected void onReset() { state.reset(); }
}
