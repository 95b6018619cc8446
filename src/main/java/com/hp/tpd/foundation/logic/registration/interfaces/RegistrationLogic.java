package com.hp.tpd.foundation.logic.registration.interfaces;

import com.hp.tpd.foundation.registration.model.RegisteredGuiItemV1;
import com.hp.tpd.foundation.registration.model.RegisteredItemV1;
import com.hp.tpd.foundation.registration.model.RegisteredServerItemV1;
import com.hp.tpd.foundation.registration.model.megamenu.MegaMenuV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.logic.module.LogicModule;

import java.net.URI;
import java.util.Collection;

import javax.ws.rs.core.UriInfo;

/**
 * Plug-in registration: GUI plug-ins, server plug-ins and the services of each server plug-in,
 * their URIs made absolute for a request, and the mega menu.
 */
public interface RegistrationLogic extends LogicModule {

    /**
     * Every registered plug-in, GUI and server alike.
     */
    Collection<RegisteredItemV1> getPlugins();

    RegisteredGuiItemV1 registerGuiPlugin(RegisteredGuiItemV1 item);

    RegisteredServerItemV1 registerServerPlugin(RegisteredServerItemV1 item);

    RegisteredServerItemV1 registerServerPlugin(URI baseUri, RegisteredServerItemV1 item);

    /**
     * Services are addressed by their plug-in's name plus their own service name.
     */
    RegisteredServerItemV1 registerServerPluginService(String pluginName, RegisteredServerItemV1 item);

    void unregisterPlugin(String pluginName);

    void unregisterGuiPlugin(String pluginName);

    void unregisterServerPlugin(String pluginName);

    void unregisterServerPluginService(String pluginName, String serviceName);

    RegisteredItemV1 getPlugin(String pluginName);

    Collection<RegisteredGuiItemV1> getGuiPlugins();

    RegisteredGuiItemV1 getGuiPlugin(String pluginName);

    RegisteredServerItemV1 getServerPlugin(String pluginName);

    /**
     * Null handling for unknown names is left to the implementation.
     */
    RegisteredServerItemV1 getServerPluginService(String pluginName, String serviceName);

    Collection<RegisteredServerItemV1> getServerPluginServices(String pluginName);

    /**
     * The item with its URI made absolute against the request's base URI; the overload is chosen
     * by the static type of the item.
     */
    RegisteredItemV1 appendUriInfo(UriInfo uriInfo, RegisteredItemV1 regItem);

    RegisteredGuiItemV1 appendUriInfo(UriInfo uriInfo, RegisteredGuiItemV1 regItem);

    RegisteredServerItemV1 appendUriInfo(UriInfo uriInfo, RegisteredServerItemV1 regItem);

    /**
     * Collection overloads need distinct names, because Collection<RegisteredGuiItemV1> and
     * Collection<RegisteredServerItemV1> erase to the same parameter type.
     */
    Collection<RegisteredGuiItemV1> appendUriInfoToGuiItems(UriInfo uriInfo, Collection<RegisteredGuiItemV1> plugins);

    Collection<RegisteredServerItemV1> appendUriInfoToServerItems(UriInfo uriInfo,
            Collection<RegisteredServerItemV1> plugins);

    /**
     * Keeps each element's static type as RegisteredItemV1, so every element goes through the
     * RegisteredItemV1 overload of appendUriInfo.
     */
    Collection<RegisteredItemV1> appendUriInfoToItems(UriInfo uriInfo, Collection<RegisteredItemV1> plugins);

    /**
     * The menu of GUI plug-ins for a valid session; 401 for an unknown one.
     */
    MegaMenuV1 getMegaMenu(URI requestURI, String sessionToken) throws BaseException;
}
