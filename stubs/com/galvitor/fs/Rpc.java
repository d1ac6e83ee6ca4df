// Stand-in for the file server RPC client: each request is one framed exchange over TCP.
package com.galvitor.fs;

import com.google.protobuf.MessageLite;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Rpc {
    private static final int TIMEOUT_MS = 60000;
    private static final AtomicLong nextBinding = new AtomicLong(1);
    private static final Map<Long, Binding> bindings = new ConcurrentHashMap<>();

    private static class Binding {
        final InetSocketAddress server;
        volatile boolean noTimeout;

        Binding(InetSocketAddress server) {
            this.server = server;
        }
    }

    public static long createBindingOnServerFor(byte[] host, int port, String clusterName,
                                                int serverKeyType, int rpcServerIdx)
            throws UnknownHostException {
        long binding = nextBinding.getAndIncrement();
        bindings.put(binding, new Binding(new InetSocketAddress(InetAddress.getByAddress(host), port)));
        return binding;
    }

    public static void doNotTimeout(long binding) {
        bindings.get(binding).noTimeout = true;
    }

    /**
     * The stand-in server serves every caller alike, so there is nothing to allow.
     */
    public static void setAllowImpersonation(long binding) {
    }

    /**
     * Returns the reply bytes, or null when the binding is unknown or no reply came.
     */
    public static byte[] sendRequest(long binding, int prog, int proc, MessageLite req) {
        return send(binding, prog, proc, req.toByteArray());
    }

    /**
     * Request frame: prog, proc, payload length, payload. Reply frame: length, reply.
     */
    static byte[] send(long binding, int prog, int proc, byte[] payload) {
        Binding b = bindings.get(binding);
        if (b == null) {
            return null;
        }
        try (Socket socket = new Socket()) {
            socket.connect(b.server, TIMEOUT_MS);
            socket.setSoTimeout(b.noTimeout ? 0 : TIMEOUT_MS);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.writeInt(prog);
            out.writeInt(proc);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            return reply;
        } catch (IOException e) {
            return null;
        }
    }
}
