/* Stand-in for the core library's heartbeat strategy; this stand-in runs no heartbeat. */
package com.mi.milink.core.heartbeat;

public abstract class BaseHeartbeatStrategy {
}
