package com.ibm.jtc.orb.map;

import java.lang.ref.SoftReference;

/**
 * A cache whose entries are created once per key and filled later.
 */
public interface Cache
{
    /** Returns the entry of the given key. */
    Object get(Object key);

    /** An entry whose value is set once it is known; the value is softly held. */
    class FutureEntry
    {
        private SoftReference value;

        /** Returns the value, or null when none was set or it was collected. */
        public synchronized Object get() {
            return value == null ? null : value.get();
        }

        /** Sets the value and returns it. */
        public synchronized Object get(Object v) {
            value = new SoftReference(v);
            return v;
        }
    }
}
