package rs.lib.q;

/**
 * Texts of the current language by their English key; this library ships English only.
 */
public class a_2 {
    public static String a(String key) {
        return key;
    }
}
