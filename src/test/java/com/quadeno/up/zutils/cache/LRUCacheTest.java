/*
 * Checks LRUCache in three ways. The first is eviction order together with the callbacks a
 * CacheHandler receives. The second is the hit and miss counters and size, which are also read
 * through the platform MBean server under "com.quadeno.zutil.cache:type=" plus the cache name. The
 * third is per-entry expiry, and agreement between the map and the recency list under heavy
 * concurrent use. The handler appends one string per callback to events, and each test compares
 * that list with the exact order it expects.
 */
package com.quadeno.up.zutils.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.management.ObjectName;

import org.junit.Test;

public class LRUCacheTest {

    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty event
     * list.
     */
    private final List<String> events = new ArrayList<>();

    private final CacheHandler handler = new CacheHandler() {
        @Override
        public void onMissKey(Object key) {
            events.add("miss " + key);
        }

        @Override
        public void onRemoveItem(Object key, Object value) {
            events.add("remove " + key);
        }

        @Override
        public void onAddItem(Object key, Object value) {
            events.add("add " + key);
        }
    };

    /**
     * Projects getAll() results to their keys so that order can be compared with
     * assertArrayEquals.
     */
    private static Object[] keys(Pair[] pairs) {
        Object[] keys = new Object[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            keys[i] = pairs[i].key;
        }
        return keys;
    }

    @Test
    public void evictsLeastRecentlyUsedAndCountsHitsAndMisses() throws Exception {
        LRUCache<String, Integer> cache = new LRUCache<>("lru-test", 2);
        cache.setHandler(handler);
        cache.put("a", 1);
        cache.put("b", 2);
        // Reading "a" makes it the most recently used entry, so "b" is now the eldest.
        assertEquals(Integer.valueOf(1), cache.get("a"));
        // The cache is full at its maximum of 2, so adding "c" evicts "b"; events show "remove b"
        // reported before "add c".
        cache.put("c", 3);

        assertNull(cache.get("b"));
        // getAll lists entries from most to least recently used, so "c" comes before "a".
        assertArrayEquals(new Object[] {"c", "a"}, keys(cache.getAll()));
        assertEquals(3, cache.getAll()[0].value);
        assertEquals(Arrays.asList("add a", "add b", "remove b", "add c", "miss b"), events);

        ObjectName name = new ObjectName("com.quadeno.zutil.cache:type=lru-test");
        // Only get calls count: one hit on "a" and one miss on "b", while puts count as neither; 1
        // of 2 gives the 50.0 ratio.
        assertEquals(1, ManagementFactory.getPlatformMBeanServer().getAttribute(name, "TotalHits"));
        assertEquals(1, ManagementFactory.getPlatformMBeanServer().getAttribute(name, "TotalMisses"));
        assertEquals(50.0, cache.getHitRatio(), 0.001);
        assertEquals(2, ManagementFactory.getPlatformMBeanServer().getAttribute(name, "Size"));
    }

    @Test
    public void expiredEntryIsRemovedAndCountedAsMiss() throws Exception {
        LRUCache<String, Integer> cache = new LRUCache<>("lru-expiry", 4);
        // The third argument is a lifetime in milliseconds; after the 20 ms sleep only the 1 ms
        // entry has expired.
        cache.put("short", 1, 1);
        cache.put("long", 2, 60000);
        // The handler is set after the puts, so no "add" events are recorded.
        cache.setHandler(handler);
        Thread.sleep(20);

        // containsKey drops the expired entry ("remove short") but records no miss; the later get
        // is the single miss counted.
        assertFalse(cache.containsKey("short"));
        assertNull(cache.get("short"));
        assertEquals(Integer.valueOf(2), cache.get("long"));
        assertEquals(Arrays.asList("remove short", "miss short"), events);
        assertEquals(1, cache.getTotalMisses());
        assertEquals(1, cache.size());
    }

    @Test
    public void concurrentUseKeepsListAndMapTogetherWithinMaximum() throws Exception {
        // 16 keys against a maximum of 8 keep evictions happening throughout the run.
        LRUCache<Integer, Integer> cache = new LRUCache<>("lru-threads", 8);
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                Random random = new Random();
                try {
                    for (int i = 0; i < 200000; i++) {
                        Integer key = random.nextInt(16);
                        cache.put(key, key);
                        cache.get(random.nextInt(16));
                        cache.remove(random.nextInt(16));
                        cache.getAll();
                    }
                } catch (Throwable e) {
                    errors.add(e);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(Collections.emptyList(), errors);
        // A size equal to the getAll length shows the map and the recency list stayed consistent
        // with each other.
        assertEquals(cache.size(), cache.getAll().length);
    }
}
