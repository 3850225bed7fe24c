/* Stand-in for the core library's interceptor type. */
package com.mi.milink.core;

public interface Interceptor {
}
