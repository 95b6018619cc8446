/*
 * Declares the core list module: creating a list from JSON action parameters and fetching a ListV1
 * by its String ID.
 */
package com.hp.tpd.foundation.logic.interfaces;

import com.hp.tpd.foundation.web.v1.model.lists.ListV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.logic.module.LogicModule;

import java.net.URI;

/**
 * Foundation core lists logic
 */
public interface ListLogic extends LogicModule {

    /**
     * Neither method takes a session ID, only the base URI.
     */
    String createList(final URI baseURI, JsonActionParameters<ListV1> aListParams)
            throws BaseException;

    ListV1 getList(final URI baseURI, final String id)
            throws BaseException;

}
