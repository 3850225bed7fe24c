/*
 * Stand-in for the link server: echoes each frame and pushes packets to every client. As a program
 * it takes the port and pushes each line typed on standard input as command "push".
 */
package com.mi.milink.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One thread accepts sockets, and each client gets a reader thread that sends every frame back
 * unchanged. send locks the socket so that echoes and pushes do not interleave. push builds a body
 * of seqId 0, true, the UTF command and the data, then sends it to each client as frame seqId 0.
 */
public class LinkServer {
    private final ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public LinkServer(int port) throws IOException {
        server = new ServerSocket(port);
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        serve(server.accept());
                    }
                } catch (IOException closed) {
                    // close() ended the accept loop.
                }
            }
        }.start();
    }

    private void serve(final Socket socket) {
        clients.add(socket);
        new Thread() {
            @Override
            public void run() {
                try (Socket s = socket) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    while (true) {
                        int seqId = in.readInt();
                        byte[] body = new byte[in.readInt()];
                        in.readFully(body);
                        send(s, seqId, body);
                    }
                } catch (IOException e) {
                    clients.remove(socket);
                }
            }
        }.start();
    }

    private static void send(Socket socket, int seqId, byte[] body) throws IOException {
        synchronized (socket) {
            socket.getOutputStream().write(ByteBuffer.allocate(8 + body.length).putInt(seqId).putInt(body.length).put(body).array());
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void push(String command, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeInt(0);
        body.writeBoolean(true);
        body.writeUTF(command);
        body.write(data);
        for (Socket socket : clients) {
            send(socket, 0, bytes.toByteArray());
        }
    }

    public void close() throws IOException {
        server.close();
        for (Socket socket : clients) {
            socket.close();
        }
    }

    public static void main(String[] args) throws IOException {
        LinkServer server = new LinkServer(Integer.parseInt(args[0]));
        System.out.println("port " + server.getPort());
        Scanner in = new Scanner(System.in, "UTF-8");
        while (in.hasNextLine()) {
            server.push("push", in.nextLine().getBytes(StandardCharsets.UTF_8));
        }
        server.close();
    }
}
