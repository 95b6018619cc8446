/* Replacement for the missing shared server module (com.hp.tpd.share): shows and updates the settings of <data>/etc/server.properties. */
package com.hp.tpd.share.config;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.config.model.ServerConfigSetV1;
import com.hp.tpd.share.config.model.ServerConfigV1;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads and updates the server settings file {@code etc/server.properties} of the data directory.
 */
public final class ServerConfigUtil {

    private static final Object LOCK = new Object();

    private static Logger logger = Logger.getLogger(ServerConfigUtil.class);

    private ServerConfigUtil() {
    }

    /**
     * The current settings.
     */
    public static ServerConfigV1 getServerConfig() {
        return new ServerConfigV1(toMap(ServerConfig.getProperties()));
    }

    /**
     * Writes the given settings into the settings file and returns the new configuration. Settings
     * are read again at each use; the flag (its meaning is not known to the callers' code) is not used.
     */
    public static ServerConfigV1 updateServerConfig(JsonActionParameters<ServerConfigSetV1> parameters,
        boolean flag) throws BaseException {
        Map<String, String> changes = parameters.convert(ServerConfigSetV1.class).getSettings();
        if (changes == null || changes.isEmpty()) {
            throw new BaseException("No settings to change", 400).setExtendedErrorMessage("ServerConfig.NoSettings");
        }
        synchronized (LOCK) {
            Properties properties = ServerConfig.getProperties();
            for (Map.Entry<String, String> change : changes.entrySet()) {
                if (change.getKey() == null || change.getValue() == null) {
                    throw new BaseException("A setting needs a name and a value", 400)
                        .setExtendedErrorMessage("ServerConfig.InvalidSetting", String.valueOf(change.getKey()));
                }
                properties.setProperty(change.getKey(), change.getValue());
            }
            File file = ServerConfig.getDataFile(ServerConfig.SETTINGS_FILE);
            try {
                Files.createDirectories(file.getParentFile().toPath());
                try (OutputStream out = Files.newOutputStream(file.toPath())) {
                    properties.store(out, "Server settings");
                }
            } catch (IOException e) {
                throw new BaseException("Cannot write the server settings", 500, e)
                    .setExtendedErrorMessage("ServerConfig.WriteFailed");
            }
            logger.info("Server settings changed: " + changes.keySet());
            return new ServerConfigV1(toMap(properties));
        }
    }

    private static Map<String, String> toMap(Properties properties) {
        Map<String, String> settings = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            settings.put(name, properties.getProperty(name));
        }
        return settings;
    }
}
