/*
 * Static helpers that construct an AudioFocusRequest.Builder for a given focus gain and a
 * MediaRecorder bound to a context; the two no-argument methods do nothing.
 */
package com.prilevik.worship;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.MediaRecorder;

public final class I18n$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    public static /* synthetic */ MediaRecorder m(Context context) {
        return new MediaRecorder(context);
    }

    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m$1() {
    }
}
