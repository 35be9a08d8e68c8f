// Stand-in for Restlet's org.restlet.util.Series
// (Restlet is served by no registry): only what the ValteNor SDK calls, written from those calls.
package org.restlet.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.restlet.engine.header.Header;

/** A list of named entries (here: headers). */
public class Series<T extends Header> extends ArrayList<T> {
    private final Class<T> entryClass;

    public Series(Class<T> entryClass) {
        this.entryClass = entryClass;
    }

    /**
     * Gives the first entry with this name (case-sensitive) the value and removes the other
     * entries with that name; adds a new entry when there is none.
     */
    public synchronized T set(String name, String value) {
        T first = null;
        for (Iterator<T> it = iterator(); it.hasNext();) {
            T entry = it.next();
            if (entry.getName().equals(name)) {
                if (first == null) {
                    first = entry;
                    entry.setValue(value);
                } else {
                    it.remove();
                }
            }
        }
        if (first == null) {
            try {
                first = entryClass.getConstructor(String.class, String.class).newInstance(name, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            add(first);
        }
        return first;
    }
}
