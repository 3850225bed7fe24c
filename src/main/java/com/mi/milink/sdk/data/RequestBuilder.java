/* Builds SDK requests; a packet body is int seqId, boolean push, UTF command, then the data. */
package com.mi.milink.sdk.data;

import com.mi.milink.core.Request;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class RequestBuilder {
    private static final AtomicInteger SEQ_ID = new AtomicInteger();

    public static Request createHandshake() {
        int seqId = SEQ_ID.incrementAndGet();
        byte[] command = "handshake".getBytes(StandardCharsets.UTF_8);
        ByteBuffer body = ByteBuffer.allocate(7 + command.length).putInt(seqId).put((byte) 0);
        return new Request(seqId, body.putShort((short) command.length).put(command).array());
    }
}
