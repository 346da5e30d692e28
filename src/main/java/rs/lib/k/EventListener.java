/*
 * Callback type that Signal.dispatch calls with the dispatched event, which may be null.
 */
package rs.lib.k;

/**
 * Listener of a signal.
 */
public interface EventListener {
    void onEvent(Event e);
}
