/*
 * Interface taken by Libcore.start and implemented by Libcore.proxyVpnBridge.
 */
package com.britevel.libcore;

public interface VpnBridge {

    boolean protect(int fd);
    int openTun(String cidr, int mtu, int fd, String primaryDns) throws java.lang.Exception;

}
