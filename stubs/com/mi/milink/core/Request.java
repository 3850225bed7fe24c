/* Stand-in for the core library's request: the seqId and the packet body to send. */
package com.mi.milink.core;

public class Request {
    public final int seqId;
    public final byte[] data;

    public Request(int seqId, byte[] data) {
        this.seqId = seqId;
        this.data = data;
    }
}
