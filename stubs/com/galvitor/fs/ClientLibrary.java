// Stand-in for the native client library: the work behind KvStoreClient's native methods, called from stubs/native/kvclient.c.
package com.galvitor.fs;

import com.galvitor.fs.proto.Common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ClientLibrary {
    /**
     * Program number of the namespace calls on the file server, and their procs.
     */
    static final int NAMESPACE_PROG = 1;
    static final int OPEN = 0, CREATE = 1, CREATEDIRS = 2, SET_NO_DELETE = 3, LOOKUP = 4,
            GETTYPE = 5, GETFILETYPE = 6, REMOVE = 7, RENAME = 8;
    private static final int EIO = 5;

    private static final Set<Long> clients = ConcurrentHashMap.newKeySet();

    private interface Args {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Returns the server's reply, or null for a closed handle or when no reply came.
     */
    private static byte[] call(long clnt, int proc, Args args) throws IOException {
        if (!clients.contains(clnt)) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        args.write(new DataOutputStream(bytes));
        return Rpc.send(clnt, NAMESPACE_PROG, proc, bytes.toByteArray());
    }

    private static int intCall(long clnt, int proc, int noReply, Args args) throws IOException {
        byte[] reply = call(clnt, proc, args);
        return reply == null ? noReply : ByteBuffer.wrap(reply).getInt();
    }

    /**
     * Connects to the first address of the Common.Server in ipPort; returns 0 when the server
     * does not answer.
     */
    public static long OpenClientWithCid(String clusterName, int cid, byte[] ipPort, int cldbPort,
                                         int numRpcThreads, String coreSiteXmlPath) throws IOException {
        Common.IPAddress ip = Common.Server.parseFrom(ipPort).getIps(0);
        byte[] host = ByteBuffer.allocate(4).putInt(ip.getHost()).array();
        long clnt = Rpc.createBindingOnServerFor(host, ip.getPort(), clusterName, 0, 0);
        clients.add(clnt);
        if (call(clnt, OPEN, out -> out.writeInt(cid)) == null) {
            clients.remove(clnt);
            return 0;
        }
        return clnt;
    }

    public static void CloseClient(long clnt) {
        clients.remove(clnt);
    }

    public static int create(long clnt, String name, int mode, int keytype) throws IOException {
        return intCall(clnt, CREATE, EIO, out -> {
            out.writeUTF(name);
            out.writeInt(keytype);
        });
    }

    public static int createdirs(long clnt, String name, int mode) throws IOException {
        return intCall(clnt, CREATEDIRS, EIO, out -> out.writeUTF(name));
    }

    public static void setNoDelete(long clnt, int cid, boolean noDelete) throws IOException {
        call(clnt, SET_NO_DELETE, out -> {
            out.writeInt(cid);
            out.writeBoolean(noDelete);
        });
    }

    /**
     * The FidMsg bytes, or null when the path does not exist.
     */
    public static byte[] lookup(long clnt, String name) throws IOException {
        byte[] reply = call(clnt, LOOKUP, out -> out.writeUTF(name));
        return (reply == null || reply.length == 0) ? null : reply;
    }

    public static int gettype(long clnt, byte[] fid) throws IOException {
        return intCall(clnt, GETTYPE, Common.FSKeyType.InvalidKey.getNumber(), out -> out.write(fid));
    }

    public static int getfiletype(long clnt, byte[] fid) throws IOException {
        return intCall(clnt, GETFILETYPE, Common.FileType.FTInval.getNumber(), out -> out.write(fid));
    }

    public static int remove(long clnt, String name) throws IOException {
        return intCall(clnt, REMOVE, EIO, out -> out.writeUTF(name));
    }

    public static int rename(long clnt, String oldname, String newname) throws IOException {
        return intCall(clnt, RENAME, EIO, out -> {
            out.writeUTF(oldname);
            out.writeUTF(newname);
        });
    }

    public static void setLogLevel(String logLevel) {
    }
}
