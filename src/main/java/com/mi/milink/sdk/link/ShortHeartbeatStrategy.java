/* The short connection's heartbeat strategy; it holds how long an idle link is kept alive. */
package com.mi.milink.sdk.link;

import com.mi.milink.core.heartbeat.BaseHeartbeatStrategy;

public class ShortHeartbeatStrategy extends BaseHeartbeatStrategy {
    public final int keepAlive;

    public ShortHeartbeatStrategy(String id, int keepAlive) {
        this.keepAlive = keepAlive;
    }
}
