/*
 * Feeds four latencies in nanoseconds and checks what ConnectionStats reports, which is in
 * milliseconds. The samples are 1 ms, 2.5 ms, 1500 ms and 20000 ms. Each lands in a different
 * bucket, so each bucket reports 25%. Only two of the four samples appear in the histogram, and
 * reset clears the counts, the average and the histogram.
 */
package com.quadeno.up.zutils.mbean;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConnectionStatsTest {

    @Test
    public void profileDataFillsBucketsAverageExtremesAndHistogram() {
        ConnectionStats stats = new ConnectionStats(null);
        // 1,000,000 ns is 1 ms, the value getMin reports below.
        stats.addProfileData(1000000);
        stats.addProfileData(2500000);
        stats.addProfileData(1500000000L);
        stats.addProfileData(20000000000L);

        assertEquals(4, stats.getTotalRequests());
        assertEquals(25f, stats.get1ms(), 0.001);
        assertEquals(25f, stats.get10ms(), 0.001);
        assertEquals(25f, stats.getOver1s(), 0.001);
        assertEquals(25f, stats.getOver10s(), 0.001);
        assertEquals(0f, stats.get1000ms(), 0.001);
        assertEquals(1f, stats.getMin(), 0.001);
        assertEquals(20000f, stats.getMax(), 0.001);
        // (1 + 2.5 + 1500 + 20000) / 4 = 21503.5 / 4 = 5375.875 ms.
        assertEquals(5375.875f, stats.getAverage(), 0.01);
        assertEquals(1, stats.getHistogram()[1]);
        assertEquals(1, stats.getHistogram()[2]);
        assertEquals(2, sum(stats.getHistogram()));

        // After reset the average is 0 rather than a division by zero.
        stats.reset();
        assertEquals(0, stats.getTotalRequests());
        assertEquals(0f, stats.getAverage(), 0.001);
        assertEquals(0, sum(stats.getHistogram()));
    }

    private static int sum(int[] values) {
        int total = 0;
        for (int v : values) {
            total += v;
        }
        return total;
    }
}
