/*
 * Resets and refreshes the activity's track info state, fills in the item's title and description,
 * and opens dialog 2 after dialog 3 is removed.
 */
package id.pritafen.lagubugisoffline;

/**
 * Shows the track info dialog with only the item's title and description.
 *
 */
final class Audio445141ResetRunnable implements Runnable {
    final Audio445141 owner;
    final AudioItem item;

    Audio445141ResetRunnable(Audio445141 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio445141.resetTrackInfo(owner);
        Audio445141.refreshList(owner);
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings so that values from an
        // earlier item do not carry over.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio445141.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
