/* Replacement for the missing shared server module (com.hp.tpd.share): registry of named timing metrics and of the current performance test. */
package com.hp.tpd.share;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Timing metrics by name and label, fed by the server's request filter through {@link #record},
 * and the class name and UUID of the performance test that is running.
 */
public final class Metrics {

    private static final Map<String, MetricsRecord> RECORDS = new LinkedHashMap<>();

    private static volatile String testClassName;

    private static volatile String uuid;

    private Metrics() {
    }

    /**
     * Adds one timing to the metric of that name and label.
     */
    public static void record(String name, String label, long elapsedMillis) {
        synchronized (RECORDS) {
            RECORDS.computeIfAbsent(name + "\n" + label, key -> new MetricsRecord(name, label)).add(elapsedMillis);
        }
    }

    /**
     * Copies of the current records, by name and label.
     */
    public static List<MetricsRecord> getStats() {
        List<MetricsRecord> copies = new ArrayList<>();
        synchronized (RECORDS) {
            for (MetricsRecord record : RECORDS.values()) {
                copies.add(new MetricsRecord(record));
            }
        }
        copies.sort(Comparator.comparing(MetricsRecord::getName, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(MetricsRecord::getLabel, Comparator.nullsFirst(Comparator.naturalOrder())));
        return copies;
    }

    /**
     * Drops all records.
     */
    public static void clearStats() {
        synchronized (RECORDS) {
            RECORDS.clear();
        }
    }

    /**
     * Sets the class name of the running performance test.
     */
    public static void setCurrentTestClassName(String className) {
        testClassName = className;
    }

    /**
     * Sets the UUID of the running performance test.
     */
    public static void setCurrentUUID(String currentUuid) {
        uuid = currentUuid;
    }

    /**
     * UUID of the running performance test, or null.
     */
    public static String getUuid() {
        return uuid;
    }

    /**
     * Class name of the running performance test, or null.
     */
    public static String getTestClassName() {
        return testClassName;
    }
}
