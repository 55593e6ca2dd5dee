package id.pritafen.lagubugisoffline;

/**
 * How the player plays audio.
 */
public enum PlayerType {
    /**
     * The only constant, so valueOf accepts no other name.
     */
    STREAM
}
