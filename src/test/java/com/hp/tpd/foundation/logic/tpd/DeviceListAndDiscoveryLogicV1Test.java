/*
 * Checks that DeviceListLogicV1 stores JSON member lists under generated ids, and that
 * DeviceDiscoveryLogicV1 reads an array's identity from an address. Lists made through one
 * instance are read back through fresh instances, so the stored lists are not tied to the instance
 * that made them.
 */
package com.hp.tpd.foundation.logic.tpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.hp.tpd.foundation.FoundationTestSupport;
import com.hp.tpd.foundation.web.v1.model.discovery.DiscoveredInfoV1;
import com.hp.tpd.share.converters.JsonActionParameters;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Lists kept by id, and discovery of the stand-in array at a loopback address. */
class DeviceListAndDiscoveryLogicV1Test extends FoundationTestSupport {

    @Test
    void createdListIsReadBackByItsIdOnly() throws Exception {
        DeviceListLogicV1 listLogic = new DeviceListLogicV1();
        // Members keep their JSON types: a string, a number and a nested object come back as "a",
        // 2 and a Map.
        String id = listLogic.createList(BASE_URI, new JsonActionParameters<>("{\"members\":[\"a\",2,{\"k\":\"v\"}]}"));
        String other = new DeviceListLogicV1().createList(BASE_URI, new JsonActionParameters<>("{\"members\":[]}"));
        assertNotEquals(id, other);
        assertEquals(List.of("a", 2, Map.of("k", "v")), new DeviceListLogicV1().getList(BASE_URI, id).getMembers());
        assertEquals(List.of(), listLogic.getList(BASE_URI, other).getMembers());
        // An unknown id is refused with 403 Errors.ObjectForbidden rather than a not-found error.
        assertFails(403, "Errors.ObjectForbidden", () -> listLogic.getList(BASE_URI, "no-such-list"));
    }

    @Test
    void discoverArrayReturnsTheArraysIdentity() {
        DiscoveredInfoV1 info = DeviceDiscoveryLogicV1.discoverArray("127.0.0.9");
        assertEquals(List.of("0000009", List.of("127.0.0.9")), List.of(info.getSerial(), info.getMgmtAddress()));
    }
}
