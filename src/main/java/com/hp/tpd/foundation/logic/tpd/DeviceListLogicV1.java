/*
 * Keeps client-submitted lists in an in-memory cache shared by the whole process. createList
 * converts the parameters into a ListV1 and returns a new random UUID key, and getList returns the
 * list stored under that key.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.hp.tpd.foundation.logic.interfaces.ListLogic;
import com.hp.tpd.foundation.web.v1.model.lists.ListV1;
import com.hp.tpd.foundation.web.v1.wrappers.lists.ListWrapperV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ErrorsUtil;
import com.hp.tpd.share.converters.JsonActionParameters;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Logic for lists implementation
 *
 */

public class DeviceListLogicV1 implements ListLogic {

    /**
     * Static, so every instance sees the same lists. An entry is dropped five minutes after its
     * last read or write, and each getList restarts that window. Nothing survives a process
     * restart.
     */
    private static Cache<String, ListV1> lists = CacheBuilder.newBuilder().expireAfterAccess(5, TimeUnit.MINUTES)
        .build();

    public DeviceListLogicV1() {}

    @Override
    public String createList(URI baseUri, JsonActionParameters<ListV1> parameters) throws BaseException {
        ListV1 list = parameters.convert(ListWrapperV1.class);
        String listUID = UUID.randomUUID().toString();
        lists.put(listUID, list);
        return listUID;
    }

    @Override
    public ListV1 getList(URI baseUri, String listUID) throws BaseException {
        ListV1 list = lists.getIfPresent(listUID);
        if (list == null) {
            // Unknown and expired keys both produce the same forbidden error, so a caller cannot
            // tell the two apart.
            throw ErrorsUtil.makeObjectForbidden("list", listUID);
        }
        return list;
    }

}
