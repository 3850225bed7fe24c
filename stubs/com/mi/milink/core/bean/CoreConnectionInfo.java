/* Stand-in for the core library's connection info: the host and port to connect to. */
package com.mi.milink.core.bean;

public class CoreConnectionInfo {
    public final String host;
    public final int port;

    public CoreConnectionInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
