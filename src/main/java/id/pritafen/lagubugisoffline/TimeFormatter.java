package id.pritafen.lagubugisoffline;

/**
 * Formats track times.
 */
public class TimeFormatter {

    /** Milliseconds as "m:ss", e.g. 65000 gives "1:05"; minutes keep counting past an hour. */
    static String formatTime(int ms) {
        // Truncates rather than rounds: 65999 ms also gives "1:05".
        int seconds = ms / 1000;
        int secs = seconds % 60;
        return (seconds / 60) + (secs < 10 ? ":0" : ":") + secs;
    }
}
