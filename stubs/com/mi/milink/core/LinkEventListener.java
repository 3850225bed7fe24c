/* Stand-in for the core library's event listener type and its factory. */
package com.mi.milink.core;

public interface LinkEventListener {
    interface Factory {
    }
}
