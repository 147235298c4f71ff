package com.quadeno.up.zutils;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

/**
 * Queue of worker, allows managing job queue and worker count
 */
public class WorkerQueue{

    /**
     * Queue of jobs
     */
    private ConcurrentLinkedQueue<JobItem> queue;
    /**
     * maximum jobs contained in queue
     */
    private int maxJobInQueue;
    /**
     * current count of workers
     */
    private int workers;
    /**
     * threads are running when start() function called.
     */
    private Thread[] threads;
    /**
     * used to write log
     */
    private final Logger logger;

    public WorkerQueue(int maxJobInQueue, int workers) {
        queue = new ConcurrentLinkedQueue<JobItem>();
        this.maxJobInQueue = maxJobInQueue;
        this.workers = workers;
        threads = null;
        logger = Logger.getLogger(WorkerQueue.class);
    }

    /**
     * Add a job in queue.
     */
    public boolean addJob(JobItem job) {
        // Size check and add are not atomic, so concurrent callers can push the queue slightly
        // past maxJobInQueue; size() on ConcurrentLinkedQueue also walks the whole queue.
        if (queue.size() >= maxJobInQueue) {
            logger.warn("WorkerQueue is full (size is " + maxJobInQueue + ").");
            return false;
        }
        queue.add(job);
        return true;
    }

    /**
     * Threads are running in background to handle job in queue
     */
    public void start() {
        if (threads == null) {
            threads = new Thread[workers];
            for (int i = 0; i < workers; i++) {
                threads[i] = new WorkerThread();
                threads[i].start();
            }
        }
    }

    /**
     * Stop all threads running in background.
     */
    public void stop() {
        if (threads != null) {
            for (int i = 0; i < workers; i++) {
                // Interrupt ends a worker's loop; a job already running is finished first, and
                // queued jobs stay for the next start().
                threads[i].interrupt();
            }
            threads = null;
        }
    }

    public void setWorkerCount(int workers) {
        // Workers are restarted so the new count takes effect; pending jobs are kept.
        stop();
        this.workers = workers;
        start();
    }

    public void setQueueMaxLength(int maxLength) {
        // Applies only to later addJob calls; jobs already queued are not dropped.
        maxJobInQueue = maxLength;
    }

    /**
     * A job encapsulate all logic need to run.
     */
    public interface JobItem{
        /**
         * Implement this function to do the job.
         * handle exception in your code
         */
        public void doJob();
    }

    /**
     * The thread is running in background to execute job from job queue.
     */
    private class WorkerThread extends Thread {

        /**
         * if the queue doesn't contain any jobs, thread will wait for
         * WAIT_LENGTH milliseconds.
         */
        private static final long WAIT_LENGTH = 200;

        public WorkerThread() {
        }

        @Override
        public void run() {
            // Workers poll rather than block: an empty queue costs a WAIT_LENGTH sleep, so a new
            // job may wait up to 200 ms.
            while (!isInterrupted()) {
                JobItem job = queue.poll();
                if (job != null) {
                    try {
                        job.doJob();
                    } catch (Exception ex) {
                        logger.error("Error while executing job.", ex);
                    }
                } else {
                    try {
                        Thread.sleep(WAIT_LENGTH);
                    } catch (InterruptedException ex) {
                        // An interrupt during sleep clears the flag, so the loop must break here
                        // or it would keep running.
                        break;
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        }
    }
}
