// Stand-in for androidx.media3 (not served here): a step of the PCM processing chain inside an
// audio sink.
package androidx.media3.common.audio;

import androidx.media3.common.C;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public interface AudioProcessor {
    ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    /** Returns the output format for this input, or throws when the input can't be handled. */
    AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException;
    void queueInput(ByteBuffer inputBuffer);
    /** The processed data, once; empty when nothing is pending. */
    ByteBuffer getOutput();
    void flush();
    void reset();

    final class AudioFormat {
        public static final AudioFormat NOT_SET = new AudioFormat(0, 0, C.ENCODING_INVALID);

        public final int sampleRate;
        public final int channelCount;
        public final int encoding;

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
        }
    }

    final class UnhandledAudioFormatException extends Exception {
        public UnhandledAudioFormatException(AudioFormat inputAudioFormat) {
            super("Unhandled input format: " + inputAudioFormat.sampleRate + " Hz, "
                    + inputAudioFormat.channelCount + " channels, encoding " + inputAudioFormat.encoding);
        }
    }
}
