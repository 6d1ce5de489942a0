package com.ibm.jtc.orb.map;

/**
 * Factories of caches.
 */
public enum CacheFactories
{
    /** Thread-safe caches whose values are softly held. */
    CONCURRENT_SOFT;

    public ConcurrentCache create(MapFactories maps, int initialCapacity, int concurrencyLevel) {
        return new ConcurrentCache(maps.create(initialCapacity, concurrencyLevel));
    }
}
