/* Stand-in for the missing array client library (com.tpd.inform): kinds of external source array. */
package com.tpd.inform.oiu.objects;

/**
 * Kinds of external source array that data can be imported from.
 */
public enum OIUArrayType {
    EXTERNAL
}
