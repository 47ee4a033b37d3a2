/*
 * Plays a metronome click as 16-bit PCM that it synthesizes and streams through an AudioTrack, and
 * reports beats, errors and completion to one listener on the main thread. start takes audio focus
 * and then launches a daemon render thread that writes the clicks frame by frame. Meanwhile
 * visualTick polls the playback head every 16 ms and turns played frames into beat indexes. Every
 * stop bumps a generation counter, which tells stale threads, posted runnables and focus callbacks
 * to give up, and outputLock guards the handover of the track between threads. A positive repeat
 * renders a fixed number of bars and then calls onComplete; zero runs until stopped.
 */
package com.prilevik.worship;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class MetronomeEngine {
    /**
     * All callbacks arrive on the main thread: onBeat from visualTick, onError and onComplete from
     * posted runnables, or onError directly from start when focus is refused.
     */
    interface Listener { void onBeat(long beatIndex); void onError(String message); void onComplete(); }
    private static String tr(String text) { return I18n.t("MetronomeEngine", text); }
    private final AudioManager audio; private final Handler main = new Handler(Looper.getMainLooper());
    private final Object outputLock = new Object();
    /**
     * These are read on both the main and render threads, hence volatile; running gates
     * visualTick.
     */
    private volatile boolean running; private volatile int generation; private volatile AudioTrack output;
    private AudioFocusRequest focusRequest; private AudioManager.OnAudioFocusChangeListener focusListener;
    private Listener listener; private RhythmSettings settings; private long lastBeat = -1;
    private final Runnable visualTick = new Runnable() { @Override public void run() {
        if (!running) return; AudioTrack track = output;
        if (track != null) { try {
            // The head position is an int that can wrap, so masking reads it as an unsigned 32-bit
            // count.
            long frame = track.getPlaybackHeadPosition() & 0xffffffffL;
            if (frame > 0) {
                // At 48 kHz a minute is 2,880,000 frames, so at 120 BPM frame 24,000 gives
                // floor(24,000.5 × 120 / 2,880,000) = 1, the second beat.
                long beat = (long) Math.floor((frame + 0.5d) * settings.bpm / 2880000d);
                // Fires only when the beat changes, so polling every 16 ms does not repeat
                // callbacks.
                if (beat != lastBeat) { lastBeat = beat; if (listener != null) listener.onBeat(beat); }
            }
        } catch (IllegalStateException ignored) { } }
        if (running) main.postDelayed(this, 16L);
    }};

    MetronomeEngine(Context context) {
        audio = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    boolean isRunning() { return running; }

    void start(RhythmSettings config, int repeat, Listener callback) {
        // stop runs first to retire the previous run's generation, and current is captured after
        // that bump, so it identifies this run everywhere.
        stop(); settings = config; listener = callback; lastBeat = -1; final int current = generation;
        // The focus listener must exist before requestFocus registers it. Any change other than a
        // full gain, including transient loss or ducking, ends the run with an error.
        focusListener = change -> main.post(() -> {
            if (current == generation && running && change != AudioManager.AUDIOFOCUS_GAIN) fail(current, tr("音频已被其他应用使用，节拍已停止"));
        });
        int requestResult = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        // A thrown exception counts as a refusal.
        try { requestResult = requestFocus(repeat > 0); } catch (RuntimeException ignored) { }
        if (requestResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // On refusal the listener is cleared so nothing from this run fires later, and the
            // error is delivered synchronously.
            abandonFocus(); listener = null;
            callback.onError(tr("暂时无法使用音频，请稍后重试")); return;
        }
        // running is set before posting so the first visualTick proceeds.
        running = true; main.post(visualTick);
        Thread thread = new Thread(() -> render(current, config, repeat), "praise-rhythm"); thread.setDaemon(true); thread.start();
    }

    void stop() {
        // The bumped generation makes the old render loop, any posted completion and old focus
        // callbacks all see a mismatch and quit. The render thread still releases the track
        // itself.
        generation++; running = false; listener = null; main.removeCallbacks(visualTick);
        // Pausing under the lock silences output at once, without racing the render thread's
        // release.
        synchronized (outputLock) { AudioTrack track = output; if (track != null) { try { track.pause(); track.flush(); } catch (IllegalStateException ignored) { } } }
        abandonFocus();
    }

    private void render(int current, RhythmSettings config, int repeat) {
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO); }
        catch (SecurityException ignored) { }
        AudioTrack track = null; boolean complete = false; String error = null;
        try {
            // 48kHz 单声道 16 位 PCM 流式输出。
            final int sampleRate = 48000, channels = AudioFormat.CHANNEL_OUT_MONO;
            int min = AudioTrack.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) throw new IllegalStateException("Unsupported output");
            // The buffer is at least 8192 bytes even when the device minimum is smaller.
            int size = Math.max(min, 8192);
            track = new AudioTrack.Builder().setAudioAttributes(attributes()).setAudioFormat(new AudioFormat.Builder()
                .setSampleRate(sampleRate).setChannelMask(channels).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(size).build();
            if (track.getState() != AudioTrack.STATE_INITIALIZED) throw new IllegalStateException("Uninitialized output");
            // If stop ran while the track was being built, it is never published, and finally
            // releases it.
            synchronized (outputLock) { if (current != generation) return; output = track; }
            // For example, repeat 2 with 4 beats per bar ends at the frame where beat 8 starts.
            // Endless mode uses Long.MAX_VALUE, so only stop ends the loop.
            long totalFrames = repeat > 0 ? RhythmPattern.frameAtBeat(config.bpm, (long) repeat * config.beatsPerBar) : Long.MAX_VALUE;
            // beatFrame starts past the 1440-frame click length, so nothing sounds before the
            // first beat.
            short[] buffer = new short[2048]; long written = 0, nextFrame = 0, beat = -1; int beatFrame = 10_000;
            boolean started = false; double note = 1000d, gain = .32d;
            // The wall-time limit is the audio length plus 8 seconds. Endless mode uses half of
            // Long.MAX_VALUE so that adding elapsedRealtime cannot overflow.
            long renderDeadline = SystemClock.elapsedRealtime() + (repeat > 0 ? totalFrames * 1000L / sampleRate + 8000L : Long.MAX_VALUE / 2);
            while (current == generation && written < totalFrames) {
                // The last chunk is trimmed so that exactly totalFrames samples are written.
                int chunk = (int) Math.min(buffer.length, totalFrames - written);
                for (int i = 0; i < chunk; i++, written++) {
                    if (written >= nextFrame) {
                        beat++; boolean accent = RhythmPattern.accented(beat, config.beatsPerBar, config.accent); beatFrame = 0;
                        // 下一拍的起始帧按绝对拍位计算。
                        note = accent ? 1600d : 1000d; gain = accent ? .62d : .32d;
                        // Beat starts come from absolute beat positions, not from accumulated
                        // intervals, so rounding never drifts over a long run.
                        nextFrame = RhythmPattern.frameAtBeat(config.bpm, beat + 1);
                    }
                    double value = 0;
                    // Each click lasts 1440 frames: a sine at the note frequency with an 18-frame
                    // linear attack and an exponential decay with a 230-frame time constant,
                    // scaled by gain. The rest of the beat is silence.
                    if (beatFrame < 1440) {
                        double attack = Math.min(1d, beatFrame / 18d);
                        value = Math.sin(2 * Math.PI * note * beatFrame / sampleRate) * Math.exp(-beatFrame / 230d) * attack * gain;
                    }
                    buffer[i] = (short) Math.round(value * Short.MAX_VALUE); beatFrame++;
                }
                int offset = 0;
                while (offset < chunk && current == generation) {
                    // The return value counts shorts, so offset advances in samples, and a partial
                    // write loops for the rest.
                    int samplesWritten = track.write(buffer, offset, chunk - offset, AudioTrack.WRITE_BLOCKING);
                    // A non-positive return is an error only while the run is current; after stop
                    // it just ends the loop.
                    if (samplesWritten <= 0) { if (current == generation) throw new IllegalStateException("Audio write failed"); break; }
                    offset += samplesWritten;
                    if (!started) {
                        // 首次写入数据后才开始播放。
                        synchronized (outputLock) { if (current != generation) break; track.play(); }
                        started = true;
                    }
                }
            }
            if (repeat > 0) {
                // Waits until the last frame has actually played before reporting completion; the
                // deadline turns a stuck head into an error.
                while (current == generation && (track.getPlaybackHeadPosition() & 0xffffffffL) < totalFrames) {
                    if (SystemClock.elapsedRealtime() > renderDeadline) throw new IllegalStateException("Audio output stalled");
                    Thread.sleep(5);
                }
                // complete stays false if stop came during the wait.
                complete = current == generation;
            }
        } catch (RuntimeException ignored) {
            error = tr("无法播放节拍，请检查手机媒体音量或音频输出");
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt(); error = tr("节拍已停止，请重新开始");
        } finally {
            // output is cleared only if it still points at this track, and the track is released
            // here on every path.
            synchronized (outputLock) { if (output == track) output = null; if (track != null) { try { track.pause(); track.flush(); } catch (IllegalStateException ignored) { } try { track.release(); } catch (RuntimeException ignored) { } } }
        }
        if (current == generation) {
            boolean done = complete; String message = error;
            // The main thread checks the generation again because stop may run between posting and
            // execution. Completion captures the listener before stop clears it.
            main.post(() -> { if (current == generation) { if (done) { Listener finished = listener; stop(); if (finished != null) finished.onComplete(); } else if (message != null) fail(current, message); } });
        }
    }

    /**
     * The listener is taken before stop, which nulls it.
     */
    private void fail(int current, String message) { if (current != generation) return; Listener failed = listener; stop(); if (failed != null) failed.onError(message); }

    private int requestFocus(boolean temporary) {
        if (audio == null) return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        // Finite runs take transient focus; endless runs take permanent focus.
        int hint = temporary ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN;
        if (Build.VERSION.SDK_INT >= 26) {
            // Changes arrive on the main handler, and setWillPauseWhenDucked sends ducking to the
            // listener, which then stops the run.
            focusRequest = new AudioFocusRequest.Builder(hint).setAudioAttributes(attributes()).setOnAudioFocusChangeListener(focusListener, main).setWillPauseWhenDucked(true).build();
            return audio.requestAudioFocus(focusRequest);
        }
        // Before API 26 the listener-based call is used, so abandonFocus passes the same listener
        // back.
        return audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, hint);
    }

    private void abandonFocus() {
        if (audio == null || focusListener == null) return;
        if (Build.VERSION.SDK_INT >= 26 && focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
        else audio.abandonAudioFocus(focusListener);
        // Both are cleared so that a repeated abandon does nothing.
        focusRequest = null; focusListener = null;
    }

    private static AudioAttributes attributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    }
}
