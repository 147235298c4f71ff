/*
 * Keeps at most a fixed number of entries, each found through a synchronized hash map and linked
 * into a doubly linked list between two sentinel items, ordered from most to least recently used.
 * Reads and updates move an entry to the front, and adding a new key when full drops the entry
 * just before the end sentinel. Each entry's expiry time is checked only when get or containsKey
 * touches it. One key may be flagged top priority, so that once it is first, other entries go in
 * behind it. Hit and miss counts feed an MBean registered at construction, and an optional handler
 * hears of misses, additions and removals.
 */
package com.quadeno.up.zutils.cache;

import com.quadeno.up.zutils.mbean.CacheStats;
import com.quadeno.up.zutils.mbean.CacheStatsMBean;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class LRUCache<K extends Comparable, V> implements Cache<K, V>, Serializable, CacheStatsMBean {

    /**
     * Every Item in this map is also linked in the list, and each mutating method updates both
     * before returning.
     */
    private final Map<K, Item> m_map = Collections.synchronizedMap(new HashMap<K, Item>());
    /**
     * m_start and m_end are keyless sentinels; the list is empty when m_start.next is m_end, so
     * unlinking a real item never meets a null neighbour.
     */
    private Item m_start = new Item();
    private Item m_end = new Item();
    private final String m_Name;
    /**
     * Once the map holds this many keys, putting a new key evicts m_end.previous first; getAll
     * also sizes its buffer from it.
     */
    private int m_maxSize;
    /**
     * Guards the list links; the public methods that read or change the map and list are
     * synchronized on the cache, so each call updates both as one step.
     */
    private final Object m_listLock = new Object();
    /**
     * Guards only the counter increments; the monitoring getters read the counters without it.
     */
    private final Object m_statLock = new Object();
    private int m_totalGet;
    private int m_totalHits;
    private int m_totalMisses;
    private Logger logger;
    private CacheHandler handler = null;

    public void setHandler(CacheHandler handler) {
        this.handler = handler;
    }

    /**
     * For monitoring
     * @return total number of hits
     */
    @Override
    public int getTotalHits() {
        return m_totalHits;
    }

    /**
     * For monitoring
     * @return total number of misses
     */
    @Override
    public int getTotalMisses() {
        return m_totalMisses;
    }

    /**
     * For monitoring
     * @return hit ratio in percent
     */
    @Override
    public double getHitRatio() {
        // Before any get, m_totalGet is 0 and this double division yields NaN; with 3 hits out of
        // 4 gets it gives 75.0.
        return (m_totalHits * 100.0) / m_totalGet;
    }

    /**
     * For monitoring
     * @return miss ratio in percent
     */
    @Override
    public double getMissRatio() {
        return (m_totalMisses * 100.0) / m_totalGet;
    }

    private static class Item {

        public boolean isTopPriority;
        public Comparable key;
        public Object value;
        /**
         * Absolute time in milliseconds; Long.MAX_VALUE means the entry never expires.
         */
        public long expires;
        public Item previous;
        public Item next;

        public Item(Comparable k, Object v, long e) {
            key = k;
            value = v;
            expires = e;
            isTopPriority = false;
            previous = null;
            next = null;
        }

        /**
         * Used for the sentinels, whose fields keep their defaults.
         */
        public Item() {
        }
    }

    /**
     * Unlinks only; the item keeps its own stale links, and the caller must also drop it from
     * m_map.
     */
    private void removeItem(Item item) {
        synchronized (m_listLock) {
            item.previous.next = item.next;
            item.next.previous = item.previous;
        }
    }

    private void insertHead(Item item) {
        synchronized (m_listLock) {
            Item head = m_start;
            // When the first item is top priority, the new item goes second: inserting B into [T,
            // A] gives [T, B, A].
            if (m_start.next.isTopPriority) {
                head = head.next;
            }
            item.previous = head;
            item.next = head.next;
            head.next.previous = item;
            head.next = item;
        }
    }

    private void moveToHead(Item item) {
        synchronized (m_listLock) {
            // find head item
            Item head = m_start;
            // The top-priority item itself always goes to the very front, and any other item lands
            // behind it when it is first.
            if (!item.isTopPriority && head.next.isTopPriority) {
                head = head.next;
            }

            //remove from current, set aside
            item.previous.next = item.next;
            item.next.previous = item.previous;

            //insert to the head position
            item.previous = head;
            item.next = head.next;
            head.next.previous = item;
            head.next = item;
        }
    }

    /**
     * Kept even when the key is absent, so a later put of that key flags the new item.
     */
    private K currentTopPriority = null;

    /**
     * Moves the flag from the previous key's item to this key's item without reordering the list.
     */
    public synchronized void setTopPriority(K key) {
        if (currentTopPriority != null) {
            Item cur = m_map.get(currentTopPriority);
            if (cur != null) {
                cur.isTopPriority = false;
            }
        }
        currentTopPriority = key;
        Item cur = m_map.get(key);
        if (cur != null) {
            cur.isTopPriority = true;
        }
    }

    public LRUCache(String cacheName, int maxObjects) {
        m_Name = cacheName;
        m_maxSize = maxObjects;
        m_start.next = m_end;
        m_end.previous = m_start;

        m_totalGet = 0;
        m_totalHits = 0;
        m_totalMisses = 0;

        logger = Logger.getLogger(LRUCache.class);

        CacheStats profiler = new CacheStats(this);
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            // A failed registration, such as a second cache with the same name, is only logged,
            // and the cache still works.
            ObjectName name = new ObjectName("com.quadeno.zutil.cache:type=" + cacheName);
            mbs.registerMBean(profiler, name);
        } catch (Exception e) {
            logger.error("Cannot create MBean for cache [" + cacheName + "].", e);
        }
    }

    @Override
    public synchronized Pair[] getAll() {
        // The map never exceeds m_maxSize after put's eviction, so this buffer fits the list; the
        // result is trimmed to count, most recent first.
        Pair[] p = new Pair[m_maxSize];
        int count = 0;
        synchronized (m_listLock) {
            Item cur = m_start.next;
            while (cur != m_end) {
                p[count] = new Pair(cur.key, cur.value);
                count++;
                cur = cur.next;
            }
        }
        Pair[] np = new Pair[count];
        System.arraycopy(p, 0, np, 0, count);
        return np;
    }

    @Override
    public synchronized V get(K key) {
        synchronized (m_statLock) {
            m_totalGet++;
        }
        Item cur = m_map.get(key);
        if (cur == null) {
            synchronized (m_statLock) {
                m_totalMisses++;
            }
            if (handler != null) {
                handler.onMissKey(key);
            }
            return null;
        }

        // An expired entry is purged here and counted as a miss; the handler gets onRemoveItem,
        // not onMissKey.
        if (System.currentTimeMillis() > cur.expires) {
            m_map.remove(cur.key);
            removeItem(cur);

            if (handler != null) {
                handler.onRemoveItem(cur.key, cur.value);
            }

            synchronized (m_statLock) {
                m_totalMisses++;
            }
            return null;
        }

        // move item to head
        if (cur != m_start.next) {
            moveToHead(cur);
        }

        synchronized (m_statLock) {
            m_totalHits++;
        }
        return (V) cur.value;
    }

    @Override
    public synchronized boolean containsKey(K key) {
        Item cur = m_map.get(key);
        if (cur == null) {
            return false;
        }

        // Same lazy purge as get, but it touches no counters and does not reorder the list.
        if (System.currentTimeMillis() > cur.expires) {
            m_map.remove(cur.key);
            removeItem(cur);

            if (handler != null) {
                handler.onRemoveItem(cur.key, cur.value);
            }
            return false;
        }
        return true;
    }

    @Override
    public void put(K key, V obj) {
        // Any validTime of 0 or less stores an entry that never expires.
        put(key, obj, -1);
    }

    @Override
    public synchronized void put(K key, V value, long validTime) {
        Item cur = m_map.get(key);
        // Replacing an existing key resets its value and expiry and moves it forward; nothing is
        // evicted, and onAddItem is not called.
        if (cur != null) {
            cur.value = value;

            if (validTime > 0) {
                cur.expires = System.currentTimeMillis() + validTime;
            } else {
                cur.expires = Long.MAX_VALUE;
            }
            moveToHead(cur);
            return;
        }
        // Example: with maxObjects 2, put A, put B, then get A gives [A, B], so a put of C evicts
        // B and the handler hears of it.
        if (m_map.size() >= m_maxSize) {
            cur = m_end.previous;
            m_map.remove(cur.key);
            removeItem(cur);

            if (handler != null) {
                handler.onRemoveItem(cur.key, cur.value);
            }
        }

        long expires = 0;
        if (validTime > 0) {
            expires = System.currentTimeMillis() + validTime;
        } else {
            expires = Long.MAX_VALUE;
        }

        Item item = new Item(key, value, expires);
        if (key.equals(currentTopPriority)) {
            item.isTopPriority = true;
        }
        insertHead(item);
        m_map.put(key, item);

        if (handler != null) {
            handler.onAddItem(key, value);
        }
    }

    @Override
    public synchronized void remove(K key) {
        Item cur = m_map.get(key);
        if (cur == null) {
            return;
        }
        m_map.remove(key);
        removeItem(cur);
        if (handler != null) {
            handler.onRemoveItem(cur.key, cur.value);
        }
    }

    /**
     * Same count as size(), exposed for the monitoring interface.
     */
    @Override
    public int getSize() {
        return m_map.size();
    }

    @Override
    public int size() {
        return m_map.size();
    }

    public String getName() {
        return m_Name;
    }

    /**
     * Holding the cache monitor and the map lock, remove re-enters both, and the handler hears of
     * each key removed.
     */
    public synchronized void clear() {
        K key;
        synchronized (m_map) {
            // iterate over a copy, remove() modifies the map
            Set set = new HashSet(m_map.keySet());
            Iterator itr = set.iterator();
            while (itr.hasNext()) {
                key = (K) itr.next();
                remove(key);
            }
        }
    }
}
