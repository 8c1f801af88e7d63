package alteto.support;

/**
 * The game's audio state that the library reads.
 */
public class Audio {
    /** The volume, 0 to 1, that the game last resolved; the game sets it. */
    static public volatile double sLastResolvedAudioVolume = 1.0;
}
