/*
 * Adapts the core link client for the SDK: the builder maps MiLinkOptions onto core settings and
 * builds the adaptive heartbeat, and the client serves options, stats and config through
 * ClientDataSource from a shared MiLinkDataHelper. Core connection events go to one internal
 * listener, set in the constructor, which forwards them to pushListener. After each connect that
 * listener runs a handshake call and reports its result. Incoming push packets are parsed on the
 * dispatcher's executor and forwarded. A manual connect registers an app-status listener that
 * retries the connection when the app goes to the background, and a manual disconnect unregisters
 * it.
 */
package com.mi.milink.sdk.link;

import android.text.TextUtils;

import com.mi.milink.core.CoreLinkClient;
import com.mi.milink.core.CoreRetryConnectManager;
import com.mi.milink.core.IHeartbeatProtocol;
import com.mi.milink.core.Interceptor;
import com.mi.milink.core.LinkEventListener;
import com.mi.milink.core.Request;
import com.mi.milink.core.Response;
import com.mi.milink.core.bean.CoreConnectionInfo;
import com.mi.milink.core.bean.NetState;
import com.mi.milink.core.connection.BaseCoreCallDispatcher;
import com.mi.milink.core.connection.RealLinkCall;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.core.heartbeat.BaseHeartbeatStrategy;
import com.mi.milink.core.heartbeat.HeartbeatFactory;
import com.mi.milink.core.heartbeat.OnHeartbeatDeadListener;
import com.mi.milink.log.MiLinkLog;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.data.MiLinkOptions;
import com.mi.milink.sdk.data.RequestBuilder;
import com.mi.milink.sdk.manager.RealLinkManager;
import com.mi.milink.sdk.protocol.LinkConfig;
import com.mi.milink.sdk.protocol.LinkStats;
import com.mi.milink.sdk.utils.MiLinkAppLifecycle;
import com.mi.milink.sdk.utils.OnAppStatusChangedListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class RealLinkClient extends CoreLinkClient implements ClientDataSource {

    /**
     * Shared helper that backs every ClientDataSource getter below: stats, event and stats config,
     * connect count, device info and options.
     */
    public final MiLinkDataHelper dataHelper;

    /**
     * Read once from the options; it is passed to LinkRetryConnectManager so the retry manager
     * knows whether background activity is enabled.
     */
    public final boolean backgroundActivityEnabled;

    /**
     * 正在连接标志位
     */
    public final AtomicBoolean connecting = new AtomicBoolean(false);

    /**
     * The handshake call in flight, or null. It is replaced and cancelled only while holding this
     * client's monitor, so onConnected and disconnect never both cancel or overwrite it at the
     * same time.
     */
    public volatile RealLinkCall activeCall;
    /**
     * May be null; every use in this class checks it first, so events that arrive while it is
     * unset are dropped.
     */
    public RealLinkListener pushListener;

    /**
     * Runs only on the switch to the background. A retry is forced when the link is not connected
     * or the core state is 3 or 4. Any Throwable is caught and logged, so a retry failure never
     * propagates into the lifecycle callback.
     */
    public final OnAppStatusChangedListener appStatusListener = new OnAppStatusChangedListener() {
        @Override
        public void onAppStatusChanged(boolean isForeground) {
            if (!isForeground) {
                int currentState = getCurrentState();
                if (!isConnected() || currentState == 3 || currentState == 4) {
                    try {
                        getCoreRetryConnectManager().retryConnect(true, true);
                    } catch (Throwable e) {
                        MiLinkLog.get(getId()).e("RealLinkClient", "retry connect error:" + e);
                    }
                }
            }
        }
    };

    /**
     * Options are read through the builder before the listener is installed, so dataHelper is
     * already set when any callback uses it.
     */
    public RealLinkClient(RealLinkClientBuilder builder) {
        super(builder);
        this.dataHelper = RealLinkClientBuilder.optionsOf(builder).getMiLinkDataHelper();
        this.backgroundActivityEnabled = RealLinkClientBuilder.optionsOf(builder).isBackgroundActivityEnable();

        // The listener is installed through super because this class's own setLinkListener always
        // throws.
        super.setLinkListener(new CoreLinkListener() {
            @Override
            public void onConnected(final String clientId) {
                // Every connection callback below but onConnecting clears the connecting flag, so
                // it is false after any connect, disconnect or failure event.
                connecting.getAndSet(false);
                dataHelper.connectCount.incrementAndGet();
                if (pushListener != null) {
                    pushListener.onConnected(clientId);
                }

                RealLinkCall call;
                // The old handshake is cancelled and the new one is stored under the same lock
                // that disconnect takes. A disconnect that runs concurrently therefore either
                // cancels the new call or happens before it is created.
                synchronized (RealLinkClient.this) {
                    if (activeCall != null) {
                        activeCall.cancel();
                        activeCall = null;
                    }
                    call = createHandshakeCall(RealLinkClient.this);
                }
                // execute runs outside the lock because it blocks until the handshake answers;
                // holding the monitor here would stall disconnect for that whole time.
                try {
                    Response response = call.execute();
                    if (pushListener != null) {
                        pushListener.onPacketReceived(clientId, PacketParser.parse(response));
                    }
                } catch (CoreException e) {
                    e.printStackTrace();
                    if (pushListener != null) {
                        // The cast requires pushListener to be a RealLinkManager.ClientListener at
                        // this point; any other RealLinkListener type makes it throw
                        // ClassCastException.
                        isCanRetryConnect();
                        ((RealLinkManager.ClientListener) pushListener).onHandshakeFailed("onHandshakeFail");
                    }
                }
            }

            @Override
            public void onConnecting() {
                connecting.getAndSet(true);
                if (pushListener != null) {
                    pushListener.onConnecting();
                }
            }

            @Override
            public void onDisconnecting(boolean isManual, boolean retry, CoreException error) {
                connecting.getAndSet(false);
                if (pushListener != null) {
                    pushListener.onDisconnecting(isManual, retry, error);
                }
            }

            @Override
            public void onDisconnected(boolean isManual, boolean retry, CoreException error) {
                connecting.getAndSet(false);
                if (pushListener != null) {
                    pushListener.onDisconnected(isManual, retry, error);
                }
            }

            @Override
            public void onConnectFailed(boolean isManual, boolean retry, CoreException error) {
                connecting.getAndSet(false);
                if (pushListener != null) {
                    pushListener.onConnectFailed(isManual, retry, error);
                }
            }

            @Override
            public void onCallReceive(String clientId, final byte[] header, final byte[] body) {
                // Parsing and forwarding run on the dispatcher's internal executor rather than on
                // the thread that delivered the bytes.
                dispatcher().getInternalExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {

                        if (pushListener != null) {
                            PacketData packetData = PacketParser.parse(RealLinkClient.this, body, dataHelper.getEventConfig());
                            if (packetData != null) {
                                // Only packets flagged as push, or carrying sequence id 0, go to
                                // pushListener, and they go with a null clientId. Packets with any
                                // other sequence id are not forwarded here.
                                if (packetData.isPushPacket() || packetData.getSeqId() == 0) {
                                    pushListener.onPacketReceived(null, packetData);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onCallReceiveFail(String clientId, CoreException ce) {
                if (pushListener != null) {
                    pushListener.onCallReceiveFail(clientId, ce);
                }
            }
        });
    }

    @Override
    public LinkStats getNetStatus() {
        return dataHelper.getLinkStats();
    }

    @Override
    public String getDeviceInfo() {
        // Device info is built lazily on first request and rebuilt whenever it is still empty, so
        // the result is never null.
        if (TextUtils.isEmpty(dataHelper.deviceInfo)) {
            dataHelper.initDeviceInfo();
        }
        return dataHelper.deviceInfo == null ? "" : dataHelper.deviceInfo;
    }

    public void setRetryEnabled(boolean enable) {
        setCanRetryConnect(enable);
    }

    public void updateConnectionInfo(CoreConnectionInfo info) {
        this.updateCoreConnectionInfo(info);
    }

    public static RealLinkCall createHandshakeCall(RealLinkClient linkClient) {
        Request handshake = RequestBuilder.createHandshake();
        // The call is stored in activeCall before it is returned, so disconnect can cancel it.
        // onConnected calls this while holding the client's monitor.
        linkClient.activeCall = linkClient.newCoreCall(handshake, true, false);
        return linkClient.activeCall;
    }

    // The handshake uses the base client's call, not ClientLinkCall.
    private RealLinkCall newCoreCall(Request request, boolean encrypt, boolean enqueueStats) {
        return super.newCall(request, encrypt, enqueueStats);
    }

    @Override
    public RealLinkCall newCall(Request request, boolean encrypt) {
        // Every call except the handshake becomes a ClientLinkCall carrying the current event
        // config. Both overloads build the same object, and enqueueStats is not passed on.
        return new ClientLinkCall(this, request, encrypt, dataHelper.getEventConfig());
    }

    @Override
    public RealLinkCall newCall(Request request, boolean encrypt, boolean enqueueStats) {
        return new ClientLinkCall(this, request, encrypt, dataHelper.getEventConfig());
    }

    @Override
    public int getConnectCount() {
        return dataHelper.connectCount.get();
    }

    @Override
    public LinkConfig getEventConfig() {
        return dataHelper.getEventConfig();
    }

    @Override
    public LinkConfig getStatsConfig() {
        return dataHelper.getStatsConfig();
    }

    @Override
    public MiLinkOptions getOptions() {
        return dataHelper.options;
    }

    /**
     * 扩展是否开启后台activity逻辑。
     * {@link #getCoreRetryConnectManager()}
     * {@link #connect(boolean)}
     * {@link #disconnect(boolean, CoreException)}
     */
    @Override
    public CoreRetryConnectManager getCoreRetryConnectManager() {
        // The manager is created lazily with double-checked locking on this client. The result is
        // a LinkRetryConnectManager rather than the core default, so retries take
        // backgroundActivityEnabled into account.
        if (mCoreRetryConnectManager == null) {
            synchronized (this) {
                if (mCoreRetryConnectManager == null) {
                    mCoreRetryConnectManager = new LinkRetryConnectManager(this, backgroundActivityEnabled);
                }
            }
        }
        return mCoreRetryConnectManager;
    }

    @Override
    public void connect(boolean isManual) {
        // Only a manual connect starts watching app foreground and background changes; automatic
        // reconnects leave the registration as it is.
        if (isManual) {
            MiLinkAppLifecycle.get().registerAppStatusChangedListener(appStatusListener);
        }
        super.connect(isManual);
    }

    @Override
    public void disconnect(boolean isManual, CoreException error) {
        // Only a manual disconnect stops the background retry. Automatic disconnects keep the
        // lifecycle listener so the background check can still reconnect.
        if (isManual) {
            MiLinkAppLifecycle.get().unregisterAppStatusChangedListener(appStatusListener);
        }
        connecting.getAndSet(false);
        super.disconnect(isManual, error);
        // The in-flight handshake is cancelled only after the core disconnect has run, under the
        // same lock onConnected uses to replace it.
        synchronized (this) {
            if (activeCall != null) {
                activeCall.cancel();
                activeCall = null;
            }
        }
    }

    @Override
    public void setLinkListener(CoreLinkClient.CoreLinkListener listener) {
        // Always throws, so the internal forwarding listener set in the constructor can never be
        // replaced from outside.
        throw new RuntimeException("不使用该方法,请使用setRealLinkListener");
    }

    public final AdaptiveHeartbeatStrategy getAdaptiveHeartbeat() {
        BaseHeartbeatStrategy strategy = getHeartbeatStrategy();
        if (strategy instanceof AdaptiveHeartbeatStrategy) {
            return (AdaptiveHeartbeatStrategy) strategy;
        }
        // Null whenever the core holds any other strategy type; callers must check before use.
        return null;
    }

    /**
     * Subclasses receive parsed PacketData through onPacketReceived. The raw-bytes onCallReceive
     * is empty here because the client parses bytes itself and never forwards them.
     */
    public static abstract class RealLinkListener implements CoreLinkClient.CoreLinkListener {
        public abstract void onPacketReceived(final String clientId, PacketData data);

        @Override
        public void onCallReceive(String clientId, byte[] header, byte[] body) {

        }
    }

    /**
     * The builder is also the HeartbeatFactory, so the core asks it for the heartbeat strategy.
     * Its four heartbeat fields default to 0 and override the options only when set to a positive
     * value.
     */
    public static class RealLinkClientBuilder extends CoreLinkClient.Builder implements HeartbeatFactory {
        public final MiLinkOptions options;
        public int heartInitInterval;
        public int heartMaxInterval;
        public int heartIncreaseInterval;
        public int heartDecreaseInterval;

        public RealLinkClientBuilder(MiLinkOptions options) {
            super(options.getId());
            this.options = options;
            // Null options fall back to defaults: 3 retries and a keep-alive of 4 * 60 * 1000 =
            // 240000 for the short-connection heartbeat.
            int retry = options.getMaxRetryConnectTimes() == null ? 3 : options.getMaxRetryConnectTimes();
            int keepAlive = options.getShortConnectionKeepAlive() == null ? 4 * 60 * 1000 : options.getShortConnectionKeepAlive();
            ShortHeartbeatStrategy shortHeartbeat = new ShortHeartbeatStrategy(options.getId(), keepAlive);
            // Read and write package sizes are fixed at 2 * 1024 = 2048 bytes. Auto heartbeat is
            // off, link mode 0 selects a long connection and any other mode a short one, and this
            // builder is installed as the heartbeat factory.
            setRequestDataConverter(options.getRequestDataConverter())
                    .setReadPackageBytes(2 * 1024)
                    .setWritePackageBytes(2 * 1024)
                    .setAutoHeart(false)
                    .setResendWhenNetChangedEnable(options.isResendWhenNetChangedEnable())
                    .setMaxWriteDataMB(options.getMaxWriteDataMB())
                    .setMaxReadDataMB(options.getMaxReadDataMB())
                    .setHeartBeatProtocol(options.getHeartBeatProtocol())
                    .setReaderProtocol(options.getReaderProtocol())
                    .setDispatcher(options.getDispatcher())
                    .setTimeout(options.getRequestTimeout())
                    .setLongConnection(options.getLinkMode() == 0)
                    .setCanRetryConnect(options.getCanRetryConnect())
                    .setSocketConnectTimeout(options.getConnectTimeout())
                    .setShortHeartbeatStrategy(shortHeartbeat)
                    .setMaxRetryConnectTimes(retry)
                    .setHeartbeatFactory(this);
        }

        /**
         * These overrides only delegate and keep the core return type, so a chain through them
         * loses the RealLinkClientBuilder type. The with* methods below do the same work but
         * return this builder's own type.
         */
        @Override
        public CoreLinkClient.Builder addEventListenerFactories(List<LinkEventListener.Factory> factories) {
            super.addEventListenerFactories(factories);
            return this;
        }

        @Override
        public CoreLinkClient.Builder addInterceptor(Interceptor interceptor) {
            super.addInterceptor(interceptor);
            return this;
        }

        @Override
        public CoreLinkClient.Builder addInterceptors(List<Interceptor> interceptors) {
            super.addInterceptors(interceptors);
            return this;
        }

        @Override
        public CoreLinkClient.Builder setCallDispatcher(BaseCoreCallDispatcher dispatcher) {
            super.setCallDispatcher(dispatcher);
            return this;
        }

        @Override
        public CoreLinkClient.Builder setCoreConnectionInfo(CoreConnectionInfo info) {
            super.setCoreConnectionInfo(info);
            return this;
        }

        @Override
        public CoreLinkClient.Builder setNetState(NetState state) {
            super.setNetState(state);
            return this;
        }

        @Override
        public CoreLinkClient.Builder setThreadCounter(AtomicInteger counter) {
            super.setThreadCounter(counter);
            return this;
        }

        public RealLinkClientBuilder withNetState(NetState state) {
            super.setNetState(state);
            return this;
        }

        public RealLinkClientBuilder withCallDispatcher(BaseCoreCallDispatcher dispatcher) {
            super.setCallDispatcher(dispatcher);
            return this;
        }

        public RealLinkClientBuilder withThreadCounter(AtomicInteger counter) {
            super.setThreadCounter(counter);
            return this;
        }

        public RealLinkClientBuilder withEventListenerFactories(List<LinkEventListener.Factory> factories) {
            super.addEventListenerFactories(factories);
            return this;
        }

        public RealLinkClientBuilder withConnectionInfo(CoreConnectionInfo info) {
            super.setCoreConnectionInfo(info);
            return this;
        }

        public RealLinkClientBuilder withInterceptors(List<Interceptor> interceptors) {
            super.addInterceptors(interceptors);
            return this;
        }

        /**
         * Static accessor the RealLinkClient constructor uses to read options before its own
         * fields exist.
         */
        public static MiLinkOptions optionsOf(RealLinkClientBuilder builder) {
            return builder.options;
        }

        @Override
        public CoreLinkClient build() {
            // Always builds a RealLinkClient, so callers may cast the returned CoreLinkClient to
            // it.
            return new RealLinkClient(this);
        }

        /**
         * Called by the core with the client being built. A positive builder field wins over the
         * option. For example, heartInitInterval 0 with an option value of 5000 gives 5000, and
         * heartInitInterval 8000 gives 8000.
         */
        @Override
        public BaseHeartbeatStrategy create(CoreLinkClient linkClient, IHeartbeatProtocol heartbeatProtocol, OnHeartbeatDeadListener deadListener) {
            AdaptiveHeartbeatStrategy heartbeat = new AdaptiveHeartbeatStrategy(linkClient, heartbeatProtocol, deadListener, options.isBackgroundActivityEnable());
            int initInterval = heartInitInterval > 0? heartInitInterval : options.getHeartInitInterval();
            int maxInterval = heartMaxInterval > 0? heartMaxInterval : options.getHeartMaxInterval();
            int increaseInterval = heartIncreaseInterval > 0? heartIncreaseInterval : options.getHeartIncreaseInterval();
            int decreaseInterval = heartDecreaseInterval > 0?heartDecreaseInterval: options.getHeartDecreaseInterval();
            heartbeat.setHeartInitInterval(initInterval);
            heartbeat.setHeartMaxInterval(maxInterval);
            heartbeat.setHeartIncreaseInterval(increaseInterval);
            heartbeat.setHeartDecreaseInterval(decreaseInterval);
            return heartbeat;
        }
    }
}
