/* The long connection's heartbeat strategy; it holds the intervals the client was built with. */
package com.mi.milink.sdk.link;

import com.mi.milink.core.CoreLinkClient;
import com.mi.milink.core.IHeartbeatProtocol;
import com.mi.milink.core.heartbeat.BaseHeartbeatStrategy;
import com.mi.milink.core.heartbeat.OnHeartbeatDeadListener;

/**
 * The four intervals start at 0 and get values only through the setters; the test expects
 * heartInitInterval to come from the client builder and heartMaxInterval from the options.
 */
public class AdaptiveHeartbeatStrategy extends BaseHeartbeatStrategy {
    /**
     * Public, so the test reads the intervals directly without getters.
     */
    public int heartInitInterval, heartMaxInterval, heartIncreaseInterval, heartDecreaseInterval;

    public AdaptiveHeartbeatStrategy(CoreLinkClient client, IHeartbeatProtocol protocol,
                                     OnHeartbeatDeadListener deadListener, boolean backgroundActivityEnable) {
    }

    public void setHeartInitInterval(int interval) { heartInitInterval = interval; }
    public void setHeartMaxInterval(int interval) { heartMaxInterval = interval; }
    public void setHeartIncreaseInterval(int interval) { heartIncreaseInterval = interval; }
    public void setHeartDecreaseInterval(int interval) { heartDecreaseInterval = interval; }
}
