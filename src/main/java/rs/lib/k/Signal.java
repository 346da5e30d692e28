/*
 * Keeps listeners in a copy-on-write list, so dispatch walks a snapshot, and keeps a set that
 * marks which of them are dropped after one dispatch.
 */
package rs.lib.k;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Signal: dispatch(Event) calls every listener in the order they were added. Listeners added with
 * addOnce hear the next dispatch only. A listener may remove itself while being called.
 */
public class Signal {
    private final List<EventListener> myListeners = new CopyOnWriteArrayList<>();
    private final Set<EventListener> myOnce = ConcurrentHashMap.newKeySet();

    public void dispatch(Event event) {
        for (EventListener listener : myListeners) {
            // The once-listener is dropped before it runs, so it can add itself again for the next
            // dispatch; listeners added during this loop also wait until then.
            if (myOnce.remove(listener)) {
                myListeners.remove(listener);
            }
            listener.onEvent(event);
        }
    }

    public void add(EventListener listener) {
        myListeners.add(listener);
    }

    public void addOnce(EventListener listener) {
        myOnce.add(listener);
        myListeners.add(listener);
    }

    public void remove(EventListener listener) {
        myListeners.remove(listener);
        myOnce.remove(listener);
    }

    public void removeAll() {
        myListeners.clear();
        myOnce.clear();
    }
}
