// Stand-in for androidx.media3 (not served here): the default audio output, with the sink hook the
// app overrides to install its own processors.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

public class DefaultRenderersFactory implements RenderersFactory {
    private final Context context;

    public DefaultRenderersFactory(Context context) { this.context = context; }

    @Override
    public final AudioSink createAudioSink() {
        return buildAudioSink(context, false, false);
    }

    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
            boolean enableAudioTrackPlaybackParams) {
        return new DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .build();
    }
}
