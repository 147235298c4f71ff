/*
 * Checks that WorkerQueue buffers jobs up to its capacity before start and refuses the next one.
 * After start, every queued job runs on a worker thread, never on the caller's thread.
 */
package com.quadeno.up.zutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WorkerQueueTest {

    @Test
    public void queuedJobsRunOnWorkersAndFullQueueRefuses() throws Exception {
        // The count of 2 matches the two accepted jobs; the refused third job never runs.
        CountDownLatch done = new CountDownLatch(2);
        Set<Thread> threads = ConcurrentHashMap.newKeySet();
        WorkerQueue.JobItem job = () -> {
            threads.add(Thread.currentThread());
            done.countDown();
        };
        WorkerQueue queue = new WorkerQueue(2, 2);
        assertTrue(queue.addJob(job));
        assertTrue(queue.addJob(job));
        // Before start no worker drains the queue, so the third job finds it full and addJob
        // returns false.
        assertFalse(queue.addJob(job));

        queue.start();
        try {
            assertTrue(done.await(2, TimeUnit.SECONDS));
            assertFalse(threads.contains(Thread.currentThread()));
        } finally {
            // stop runs in finally so worker threads do not outlive a failed assertion.
            queue.stop();
        }
    }
}
