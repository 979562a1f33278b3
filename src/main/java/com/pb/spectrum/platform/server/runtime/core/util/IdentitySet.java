/*
 * Builds a Set on an IdentityHashMap, so two elements count as the same only when they are the
 * same object; equals and hashCode of the elements are never consulted.
 */
package com.pb.spectrum.platform.server.runtime.core.util;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * A set that compares its elements by reference identity instead of equals.
 * </p>
 */
public class IdentitySet<E>
    extends AbstractSet<E>
{
    private final Map<E, Boolean> map = new IdentityHashMap<E, Boolean>();

    public boolean add(E e)
    {
        // put returns the previous value, which is Boolean.TRUE for any element already present,
        // so null means the element is new.
        return map.put(e, Boolean.TRUE) == null;
    }

    public boolean remove(Object o)
    {
        return map.remove(o) != null;
    }

    public boolean contains(Object o)
    {
        return map.containsKey(o);
    }

    public Iterator<E> iterator()
    {
        return map.keySet().iterator();
    }

    public int size()
    {
        return map.size();
    }

    public void clear()
    {
        map.clear();
    }
}
