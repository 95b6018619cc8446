/* Replacement for the missing shared server module (com.hp.tpd.share): an SP user's credentials for one array. */
package com.hp.tpd.share.sp;

import com.tpd.inform.data.comm.TPDTrustedCredentials;

/**
 * Array user name and password that a mapped SP user signs in to one array with.
 */
public class SPTPDTrustedCredentials extends TPDTrustedCredentials {

    private static final long serialVersionUID = 1L;
}
