/* Stand-in for the missing array client library (com.tpd.inform): a job run by the job scheduler. */
package com.tpd.inform.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A job for the TPDJobScheduler. The job runs on a scheduler thread renamed to getThreadName();
 * a failure is logged, so a periodic job keeps its schedule.
 */
public abstract class TPDJob implements Runnable {

    private static final Logger logger = Logger.getLogger(TPDJob.class.getName());

    /**
     * The job body.
     */
    public abstract void _run();

    /**
     * Name given to the thread while the job runs.
     */
    protected String getThreadName() {
        String name = getClass().getSimpleName();
        return name.isEmpty() ? getClass().getName() : name;
    }

    /**
     * Hook to adjust the thread context before the body runs.
     */
    protected TPDThreadContext updateThreadContext(TPDThreadContext context) {
        return context;
    }

    /**
     * Runs the job body once on the current thread.
     */
    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        String previousName = thread.getName();
        thread.setName(getThreadName());
        try {
            updateThreadContext(new TPDThreadContext());
            _run();
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Job " + getThreadName() + " failed", e);
        } finally {
            thread.setName(previousName);
        }
    }
}
