/*
 * Declares server configuration operations: reading the current ServerConfigV1, applying a
 * ServerConfigSetV1 sent as JSON action parameters, and restarting the service; each takes the
 * base URI and session ID.
 */
package com.hp.tpd.foundation.logic.interfaces;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.config.model.ServerConfigSetV1;
import com.hp.tpd.share.config.model.ServerConfigV1;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.logic.module.LogicModule;

import java.net.URI;

/**
 * Server Configuration logic
 */
public interface ServerConfigLogic extends LogicModule {

    ServerConfigV1 getServerConfig(final URI baseURI, final String sessionId)
            throws BaseException;

    /**
     * The updated configuration comes back as the return value of this same call.
     */
    ServerConfigV1 updateServerConfig(
            final URI baseURI,
            final String sessionId,
            final JsonActionParameters<ServerConfigSetV1> configParams)
            throws BaseException;

    /**
     * Nothing is returned; failures are reported as BaseException.
     */
    void restartService(final URI baseURI, final String sessionId)
            throws BaseException;
}
