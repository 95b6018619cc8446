/* Stand-in for the missing array client library (com.tpd.inform): context of a job's thread. */
package com.tpd.inform.util;

/**
 * Context of the thread that runs a job, handed to the job's updateThreadContext hook. The
 * stand-in carries no per-thread settings.
 */
public class TPDThreadContext {
}
