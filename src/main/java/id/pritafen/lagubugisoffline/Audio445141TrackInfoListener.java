package id.pritafen.lagubugisoffline;

/**
 * Receives stream track metadata for an item; remembers the returned HTML on some errors.
 *
 */
final class Audio445141TrackInfoListener implements StreamTrackInfoLoader.Listener {
    final Audio445141 owner;
    final AudioItem item;

    Audio445141TrackInfoListener(Audio445141 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        Audio445141.showTrackInfo(owner, item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the HTML; any other error is ignored and leaves
        // lastBadHtml as it was.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
