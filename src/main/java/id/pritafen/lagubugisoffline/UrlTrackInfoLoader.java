/*
 * Reads a remote track's artist, album and year with MediaMetadataRetriever off the main thread.
 * The ProgressUpdater base hands the TrackInfo to the callback, or the exception text via failure
 * when the retriever rejects the url.
 */
package id.pritafen.lagubugisoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the {@link TrackInfo} of a file on a web server.
 */
public class UrlTrackInfoLoader extends ProgressUpdater<String> {

    public UrlTrackInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return failure(e.toString());
        } finally {
            try {
                // Runs on success and failure alike, freeing the retriever.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
