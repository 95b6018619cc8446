/* Stand-in for the missing array client library (com.tpd.inform): runs jobs on daemon threads. */
package com.tpd.inform.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs one-shot and periodic jobs on a pool of daemon threads.
 */
public final class TPDJobScheduler {

    private static final TPDJobScheduler INSTANCE = new TPDJobScheduler();

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "TPD job scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private TPDJobScheduler() {
    }

    /**
     * Returns the scheduler.
     */
    public static TPDJobScheduler getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the job now and then every interval after the end of the previous run.
     */
    public ScheduledFuture<?> schedulePeriodic(TPDPeriodicJob job) {
        return executor.scheduleWithFixedDelay(job, 0, job.getInterval(), job.getIntervalUnits());
    }

    /**
     * Runs the job every interval, the first time one interval from now.
     */
    public ScheduledFuture<?> schedulePeriodicWithDelay(TPDPeriodicJob job) {
        return executor.scheduleWithFixedDelay(job, job.getInterval(), job.getInterval(), job.getIntervalUnits());
    }

    /**
     * Runs the job once, delayMillis milliseconds from now.
     */
    public ScheduledFuture<?> scheduleOnce(TPDJob job, int delayMillis) {
        return executor.schedule(job, delayMillis, TimeUnit.MILLISECONDS);
    }
}
