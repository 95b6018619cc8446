/*
 * Presents a TPDStorageArray as a FedSystemViewV1. Each getter reads the array when called, so the
 * values follow the array's current state.
 */
package com.hp.tpd.foundation.logic.util.dialogdata.v1.wrappers;

import com.hp.tpd.foundation.logic.util.dialogdata.v1.model.FedSystemViewV1;
import com.hp.tpd.share.web.wrappers.base.DeviceGetWrapper;
import com.tpd.inform.data.array.TPDStorageArray;

/**
 * Read-through federation view of a TPDStorageArray.
 */
public class FedSystemViewWrapperV1 extends DeviceGetWrapper implements FedSystemViewV1 {

    /**
     * Wraps the given array.
     */
    public FedSystemViewWrapperV1(TPDStorageArray array) {
        super(array);
    }

    @Override
    public String getArrayUID() {
        // The cast relies on apiObject being the TPDStorageArray passed to the constructor. The
        // other two getters depend on the same cast.
        return ((TPDStorageArray) apiObject).getArrayUID();
    }

    @Override
    public String getIpAddress() {
        return ((TPDStorageArray) apiObject).getIpAddress();
    }

    @Override
    public String getFederationUID() {
        return ((TPDStorageArray) apiObject).getFederationUID();
    }
}
