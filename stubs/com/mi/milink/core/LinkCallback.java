/* Stand-in for the core library's callback of an enqueued call. */
package com.mi.milink.core;

import com.mi.milink.core.exception.CoreException;

public interface LinkCallback {
    void onFailure(LinkCall call, CoreException e);

    void onResponse(LinkCall call, Response response);
}
