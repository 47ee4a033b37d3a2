// Stand-in for androidx.media3 (not served here): constants the app's player code reads.
package androidx.media3.common;

public final class C {
    public static final int INDEX_UNSET = -1;
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final long LENGTH_UNSET = -1;

    public static final int ENCODING_INVALID = 0;
    public static final int ENCODING_PCM_16BIT = 2;

    public static final int USAGE_MEDIA = 1;
    public static final int AUDIO_CONTENT_TYPE_MUSIC = 2;
    public static final int WAKE_MODE_LOCAL = 1;

    private C() {}
}
