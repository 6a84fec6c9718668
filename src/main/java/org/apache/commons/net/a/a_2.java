package org.apache.commons.net.a;

import java.io.Serializable;
import java.util.EventListener;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class a_2
implements Serializable, Iterable<EventListener> {
    /**
     * Copy-on-write list: iteration works on a snapshot, so adding a listener mid-iteration never
     * throws ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<EventListener> a = new CopyOnWriteArrayList<>();

    public void a(EventListener listener) {
        this.a.add(listener);
    }

    public int a() {
        return this.a.size();
    }

    @Override
    public Iterator<EventListener> iterator() {
        return this.a.iterator();
    }
}
