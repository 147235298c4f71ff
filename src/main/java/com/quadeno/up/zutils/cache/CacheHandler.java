package com.quadeno.up.zutils.cache;

/**
 * Receive callback when LRUCache miss item, remove item or add item
 */
public interface CacheHandler {

    void onMissKey(Object key);

    void onRemoveItem(Object key, Object value);

    void onAddItem(Object key, Object value);
}
