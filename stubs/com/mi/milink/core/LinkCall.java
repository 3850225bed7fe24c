/* Stand-in for the core library's call over the link. */
package com.mi.milink.core;

import com.mi.milink.core.exception.CoreException;

public interface LinkCall {
    Response execute() throws CoreException;

    void enqueue(LinkCallback callback);

    void cancel();
}
