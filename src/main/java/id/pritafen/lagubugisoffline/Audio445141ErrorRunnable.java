/*
 * Runnable that removes the owner activity's dialog 3 and then shows a long toast saying the track
 * info could not be obtained.
 */
package id.pritafen.lagubugisoffline;

import android.widget.Toast;

final class Audio445141ErrorRunnable implements Runnable {
    final Audio445141 owner;

    Audio445141ErrorRunnable(Audio445141 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
