// Stand-in for the file server: one volume of directories, kvstores and containers, kept in memory and served on localhost.
package com.galvitor.fs;

import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.google.protobuf.ByteString;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Usage: FileServer &lt;port&gt; [&lt;dir&gt; | &lt;path&gt;=&lt;UintKey|LongKey|VarKey&gt;] ...
 */
public class FileServer implements Closeable {
    public static final Log LOG = LogFactory.getLog(FileServer.class);

    private static final int ROOT_CINUM = 16;
    private static final int UNIQ = 2;
    /**
     * Entries per scan reply; a longer range is returned over several replies.
     */
    private static final int SCAN_BATCH = 4;
    private static final int EPERM = 1, ENOENT = 2, EEXIST = 17, EINVAL = 22, ENOSPC = 28,
            ESTALE = 116;

    private final ServerSocket socket;
    private Thread thread;
    private int volumeCid;
    private int nextCinum = ROOT_CINUM;
    private final TreeMap<String, Node> paths = new TreeMap<>();
    private final Map<Integer, Node> nodes = new HashMap<>();
    private Set<Integer> containers = new HashSet<>();
    private final Set<Integer> noDelete = new HashSet<>();
    private Set<Integer> snapshots = new HashSet<>();

    /**
     * A directory has no key type and no data.
     */
    private static class Node {
        final int cinum;
        final Common.FSKeyType type;
        TreeMap<Fileserver.KvStoreKey, ByteString> data;
        long version;

        Node(int cinum, Common.FSKeyType type) {
            this.cinum = cinum;
            this.type = type;
            if (type != null) {
                data = new TreeMap<>(keyOrder(type));
            }
        }
    }

    private static Comparator<Fileserver.KvStoreKey> keyOrder(Common.FSKeyType type) {
        if (type == Common.FSKeyType.UintKey) {
            return Comparator.comparingInt(Fileserver.KvStoreKey::getIntKey);
        } else if (type == Common.FSKeyType.LongKey) {
            return Comparator.comparingLong(Fileserver.KvStoreKey::getLongKey);
        }
        return Comparator.comparing(Fileserver.KvStoreKey::getVarKey,
                ByteString.unsignedLexicographicalComparator());
    }

    /**
     * Listens on localhost and makes the directories and kvstores named in entries, in order.
     */
    public FileServer(int port, String... entries) throws IOException {
        add("/", null);
        for (String entry : entries) {
            String[] spec = entry.split("=", 2);
            int status = spec.length == 1 ? createdirs(spec[0])
                    : create(spec[0], Common.FSKeyType.valueOf(spec[1]));
            if (status != 0) {
                throw new IllegalArgumentException("Cannot make " + entry + ": status " + status);
            }
        }
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        LOG.info("File server listening on localhost:" + port);
    }

    /**
     * Starts the server on a background thread; close() stops it.
     */
    public static FileServer start(int port, String... entries) throws IOException {
        FileServer server = new FileServer(port, entries);
        server.thread = new Thread(server::serve, "fileserver");
        server.thread.setDaemon(true);
        server.thread.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: FileServer <port> [<dir> | <path>=<UintKey|LongKey|VarKey>] ...");
            return;
        }
        String[] entries = new String[args.length - 1];
        System.arraycopy(args, 1, entries, 0, entries.length);
        new FileServer(Integer.parseInt(args[0]), entries).serve();
    }

    /**
     * Returns once the port is free again.
     */
    @Override
    public void close() throws IOException {
        socket.close();
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Answers one request per connection until the socket is closed.
     */
    public void serve() {
        while (!socket.isClosed()) {
            try (Socket conn = socket.accept()) {
                DataInputStream in = new DataInputStream(conn.getInputStream());
                int prog = in.readInt();
                int proc = in.readInt();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                byte[] reply = handle(prog, proc, payload);
                if (reply != null) {
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));
                    out.writeInt(reply.length);
                    out.write(reply);
                    out.flush();
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    LOG.error("Request failed: " + e);
                }
            }
        }
    }

    private synchronized byte[] handle(int prog, int proc, byte[] payload) throws IOException {
        if (prog == ClientLibrary.NAMESPACE_PROG) {
            return namespace(proc, new DataInputStream(new ByteArrayInputStream(payload)));
        }
        Fileserver.FSProg fsProc = Fileserver.FSProg.forNumber(proc);
        if (prog != Common.MapRProgramId.FileServerProgramId.getNumber() || fsProc == null) {
            return null;
        }
        switch (fsProc) {
            case GetattrProc:
                return getattr(Fileserver.GetattrRequest.parseFrom(payload)).toByteArray();
            case KvstoreLookupProc:
                return lookup(Fileserver.KvstoreLookupRequest.parseFrom(payload)).toByteArray();
            case KvstoreLookupNearProc:
                return lookupNear(Fileserver.KvstoreLookupNearRequest.parseFrom(payload)).toByteArray();
            case KvstoreGetKeyProc:
                return getKey(Fileserver.KvstoreGetKeyRequest.parseFrom(payload)).toByteArray();
            case KvstoreScanProc:
                return scan(Fileserver.KvstoreScanRequest.parseFrom(payload)).toByteArray();
            default:
                return multiop(Fileserver.KvStoreMultiopRequest.parseFrom(payload)).toByteArray();
        }
    }

    private byte[] namespace(int proc, DataInputStream in) throws IOException {
        int result;
        switch (proc) {
            case ClientLibrary.OPEN:
                volumeCid = in.readInt();
                result = 0;
                break;
            case ClientLibrary.CREATE:
                result = create(in.readUTF(), Common.FSKeyType.forNumber(in.readInt()));
                break;
            case ClientLibrary.CREATEDIRS:
                result = createdirs(in.readUTF());
                break;
            case ClientLibrary.SET_NO_DELETE:
                int cid = in.readInt();
                if (in.readBoolean()) {
                    noDelete.add(cid);
                } else {
                    noDelete.remove(cid);
                }
                result = 0;
                break;
            case ClientLibrary.LOOKUP:
                Node found = paths.get(in.readUTF());
                return found == null ? new byte[0] : fid(found).toByteArray();
            case ClientLibrary.GETTYPE:
                Node node = node(Common.FidMsg.parseFrom(in));
                result = (node == null || node.type == null) ? 0 : node.type.getNumber();
                break;
            case ClientLibrary.GETFILETYPE:
                node = node(Common.FidMsg.parseFrom(in));
                result = (node == null ? Common.FileType.FTInval : node.type == null
                        ? Common.FileType.FTDirectory : Common.FileType.FTKvstore).getNumber();
                break;
            case ClientLibrary.REMOVE:
                result = remove(in.readUTF());
                break;
            case ClientLibrary.RENAME:
                result = rename(in.readUTF(), in.readUTF());
                break;
            default:
                return null;
        }
        return ByteBuffer.allocate(4).putInt(result).array();
    }

    private Common.FidMsg fid(Node node) {
        return Common.FidMsg.newBuilder().setCid(volumeCid).setCinum(node.cinum).setUniq(UNIQ).build();
    }

    private Node node(Common.FidMsg fid) {
        Node node = nodes.get(fid.getCinum());
        return (node != null && fid.getCid() == volumeCid && fid.getUniq() == UNIQ) ? node : null;
    }

    private static String parent(String path) {
        int idx = path.lastIndexOf('/');
        return idx <= 0 ? "/" : path.substring(0, idx);
    }

    /**
     * Everything below path, as a live view of paths.
     */
    private SortedMap<String, Node> under(String path) {
        return paths.subMap(path + "/", path + "0");
    }

    private int add(String path, Common.FSKeyType type) {
        if (paths.containsKey(path)) {
            return EEXIST;
        }
        Node parent = paths.get(parent(path));
        if (!path.equals("/") && (parent == null || parent.type != null)) {
            return ENOENT;
        }
        Node node = new Node(nextCinum++, type);
        paths.put(path, node);
        nodes.put(node.cinum, node);
        return 0;
    }

    private int create(String path, Common.FSKeyType type) {
        if (type == null || type == Common.FSKeyType.InvalidKey) {
            return EINVAL;
        }
        return add(path, type);
    }

    private int createdirs(String path) {
        if (!paths.containsKey(parent(path))) {
            int status = createdirs(parent(path));
            if (status != 0) {
                return status;
            }
        }
        return add(path, null);
    }

    private int remove(String path) {
        Node node = paths.remove(path);
        if (node == null) {
            return ENOENT;
        }
        nodes.remove(node.cinum);
        under(path).values().forEach(child -> nodes.remove(child.cinum));
        under(path).clear();
        return 0;
    }

    private int rename(String from, String to) {
        Node node = paths.get(from);
        Node parent = paths.get(parent(to));
        if (node == null || parent == null || parent.type != null) {
            return ENOENT;
        }
        if (paths.containsKey(to)) {
            return EEXIST;
        }
        Map<String, Node> moved = new TreeMap<>(under(from));
        under(from).clear();
        paths.remove(from);
        paths.put(to, node);
        moved.forEach((path, child) -> paths.put(to + path.substring(from.length()), child));
        return 0;
    }

    /**
     * The kvstore behind fid, or null when fid names no kvstore.
     */
    private Node store(Common.FidMsg fid) {
        Node node = node(fid);
        return (node == null || node.type == null) ? null : node;
    }

    /**
     * 0, ESTALE for a fid that names no kvstore, or EINVAL for a key of another type.
     */
    private int check(Common.FidMsg fid, Fileserver.KvStoreKey... keys) {
        Node node = store(fid);
        if (node == null) {
            return ESTALE;
        }
        for (Fileserver.KvStoreKey key : keys) {
            if (key.getType() != node.type) {
                return EINVAL;
            }
        }
        return 0;
    }

    private static Fileserver.KvMsg kvMsg(Map.Entry<Fileserver.KvStoreKey, ByteString> entry,
                                          boolean withValue) {
        Fileserver.KvMsg.Builder msg = Fileserver.KvMsg.newBuilder().setKey(entry.getKey());
        return (withValue ? msg.setValue(entry.getValue()) : msg).build();
    }

    private Fileserver.GetattrResponse getattr(Fileserver.GetattrRequest req) {
        Node node = node(req.getNode());
        if (node == null) {
            return Fileserver.GetattrResponse.newBuilder().setStatus(ESTALE).build();
        }
        return Fileserver.GetattrResponse.newBuilder().setStatus(0)
                .setAttr(Fileserver.GetattrResponse.Attr.newBuilder().setNblocks(node.version)).build();
    }

    private Fileserver.KvstoreLookupResponse lookup(Fileserver.KvstoreLookupRequest req) {
        Fileserver.KvstoreLookupResponse.Builder resp = Fileserver.KvstoreLookupResponse.newBuilder();
        int status = check(req.getFid(), req.getKey());
        if (status != 0) {
            return resp.setStatus(status).build();
        }
        ByteString value = store(req.getFid()).data.get(req.getKey());
        return value == null ? resp.setStatus(ENOENT).build() : resp.setStatus(0).setValue(value).build();
    }

    /**
     * Left is the greatest key at or below the given one, right the smallest key above it.
     */
    private Fileserver.KvstoreLookupNearResponse lookupNear(Fileserver.KvstoreLookupNearRequest req) {
        Fileserver.KvstoreLookupNearResponse.Builder resp = Fileserver.KvstoreLookupNearResponse.newBuilder();
        int status = check(req.getFid(), req.getKey());
        if (status != 0) {
            return resp.setStatus(status).build();
        }
        TreeMap<Fileserver.KvStoreKey, ByteString> data = store(req.getFid()).data;
        Map.Entry<Fileserver.KvStoreKey, ByteString> left = data.floorEntry(req.getKey());
        Map.Entry<Fileserver.KvStoreKey, ByteString> right = data.higherEntry(req.getKey());
        resp.setStatus(0).setLeftEod(left == null).setRightEod(right == null);
        if (left != null) {
            resp.setLeftKV(kvMsg(left, true));
        }
        if (right != null) {
            resp.setRightKV(kvMsg(right, true));
        }
        return resp.build();
    }

    private Fileserver.KvstoreGetKeyResponse getKey(Fileserver.KvstoreGetKeyRequest req) {
        Fileserver.KvstoreGetKeyResponse.Builder resp = Fileserver.KvstoreGetKeyResponse.newBuilder();
        Node node = store(req.getFid());
        if (node == null) {
            return resp.setStatus(ESTALE).build();
        }
        if (req.getOp() == Fileserver.KvstoreGetKeyRequest.GetKeyOp.GetKeyCnt) {
            return resp.setStatus(0).setKeycnt(node.data.size()).build();
        }
        if (node.data.isEmpty()) {
            return resp.setStatus(ENOENT).build();
        }
        return resp.setStatus(0).setKey(req.getOp() == Fileserver.KvstoreGetKeyRequest.GetKeyOp.GetSmallestKey
                ? node.data.firstKey() : node.data.lastKey()).build();
    }

    /**
     * Start and end keys are inclusive. While entries remain past this reply, the status is
     * ENOSPC and the cookie is the first key not returned.
     */
    private Fileserver.KvstoreScanResponse scan(Fileserver.KvstoreScanRequest req) {
        Fileserver.KvstoreScanResponse.Builder resp = Fileserver.KvstoreScanResponse.newBuilder();
        int status = check(req.getFid(), req.getStartKey(), req.getEndKey());
        if (status != 0) {
            return resp.setStatus(status).build();
        }
        TreeMap<Fileserver.KvStoreKey, ByteString> data = store(req.getFid()).data;
        if (data.comparator().compare(req.getStartKey(), req.getEndKey()) > 0) {
            return resp.setStatus(0).build();
        }
        NavigableMap<Fileserver.KvStoreKey, ByteString> range =
                data.subMap(req.getStartKey(), true, req.getEndKey(), true);
        for (Map.Entry<Fileserver.KvStoreKey, ByteString> entry : range.entrySet()) {
            if (resp.getKvMsgCount() == SCAN_BATCH) {
                return resp.setStatus(ENOSPC).setCookie(entry.getKey()).build();
            }
            resp.addKvMsg(kvMsg(entry, !req.getKeysonly()));
        }
        return resp.setStatus(0).build();
    }

    /**
     * Applies the whole request or nothing of it; opFailed is the index of the message that
     * failed.
     */
    private Fileserver.KvStoreMultiopResponse multiop(Fileserver.KvStoreMultiopRequest req) {
        Map<Node, TreeMap<Fileserver.KvStoreKey, ByteString>> staged = new HashMap<>();
        for (int i = 0; i < req.getKvMutationMsgCount(); i++) {
            Fileserver.KvMutationMsg msg = req.getKvMutationMsg(i);
            Common.FidMsg fid = msg.getSetOp() ? msg.getKvSetMsg().getFid() : msg.getKvDeleteMsg().getFid();
            Fileserver.KvStoreKey key = msg.getSetOp() ? msg.getKvSetMsg().getKey() : msg.getKvDeleteMsg().getKey();
            int status = check(fid, key);
            if (status != 0) {
                return failed(status, i);
            }
            TreeMap<Fileserver.KvStoreKey, ByteString> data =
                    staged.computeIfAbsent(store(fid), node -> new TreeMap<>(node.data));
            if (!msg.getSetOp()) {
                data.remove(key);
            } else if (msg.getVerifyKey() && data.containsKey(key)) {
                return failed(EEXIST, i);
            } else {
                data.put(key, msg.getKvSetMsg().getValue());
            }
        }
        Set<Integer> newContainers = new HashSet<>(containers);
        Set<Integer> newSnapshots = new HashSet<>(snapshots);
        for (int i = 0; i < req.getContainerMsgCount(); i++) {
            int status = applyContainerOp(req.getContainerMsg(i), newContainers, newSnapshots);
            if (status != 0) {
                return failed(status, i);
            }
        }
        staged.forEach((node, data) -> {
            if (!data.equals(node.data)) {
                node.data = data;
                node.version++;
            }
        });
        containers = newContainers;
        snapshots = newSnapshots;
        return Fileserver.KvStoreMultiopResponse.newBuilder().setStatus(0).build();
    }

    private static Fileserver.KvStoreMultiopResponse failed(int status, int opFailed) {
        return Fileserver.KvStoreMultiopResponse.newBuilder().setStatus(status).setOpFailed(opFailed).build();
    }

    private int applyContainerOp(Fileserver.ContainerMutationMsg msg, Set<Integer> cids,
                                 Set<Integer> snaps) {
        switch (msg.getOp()) {
            case CreateOp:
                return cids.add(msg.getCreateContainer().getCid()) ? 0 : EEXIST;
            case DeleteOp:
                int cid = msg.getDelContainer().getCid();
                if (noDelete.contains(cid)) {
                    return EPERM;
                }
                return cids.remove(cid) ? 0 : ENOENT;
            case SnapshotOp:
                Fileserver.SnapVolumeRequest snap = msg.getSnapVolume();
                List<Fileserver.SnapContainerMsg> all = new ArrayList<>(snap.getVolOthersList());
                all.add(snap.getVolRoot());
                for (Fileserver.SnapContainerMsg container : all) {
                    if (!cids.contains(container.getRwcid())) {
                        return ENOENT;
                    }
                }
                snaps.add(snap.getSnapId());
                return 0;
            case SnapshotDeleteOp:
                return snaps.remove(msg.getSnapVolumeDelete().getReq().getSnapId()) ? 0 : ENOENT;
            default:
                return EINVAL;
        }
    }
}
