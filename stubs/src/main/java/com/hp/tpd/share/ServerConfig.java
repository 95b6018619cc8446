/* Replacement for the missing shared server module (com.hp.tpd.share): the server's data directory and the settings of <data>/etc/server.properties. */
package com.hp.tpd.share;

import com.hp.tpd.share.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Server configuration: the data directory (system property {@code tpd.data.dir}, else {@code data} in the
 * working directory, read at each call) and the settings file {@code etc/server.properties} under it.
 */
public final class ServerConfig {

    /** Settings file, relative to the data directory. */
    public static final String SETTINGS_FILE = "etc/server.properties";

    private static final String DEFAULT_URL_BASE = "http://localhost:8080";

    private static Logger logger = Logger.getLogger(ServerConfig.class);

    private ServerConfig() {
    }

    /**
     * The data directory holding every file of the server.
     */
    public static File getDataDirectory() {
        return new File(System.getProperty("tpd.data.dir", "data"));
    }

    /**
     * A file under the data directory.
     */
    public static File getDataFile(String relativePath) {
        return new File(getDataDirectory(), relativePath);
    }

    /**
     * Integer setting, or the default when it is missing or not a number.
     */
    public static Integer getValueAsInteger(String key, int defaultValue) {
        String value = getProperties().getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            logger.warn("Setting " + key + " is not a number: " + value);
            return defaultValue;
        }
    }

    /**
     * Base URL of this server for in-band REST calls (setting {@code url.base}).
     */
    public static String getUrlBase() {
        return getProperties().getProperty("url.base", DEFAULT_URL_BASE);
    }

    /**
     * All settings of the settings file (empty when the file does not exist).
     */
    public static Properties getProperties() {
        Properties properties = new Properties();
        File file = getDataFile(SETTINGS_FILE);
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException e) {
                logger.error("Cannot read " + file, e);
            }
        }
        return properties;
    }
}
