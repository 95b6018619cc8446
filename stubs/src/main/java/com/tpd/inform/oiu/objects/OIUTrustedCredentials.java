/* Stand-in for the missing array client library (com.tpd.inform): the stored login of an external source array. */
package com.tpd.inform.oiu.objects;

import com.tpd.inform.data.comm.TPDTrustedCredentials;

/**
 * The login to an external source array, with the source's type and ID.
 */
public class OIUTrustedCredentials extends TPDTrustedCredentials {

    private static final long serialVersionUID = 1L;

    private OIUArrayType oiuArrayType;
    private String oiuArrayId;

    /**
     * Returns the kind of source array.
     */
    public OIUArrayType getOiuArrayType() {
        return oiuArrayType;
    }

    /**
     * Sets the kind of source array.
     */
    public void setOiuArrayType(OIUArrayType oiuArrayType) {
        this.oiuArrayType = oiuArrayType;
    }

    /**
     * Returns the source array's ID.
     */
    public String getOiuArrayId() {
        return oiuArrayId;
    }

    /**
     * Sets the source array's ID.
     */
    public void setOiuArrayId(String oiuArrayId) {
        this.oiuArrayId = oiuArrayId;
    }
}
