package com.quadeno.up.zutils.cache;

/**
 * One cached key and its value, as returned by Cache.getAll().
 */
public class Pair {

    /**
     * The cached key.
     */
    public final Comparable key;
    /**
     * The value cached under the key.
     */
    public final Object value;

    /**
     * @param key the cached key
     * @param value the value cached under the key
     */
    public Pair(Comparable key, Object value) {
        // Neither field is checked, so a null key or value is kept as given.
        this.key = key;
        this.value = value;
    }
}
