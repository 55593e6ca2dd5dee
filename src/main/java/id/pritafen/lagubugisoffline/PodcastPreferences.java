package id.pritafen.lagubugisoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
public class PodcastPreferences {

    /** The player type saved by name in the default preferences, STREAM when none is saved. */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the saved name matches no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
