/*
 * Counts hits on numeric ids, on address names and on referers, then checks the top three of each.
 * Counting happens asynchronously, so the test polls until all three leaders are in place. Ids 3,
 * 5, 7 and 9 get 4, 3, 1 and 1 hits. The tie between 7 and 9 resolves to 7. Only two distinct
 * names and two distinct referers exist, so the third slot of each ranking is null.
 */
package com.quadeno.up.zutils.mbean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TopHitCounterTest {

    @Test
    public void ranksIdsAddressesAndReferersFromTheFirstHit() throws Exception {
        TopHitCounter counter = new TopHitCounter(100, 3);
        for (int id : new int[] {5, 5, 5, 3, 3, 7, 9, 3, 3}) {
            counter.addHit(id);
        }
        for (String address : new String[] {"127.0.0.1", "127.0.0.2", "127.0.0.2"}) {
            counter.addHit(address);
        }
        counter.addReferer("r1");
        counter.addReferer("r2");
        counter.addReferer("r2");

        // Results show up only after the counter processes hits asynchronously, so the test polls
        // every 20 ms for up to 2 s.
        long deadline = System.currentTimeMillis() + 2000;
        while (!(counter.getTopIds()[0] == 3 && "127.0.0.2".equals(counter.getTopNames()[0])
                && "r2".equals(counter.getTopReferers()[0])) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Id 7 ranks ahead of 9 although each has one hit.
        assertArrayEquals(new int[] {3, 5, 7}, counter.getTopIds());
        Map<Integer, Integer> hits = new HashMap<>();
        hits.put(3, 4);
        hits.put(5, 3);
        hits.put(7, 1);
        assertEquals(hits, counter.getTopIdsAndHits());
        // Only two distinct addresses were seen, so the third of the three slots stays null.
        assertArrayEquals(new String[] {"127.0.0.2", "127.0.0.1", null}, counter.getTopNames());
        assertEquals(Integer.valueOf(2), counter.getTopNamesAndHits().get("127.0.0.2"));
        assertArrayEquals(new String[] {"r2", "r1", null}, counter.getTopReferers());
    }
}
