/*
 * Callback that closes dialog 3, resets the track info, and copies the item's title and
 * description plus any received artist, album and year into the activity before showing dialog 2.
 */
package id.pritafen.lagubugisoffline;

/**
 * Fills the track info fields of the activity from the received track info and shows the dialog.
 *
 */
final class Audio445141TrackInfoCallback implements TrackInfoCallback {
    final Audio445141 owner;
    final AudioItem item;

    Audio445141TrackInfoCallback(Audio445141 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio445141.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is cleared in both branches.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio445141.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // The list is refreshed after showingTrackInfo is set, unlike the reset runnable, which
        // refreshes before assigning the fields.
        Audio445141.refreshList(owner);
        owner.showDialog(2);
    }
}
