/*
 * Static switches that any code may read or set; both start false.
 */
package rs.lib;

/**
 * App-wide flags: logEnabled turns logging on, debugInfoVisible shows the debug panel.
 */
public class Flags {
    public static boolean logEnabled = false;
    public static boolean debugInfoVisible = false;
}
