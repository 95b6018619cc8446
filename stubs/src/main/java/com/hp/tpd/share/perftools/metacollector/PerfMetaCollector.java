/* Replacement for the missing shared server module (com.hp.tpd.share): writes the JVM and OS facts of a performance run under <data>/logs/. */
package com.hp.tpd.share.perftools.metacollector;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Records the environment of a performance run in {@code logs/perf_meta_<uuid>.properties}.
 */
public class PerfMetaCollector {

    /**
     * Writes the JVM and OS facts of the run with the given UUID.
     */
    public void collectPerfMetaData(String uuid) throws BaseException {
        Runtime runtime = Runtime.getRuntime();
        Properties facts = new Properties();
        facts.setProperty("uuid", String.valueOf(uuid));
        facts.setProperty("java.version", System.getProperty("java.version"));
        facts.setProperty("java.vm.name", System.getProperty("java.vm.name"));
        facts.setProperty("os.name", System.getProperty("os.name"));
        facts.setProperty("os.version", System.getProperty("os.version"));
        facts.setProperty("os.arch", System.getProperty("os.arch"));
        facts.setProperty("processors", String.valueOf(runtime.availableProcessors()));
        facts.setProperty("memory.max", String.valueOf(runtime.maxMemory()));
        facts.setProperty("memory.total", String.valueOf(runtime.totalMemory()));
        facts.setProperty("memory.free", String.valueOf(runtime.freeMemory()));
        String fileName = "perf_meta_" + String.valueOf(uuid).replaceAll("[^A-Za-z0-9._-]", "_") + ".properties";
        File file = new File(ServerConfig.getDataFile("logs"), fileName);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                facts.store(out, "Performance run environment");
            }
        } catch (IOException e) {
            throw new BaseException("Cannot write the performance run facts", 500, e)
                .setExtendedErrorMessage("Debug.PerfMetaWriteFailed");
        }
    }
}
