/*
 * Reads the metadata of one asset file into a TrackInfo through a MediaMetadataRetriever, or
 * returns failure with the exception's text; the retriever and descriptor are freed either way.
 */
package id.pritafen.lagubugisoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the {@link TrackInfo} of an asset file; the descriptor is closed when done.
 */
public class AssetTrackInfoLoader extends ProgressUpdater<AssetFileDescriptor> {

    public AssetTrackInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length keep reading to this asset's slice of the descriptor's file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return failure(e.toString());
        } finally {
            // Runs after success or failure; a failing close is only printed, and the result
            // stands.
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
