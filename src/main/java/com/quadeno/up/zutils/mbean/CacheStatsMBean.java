/*
 * Declares the cache statistics that can be read: hit and miss totals, their ratios, and the size.
 */
package com.quadeno.up.zutils.mbean;

public interface CacheStatsMBean {
    int getTotalHits();

    int getTotalMisses();

    public double getHitRatio();

    public double getMissRatio();

    int getSize();
}
