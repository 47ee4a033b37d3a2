// Stand-in for androidx.media3 (not served here): the bookkeeping shared by audio processors
// (input format, one output buffer in native byte order); subclasses override the on... hooks and
// queueInput.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseAudioProcessor implements AudioProcessor {
    protected AudioFormat inputAudioFormat = AudioFormat.NOT_SET;
    private ByteBuffer buffer = EMPTY_BUFFER;
    private ByteBuffer outputBuffer = EMPTY_BUFFER;

    @Override
    public final AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        AudioFormat output = onConfigure(inputAudioFormat);
        this.inputAudioFormat = inputAudioFormat;
        return output;
    }

    @Override
    public ByteBuffer getOutput() {
        ByteBuffer output = outputBuffer;
        outputBuffer = EMPTY_BUFFER;
        return output;
    }

    @Override
    public final void flush() {
        outputBuffer = EMPTY_BUFFER;
        onFlush();
    }

    @Override
    public final void reset() {
        flush();
        buffer = EMPTY_BUFFER;
        inputAudioFormat = AudioFormat.NOT_SET;
        onReset();
    }

    /** Makes a cleared buffer of at least size bytes, in native order, the pending output. */
    protected final ByteBuffer replaceOutputBuffer(int size) {
        if (buffer.capacity() < size) buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        else buffer.clear();
        outputBuffer = buffer;
        return buffer;
    }

    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        return inputAudioFormat;
    }

    protected void onFlush() {}

    protected void onReset() {}
}
