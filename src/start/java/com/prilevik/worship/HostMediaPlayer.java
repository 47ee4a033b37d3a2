package com.prilevik.worship;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Host part: the media player's media info for a recording the microphone (HostMediaRecorder)
 * wrote, which Robolectric's player would refuse as unknown: its length is the time that was
 * recorded. Other sources keep Robolectric's behaviour. Registered in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {
    @Override
    @Implementation
    protected void setDataSource(String path) throws IOException {
        DataSource source = DataSource.toDataSource(path);
        long length = HostMediaRecorder.lengthMs(new File(path));
        if (getMediaInfo(source) == null && length >= 0) addMediaInfo(source, new MediaInfo((int) length, 0));
        super.setDataSource(path);
    }
}
