package com.prilevik.worship;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Host part: the microphone, which Robolectric's recorder leaves without a file. A stopped
 * recording leaves what it captured in its output file: a header line with the encoder's bit rate,
 * then silence at that rate for the time from start to stop. lengthMs reads that time back for
 * HostMediaPlayer. Registered in robolectric.properties.
 */
@Implements(MediaRecorder.class)
public class HostMediaRecorder extends ShadowMediaRecorder {
    private static final String HEADER = "host recording, bits per second: ";
    private long startedAt = -1;

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.elapsedRealtime();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        int bitRate = getAudioEncodingBitRate();
        long bytes = (SystemClock.elapsedRealtime() - startedAt) * bitRate / 8000;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(getOutputPath()))) {
            out.write((HEADER + bitRate + "\n").getBytes(StandardCharsets.US_ASCII));
            for (long i = 0; i < bytes; i++) out.write(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The recorded time of a file this microphone wrote, or -1 for any other file. */
    static long lengthMs(File file) {
        byte[] header = HEADER.getBytes(StandardCharsets.US_ASCII);
        try (InputStream in = new FileInputStream(file)) {
            byte[] start = in.readNBytes(header.length + 12);
            String text = new String(start, StandardCharsets.US_ASCII);
            int end = text.indexOf('\n');
            if (!text.startsWith(HEADER) || end < 0) return -1;
            long bitRate = Long.parseLong(text.substring(header.length, end));
            return (file.length() - end - 1) * 8000 / bitRate;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }
}
