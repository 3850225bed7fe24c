/* Stand-in for the core library's listener of a dead heartbeat. */
package com.mi.milink.core.heartbeat;

public interface OnHeartbeatDeadListener {
}
