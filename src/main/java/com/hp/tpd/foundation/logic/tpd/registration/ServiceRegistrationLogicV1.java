/*
 * Implements RegistrationLogic by passing every call, with its arguments unchanged, to one
 * RegistrationUtil held in a static field, and returning its result. Plugins are registered,
 * looked up and unregistered as a whole, by GUI or server kind, or per named service inside a
 * server plugin. The appendUriInfo methods pass a UriInfo through for the utility to apply, and
 * getMegaMenu builds a menu for a request and session. No argument is checked here, so null
 * handling is whatever RegistrationUtil does.
 */
package com.hp.tpd.foundation.logic.tpd.registration;

import com.hp.tpd.foundation.logic.registration.interfaces.RegistrationLogic;
import com.hp.tpd.foundation.registration.RegistrationUtil;
import com.hp.tpd.foundation.registration.model.RegisteredGuiItemV1;
import com.hp.tpd.foundation.registration.model.RegisteredItemV1;
import com.hp.tpd.foundation.registration.model.RegisteredServerItemV1;
import com.hp.tpd.foundation.registration.model.megamenu.MegaMenuV1;
import com.hp.tpd.share.BaseException;

import java.net.URI;
import java.util.Collection;

import javax.ws.rs.core.UriInfo;

public class ServiceRegistrationLogicV1 implements RegistrationLogic {

    /**
     * Fetched once when the class initializes, so getInstance() runs before any constructor, and a
     * failure there surfaces as ExceptionInInitializerError. Because the field is static, every
     * instance of this class uses the same reference.
     */
    private static RegistrationUtil regUtil = RegistrationUtil.getInstance();

    public ServiceRegistrationLogicV1() {
        // Calls Object's constructor explicitly; the class keeps no per-instance state.
        super();
    }

    @Override
    public Collection<RegisteredItemV1> getPlugins() {
        return regUtil.getPlugins();
    }

    @Override
    public RegisteredGuiItemV1 registerGuiPlugin(final RegisteredGuiItemV1 item) {
        return regUtil.registerGuiPlugin(item);
    }

    @Override
    public RegisteredServerItemV1 registerServerPlugin(final RegisteredServerItemV1 item) {
        // Overload without a base URI; the next one passes baseUri along with the item.
        return regUtil.registerServerPlugin(item);
    }

    @Override
    public RegisteredServerItemV1 registerServerPlugin(final URI baseUri,
            final RegisteredServerItemV1 item) {
        return regUtil.registerServerPlugin(baseUri, item);
    }

    @Override
    public RegisteredServerItemV1 registerServerPluginService(final String pluginName,
            final RegisteredServerItemV1 item) {
        // Registers a service under a named plugin rather than registering a whole plugin.
        return regUtil.registerServerPluginService(pluginName, item);
    }

    @Override
    public void unregisterPlugin(final String pluginName) {
        // Removes by name without a kind; the two methods below target GUI entries and server
        // entries.
        regUtil.unregisterPlugin(pluginName);
    }

    @Override
    public void unregisterGuiPlugin(final String pluginName) {
        regUtil.unregisterGuiPlugin(pluginName);
    }

    @Override
    public void unregisterServerPlugin(final String pluginName) {
        regUtil.unregisterServerPlugin(pluginName);
    }

    @Override
    public void unregisterServerPluginService(final String pluginName, final String serviceName) {
        // Needs both names, mirroring registerServerPluginService.
        regUtil.unregisterServerPluginService(pluginName, serviceName);
    }

    @Override
    public RegisteredItemV1 getPlugin(final String pluginName) {
        return regUtil.getPlugin(pluginName);
    }

    @Override
    public Collection<RegisteredGuiItemV1> getGuiPlugins() {
        return regUtil.getGuiPlugins();
    }

    @Override
    public RegisteredGuiItemV1 getGuiPlugin(final String pluginName) {
        return regUtil.getGuiPlugin(pluginName);
    }

    @Override
    public RegisteredServerItemV1 getServerPlugin(final String pluginName) {
        return regUtil.getServerPlugin(pluginName);
    }

    @Override
    public RegisteredServerItemV1 getServerPluginService(final String pluginName,
            final String serviceName) {
        return regUtil.getServerPluginService(pluginName, serviceName);
    }

    @Override
    public Collection<RegisteredServerItemV1> getServerPluginServices(final String pluginName) {
        return regUtil.getServerPluginServices(pluginName);
    }

    @Override
    public RegisteredItemV1 appendUriInfo(final UriInfo uriInfo, final RegisteredItemV1 regItem) {
        // Java chooses among the three appendUriInfo overloads at compile time from the argument's
        // declared type. A variable typed RegisteredItemV1 therefore reaches this one whatever its
        // runtime class.
        return regUtil.appendUriInfo(uriInfo, regItem);
    }

    @Override
    public RegisteredGuiItemV1 appendUriInfo(final UriInfo uriInfo,
            final RegisteredGuiItemV1 regItem) {
        return regUtil.appendUriInfo(uriInfo, regItem);
    }

    @Override
    public RegisteredServerItemV1 appendUriInfo(final UriInfo uriInfo,
            final RegisteredServerItemV1 regItem) {
        return regUtil.appendUriInfo(uriInfo, regItem);
    }

    @Override
    public Collection<RegisteredGuiItemV1> appendUriInfoToGuiItems(final UriInfo uriInfo,
            final Collection<RegisteredGuiItemV1> plugins) {
        // Collection versions of appendUriInfo, one per item kind, each returning the collection
        // the utility gives back.
        return regUtil.appendUriInfoToGuiItems(uriInfo, plugins);
    }

    @Override
    public Collection<RegisteredServerItemV1> appendUriInfoToServerItems(final UriInfo uriInfo,
            final Collection<RegisteredServerItemV1> plugins) {
        return regUtil.appendUriInfoToServerItems(uriInfo, plugins);
    }

    @Override
    public Collection<RegisteredItemV1> appendUriInfoToItems(UriInfo uriInfo,
            Collection<RegisteredItemV1> plugins) {
        return regUtil.appendUriInfoToItems(uriInfo, plugins);
    }

    @Override
    public MegaMenuV1 getMegaMenu(URI requestURI, String sessionToken) throws BaseException {
        // The only method here that declares BaseException, so one thrown by the utility passes to
        // the caller without being caught.
        return regUtil.getMegaMenu(requestURI, sessionToken);
    }

}
