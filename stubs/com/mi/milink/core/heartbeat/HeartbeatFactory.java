/* Stand-in for the core library's factory that gives a client its heartbeat strategy. */
package com.mi.milink.core.heartbeat;

import com.mi.milink.core.CoreLinkClient;
import com.mi.milink.core.IHeartbeatProtocol;

public interface HeartbeatFactory {
    BaseHeartbeatStrategy create(CoreLinkClient linkClient, IHeartbeatProtocol heartbeatProtocol, OnHeartbeatDeadListener deadListener);
}
