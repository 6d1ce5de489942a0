package com.ibm.jtc.orb.map;

import java.util.Map;

/**
 * Thread-safe cache: get returns the key's FutureEntry, created once.
 */
public class ConcurrentCache implements Cache
{
    private final Map map;

    ConcurrentCache(Map map) {
        this.map = map;
    }

    public Object get(Object key) {
        return map.computeIfAbsent(key, k -> new FutureEntry());
    }
}
