/* Stand-in for the missing array client library (com.tpd.inform): kinds of external source array. */
package com.tpd.inform.oiu.objects;

/**
 * Kinds of external (non-StoreServ) source array that data can be imported from.
 */
public enum OIUArrayType {
    EMC_VMAX,
    EMC_VNX,
    HITACHI
}
