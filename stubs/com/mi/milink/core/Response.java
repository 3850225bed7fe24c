/* Stand-in for the core library's response: the seqId and the packet body received. */
package com.mi.milink.core;

public class Response {
    public final int seqId;
    public final byte[] data;

    public Response(int seqId, byte[] data) {
        this.seqId = seqId;
        this.data = data;
    }
}
