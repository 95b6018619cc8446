/*
 * These tests check the plug-in registry of ServiceRegistrationLogicV1 from two instances. Items
 * registered through one are read and removed through the other, so the registry is shared between
 * instances. A server plug-in registered with a base URI stores an absolute URI, while GUI items
 * and services keep relative ones. The appendUriInfo variants return URIs resolved against a
 * request's base and leave the registered item's URI relative. The mega menu lists only GUI
 * plug-ins, and only for a valid session. Each test unregisters what it added, so later tests find
 * the shared registry empty.
 */
package com.hp.tpd.foundation.logic.tpd.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hp.tpd.foundation.FoundationTestSupport;
import com.hp.tpd.foundation.registration.model.RegisteredGuiItemV1;
import com.hp.tpd.foundation.registration.model.RegisteredItemV1;
import com.hp.tpd.foundation.registration.model.RegisteredServerItemV1;

import java.net.URI;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.UriInfo;

import org.jboss.resteasy.specimpl.ResteasyUriInfo;
import org.junit.jupiter.api.Test;

/** Plug-in registration, URIs resolved for a request, and the mega menu of a session. */
class ServiceRegistrationLogicV1Test extends FoundationTestSupport {

    /**
     * Base every expected absolute URI is built on, so "gui/storage" resolves to BASE +
     * "gui/storage".
     */
    private static final String BASE = "http://console:8443/foundation/REST/";

    private static List<String> uris(Collection<? extends RegisteredItemV1> items) {
        // Ordered lists, so each comparison also checks the order in which items are returned.
        return items.stream().map(RegisteredItemV1::getUri).toList();
    }

    private static List<String> names(Collection<? extends RegisteredItemV1> items) {
        return items.stream().map(RegisteredItemV1::getName).toList();
    }

    @Test
    void pluginsAreRegisteredListedResolvedAndUnregistered() {
        ServiceRegistrationLogicV1 registration = new ServiceRegistrationLogicV1();
        RegisteredGuiItemV1 gui = registration.registerGuiPlugin(new RegisteredGuiItemV1("storage", "gui/storage"));
        // Registering with a base URI resolves the relative URI against it: "perf/api" is stored
        // as BASE + "perf/api".
        RegisteredServerItemV1 server = registration.registerServerPlugin(URI.create(BASE),
                new RegisteredServerItemV1("perf", "perf/api"));
        assertEquals(BASE + "perf/api", server.getUri());
        registration.registerServerPluginService("perf", new RegisteredServerItemV1("stats", "perf/api/stats"));
        registration.registerServerPluginService("perf", new RegisteredServerItemV1("reports", "perf/api/reports"));
        // A service for a plug-in name that is not registered throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> registration.registerServerPluginService("none",
                new RegisteredServerItemV1("x", "x")));

        // A fresh instance sees the first instance's registrations, and the getters return the
        // registered objects themselves, as assertSame shows.
        ServiceRegistrationLogicV1 other = new ServiceRegistrationLogicV1();
        assertEquals(List.of("storage", "perf"), names(other.getPlugins()));
        assertSame(gui, other.getPlugin("storage"));
        assertEquals(BASE + "perf/api", other.getPlugin("perf").getUri());
        assertEquals(List.of("storage"), names(other.getGuiPlugins()));
        assertSame(gui, other.getGuiPlugin("storage"));
        assertEquals("perf", other.getServerPlugin("perf").getName());
        assertEquals("perf/api/reports", other.getServerPluginService("perf", "reports").getUri());
        assertEquals(List.of("stats", "reports"), names(other.getServerPluginServices("perf")));

        // The UriInfo's base decides the prefix: every variant, including the cast overload and
        // the list helpers, yields BASE plus the item's relative URI.
        UriInfo uriInfo = new ResteasyUriInfo(URI.create(BASE), URI.create("plugins"));
        assertEquals(BASE + "gui/storage", other.appendUriInfo(uriInfo, gui).getUri());
        assertEquals(BASE + "gui/storage", other.appendUriInfo(uriInfo, (RegisteredItemV1) gui).getUri());
        assertEquals(List.of(BASE + "perf/api/stats", BASE + "perf/api/reports"),
                uris(other.appendUriInfoToServerItems(uriInfo, other.getServerPluginServices("perf"))));
        assertEquals(BASE + "perf/api/stats",
                other.appendUriInfo(uriInfo, other.getServerPluginService("perf", "stats")).getUri());
        assertEquals(List.of(BASE + "gui/storage"),
                uris(other.appendUriInfoToGuiItems(uriInfo, other.getGuiPlugins())));
        assertEquals(List.of(BASE + "gui/storage", BASE + "perf/api"),
                uris(other.appendUriInfoToItems(uriInfo, other.getPlugins())));
        // The registered GUI item still has its relative URI, so appendUriInfo did not change it.
        assertEquals("gui/storage", other.getGuiPlugin("storage").getUri());

        // Removing a service shows up at once through the other instance. Removing the server
        // plug-in leaves an empty service list rather than an error.
        registration.unregisterServerPluginService("perf", "stats");
        assertEquals(List.of("reports"), names(other.getServerPluginServices("perf")));
        registration.unregisterGuiPlugin("storage");
        registration.unregisterServerPlugin("perf");
        assertEquals(List.of(), names(other.getServerPluginServices("perf")));
        registration.registerGuiPlugin(new RegisteredGuiItemV1("both", "gui/both"));
        registration.registerServerPlugin(new RegisteredServerItemV1("both", "api/both"));
        // unregisterPlugin removes both the GUI and the server plug-in registered under the same
        // name.
        registration.unregisterPlugin("both");
        assertEquals(List.of(), names(other.getPlugins()));
    }

    @Test
    void megaMenuShowsTheGuiPluginsToAValidSessionOnly() throws Exception {
        ServiceRegistrationLogicV1 registration = new ServiceRegistrationLogicV1();
        registration.registerGuiPlugin(new RegisteredGuiItemV1("hosts", "gui/hosts"));
        registration.registerServerPlugin(new RegisteredServerItemV1("hostsApi", "api/hosts"));
        String token = loginAdmin();
        // The server plug-in is registered too, but only the GUI plug-in appears in the menu,
        // resolved against the base URI.
        assertEquals(List.of(BASE + "gui/hosts"),
                uris(registration.getMegaMenu(URI.create(BASE), token).getItems()));
        // An unknown session token is refused with 401 Foundation.0004.
        assertFails(401, "Foundation.0004", () -> registration.getMegaMenu(URI.create(BASE), "no-such-session"));
        // Both plug-ins are removed so the shared registry is empty for later tests.
        registration.unregisterPlugin("hosts");
        registration.unregisterPlugin("hostsApi");
    }
}
