// Stand-in for androidx.media3 (not served here): playback speed and pitch multipliers.
package androidx.media3.common;

public final class PlaybackParameters {
    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f, 1f);

    public final float speed;
    public final float pitch;

    public PlaybackParameters(float speed, float pitch) {
        if (!(speed > 0f) || !(pitch > 0f)) throw new IllegalArgumentException("speed and pitch must be positive");
        this.speed = speed;
        this.pitch = pitch;
    }

    @Override public boolean equals(Object other) {
        if (!(other instanceof PlaybackParameters)) return false;
        PlaybackParameters that = (PlaybackParameters) other;
        return speed == that.speed && pitch == that.pitch;
    }

    /**
     * The hash value differs from media3's, which starts from 17 before mixing in speed and pitch;
     * equal parameters still hash alike here.
     */
    @Override public int hashCode() { return 31 * Float.floatToIntBits(speed) + Float.floatToIntBits(pitch); }
}
