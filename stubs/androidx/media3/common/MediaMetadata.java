// Stand-in for androidx.media3 (not served here): display metadata of a media item, compared by
// value (extras included) and carried through a Bundle.
package androidx.media3.common;

import android.net.Uri;
import android.os.Bundle;

import java.util.Objects;

public final class MediaMetadata {
    public static final MediaMetadata EMPTY = new Builder().build();

    public static final int MEDIA_TYPE_MUSIC = 1;
    public static final int MEDIA_TYPE_FOLDER_MIXED = 2;

    public final CharSequence title;
    public final CharSequence artist;
    public final CharSequence albumTitle;
    public final CharSequence subtitle;
    public final Uri artworkUri;
    public final Boolean isBrowsable;
    public final Boolean isPlayable;
    public final Integer mediaType;
    public final Bundle extras;

    private MediaMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        albumTitle = builder.albumTitle;
        subtitle = builder.subtitle;
        artworkUri = builder.artworkUri;
        isBrowsable = builder.isBrowsable;
        isPlayable = builder.isPlayable;
        mediaType = builder.mediaType;
        extras = builder.extras;
    }

    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        private CharSequence title;
        private CharSequence artist;
        private CharSequence albumTitle;
        private CharSequence subtitle;
        private Uri artworkUri;
        private Boolean isBrowsable;
        private Boolean isPlayable;
        private Integer mediaType;
        private Bundle extras;

        public Builder() {}

        private Builder(MediaMetadata metadata) {
            title = metadata.title;
            artist = metadata.artist;
            albumTitle = metadata.albumTitle;
            subtitle = metadata.subtitle;
            artworkUri = metadata.artworkUri;
            isBrowsable = metadata.isBrowsable;
            isPlayable = metadata.isPlayable;
            mediaType = metadata.mediaType;
            extras = metadata.extras;
        }

        public Builder setTitle(CharSequence title) { this.title = title; return this; }
        public Builder setArtist(CharSequence artist) { this.artist = artist; return this; }
        public Builder setAlbumTitle(CharSequence albumTitle) { this.albumTitle = albumTitle; return this; }
        public Builder setSubtitle(CharSequence subtitle) { this.subtitle = subtitle; return this; }
        public Builder setArtworkUri(Uri artworkUri) { this.artworkUri = artworkUri; return this; }
        public Builder setIsBrowsable(Boolean isBrowsable) { this.isBrowsable = isBrowsable; return this; }
        public Builder setIsPlayable(Boolean isPlayable) { this.isPlayable = isPlayable; return this; }
        public Builder setMediaType(Integer mediaType) { this.mediaType = mediaType; return this; }
        public Builder setExtras(Bundle extras) { this.extras = extras; return this; }
        public MediaMetadata build() { return new MediaMetadata(this); }
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putCharSequence("title", title);
        bundle.putCharSequence("artist", artist);
        bundle.putCharSequence("albumTitle", albumTitle);
        bundle.putCharSequence("subtitle", subtitle);
        if (artworkUri != null) bundle.putString("artworkUri", artworkUri.toString());
        if (isBrowsable != null) bundle.putBoolean("isBrowsable", isBrowsable);
        if (isPlayable != null) bundle.putBoolean("isPlayable", isPlayable);
        if (mediaType != null) bundle.putInt("mediaType", mediaType);
        if (extras != null) bundle.putBundle("extras", new Bundle(extras));
        return bundle;
    }

    static MediaMetadata fromBundle(Bundle bundle) {
        Builder builder = new Builder()
                .setTitle(bundle.getCharSequence("title"))
                .setArtist(bundle.getCharSequence("artist"))
                .setAlbumTitle(bundle.getCharSequence("albumTitle"))
                .setSubtitle(bundle.getCharSequence("subtitle"))
                .setExtras(bundle.getBundle("extras"));
        String artwork = bundle.getString("artworkUri");
        if (artwork != null) builder.setArtworkUri(Uri.parse(artwork));
        if (bundle.containsKey("isBrowsable")) builder.setIsBrowsable(bundle.getBoolean("isBrowsable"));
        if (bundle.containsKey("isPlayable")) builder.setIsPlayable(bundle.getBoolean("isPlayable"));
        if (bundle.containsKey("mediaType")) builder.setMediaType(bundle.getInt("mediaType"));
        return builder.build();
    }

    /**
     * media3 leaves extras out of equals and hashCode; this stub compares extras key by key
     * through sameBundle, though its hashCode still skips them.
     */
    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MediaMetadata)) return false;
        MediaMetadata that = (MediaMetadata) other;
        return text(title, that.title) && text(artist, that.artist)
                && text(albumTitle, that.albumTitle) && text(subtitle, that.subtitle)
                && Objects.equals(artworkUri, that.artworkUri)
                && Objects.equals(isBrowsable, that.isBrowsable)
                && Objects.equals(isPlayable, that.isPlayable)
                && Objects.equals(mediaType, that.mediaType)
                && sameBundle(extras, that.extras);
    }

    @Override public int hashCode() {
        return Objects.hash(Objects.toString(title, null), Objects.toString(artist, null),
                Objects.toString(albumTitle, null), artworkUri, mediaType);
    }

    private static boolean text(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    @SuppressWarnings("deprecation")
    static boolean sameBundle(Bundle a, Bundle b) {
        if (a == null || b == null) return a == b;
        if (!a.keySet().equals(b.keySet())) return false;
        for (String key : a.keySet()) {
            Object x = a.get(key), y = b.get(key);
            if (x instanceof Bundle && y instanceof Bundle) {
                if (!sameBundle((Bundle) x, (Bundle) y)) return false;
            } else if (!Objects.deepEquals(x, y)) return false;
        }
        return true;
    }
}
