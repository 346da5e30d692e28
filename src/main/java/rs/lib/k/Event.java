package rs.lib.k;

/**
 * The event a signal dispatches; listeners here are called with null or a plain instance.
 */
public class Event {
}
