/* What a link client serves from its options' shared MiLinkDataHelper. */
package com.mi.milink.sdk.link;

import com.mi.milink.sdk.data.MiLinkOptions;
import com.mi.milink.sdk.protocol.LinkConfig;
import com.mi.milink.sdk.protocol.LinkStats;

public interface ClientDataSource {
    LinkStats getNetStatus();

    String getDeviceInfo();

    int getConnectCount();

    LinkConfig getEventConfig();

    LinkConfig getStatsConfig();

    MiLinkOptions getOptions();
}
