package com.ibm.jtc.orb.map;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Factories of the maps that caches are built on.
 */
public enum MapFactories
{
    /** Thread-safe maps whose keys are weakly held. */
    CONCURRENT_WEAK;

    Map create(int initialCapacity, int concurrencyLevel) {
        return Collections.synchronizedMap(new WeakHashMap(initialCapacity));
    }
}
