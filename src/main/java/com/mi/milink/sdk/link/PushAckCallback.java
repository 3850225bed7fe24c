/*
 * Callback for the push acknowledgement call; both outcomes are only logged under the client's id,
 * and nothing is retried or changed.
 */
package com.mi.milink.sdk.link;

import com.mi.milink.core.LinkCall;
import com.mi.milink.core.LinkCallback;
import com.mi.milink.core.Response;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.log.MiLinkLog;

public class PushAckCallback implements LinkCallback {
    public final RealLinkClient client;

    public PushAckCallback(RealLinkClient client) {
        this.client = client;
    }

    @Override
    public void onFailure(LinkCall call, CoreException e) {
        // A failed acknowledgement is logged at info level and not resent.
        MiLinkLog.get(client.getId()).i("RealLinkClient", "send push ack onFailure:" + e);
    }

    @Override
    public void onResponse(LinkCall call, Response response) {
        MiLinkLog.get(client.getId()).i("RealLinkClient", "send push ack success...");
    }
}
