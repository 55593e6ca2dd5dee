package id.pritafen.lagubugisoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}: where it is played from, and what is shown and shared about it.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in the resource arrays by the strings "asset", "remote", "live"
     * and "m3u".
     */
    public enum Type {
        /** A file in the APK assets. */
        ASSET("asset"),
        /** A file on a web server, which may be downloaded to the cache. */
        REMOTE("remote"),
        /** A live stream, such as a SHOUTcast station. */
        LIVE("live"),
        /** A remote M3U playlist, replaced by its entries when the playlist is expanded. */
        PLAYLIST("m3u");

        private final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * @param typeName a track type string from the resource arrays.
         * @return the matching type.
         * @throws IllegalArgumentException when no type has that string.
         */
        static Type fromTypeName(String typeName) {
            for (Type type : values()) {
                // Exact, case-sensitive match. A null string throws "Unknown track type: null".
                if (type.typeName.equals(typeName)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + typeName);
        }
    }

    public String title;
    public String description;
    public String uri;
    public String author;
    public String artist;
    public String album;
    public String year;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return a new item with no uri, title or description.
     */
    public static AudioItem empty() {
        // Typed ASSET, so isRemote and isUrlShareable are false for it.
        return new AudioItem("", "", "", Type.ASSET);
    }

    /**
     * @return true when both are null, or both are the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers both null. When only one is null the result is false.
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * @return true when the other item plays the same uri as the same kind of track, with the
     * same title.
     */
    public boolean isSameAs(AudioItem other) {
        // Description, author, artist, album and year are not compared. Items differing only in
        // those count as the same.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * @return true for a remote file, which may be downloaded; false for live streams.
     */
    public boolean isRemote() {
        return type == Type.REMOTE;
    }

    /**
     * @return true when the uri means something outside this app and may go into a share text.
     */
    public boolean isUrlShareable() {
        // REMOTE, LIVE and PLAYLIST all count, and so does a null type.
        return type != Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // Written by enum name ("PLAYLIST"), not by type string ("m3u"). A null type stays null.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(author);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            String uri = source.readString();
            String title = source.readString();
            String description = source.readString();
            String typeName = source.readString();
            AudioItem item = new AudioItem(uri, title, description,
                    typeName != null ? Type.valueOf(typeName) : null);
            item.author = source.readString();
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
