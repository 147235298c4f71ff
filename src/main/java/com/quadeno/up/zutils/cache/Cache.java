/*
 * Key-value cache contract with optional per-entry lifetime, removal, a snapshot of all pairs, and
 * size.
 */
package com.quadeno.up.zutils.cache;

public interface Cache<K extends Comparable, V> {

    V get(K key);

    void put(K key, V value);

    void put(K key, V value, final long validTime);

    void remove(K key);

    Pair[] getAll();

    int size();

    boolean containsKey(K key);
}
