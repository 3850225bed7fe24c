/* Decodes a packet body (int seqId, boolean push, UTF command, then the data); null when it can't. */
package com.mi.milink.sdk.link;

import com.mi.milink.core.Response;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.protocol.LinkConfig;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class PacketParser {
    /**
     * Decodes the body of a core Response, passing no client and no event config.
     */
    public static PacketData parse(Response response) {
        return parse(null, response.data, null);
    }

    public static PacketData parse(RealLinkClient client, byte[] body, LinkConfig eventConfig) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        try {
            // readInt needs four bytes; a shorter body such as {1, 2} ends the stream, and the
            // EOFException lands in the catch below, giving null.
            int seqId = in.readInt();
            boolean push = in.readBoolean();
            // readUTF reads a two-byte unsigned length, then that many bytes of modified UTF-8.
            String command = in.readUTF();
            // On a ByteArrayInputStream, available() is exactly the bytes left, so the data is the
            // whole remainder, an empty array when nothing follows the command.
            byte[] data = new byte[in.available()];
            in.readFully(data);
            return new PacketData(seqId, push, command, data);
        } catch (IOException e) {
            return null;
        }
    }
}
