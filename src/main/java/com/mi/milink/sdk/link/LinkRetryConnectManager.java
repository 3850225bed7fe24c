/* Retries as the core does, except while the app is in the background and background activity is off. */
package com.mi.milink.sdk.link;

import com.mi.milink.core.CoreRetryConnectManager;
import com.mi.milink.log.MiLinkLog;
import com.mi.milink.sdk.utils.MiLinkAppLifecycle;

public class LinkRetryConnectManager extends CoreRetryConnectManager {
    private final boolean backgroundActivityEnabled;

    public LinkRetryConnectManager(RealLinkClient client, boolean backgroundActivityEnabled) {
        super(client);
        this.backgroundActivityEnabled = backgroundActivityEnabled;
    }

    @Override
    public void retryConnect(boolean isManual, boolean force) {
        if (!backgroundActivityEnabled && !MiLinkAppLifecycle.get().isForeground()) {
            MiLinkLog.get(client.getId()).i("LinkRetryConnectManager", "no retry: app in background");
            return;
        }
        super.retryConnect(isManual, force);
    }
}
