package com.prilevik.worship;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Host part: the audio output, which Robolectric does not play (its writes of 16-bit samples
 * return 0). Takes the samples into a 4096-frame buffer and plays them out at the track's rate on
 * the host clock, which stops while the track is paused; a blocking write waits for room.
 * Registered in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {
    private static final int BUFFER_FRAMES = 4096;
    @RealObject private AudioTrack track;
    private volatile long written;
    private volatile long startedAt = -1;
    private long pausedAt = -1, playedBefore;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        while (blocking && startedAt >= 0 && played() < written && written + size - played() > BUFFER_FRAMES) {
            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) return 0;
            try { Thread.sleep(1); } catch (InterruptedException e) { return 0; }
        }
        written += size;
        return size;
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        synchronized (this) { playedBefore = played(); startedAt = SystemClock.uptimeMillis(); pausedAt = -1; }
    }

    @Implementation
    protected synchronized void native_pause() { if (pausedAt < 0) pausedAt = SystemClock.uptimeMillis(); }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() { return (int) played(); }

    private synchronized long played() {
        long until = pausedAt < 0 ? SystemClock.uptimeMillis() : pausedAt;
        return startedAt < 0 ? 0 : Math.min(written, playedBefore + (until - startedAt) * track.getSampleRate() / 1000);
    }
}
