/* Replacement for the missing shared server module (com.hp.tpd.share): the timing figures of one named metric. */
package com.hp.tpd.share;

/**
 * Timing figures (milliseconds) of one metric: count, total, average, highest and lowest.
 */
public class MetricsRecord {

    private final String name;

    private final String label;

    private long count;

    private long totalTime;

    private long high;

    private long low;

    MetricsRecord(String name, String label) {
        this.name = name;
        this.label = label;
    }

    /** Copy of another record. */
    MetricsRecord(MetricsRecord other) {
        this(other.name, other.label);
        count = other.count;
        totalTime = other.totalTime;
        high = other.high;
        low = other.low;
    }

    /** Adds one timing. */
    void add(long elapsedMillis) {
        if (count == 0 || elapsedMillis > high) {
            high = elapsedMillis;
        }
        if (count == 0 || elapsedMillis < low) {
            low = elapsedMillis;
        }
        count++;
        totalTime += elapsedMillis;
    }

    /** Name of the metric. */
    public String getName() {
        return name;
    }

    /** Label of the metric. */
    public String getLabel() {
        return label;
    }

    /** Number of timings. */
    public Long getCount() {
        return count;
    }

    /** Sum of the timings. */
    public Long getTotalTime() {
        return totalTime;
    }

    /** Average timing (0 when there is none). */
    public Long getAvg() {
        return count == 0 ? 0 : totalTime / count;
    }

    /** Highest timing. */
    public Long getHigh() {
        return high;
    }

    /** Lowest timing. */
    public Long getLow() {
        return low;
    }
}
