// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.IStatistics;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Thread-safe counters. They count nothing until {@link #enable()} is called.
 */
public class Statistics implements IStatistics {
    private final Object owner;
    private volatile boolean enabled;
    /** context -> key -> name -> value */
    private final Map<String, Map<Object, Map<String, Long>>> values = new HashMap<String, Map<Object, Map<String, Long>>>();

    /**
     * @param owner what the statistics are about; may be null
     */
    public Statistics(Object owner) {
        this.owner = owner;
    }

    public void enable() {
        enabled = true;
    }

    /** Adds the amount to the named counter of the key in the context, if enabled. */
    public synchronized void incStatisticValue(String context, Object key, String name, long amount) {
        if (!enabled) {
            return;
        }
        Map<Object, Map<String, Long>> keys = values.get(context);
        if (keys == null) {
            keys = new LinkedHashMap<Object, Map<String, Long>>();
            values.put(context, keys);
        }
        Map<String, Long> names = keys.get(key);
        if (names == null) {
            names = new HashMap<String, Long>();
            keys.put(key, names);
        }
        Long old = names.get(name);
        names.put(name, Long.valueOf((old == null ? 0L : old.longValue()) + amount));
    }

    public synchronized long getStatisticValue(String context, Object key, String name) {
        Map<Object, Map<String, Long>> keys = values.get(context);
        Map<String, Long> names = keys == null ? null : keys.get(key);
        Long value = names == null ? null : names.get(name);
        return value == null ? 0L : value.longValue();
    }

    public synchronized Set<Object> getStatisticKeys(String context) {
        Map<Object, Map<String, Long>> keys = values.get(context);
        return keys == null ? new LinkedHashSet<Object>() : new LinkedHashSet<Object>(keys.keySet());
    }

    @Override
    public String toString() {
        return "Statistics(" + owner + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
