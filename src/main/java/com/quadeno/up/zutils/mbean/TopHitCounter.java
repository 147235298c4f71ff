/*
 * Keeps running top-N rankings of user ids, address strings and referer strings. Callers only
 * enqueue values onto concurrent queues. A background thread started by the constructor drains
 * those queues, counts each value, and keeps for each kind a pair of parallel arrays sorted by
 * count from most to fewest. Getters hand out copies of these arrays. A reset, requested through
 * reset() or due after three hours, is also carried out by that thread, which replaces every
 * queue, counter and ranking.
 */
package com.quadeno.up.zutils.mbean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Top used: Uids,referers,ips
 */
public class TopHitCounter implements TopHitCounterMBean {

    /**
     * Hit count per user id, indexed by the id itself, so ids must lie in 0..capacity-1.
     */
    private int[] userCounter;
    /**
     * Parallel with topUsers: topUsers[i] has topUCounter[i] hits, and slots fill from index 0, so
     * unused trailing slots hold id 0 and count 0.
     */
    private int[] topUCounter;
    private int[] topUsers;

    /**
     * Same parallel layout for addresses and referers, with null in unused name slots.
     */
    private int[] topACounter;
    private int[] topRCounter;
    private String[] topAddresses;
    private String[] topReferers;

    /**
     * Counts per string; only the counting thread reads or writes these maps.
     */
    private Map<String, Integer> addressCounter;
    private Map<String, Integer> refCounter;

    private ConcurrentLinkedQueue<Integer> queueUsers;
    private ConcurrentLinkedQueue<String> queueAddresses;
    private ConcurrentLinkedQueue<String> queueReferers;

    /**
     * Volatile so that a flag set by reset() on a caller thread is seen by the counting thread,
     * which does the actual clearing.
     */
    private volatile boolean isReseting = false;
    private int capacity;
    private int topSize;
    private long lastReset = System.currentTimeMillis();

    /**
     * capacity bounds user ids; topSize must be at least 1, because the counting loops read index
     * topSize-1.
     */
    public TopHitCounter(int capacity, int topSize) {
        this.capacity = capacity;
        this.topSize = topSize;
        doReset();
        // The counting thread's loop has no exit, so it keeps running after construction.
        new CountThread().start();
    }

    /**
     * Builds fresh objects instead of clearing the old ones, so any values still queued are
     * dropped and readers holding old arrays keep their snapshot.
     */
    private void doReset() {
        queueAddresses = new ConcurrentLinkedQueue<>();
        queueUsers = new ConcurrentLinkedQueue<>();
        queueReferers = new ConcurrentLinkedQueue<>();

        userCounter = new int[capacity];
        topUCounter = new int[topSize];
        topUsers = new int[topSize];

        topACounter = new int[topSize];
        topRCounter = new int[topSize];
        topAddresses = new String[topSize];
        topReferers = new String[topSize];

        addressCounter = new HashMap<>();
        refCounter = new HashMap<>();
    }

    /**
     * Only enqueues the id; the count is applied later by the counting thread, so the getters may
     * lag behind recent hits.
     */
    public void addHit(int userId) {
        queueUsers.add(userId);
    }

    public void addHit(String address) {
        // ConcurrentLinkedQueue rejects null, so a null address throws here on the caller's
        // thread.
        queueAddresses.add(address);
    }

    public void addReferer(String referer) {
        queueReferers.add(referer);
    }

    @Override
    public Map<Integer, Integer> getTopIdsAndHits() {
        // avoid concurrency bug
        int[] a = Arrays.copyOf(topUsers, topUsers.length);
        int[] b = Arrays.copyOf(topUCounter, topUCounter.length);

        Map rs = new HashMap<Integer, Integer>();
        // Stops at the first id of 0, since filled slots come first and unfilled ones stay 0.
        for (int i = 0; i < a.length; i++) {
            if (a[i] == 0) {
                break;
            }
            rs.put(a[i], b[i]);
        }
        return rs;
    }

    @Override
    public Map<String, Integer> getTopNamesAndHits() {
        // avoid concurrency bug
        String[] a = Arrays.copyOf(topAddresses, topAddresses.length);
        int[] b = Arrays.copyOf(topACounter, topACounter.length);

        Map rs = new HashMap<String, Integer>();
        for (int i = 0; i < a.length; i++) {
            if (a[i] == null) {
                break;
            }
            rs.put(a[i], b[i]);
        }
        return rs;
    }

    @Override
    public void reset() {
        // Only sets the flag; the counting thread clears the data the next time it finds input
        // waiting.
        isReseting = true;
    }

    private class CountThread extends Thread {

        @Override
        public void run() {
            while (true) {
                // With every queue empty, the thread sleeps 100 ms and checks again; the reset
                // flag and the three-hour timer are checked only once some input is waiting.
                if (queueUsers.isEmpty() && queueAddresses.isEmpty() && queueReferers.isEmpty()) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    continue;
                }

                long cur = System.currentTimeMillis();
                // 3 * 3600000 ms is three hours; this pass counts nothing, and because the queues
                // are replaced, the items waiting in them are discarded.
                if (isReseting || cur - lastReset > 3 * 3600000) {
                    isReseting = false;
                    doReset();
                    lastReset = cur;
                    continue;
                }

                // Drains only the size seen now, so items added in the meantime wait for the next
                // pass.
                int n = queueUsers.size();
                for (int i = 0; i < n; i++) {
                    int uid = queueUsers.poll();
                    userCounter[uid]++;
                    // Only a count that beats the last ranked slot can enter the ranking or move
                    // up in it.
                    if (userCounter[uid] > topUCounter[topSize-1]) {
                        int j = topSize - 1;
                        int oldPos = topSize - 1;
                        // Walks up while the new count beats the slot above; j ends at the target
                        // slot, and oldPos notes where uid already sat among the slots passed,
                        // otherwise staying at the bottom.
                        while (j > 0 && userCounter[uid] > topUCounter[j - 1]) {
                            if (topUsers[j] == uid) {
                                oldPos = j;
                            }
                            j--;
                        }

                        // Example with topSize 3 and ranking [7:5, 4:3, 9:2]: uid 9 reaches 4, j
                        // stops at 1 and oldPos is 2, so 4 moves down to slot 2 and 9 takes slot
                        // 1, giving [7:5, 9:4, 4:3].
                        if (topUsers[j] != uid) {
                            // shift
                            for (int k = oldPos; k > j; k--)
                            {
                                topUCounter[k] = topUCounter[k - 1];
                                topUsers[k] = topUsers[k - 1];
                            }
                        }
                        topUCounter[j] = userCounter[uid];
                        topUsers[j] = uid;
                    }
                }

                n = queueAddresses.size();
                for (int i = 0; i < n; i++) {
                    // Addresses go through the same ranking steps as user ids, using the map for
                    // counts and equals for matching.
                    String addr = queueAddresses.poll();
                    int count = 0;
                    if (addressCounter.containsKey(addr)) {
                        count = addressCounter.get(addr);
                    }
                    count++;
                    addressCounter.put(addr, count);
                    if (count > topACounter[topSize-1]) {
                        int j = topSize - 1;
                        int oldPos = topSize - 1;
                        while (j > 0 && count > topACounter[j - 1]) {
                            if (addr.equals(topAddresses[j])) {
                                oldPos = j;
                            }
                            j--;
                        }

                        if (!addr.equals(topAddresses[j])) {
                            // shift
                            for (int k = oldPos; k > j; k--) {
                                topACounter[k] = topACounter[k - 1];
                                topAddresses[k] = topAddresses[k - 1];
                            }
                        }
                        topACounter[j] = count;
                        topAddresses[j] = addr;
                    }
                }

                n = queueReferers.size();
                for (int i = 0; i < n; i++) {
                    // Referers are ranked the same way; this class exposes only their order,
                    // through getTopReferers, and not their counts.
                    String ref = queueReferers.poll();
                    int count = 0;
                    if (refCounter.containsKey(ref)) {
                        count = refCounter.get(ref);
                    }
                    count++;
                    refCounter.put(ref, count);
                    if (count > topRCounter[topSize-1]) {
                        int j = topSize - 1;
                        int oldPos = topSize - 1;
                        while (j > 0 && count > topRCounter[j - 1]) {
                            if (ref.equals(topReferers[j])) {
                                oldPos = j;
                            }
                            j--;
                        }

                        if (!ref.equals(topReferers[j])) {
                            // shift
                            for (int k = oldPos; k > j; k--) {
                                topRCounter[k] = topRCounter[k - 1];
                                topReferers[k] = topReferers[k - 1];
                            }
                        }
                        topRCounter[j] = count;
                        topReferers[j] = ref;
                    }
                }
            }
        }
    }

    @Override
    public int[] getTopIds() {
        // Hands out a copy, so callers cannot alter the ranking that the counting thread keeps
        // updating.
        return Arrays.copyOf(topUsers, topUsers.length);
    }

    @Override
    public String[] getTopNames() {
        return Arrays.copyOf(topAddresses, topAddresses.length);
    }

    @Override
    public String[] getTopReferers() {
        return Arrays.copyOf(topReferers, topReferers.length);
    }
}
