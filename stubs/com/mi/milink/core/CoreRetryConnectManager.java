/* Stand-in for the core library's retry manager: forced, or up to the builder's maximum retries. */
package com.mi.milink.core;

public class CoreRetryConnectManager {
    protected final CoreLinkClient client;
    volatile int retryCount;

    public CoreRetryConnectManager(CoreLinkClient client) {
        this.client = client;
    }

    public void retryConnect(boolean isManual, boolean force) {
        if (force || client.isCanRetryConnect() && retryCount < client.builder.maxRetryConnectTimes) {
            retryCount++;
            client.connect(isManual);
        }
    }
}
