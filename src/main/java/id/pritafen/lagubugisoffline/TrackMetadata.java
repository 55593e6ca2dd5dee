package id.pritafen.lagubugisoffline;

/**
 * A SHOUTcast stream's status, listener counts, bitrate and current song title.
 */
public class TrackMetadata {

    /**
     * The one "no stream info" instance; callers compare it by identity.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * Non-zero when the stream source is connected.
     */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    /**
     * Argument order follows the fields of the 7.html body: current, status, peak, max, unique,
     * bitrate, title.
     */
    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * Always the same instance, so == against it tells "no info" apart from a real reading of
     * zeros and "".
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now playing, "" when the server gives none.
     */
    public String getStreamTitle() {
        return streamTitle;
    }
}
