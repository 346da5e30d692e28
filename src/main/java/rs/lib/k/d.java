package rs.lib.k;

/**
 * Listener of a signal.
 */
public interface d {
    void onEvent(b e);
}
