/*
 * Checks the named StringBuilder pool. A builder handed back comes out again as the same object,
 * emptied. Once the only builder is borrowed, getObject waits about the configured time and then
 * throws NoSuchElementException.
 */
package com.quadeno.up.zutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.NoSuchElementException;

import org.junit.Test;

public class StringBuilderPoolTest {

    @Test
    public void returnedBuilderComesBackEmptyAndExhaustedPoolGivesUp() throws Exception {
        // The method name is spelled "intialize" in the pool class itself.
        StringBuilderPool.intialize("test", 16, 1, 100);
        StringBuilderPool pool = StringBuilderPool.getInstance("test");
        // The pool holds one builder, so this borrows the only one.
        StringBuilder sb = pool.getObject();
        sb.append("used");
        pool.returnObject(sb);

        StringBuilder again = pool.getObject();
        assertSame(sb, again);
        assertEquals(0, again.length());

        long start = System.currentTimeMillis();
        try {
            pool.getObject();
            fail("the only builder is borrowed");
        } catch (NoSuchElementException expected) {
            // A 90 ms bound rather than 100 allows for clock granularity while still proving that
            // the call waited.
            assertTrue(System.currentTimeMillis() - start >= 90);
        }
    }
}
