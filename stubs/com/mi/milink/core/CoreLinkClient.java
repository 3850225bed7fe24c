/* Stand-in for the core link library's client: a socket, frames (int seqId, int length, body), callbacks. */
package com.mi.milink.core;

import com.mi.milink.core.bean.CoreConnectionInfo;
import com.mi.milink.core.bean.NetState;
import com.mi.milink.core.connection.BaseCoreCallDispatcher;
import com.mi.milink.core.connection.RealLinkCall;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.core.heartbeat.BaseHeartbeatStrategy;
import com.mi.milink.core.heartbeat.HeartbeatFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Opens one socket per client and exchanges frames of an int seqId, an int body length and the
 * body. connect runs on the dispatcher's executor: it sets state 1, then on success sets state 2
 * (which isConnected reports), starts a reader thread and resets the retry count, or on failure
 * sets state 4 and may retry. The reader hands each frame with a nonzero seqId to the call waiting
 * in waitingCalls and passes any other frame to the listener's onCallReceive. writeFrame locks the
 * socket so that whole frames never interleave. disconnect closes the socket, fails each waiting
 * call with a CoreException and may retry. The listener is used without a null check, so it must
 * be set before connect.
 */
public abstract class CoreLinkClient {
    public final Builder builder;
    // The answer queue of each call waiting on its seqId.
    public final ConcurrentHashMap<Integer, BlockingQueue<Object>> waitingCalls = new ConcurrentHashMap<>();
    protected volatile CoreRetryConnectManager mCoreRetryConnectManager;
    private final BaseCoreCallDispatcher dispatcher;
    private final BaseHeartbeatStrategy heartbeatStrategy;
    private volatile int state;
    private volatile CoreLinkListener listener;
    private volatile Socket socket;

    protected CoreLinkClient(Builder builder) {
        this.builder = builder;
        dispatcher = builder.callDispatcher != null ? builder.callDispatcher : new BaseCoreCallDispatcher();
        HeartbeatFactory factory = builder.heartbeatFactory;
        heartbeatStrategy = factory == null ? null : factory.create(this, builder.heartbeatProtocol, null);
    }

    public String getId() { return builder.id; }
    public int getCurrentState() { return state; }
    public boolean isConnected() { return state == 2; }
    public void setLinkListener(CoreLinkListener listener) { this.listener = listener; }
    public BaseCoreCallDispatcher dispatcher() { return dispatcher; }
    public BaseHeartbeatStrategy getHeartbeatStrategy() { return heartbeatStrategy; }
    // The client keeps its retry flag and connection info in its builder.
    public boolean isCanRetryConnect() { return builder.canRetryConnect; }
    public void setCanRetryConnect(boolean canRetryConnect) { builder.canRetryConnect = canRetryConnect; }
    public void updateCoreConnectionInfo(CoreConnectionInfo info) { builder.coreConnectionInfo = info; }

    // The SDK's client makes its own retry manager and calls.
    public abstract CoreRetryConnectManager getCoreRetryConnectManager();

    public abstract RealLinkCall newCall(Request request, boolean encrypt);

    public RealLinkCall newCall(Request request, boolean encrypt, boolean enqueueStats) {
        return new RealLinkCall(this, request, encrypt);
    }

    public void connect(final boolean isManual) {
        dispatcher.getInternalExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (CoreLinkClient.this) {
                    if (state == 1 || state == 2) {
                        return;
                    }
                    state = 1;
                }
                listener.onConnecting();
                boolean retry = !isManual && isCanRetryConnect();
                try {
                    final Socket s = new Socket();
                    CoreConnectionInfo info = builder.coreConnectionInfo;
                    s.connect(new InetSocketAddress(info.host, info.port), builder.socketConnectTimeout);
                    socket = s;
                    state = 2;
                    new Thread() {
                        @Override
                        public void run() {
                            read(s);
                        }
                    }.start();
                    getCoreRetryConnectManager().retryCount = 0;
                    listener.onConnected(getId());
                } catch (IOException e) {
                    state = 4;
                    listener.onConnectFailed(isManual, retry, new CoreException(e.toString()));
                    if (retry) {
                        getCoreRetryConnectManager().retryConnect(false, false);
                    }
                }
            }
        });
    }

    private void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] header = new byte[8];
                in.readFully(header);
                ByteBuffer head = ByteBuffer.wrap(header);
                int seqId = head.getInt();
                byte[] body = new byte[head.getInt()];
                in.readFully(body);
                BlockingQueue<Object> call = seqId == 0 ? null : waitingCalls.remove(seqId);
                if (call != null) {
                    call.offer(new Response(seqId, body));
                } else {
                    listener.onCallReceive(getId(), header, body);
                }
            }
        } catch (IOException e) {
            if (socket == s && state == 2) {
                CoreException error = new CoreException(e.toString());
                listener.onCallReceiveFail(getId(), error);
                disconnect(false, error);
            }
        }
    }

    public void writeFrame(int seqId, byte[] body) throws CoreException {
        Socket s = socket;
        if (state != 2 || s == null) {
            throw new CoreException("not connected");
        }
        try {
            synchronized (s) {
                s.getOutputStream().write(ByteBuffer.allocate(8 + body.length).putInt(seqId).putInt(body.length).put(body).array());
            }
        } catch (IOException e) {
            throw new CoreException(e.toString());
        }
    }

    public void disconnect(boolean isManual, CoreException error) {
        boolean retry = !isManual && isCanRetryConnect();
        state = 3;
        listener.onDisconnecting(isManual, retry, error);
        Socket s = socket;
        socket = null;
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
        }
        for (BlockingQueue<Object> call : waitingCalls.values()) {
            call.offer(new CoreException("disconnected"));
        }
        state = 4;
        listener.onDisconnected(isManual, retry, error);
        if (retry) {
            getCoreRetryConnectManager().retryConnect(false, false);
        }
    }

    public interface CoreLinkListener {
        void onConnected(String clientId);
        void onConnecting();
        void onDisconnecting(boolean isManual, boolean retry, CoreException error);
        void onDisconnected(boolean isManual, boolean retry, CoreException error);
        void onConnectFailed(boolean isManual, boolean retry, CoreException error);
        void onCallReceive(String clientId, byte[] header, byte[] body);
        void onCallReceiveFail(String clientId, CoreException ce);
    }

    public interface RequestDataConverter {
    }

    public interface ReaderProtocol {
    }

    public abstract static class Builder {
        public final String id;
        public RequestDataConverter requestDataConverter;
        public int readPackageBytes, writePackageBytes, maxWriteDataMB, maxReadDataMB, timeout;
        public int socketConnectTimeout, maxRetryConnectTimes;
        public boolean autoHeart = true, resendWhenNetChangedEnable, longConnection = true, canRetryConnect;
        public IHeartbeatProtocol heartbeatProtocol;
        public ReaderProtocol readerProtocol;
        public BaseCoreCallDispatcher callDispatcher;
        public BaseHeartbeatStrategy shortHeartbeatStrategy;
        public HeartbeatFactory heartbeatFactory;
        public CoreConnectionInfo coreConnectionInfo;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setRequestDataConverter(RequestDataConverter v) { requestDataConverter = v; return this; }
        public Builder setReadPackageBytes(int v) { readPackageBytes = v; return this; }
        public Builder setWritePackageBytes(int v) { writePackageBytes = v; return this; }
        public Builder setAutoHeart(boolean v) { autoHeart = v; return this; }
        public Builder setResendWhenNetChangedEnable(boolean v) { resendWhenNetChangedEnable = v; return this; }
        public Builder setMaxWriteDataMB(int v) { maxWriteDataMB = v; return this; }
        public Builder setMaxReadDataMB(int v) { maxReadDataMB = v; return this; }
        public Builder setHeartBeatProtocol(IHeartbeatProtocol v) { heartbeatProtocol = v; return this; }
        public Builder setReaderProtocol(ReaderProtocol v) { readerProtocol = v; return this; }
        public Builder setDispatcher(BaseCoreCallDispatcher v) { callDispatcher = v; return this; }
        public Builder setCallDispatcher(BaseCoreCallDispatcher v) { callDispatcher = v; return this; }
        public Builder setTimeout(int v) { timeout = v; return this; }
        public Builder setLongConnection(boolean v) { longConnection = v; return this; }
        public Builder setCanRetryConnect(boolean v) { canRetryConnect = v; return this; }
        public Builder setSocketConnectTimeout(int v) { socketConnectTimeout = v; return this; }
        public Builder setShortHeartbeatStrategy(BaseHeartbeatStrategy v) { shortHeartbeatStrategy = v; return this; }
        public Builder setMaxRetryConnectTimes(int v) { maxRetryConnectTimes = v; return this; }
        public Builder setHeartbeatFactory(HeartbeatFactory v) { heartbeatFactory = v; return this; }
        public Builder setCoreConnectionInfo(CoreConnectionInfo v) { coreConnectionInfo = v; return this; }
        // This stand-in runs no interceptors or event listeners and counts no threads.
        public Builder setNetState(NetState v) { return this; }
        public Builder setThreadCounter(AtomicInteger v) { return this; }
        public Builder addEventListenerFactories(List<LinkEventListener.Factory> v) { return this; }
        public Builder addInterceptor(Interceptor v) { return this; }
        public Builder addInterceptors(List<Interceptor> v) { return this; }

        public abstract CoreLinkClient build();
    }
}
