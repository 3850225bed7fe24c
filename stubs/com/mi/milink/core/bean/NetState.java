/* Stand-in for the core library's network state. */
package com.mi.milink.core.bean;

public class NetState {
}
