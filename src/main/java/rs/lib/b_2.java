package rs.lib;

/**
 * App-wide flags: a turns logging on, b shows the debug panel.
 */
public class b_2 {
    public static boolean a = false;
    public static boolean b = false;
}
