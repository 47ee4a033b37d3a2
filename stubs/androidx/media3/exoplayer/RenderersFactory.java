// Stand-in for androidx.media3 (not served here): builds a player's audio output. The renderer
// itself is not rebuilt here (no decoding, no sound); only the audio sink it would feed is made.
package androidx.media3.exoplayer;

import androidx.media3.exoplayer.audio.AudioSink;

public interface RenderersFactory {
    AudioSink createAudioSink();
}
