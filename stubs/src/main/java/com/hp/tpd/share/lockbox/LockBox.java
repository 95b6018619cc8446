/* Replacement for the missing shared server module (com.hp.tpd.share): a named store of serializable values kept in the file <data>/etc/lockbox/<name>. */
package com.hp.tpd.share.lockbox;

import com.hp.tpd.share.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Named key/value store of serializable values. The values live in one file per name,
 * {@code <data>/etc/lockbox/<name>}, read and written at each call, so every thread and every
 * restart of the server sees the same values.
 *
 * @param <T> type of the values the caller reads and writes
 */
public class LockBox<T> {

    /** One lock for all lockboxes: a read-modify-write of a file never interleaves with another. */
    private static final Object LOCK = new Object();

    private final String name;

    LockBox(String name) {
        this.name = name;
    }

    /**
     * The value of the key, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public T get(String key) throws LockBoxException {
        synchronized (LOCK) {
            return (T) read().get(key);
        }
    }

    /**
     * Stores the value under the key, replacing an earlier value. The value must be serializable.
     */
    public void put(String key, T value) throws LockBoxException {
        synchronized (LOCK) {
            HashMap<String, Object> values = read();
            values.put(key, value);
            write(values);
        }
    }

    /**
     * Removes the key and its value (nothing happens when the key is missing).
     */
    public void remove(String key) throws LockBoxException {
        synchronized (LOCK) {
            HashMap<String, Object> values = read();
            if (values.remove(key) != null) {
                write(values);
            }
        }
    }

    /**
     * All keys in this lockbox.
     */
    public List<String> keys() throws LockBoxException {
        synchronized (LOCK) {
            return new ArrayList<>(read().keySet());
        }
    }

    private File file() {
        return ServerConfig.getDataFile("etc/lockbox/" + name);
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> read() throws LockBoxException {
        File file = file();
        if (!file.isFile()) {
            return new HashMap<>();
        }
        try (InputStream in = Files.newInputStream(file.toPath());
             ObjectInputStream objects = new ObjectInputStream(in)) {
            return (HashMap<String, Object>) objects.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new LockBoxException("Cannot read lockbox " + name, e);
        }
    }

    private void write(HashMap<String, Object> values) throws LockBoxException {
        File file = file();
        try {
            Files.createDirectories(file.getParentFile().toPath());
            File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(temporary.toPath());
                 ObjectOutputStream objects = new ObjectOutputStream(out)) {
                objects.writeObject(values);
            }
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new LockBoxException("Cannot write lockbox " + name, e);
        }
    }
}
