package alteto.support;

/**
 * Values the game hands to the library when it starts it.
 */
public class Native {
    /** The library's version string, sent to ad pages; null until the game sets it. */
    static public String ALTETO_SDK_VERSION = null;
}
