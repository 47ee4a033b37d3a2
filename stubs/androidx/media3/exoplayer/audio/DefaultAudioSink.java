// Stand-in for androidx.media3 (not served here): the audio sink and the PCM processors it is
// given. No audio track is written (no sound here).
package androidx.media3.exoplayer.audio;

import android.content.Context;

import androidx.media3.common.audio.AudioProcessor;

/**
 * Keeps the processors and flags but writes no audio, so reset only resets the processors, whereas
 * the Media3 sink also flushes and releases its AudioTrack.
 */
public final class DefaultAudioSink implements AudioSink {
    private final AudioProcessor[] audioProcessors;
    private final boolean enableFloatOutput;
    private final boolean enableAudioTrackPlaybackParams;

    private DefaultAudioSink(Builder builder) {
        audioProcessors = builder.audioProcessors.clone();
        enableFloatOutput = builder.enableFloatOutput;
        enableAudioTrackPlaybackParams = builder.enableAudioTrackPlaybackParams;
    }

    @Override
    public void reset() {
        for (AudioProcessor processor : audioProcessors) processor.reset();
    }

    public static final class Builder {
        private AudioProcessor[] audioProcessors = new AudioProcessor[0];
        private boolean enableFloatOutput;
        private boolean enableAudioTrackPlaybackParams;

        public Builder(Context context) {}

        public Builder setEnableFloatOutput(boolean enableFloatOutput) { this.enableFloatOutput = enableFloatOutput; return this; }
        public Builder setEnableAudioTrackPlaybackParams(boolean enable) { enableAudioTrackPlaybackParams = enable; return this; }
        public Builder setAudioProcessors(AudioProcessor[] audioProcessors) { this.audioProcessors = audioProcessors; return this; }
        public DefaultAudioSink build() { return new DefaultAudioSink(this); }
    }
}
