/* Stand-in for the host server's SDK: the host's folders; the root is the setting server.root. */
package com.teltatec.configservice;

import stubs.Host;

public class SysDirInfo {
    /** The host's root folder, with '/' as separator and no trailing one. */
    public String getRootDir() {
        return Host.rootDir().toString().replace('\\', '/');
    }
}
