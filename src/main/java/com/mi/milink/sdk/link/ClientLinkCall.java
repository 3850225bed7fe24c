/* A client call other than the handshake; it carries the event config current when it was made. */
package com.mi.milink.sdk.link;

import com.mi.milink.core.Request;
import com.mi.milink.core.connection.RealLinkCall;
import com.mi.milink.sdk.protocol.LinkConfig;

public class ClientLinkCall extends RealLinkCall {
    public final LinkConfig eventConfig;

    public ClientLinkCall(RealLinkClient client, Request request, boolean encrypt, LinkConfig eventConfig) {
        super(client, request, encrypt);
        this.eventConfig = eventConfig;
    }
}
