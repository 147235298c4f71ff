/*
 * Declares what ConnectionStats reports: the request rate, the percentage per latency band, min,
 * max and average in milliseconds, the histogram, pool connection counts, failure and timeout
 * totals, and reset.
 */
package com.quadeno.up.zutils.mbean;

public interface ConnectionStatsMBean {
    int getReqsPerSecond();
    
    float get1ms();
    float get10ms();
    float get20ms();
    float get50ms();
    float get100ms();
    float get1000ms();
    
    float getOver1s();
    float getOver10s();
    
    float getMax();
    float getMin();
    float getAverage();
    
    int[] getHistogram();
    long getTotalRequests();
    
    void reset();
    
    int getNumActive();
    int getNumIdle();
    
    long getTimedoutCount();
    long getFailureCount();
}
