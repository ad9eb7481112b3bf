/* Stand-in for the host server's SDK: names of OAuth protocol parameters. */
package org.sourceid.oauth20.protocol;

public interface Parameters {
    String CLIENT_ID = "client_id";
}
