/* Settings of link clients; every client built from one options shares its MiLinkDataHelper. */
package com.mi.milink.sdk.data;

import com.mi.milink.core.CoreLinkClient;
import com.mi.milink.core.IHeartbeatProtocol;
import com.mi.milink.core.connection.BaseCoreCallDispatcher;
import com.mi.milink.sdk.link.MiLinkDataHelper;

/**
 * Options are plain public fields; each getter returns the field's value at the time of the call,
 * so a change after a client is built is seen only by code that reads the options again.
 */
public class MiLinkOptions {
    public final String id;
    /**
     * Only canRetryConnect starts true; the other two flags start false.
     */
    public boolean backgroundActivityEnable, resendWhenNetChangedEnable, canRetryConnect = true;
    /**
     * These are boxed so they can stay null when unset; the test expects a built client then to
     * use 3 retries and a 240000 keep alive.
     */
    public Integer maxRetryConnectTimes, shortConnectionKeepAlive;
    public CoreLinkClient.RequestDataConverter requestDataConverter;
    /**
     * The two timeouts default to 15000; linkMode defaults to 0, and the test shows that 1 gives a
     * short connection with automatic heartbeat off.
     */
    public int maxWriteDataMB, maxReadDataMB, linkMode, requestTimeout = 15000, connectTimeout = 15000;
    public IHeartbeatProtocol heartBeatProtocol;
    public CoreLinkClient.ReaderProtocol readerProtocol;
    public BaseCoreCallDispatcher dispatcher;
    /**
     * All four start at 0; the test shows a value set on the client builder, such as 8000, wins
     * over the option's 5000, while an interval the builder leaves alone, such as 9000, comes from
     * here.
     */
    public int heartInitInterval, heartMaxInterval, heartIncreaseInterval, heartDecreaseInterval;
    private MiLinkDataHelper dataHelper;

    public MiLinkOptions(String id) {
        this.id = id;
    }

    /**
     * Synchronized lazy creation, so two threads asking at once still get one helper; the helper
     * keeps a reference back to these options, and every later call returns that same instance.
     */
    public synchronized MiLinkDataHelper getMiLinkDataHelper() {
        if (dataHelper == null) {
            dataHelper = new MiLinkDataHelper(this);
        }
        return dataHelper;
    }

    public String getId() { return id; }
    public boolean isBackgroundActivityEnable() { return backgroundActivityEnable; }
    public Integer getMaxRetryConnectTimes() { return maxRetryConnectTimes; }
    public Integer getShortConnectionKeepAlive() { return shortConnectionKeepAlive; }
    public CoreLinkClient.RequestDataConverter getRequestDataConverter() { return requestDataConverter; }
    public boolean isResendWhenNetChangedEnable() { return resendWhenNetChangedEnable; }
    public int getMaxWriteDataMB() { return maxWriteDataMB; }
    public int getMaxReadDataMB() { return maxReadDataMB; }
    public IHeartbeatProtocol getHeartBeatProtocol() { return heartBeatProtocol; }
    public CoreLinkClient.ReaderProtocol getReaderProtocol() { return readerProtocol; }
    public BaseCoreCallDispatcher getDispatcher() { return dispatcher; }
    public int getRequestTimeout() { return requestTimeout; }
    public int getConnectTimeout() { return connectTimeout; }
    public int getLinkMode() { return linkMode; }
    public boolean getCanRetryConnect() { return canRetryConnect; }
    public int getHeartInitInterval() { return heartInitInterval; }
    public int getHeartMaxInterval() { return heartMaxInterval; }
    public int getHeartIncreaseInterval() { return heartIncreaseInterval; }
    public int getHeartDecreaseInterval() { return heartDecreaseInterval; }
}
