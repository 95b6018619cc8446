/* Stand-in for the missing array client library (com.tpd.inform): the kinds of connector behind an address. */
package com.tpd.inform.comm;

import com.tpd.inform.data.array.TPDStorageArray;

/**
 * Tells which kind of connector serves an address and hands out discovery. The stand-in serves its
 * simulated arrays through the normal array path, so no address is a simulator or a mimicker.
 */
public final class TPDConnectorFactory {

    private static final TPDConnectorFactory INSTANCE = new TPDConnectorFactory();

    private final TPDDiscovery discovery = new TPDDiscovery();

    private TPDConnectorFactory() {
    }

    /**
     * Returns the factory.
     */
    public static TPDConnectorFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the discovery service.
     */
    public TPDDiscovery getDiscovery() {
        return discovery;
    }

    /**
     * Returns whether the address is an array simulator connector: never.
     */
    public static boolean isSimulator(String address) {
        return false;
    }

    /**
     * Returns whether the address is a mimicker (fake array) connector: never.
     */
    public static boolean isMimicker(String address) {
        return false;
    }

    /**
     * Returns the mimicker at the address; there are none, so null.
     */
    public static TPDStorageArray getMimicker(String ip) {
        return null;
    }
}
