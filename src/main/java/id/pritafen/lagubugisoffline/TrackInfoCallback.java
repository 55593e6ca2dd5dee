package id.pritafen.lagubugisoffline;

/**
 * Receives the {@link TrackInfo} of a file loader, or null when the loader failed or gave
 * something else.
 */
public interface TrackInfoCallback extends ProgressUpdater.Callback {
    void onTrackInfo(TrackInfo trackInfo);

    @Override
    default void onProgress(int progress) {
    }

    @Override
    default void onError(String message) {
        // The message is dropped, so a failure looks the same as no track info.
        onTrackInfo(null);
    }

    @Override
    default void onResult(Object result) {
        onTrackInfo(result instanceof TrackInfo ? (TrackInfo) result : null);
    }
}
