package id.pritafen.lagubugisoffline;

/**
 * Callback run after a merged audio cache file is deleted.
 */
final class AudioCacheDeleteCallback implements FileDeleteTask.FileDeleteCallback {

    /**
     * Holds the service and path, though onDeleted uses neither.
     */
    final AudioCacheService service;
    final String path;

    AudioCacheDeleteCallback(AudioCacheService caller, String path) {
        this.service = caller;
        this.path = path;
    }

    /**
     * The delete result is ignored; failure is never reported.
     */
    @Override
    public void onDeleted(boolean result) {
        // Nothing to do once the file is deleted.
    }

}
