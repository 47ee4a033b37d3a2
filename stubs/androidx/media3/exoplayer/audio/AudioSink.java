// Stand-in for androidx.media3 (not served here): where decoded audio would be written.
package androidx.media3.exoplayer.audio;

public interface AudioSink {
    /** Releases what the sink holds, its processors included. */
    void reset();
}
