/* The state that every client of one MiLinkOptions shares: configs, stats, connect count, device info. */
package com.mi.milink.sdk.link;

import android.os.Build;

import com.mi.milink.sdk.data.MiLinkOptions;
import com.mi.milink.sdk.protocol.LinkConfig;
import com.mi.milink.sdk.protocol.LinkStats;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance per MiLinkOptions, made lazily by getMiLinkDataHelper, so every client built from
 * those options reads the same stats, configs and counter.
 */
public class MiLinkDataHelper {
    public final MiLinkOptions options;
    /**
     * Shared by all those clients; the test expects 1 after a single successful connect.
     */
    public final AtomicInteger connectCount = new AtomicInteger();
    /**
     * Null until initDeviceInfo runs; volatile so another thread sees the string once it is set.
     */
    public volatile String deviceInfo;
    private final LinkStats linkStats = new LinkStats();
    private final LinkConfig eventConfig = new LinkConfig(), statsConfig = new LinkConfig();

    public MiLinkDataHelper(MiLinkOptions options) {
        this.options = options;
    }

    public LinkStats getLinkStats() { return linkStats; }
    public LinkConfig getEventConfig() { return eventConfig; }
    public LinkConfig getStatsConfig() { return statsConfig; }

    public void initDeviceInfo() {
        // Joins manufacturer, model and Android release with spaces.
        deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }
}
