/* RealLinkClient's jobs under Robolectric. */
package com.mi.milink.sdk.link;

import android.app.Activity;

import com.mi.milink.core.Request;
import com.mi.milink.core.bean.CoreConnectionInfo;
import com.mi.milink.core.connection.RealLinkCall;
import com.mi.milink.core.exception.CoreException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.data.MiLinkOptions;
import com.mi.milink.sdk.manager.RealLinkManager;
import com.mi.milink.sdk.utils.MiLinkAppLifecycle;
import com.mi.milink.server.LinkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * The test class is itself the client's push listener: every callback it gets is turned into one
 * string and queued in events, and each test checks those strings in order.
 */
@RunWith(RobolectricTestRunner.class)
public class RealLinkClientTest extends RealLinkManager.ClientListener {
    // Each callback heard, as one line.
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * The most recently built client; onConnecting reads its connecting flag, so client() must set
     * it before connect is called.
     */
    RealLinkClient last;

    public void onConnected(String id) { events.add("connected"); }
    /**
     * "connecting true" shows the connecting flag was already set when the callback ran.
     */
    public void onConnecting() { events.add("connecting " + last.connecting.get()); }
    public void onDisconnecting(boolean manual, boolean retry, CoreException e) { events.add("disconnecting " + manual); }
    public void onDisconnected(boolean manual, boolean retry, CoreException e) { events.add("disconnected " + manual); }
    public void onConnectFailed(boolean manual, boolean retry, CoreException e) { events.add("failed " + manual + " " + retry); }
    public void onCallReceiveFail(String id, CoreException e) { events.add("receiveFail " + id); }
    public void onHandshakeFailed(String error) { events.add(error); }
    /**
     * Id, seqId, command and data joined by spaces, so empty data leaves a trailing space; a push
     * "news" with "hi" under a null id reads "null 0 news hi".
     */
    public void onPacketReceived(String id, PacketData p) { events.add(id + " " + p.getSeqId() + " " + p.getCommand() + " " + new String(p.getData())); }

    // Skips that many events and returns the next.
    String nextAfter(int skipped) throws InterruptedException {
        // Polls skipped + 1 times, each waiting up to 10 s and failing on timeout; nextAfter(1)
        // drops one event and returns the one after it.
        String event = null;
        for (int i = 0; i <= skipped; i++) {
            event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no event", event);
        }
        return event;
    }

    /**
     * For two events whose order is not fixed: the first must be one of them, and the second must
     * be the other.
     */
    void assertNextTwoAnyOrder(String one, String other) throws InterruptedException {
        String first = nextAfter(0);
        assertTrue(first, first.equals(one) || first.equals(other));
        assertEquals(first.equals(one) ? other : one, nextAfter(0));
    }

    void assertQuiet() throws InterruptedException {
        // Passes only if no event arrives within 500 ms.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }

    /**
     * Port 1 is used only by tests that never connect; the client reports to this listener and
     * becomes last.
     */
    RealLinkClient client(MiLinkOptions options, int port) {
        RealLinkClient client = (RealLinkClient) new RealLinkClient.RealLinkClientBuilder(options)
                .withConnectionInfo(new CoreConnectionInfo("127.0.0.1", port)).build();
        client.pushListener = this;
        return last = client;
    }

    static void awaitLog(String text) throws InterruptedException {
        // Rechecks the "RealLinkClient" log tag every 20 ms, giving up after 250 tries, about 5 s.
        for (int i = 0; !ShadowLog.getLogsForTag("RealLinkClient").toString().contains(text); i++) {
            assertTrue("not logged: " + text, i < 250);
            Thread.sleep(20);
        }
    }

    @Test
    public void buildsFromOptionsWithBuilderFieldsWinning() {
        MiLinkOptions options = new MiLinkOptions("build");
        options.linkMode = 1;
        options.heartInitInterval = 5000;
        options.heartMaxInterval = 9000;
        RealLinkClient.RealLinkClientBuilder builder = new RealLinkClient.RealLinkClientBuilder(options);
        builder.heartInitInterval = 8000;
        RealLinkClient client = (RealLinkClient) builder.build();
        // With linkMode 1 and no keep alive or retry count in the options, the test expects a
        // short connection with no auto heartbeat, 3 retries and a 240000 keep alive.
        assertFalse(client.builder.longConnection || client.builder.autoHeart);
        assertEquals(3, client.builder.maxRetryConnectTimes);
        assertEquals(240000, ((ShortHeartbeatStrategy) client.builder.shortHeartbeatStrategy).keepAlive);
        assertEquals(8000, client.getAdaptiveHeartbeat().heartInitInterval);
        assertEquals(9000, client.getAdaptiveHeartbeat().heartMaxInterval);
        try {
            // The client is expected to reject a replacement link listener.
            client.setLinkListener(null);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void clientsOfOneOptionsShareItsData() {
        MiLinkOptions options = new MiLinkOptions("data");
        RealLinkClient a = client(options, 1);
        RealLinkClient b = client(options, 1);
        // Both clients get one helper from getMiLinkDataHelper, so their stats config and net
        // status are the same objects, while other options give a separate event config.
        assertSame(options, b.getOptions());
        assertSame(a.getStatsConfig(), b.getStatsConfig());
        assertSame(a.getNetStatus(), b.getNetStatus());
        assertNotSame(a.getEventConfig(), client(new MiLinkOptions("other"), 1).getEventConfig());
        assertFalse(a.getDeviceInfo().isEmpty());
    }

    @Test
    public void linkConnectsHandshakesPushesCallsAndCloses() throws Exception {
        LinkServer server = new LinkServer(0);
        RealLinkClient client = client(new MiLinkOptions("link"), server.getPort());
        client.connect(true);
        assertEquals("connecting true", nextAfter(0));
        assertEquals("connected", nextAfter(0));
        String answer = nextAfter(0);
        // The handshake answer arrives under the client's id with the active call's seqId, command
        // "handshake" and empty data.
        assertEquals("link " + client.activeCall.request.seqId + " handshake ", answer);
        server.push("news", "hi".getBytes());
        // A push carries seqId 0 and is reported with a null id.
        assertEquals("null 0 news hi", nextAfter(0));
        RealLinkCall call = client.newCall(new Request(1000, "ack".getBytes()), true);
        // Calls made now carry the client's shared event config.
        assertSame(client.getEventConfig(), ((ClientLinkCall) call).eventConfig);
        assertEquals("ack", new String(call.execute().data));
        call.enqueue(new PushAckCallback(client));
        awaitLog("[link] send push ack success...");
        assertEquals(1, client.getConnectCount());
        server.close();
        // Closing the server breaks the read loop, which first reports the receive failure and
        // then runs disconnect(false, ...).
        assertEquals("receiveFail link", nextAfter(0));
        // Skips "disconnecting false", which disconnect always sends before "disconnected".
        assertEquals("disconnected false", nextAfter(1));
        // The same call queued after the link is gone is expected to log a failure instead of
        // success.
        call.enqueue(new PushAckCallback(client));
        awaitLog("[link] send push ack onFailure:");
        client.connect(true);
        // Skips "connecting true"; the server is closed, so the manual connect fails, and a manual
        // connect never asks for a retry.
        assertEquals("failed true false", nextAfter(1));
        client.disconnect(true, null);
    }

    @Test
    public void forwardsPushOrZeroSeqIdPacketsAndFailsHandshakes() throws Exception {
        ServerSocket peer = new ServerSocket(0);
        MiLinkOptions options = new MiLinkOptions("peer");
        options.requestTimeout = 4000;
        RealLinkClient client = client(options, peer.getLocalPort());
        client.connect(true);
        DataOutputStream out = new DataOutputStream(peer.accept().getOutputStream());
        // Bodies: seqId 7 not push "l"; no packet; seqId 0 "z"; seqId 7 push "p".
        for (byte[] body : new byte[][] {{0, 0, 0, 7, 0, 0, 1, 'l'}, {1, 2}, {0, 0, 0, 0, 0, 0, 1, 'z'}, {0, 0, 0, 7, 1, 0, 1, 'p'}}) {
            // Header seqId 0 keeps CoreLinkClient from matching a waiting call, so every body
            // reaches onCallReceive.
            out.writeInt(0);
            out.writeInt(body.length);
            out.write(body);
        }
        // Drops "connecting true" and takes "connected".
        nextAfter(1);
        // Only the zero-seqId body and the push body are forwarded, in either order; each has no
        // data, hence the trailing space.
        assertNextTwoAnyOrder("null 0 z ", "null 7 p ");
        // The non-push body with seqId 7 and the unreadable one produce no event.
        assertQuiet();
        client.disconnect(true, null);
        assertEquals("disconnecting true", nextAfter(0));
        // Disconnect fails every waiting call, so the unanswered handshake fails around the same
        // time as "disconnected true".
        assertNextTwoAnyOrder("onHandshakeFail", "disconnected true");
        assertNull(client.activeCall);
        client.connect(true);
        // The new connection sits in the peer's backlog and nothing answers the handshake, so the
        // test expects its failure within nextAfter's 10 s, which the 4000 requestTimeout allows.
        assertEquals("onHandshakeFail", nextAfter(2));
        client.disconnect(true, null);
        peer.close();
    }

    @Test
    public void backgroundReconnectFollowsSettingUntilManualDisconnect() throws Exception {
        MiLinkAppLifecycle.get().init(RuntimeEnvironment.getApplication());
        LinkServer server = new LinkServer(0);
        // Opening and then closing a ServerSocket leaves a port that refuses connections.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        for (boolean enabled : new boolean[] {true, false}) {
            MiLinkOptions options = new MiLinkOptions("bg");
            options.backgroundActivityEnable = enabled;
            RealLinkClient client = client(options, closed.getLocalPort());
            client.connect(true);
            // The first manual connect fails without a retry, whatever the background setting.
            assertEquals("failed true false", nextAfter(1));
            client.updateConnectionInfo(new CoreConnectionInfo("127.0.0.1", server.getPort()));
            // Starting and stopping an activity moves the app to the foreground and back,
            // notifying the lifecycle listeners twice.
            Robolectric.buildActivity(Activity.class).setup().pause().stop();
            if (enabled) {
                // With background activity enabled, that change reconnects to the live server and
                // handshakes again; with it disabled, the client stays quiet.
                assertEquals("connected", nextAfter(1));
                assertTrue(nextAfter(0).endsWith(" handshake "));
            }
            assertQuiet();
            client.disconnect(true, null);
            nextAfter(1);
            // After a manual disconnect, the same foreground and background cycle is expected to
            // bring no reconnect for either setting.
            Robolectric.buildActivity(Activity.class).setup().pause().stop();
            assertQuiet();
        }
        server.close();
    }
}
