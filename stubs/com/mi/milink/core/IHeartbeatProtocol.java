/* Stand-in for the core library's heartbeat protocol type. */
package com.mi.milink.core;

public interface IHeartbeatProtocol {
}
