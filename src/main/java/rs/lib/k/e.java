package rs.lib.k;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Signal: a(b) dispatches to every listener in the order they were added. Listeners added with
 * b(d) hear the next dispatch only. A listener may remove itself while being called.
 */
public class e {
    private final List<d> myListeners = new CopyOnWriteArrayList<>();
    private final Set<d> myOnce = ConcurrentHashMap.newKeySet();

    public void a(b event) {
        for (d listener : myListeners) {
            if (myOnce.remove(listener)) {
                myListeners.remove(listener);
            }
            listener.onEvent(event);
        }
    }

    public void a(d listener) {
        myListeners.add(listener);
    }

    public void b(d listener) {
        myOnce.add(listener);
        myListeners.add(listener);
    }

    public void c(d listener) {
        myListeners.remove(listener);
        myOnce.remove(listener);
    }

    public void a() {
        myListeners.clear();
        myOnce.clear();
    }
}
