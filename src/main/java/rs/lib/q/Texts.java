/*
 * Returns the key unchanged, so get("Play") gives "Play".
 */
package rs.lib.q;

/**
 * Texts of the current language by their English key; this library ships English only.
 */
public class Texts {
    public static String get(String key) {
        return key;
    }
}
