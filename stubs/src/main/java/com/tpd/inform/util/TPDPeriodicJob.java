/* Stand-in for the missing array client library (com.tpd.inform): a job run at a fixed interval. */
package com.tpd.inform.util;

import java.util.concurrent.TimeUnit;

/**
 * A job that the scheduler runs every getInterval() getIntervalUnits().
 */
public abstract class TPDPeriodicJob extends TPDJob {

    /**
     * Length of the period.
     */
    public abstract int getInterval();

    /**
     * Unit of the period.
     */
    public abstract TimeUnit getIntervalUnits();
}
