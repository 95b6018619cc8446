package com.hp.tpd.foundation.registration;

import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.registration.model.RegisteredGuiItemV1;
import com.hp.tpd.foundation.registration.model.RegisteredItemV1;
import com.hp.tpd.foundation.registration.model.RegisteredServerItemV1;
import com.hp.tpd.foundation.registration.model.megamenu.MegaMenuV1;
import com.hp.tpd.share.BaseException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The process-wide, in-memory registry of GUI plug-ins, server plug-ins and the services of each
 * server plug-in, by name, in registration order. Items are kept as registered; the appendUriInfo
 * methods hand out copies whose URI is absolute for the request.
 */
public final class RegistrationUtil {

    /**
     * Built eagerly with the class, so getInstance needs no lock.
     */
    private static final RegistrationUtil INSTANCE = new RegistrationUtil();

    /**
     * One shared mapper makes the copies in withAbsoluteUri; an ObjectMapper can be shared across
     * threads once configured, and this one is never configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * All three maps are guarded by this object's lock. LinkedHashMap keeps first-registration
     * order, and replacing an item under the same name keeps its place.
     */
    private final Map<String, RegisteredGuiItemV1> guiPlugins = new LinkedHashMap<>();

    private final Map<String, RegisteredServerItemV1> serverPlugins = new LinkedHashMap<>();

    /**
     * Plug-in name to its services, keyed by service name. Re-registering a server plug-in leaves
     * this entry alone; only unregisterServerPlugin drops it.
     */
    private final Map<String, Map<String, RegisteredServerItemV1>> services = new LinkedHashMap<>();

    private RegistrationUtil() {
    }

    /**
     * The one registry of the process.
     */
    public static RegistrationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Every GUI and server plug-in.
     */
    public synchronized Collection<RegisteredItemV1> getPlugins() {
        // GUI plug-ins come first, then server ones. The list is new, but the items are the
        // registered objects themselves.
        List<RegisteredItemV1> plugins = new ArrayList<>(guiPlugins.values());
        plugins.addAll(serverPlugins.values());
        return plugins;
    }

    /**
     * Registers (or replaces) a GUI plug-in under its name.
     */
    public synchronized RegisteredGuiItemV1 registerGuiPlugin(RegisteredGuiItemV1 item) {
        // The item is stored as passed, not copied, so later changes by the caller show in the
        // registry.
        guiPlugins.put(item.getName(), item);
        return item;
    }

    /**
     * Registers (or replaces) a server plug-in under its name; its services are kept.
     */
    public synchronized RegisteredServerItemV1 registerServerPlugin(RegisteredServerItemV1 item) {
        serverPlugins.put(item.getName(), item);
        return item;
    }

    /**
     * Registers a server plug-in whose relative URI is taken against the given base URI.
     */
    public RegisteredServerItemV1 registerServerPlugin(URI baseUri, RegisteredServerItemV1 item) {
        // The copy is made and resolved outside the lock; only the put is synchronized.
        return registerServerPlugin(withAbsoluteUri(baseUri, item));
    }

    /**
     * Registers (or replaces) a service of a registered server plug-in; an unknown plug-in is an
     * IllegalArgumentException.
     */
    public synchronized RegisteredServerItemV1 registerServerPluginService(String pluginName,
            RegisteredServerItemV1 item) {
        if (!serverPlugins.containsKey(pluginName)) {
            throw new IllegalArgumentException("No server plug-in " + pluginName + " is registered");
        }
        services.computeIfAbsent(pluginName, name -> new LinkedHashMap<>()).put(item.getName(), item);
        return item;
    }

    /**
     * Removes the GUI and the server plug-in of that name, with the server plug-in's services.
     */
    public synchronized void unregisterPlugin(String pluginName) {
        // Both removals happen under one lock, so no other thread sees only one of them done.
        unregisterGuiPlugin(pluginName);
        unregisterServerPlugin(pluginName);
    }

    public synchronized void unregisterGuiPlugin(String pluginName) {
        guiPlugins.remove(pluginName);
    }

    /**
     * Removes the server plug-in with its services.
     */
    public synchronized void unregisterServerPlugin(String pluginName) {
        serverPlugins.remove(pluginName);
        services.remove(pluginName);
    }

    public synchronized void unregisterServerPluginService(String pluginName, String serviceName) {
        Map<String, RegisteredServerItemV1> pluginServices = services.get(pluginName);
        if (pluginServices != null) {
            // An emptied services map stays in place until the plug-in is unregistered.
            pluginServices.remove(serviceName);
        }
    }

    /**
     * The GUI plug-in of that name, else the server plug-in, else null.
     */
    public synchronized RegisteredItemV1 getPlugin(String pluginName) {
        // When a GUI and a server plug-in share a name, the GUI one wins.
        RegisteredItemV1 item = guiPlugins.get(pluginName);
        return item != null ? item : serverPlugins.get(pluginName);
    }

    public synchronized Collection<RegisteredGuiItemV1> getGuiPlugins() {
        return new ArrayList<>(guiPlugins.values());
    }

    public synchronized RegisteredGuiItemV1 getGuiPlugin(String pluginName) {
        return guiPlugins.get(pluginName);
    }

    public synchronized RegisteredServerItemV1 getServerPlugin(String pluginName) {
        return serverPlugins.get(pluginName);
    }

    public synchronized RegisteredServerItemV1 getServerPluginService(String pluginName, String serviceName) {
        Map<String, RegisteredServerItemV1> pluginServices = services.get(pluginName);
        return pluginServices != null ? pluginServices.get(serviceName) : null;
    }

    /**
     * The services of the server plug-in; empty when it has none or is unknown.
     */
    public synchronized Collection<RegisteredServerItemV1> getServerPluginServices(String pluginName) {
        Map<String, RegisteredServerItemV1> pluginServices = services.get(pluginName);
        return pluginServices != null ? new ArrayList<>(pluginServices.values()) : new ArrayList<>();
    }

    /**
     * A copy of the item (of the same class) with its URI made absolute against the request's base
     * URI.
     */
    public RegisteredItemV1 appendUriInfo(UriInfo uriInfo, RegisteredItemV1 regItem) {
        return withAbsoluteUri(uriInfo.getBaseUri(), regItem);
    }

    public RegisteredGuiItemV1 appendUriInfo(UriInfo uriInfo, RegisteredGuiItemV1 regItem) {
        return withAbsoluteUri(uriInfo.getBaseUri(), regItem);
    }

    public RegisteredServerItemV1 appendUriInfo(UriInfo uriInfo, RegisteredServerItemV1 regItem) {
        return withAbsoluteUri(uriInfo.getBaseUri(), regItem);
    }

    public Collection<RegisteredGuiItemV1> appendUriInfoToGuiItems(UriInfo uriInfo,
            Collection<RegisteredGuiItemV1> plugins) {
        return withAbsoluteUris(uriInfo.getBaseUri(), plugins);
    }

    public Collection<RegisteredServerItemV1> appendUriInfoToServerItems(UriInfo uriInfo,
            Collection<RegisteredServerItemV1> plugins) {
        return withAbsoluteUris(uriInfo.getBaseUri(), plugins);
    }

    public Collection<RegisteredItemV1> appendUriInfoToItems(UriInfo uriInfo, Collection<RegisteredItemV1> plugins) {
        return withAbsoluteUris(uriInfo.getBaseUri(), plugins);
    }

    /**
     * The GUI plug-ins, with URIs made absolute against the request URI, for a valid session; 401
     * for an unknown session.
     */
    public MegaMenuV1 getMegaMenu(URI requestURI, String sessionToken) throws BaseException {
        // Called only for the 401 it raises on an unknown session. Its result is not used, and it
        // runs before the menu is built.
        SessionCommunicator.getAccessibleSystems(requestURI, sessionToken);
        return new MegaMenuV1(withAbsoluteUris(requestURI, getGuiPlugins()));
    }

    private static <T extends RegisteredItemV1> List<T> withAbsoluteUris(URI baseUri, Collection<T> items) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            result.add(withAbsoluteUri(baseUri, item));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends RegisteredItemV1> T withAbsoluteUri(URI baseUri, T item) {
        // A JSON round trip into the item's own class, so the registered item is never changed and
        // the cast holds. Only properties Jackson sees survive the copy.
        T copy = (T) MAPPER.convertValue(item, item.getClass());
        if (item.getUri() != null) {
            copy.setUri(baseUri.resolve(item.getUri()).toString());
        }
        return copy;
    }
}
