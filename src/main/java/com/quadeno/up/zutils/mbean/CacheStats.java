/*
 * Passes each of the five cache statistics straight through from the CacheStatsMBean given to the
 * constructor, adding no counting or calculation of its own.
 */
package com.quadeno.up.zutils.mbean;

public class CacheStats implements CacheStatsMBean {

    private CacheStatsMBean cache;

    /**
     * The delegate is stored as given, so a null delegate makes every getter throw
     * NullPointerException.
     */
    public CacheStats(CacheStatsMBean cache) {
        this.cache = cache;
    }

    @Override
    public int getTotalHits() {
        return cache.getTotalHits();
    }

    @Override
    public int getTotalMisses() {
        return cache.getTotalMisses();
    }

    @Override
    public double getHitRatio() {
        return cache.getHitRatio();
    }

    @Override
    public double getMissRatio() {
        return cache.getMissRatio();
    }

    @Override
    public int getSize() {
        return cache.getSize();
    }
    
}
