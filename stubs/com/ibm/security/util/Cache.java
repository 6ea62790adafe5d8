// Stand-in for the platform's memory cache, which is not here: soft values, least-recently-used
// eviction past the capacity (0 = no limit), entries gone after the timeout (0 = never).
package com.ibm.security.util;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Cache {

    public interface CacheVisitor {
        void visit(Map<Object, Object> map);
    }

    private static final class Entry {
        final SoftReference<Object> value;
        final long putTime;

        Entry(Object value) {
            this.value = new SoftReference<Object>(value);
            this.putTime = System.currentTimeMillis();
        }
    }

    // in access order: the first entry is the least recently used
    private final LinkedHashMap<Object, Entry> entries = new LinkedHashMap<Object, Entry>(16, 0.75f, true);

    private int capacity;

    private long timeoutMillis;

    private Cache(int capacity, int timeoutSeconds) {
        this.capacity = capacity;
        this.timeoutMillis = timeoutSeconds * 1000L;
    }

    public static Cache newSoftMemoryCache(int capacity, int timeoutSeconds) {
        return new Cache(capacity, timeoutSeconds);
    }

    public synchronized Object get(Object key) {
        Entry entry = entries.get(key);
        Object value = entry == null ? null : live(entry);
        if (entry != null && value == null) {
            entries.remove(key);
        }
        return value;
    }

    public synchronized void put(Object key, Object value) {
        entries.put(key, new Entry(value));
        trim();
    }

    public synchronized void remove(Object key) {
        entries.remove(key);
    }

    public synchronized void setCapacity(int capacity) {
        this.capacity = capacity;
        trim();
    }

    public synchronized void setTimeout(int timeoutSeconds) {
        this.timeoutMillis = timeoutSeconds * 1000L;
    }

    // Hands the visitor a copy of the live entries, so that it may change the cache while it visits.
    public void accept(CacheVisitor visitor) {
        Map<Object, Object> copy = new HashMap<Object, Object>();
        synchronized (this) {
            for (Iterator<Map.Entry<Object, Entry>> i = entries.entrySet().iterator(); i.hasNext();) {
                Map.Entry<Object, Entry> e = i.next();
                Object value = live(e.getValue());
                if (value == null) {
                    i.remove();
                } else {
                    copy.put(e.getKey(), value);
                }
            }
        }
        visitor.visit(copy);
    }

    // The value, or null once it has been collected or has timed out.
    private Object live(Entry entry) {
        if (timeoutMillis > 0 && System.currentTimeMillis() - entry.putTime >= timeoutMillis) {
            return null;
        }
        return entry.value.get();
    }

    private void trim() {
        while (capacity > 0 && entries.size() > capacity) {
            entries.remove(entries.keySet().iterator().next());
        }
    }
}
