package id.pritafen.lagubugisoffline;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year of a track file; a field is null when the file does not have it.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /**
     * Values are read at once. The caller sets the data source before and releases the retriever
     * after.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
