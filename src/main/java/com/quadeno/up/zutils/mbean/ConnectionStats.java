/*
 * Collects latency statistics for requests made through an Astyanax host connection pool. Times
 * are taken as nanoseconds: every threshold and getter uses 1,000,000 per millisecond. Each
 * addProfileData call updates the min, max, total and count, adds the sample to exactly one of
 * eight latency bands and to a per-millisecond histogram, and advances a rough requests-per-second
 * window. The getters turn these into milliseconds or percentages of all requests. Active and idle
 * connection counts are read live from the pool. Failures and timeouts are counted separately
 * through addFailure and addTimedout, and reset zeroes everything.
 */
package com.quadeno.up.zutils.mbean;

import com.netflix.astyanax.connectionpool.HostConnectionPool;

import java.util.Arrays;

public class ConnectionStats implements ConnectionStatsMBean {

    private long maxTime = 0;
    private long minTime = 0;
    private long totalTime = 0;
    private long totalReq = 0;
    private long c1ms, c10ms, c20ms, c50ms, c100ms, c1000ms, cOver1s, cOver10s;
    private int secondHits, lastSecondHits;
    private long lastSecond, lastSample;

    /**
     * One slot per whole millisecond from 0 to 999; samples of a second or more appear only in the
     * bands.
     */
    private int[] histogram = new int[1000];

    private HostConnectionPool pool;
    
    private long timedout;
    private long failure;
    
    public ConnectionStats(HostConnectionPool pool) {
        // The pool may be null, in which case getNumActive and getNumIdle report 0.
        this.pool = pool;
        reset();
    }

    @Override
    public float getMax() {
        // Converts the largest sample to milliseconds, e.g. 2,500,000 gives 2.5.
        return maxTime / 1000000f;
    }

    @Override
    public float getMin() {
        return minTime / 1000000f;
    }

    @Override
    public float getAverage() {
        // With no samples it returns 0 rather than dividing by zero; otherwise e.g. a total of
        // 30,000,000 over 3 requests gives 10 ms.
        if(totalReq == 0)
            return 0;
        return (float)totalTime/(totalReq*1000000L);
    }

    public synchronized void addFailure() {
        failure++;
    }
    
    public synchronized void addTimedout() {
        timedout++;
    }
    
    public synchronized void addProfileData(long time) {
        if (time > maxTime) {
            maxTime = time;
        }
        // minTime of 0 means no sample yet, so the first sample always sets it.
        if (time < minTime || minTime == 0) {
            minTime = time;
        }
        totalTime += time;
        totalReq++;

        // Bands include their upper bound and do not overlap: exactly 1,000,000 counts as 1ms, and
        // 1,000,001 counts as 10ms.
        if (time <= 1000000) {
            c1ms++;
        } else if (time <= 10000000) {
            c10ms++;
        } else if (time <= 20000000) {
            c20ms++;
        } else if (time <= 50000000) {
            c50ms++;
        } else if (time <= 100000000) {
            c100ms++;
        } else if (time <= 1000000000) {
            c1000ms++;
        } else if (time <= 10000000000L) {
            cOver1s++;
        } else {
            cOver10s++;
        }

        // The strict bound keeps the index at most 999: 999,999,999 maps to slot 999, while
        // 1,000,000,000 is skipped.
        if (time < 1000000000) {
            histogram[(int) (time / 1000000)]++;
        }
        
        // secondHits counts samples in the current window; once more than 1000 ms have passed
        // since the window opened, its count moves to lastSecondHits and the sample that triggered
        // this starts the new window.
        long cur = System.currentTimeMillis();
        lastSample = cur;
        if (cur - lastSecond > 1000) {
            lastSecond = cur;
            lastSecondHits = secondHits;
            secondHits = 0;
        }
        secondHits++;
    }

    @Override
    public float get1ms() {
        if (totalReq == 0) {
            return 0;
        }
        // Share of all samples that fall in this band, as a percentage: 25 of 200 gives 12.5. The
        // other band getters follow the same pattern.
        return c1ms * 100f / totalReq;
    }

    @Override
    public float get10ms() {
        if (totalReq == 0) {
            return 0;
        }
        return c10ms * 100f / totalReq;
    }

    @Override
    public float get20ms() {
        if (totalReq == 0) {
            return 0;
        }
        return c20ms * 100f / totalReq;
    }

    @Override
    public float get50ms() {
        if (totalReq == 0) {
            return 0;
        }
        return c50ms * 100f / totalReq;
    }

    @Override
    public float get100ms() {
        if (totalReq == 0) {
            return 0;
        }
        return c100ms * 100f / totalReq;
    }

    @Override
    public float get1000ms() {
        if (totalReq == 0) {
            return 0;
        }
        return c1000ms * 100f / totalReq;
    }

    @Override
    public float getOver1s() {
        if (totalReq == 0) {
            return 0;
        }
        return cOver1s * 100f / totalReq;
    }

    @Override
    public float getOver10s() {
        if (totalReq == 0) {
            return 0;
        }
        return cOver10s * 100f / totalReq;
    }

    @Override
    public long getTotalRequests() {
        return totalReq;
    }

    @Override
    public synchronized int getReqsPerSecond() {
        // If no sample has arrived for over a second, the last window's count is stale, so it is
        // cleared and 0 is reported until samples resume.
        if(lastSecondHits != 0 && System.currentTimeMillis() > lastSample + 1000)
            lastSecondHits = 0;
        return lastSecondHits;
    }

    @Override
    public int[] getHistogram() {
        // Returns the live array, so callers see later updates, and reset zeroes it in place under
        // them.
        return histogram;
    }

    @Override
    public synchronized void reset() {
        maxTime = 0;
        minTime = 0;
        totalTime = 0;
        totalReq = 0;
        c1ms = c10ms = c20ms = c50ms = c100ms = c1000ms = cOver1s = cOver10s = 0;
        lastSecond = 0;
        lastSecondHits = 0;
        secondHits = 0;
        
        timedout = 0;
        failure = 0;
        Arrays.fill(histogram, 0);
    }

    @Override
    public int getNumActive() {
        if(pool == null)
            return 0;
        return pool.getActiveConnectionCount();
    }

    @Override
    public int getNumIdle() {
        if(pool == null)
            return 0;
        return pool.getIdleConnectionCount();
    }

    @Override
    public long getTimedoutCount() {
        return timedout;
    }

    @Override
    public long getFailureCount() {
        return failure;
    }
}
