package com.quadeno.up.zutils;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Pools of StringBuilder
 */
public class StringBuilderPool {

    /**
     * Named pools shared process-wide; initializing the same name again replaces the earlier pool.
     */
    private static ConcurrentHashMap<String, StringBuilderPool> instances
            = new ConcurrentHashMap<String, StringBuilderPool>();

    /**
     * Initialize a Stringbuilder pool
     * @param instanceName name of Stringbuilder pool
     * @param capacity initial capacity of a StringBuilder
     * @param maxInstance max number of StringBuilder instances in pool
     * @param maxWait the number of milliseconds to wait for an object to become idle in period of waiting for borrowing an instance
     */
    public static void intialize(String instanceName, int capacity, int maxInstance, int maxWait) {
        // Each call builds a fresh pool; any builders still borrowed from a replaced pool go back
        // to a pool no longer registered.
        StringBuilderPool instance = new StringBuilderPool(capacity, maxInstance, maxWait);
        instances.put(instanceName, instance);
    }

    /**
     * Get instance of a Stringbuilder pool by instance name
     * @param instanceName name of Stringbuilder pool
     * @return a Stringbuilder pool
     */
    public static StringBuilderPool getInstance(String instanceName) {
        // Returns null when no pool was initialized under this name.
        return instances.get(instanceName);
    }
    /**
     * Keep a pool of objects
     */
    private GenericObjectPool pool;
    /**
     * Initial capacity of each objects in pool
     */
    private int capacity;

    /**
     * Create a Stringbuilder pool with specific capacity and max number of instances
     * @param capacity initial capacity of a StringBuilder
     * @param maxInstance max number of StringBuilder instances in pool
     * @param maxWait the number of milliseconds to wait for an object to become idle in period of waiting for borrowing an instance
     */
    protected StringBuilderPool(int capacity, int maxInstance, int maxWait) {
        this.capacity = capacity;
        pool = new GenericObjectPool(new StringBuilderPoolFactory());
        pool.setMaxActive(maxInstance);
        // Max idle equals max active, so every returned builder is kept for reuse rather than
        // destroyed.
        pool.setMaxIdle(maxInstance);
        // With BLOCK, a borrow on an exhausted pool waits up to maxWait milliseconds before the
        // pool throws.
        pool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        pool.setMaxWait(maxWait);
    }

    /**
     * Get an string builder instance from pool
     * @return an StringBuilder instance has zero length
     * @throws Exception
     */
    public StringBuilder getObject() throws Exception {
        StringBuilder sb = (StringBuilder) pool.borrowObject();
        // Reset here because passivateObject does nothing, so a returned builder still holds its
        // old text.
        sb.setLength(0);
        return sb;
    }

    /**
     * Free an instance of string builder
     * @param obj an instance of string builder
     * @throws Exception
     */
    public void returnObject(StringBuilder obj) throws Exception {
        pool.returnObject(obj);
    }

    /**
     * Factory of String builder used in this pool
     */
    private class StringBuilderPoolFactory implements PoolableObjectFactory {

        /**
         * Create a StringBuilder in pool
         * @return StringBuilder instance
         * @throws Exception
         */
        public Object makeObject() throws Exception {
            // Each new builder starts with the pool-wide capacity, e.g. 1024 chars if the pool was
            // initialized with 1024.
            return new StringBuilder(capacity);
        }

        public void destroyObject(Object o) throws Exception {
        }

        public boolean validateObject(Object obj) {
            return obj != null && (obj instanceof StringBuilder);
        }

        public void activateObject(Object o) throws Exception {
        }

        public void passivateObject(Object o) throws Exception {
        }
    }
}
