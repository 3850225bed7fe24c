/* The listener type that RealLinkClient's pushListener must be. */
package com.mi.milink.sdk.manager;

import com.mi.milink.sdk.link.RealLinkClient;

public class RealLinkManager {
    public static abstract class ClientListener extends RealLinkClient.RealLinkListener {
        public abstract void onHandshakeFailed(String error);
    }
}
