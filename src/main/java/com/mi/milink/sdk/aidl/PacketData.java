/* One decoded SDK packet: its seqId, push flag, command and data. */
package com.mi.milink.sdk.aidl;

/**
 * Immutable holder for one decoded packet; the constructor keeps the caller's array and getData
 * returns that same array, so changes to it show through.
 */
public class PacketData {
    private final int seqId;
    private final boolean push;
    private final String command;
    private final byte[] data;

    public PacketData(int seqId, boolean push, String command, byte[] data) {
        this.seqId = seqId;
        this.push = push;
        this.command = command;
        this.data = data;
    }

    public int getSeqId() { return seqId; }
    public boolean isPushPacket() { return push; }
    public String getCommand() { return command; }
    public byte[] getData() { return data; }
}
