/* Stand-in for the missing array client library (com.tpd.inform): holder of the CLI operation definitions. */
package com.tpd.inform.comm.tcl.xml;

/**
 * Holder of the CLI operation definitions, loaded before the first connect. The simulated arrays
 * need no definition files, so getting the instance is all the loading there is.
 */
public final class TPDTclOperationsDefsXMLReader {

    private static final TPDTclOperationsDefsXMLReader INSTANCE = new TPDTclOperationsDefsXMLReader();

    private TPDTclOperationsDefsXMLReader() {
    }

    /**
     * Returns the loaded definitions.
     */
    public static TPDTclOperationsDefsXMLReader getInstance() {
        return INSTANCE;
    }
}
