/*
 * Declares the top-hit views: ranked ids and names, with or without hit counts, the ranked
 * referers, and a reset.
 */
package com.quadeno.up.zutils.mbean;

import java.util.Map;

public interface TopHitCounterMBean {

    void reset();

    Map<Integer, Integer> getTopIdsAndHits();
    Map<String, Integer> getTopNamesAndHits();

    int[] getTopIds();

    String[] getTopNames();
    String[] getTopReferers();
}
