/*
 * Stand-in for the CDR client-registration utilities (outside this project): validates a
 * data-sharing arrangement id against the arrangements of the PAR host's settings
 * (arrangement.<id>.client = the client holding it, arrangement.<id>.status = ACTIVE or REVOKED).
 */
package com.teltatec.clientregistration.utilities;

import stubs.par.ParHost;

public class CDRAURequestUtilities {
    /**
     * Returns the arrangement id when it is one held by the client and not revoked, else throws.
     * The third argument (presumably the customer, not known at PAR time) is not used here.
     */
    public static String getValidatedArrangementId(String clientId, String arrangementId, String customer)
            throws Exception {
        String prefix = "arrangement." + arrangementId + ".";
        if (clientId == null || !clientId.equals(ParHost.settings().getProperty(prefix + "client"))) {
            throw new Exception("Unknown cdr_arrangement_id " + arrangementId + " for client " + clientId);
        }
        if ("REVOKED".equalsIgnoreCase(ParHost.settings().getProperty(prefix + "status"))) {
            throw new Exception("The cdr_arrangement_id " + arrangementId + " is revoked");
        }
        return arrangementId;
    }
}
