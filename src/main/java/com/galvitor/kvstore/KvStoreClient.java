/*
 * Opens a native file-server client for one cluster and root cid, creates one RPC binding per port
 * on a single host, and forwards store calls to native methods along with the client handle.
 * initializeKvClient, run by every constructor, sets the handle, the bindings list and the binding
 * tracker that all later methods read, so nothing works until it succeeds. Callers take either the
 * first binding or one chosen round-robin per binding type. probe checks the server by sending a
 * getattr over the first binding, and close hands the handle to the native side and zeroes it.
 */
package com.galvitor.kvstore;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KvStoreClient implements KvClientInterface {
    /**
     * Native client handle from OpenClientWithCid, passed to every native call; initialization
     * rejects zero, and close sets it back to zero.
     */
    private long clntPtr;
    private int rootCid;
    private int numRpcThreads;
    private Security.CredentialsMsg creds;

    /**
     * With rootCid these form the fid that probe asks the server about.
     */
    private int DEFAULT_ROOT_DIR_CINUM = 16;
    private int DEFAULT_ROOT_DIR_UNIQ = 2;

    /**
     * Created in initializeKvClient; holds one round-robin cursor per binding type over the
     * bindings list.
     */
    BindingIdxTracker bindingIdxTracker = null;

    // Client can have multiple bindings to communicate with multiple FS ports
    private List<Long> bindings = null;

    /**
     * Set to the first entry of bindings once all are created; probe sends over it.
     */
    public long binding;

    public static final Log LOG = LogFactory.getLog(KvStoreClient.class);

    public enum BindingType {
        DefaultBinding, ScannerBinding, KvMultiOpBinding, Max
    }

    private final native long OpenClientWithCid(String clusterName, int cid,
                                                byte[] ipPort, int cldbPort, int numRpcThreads, String coreSiteXmlPath);

    private final native void CloseClient(long clntPtr);

    private final native int create(long clntPtr, String name, int mode,
                                    int keytype);

    private final native int createdirs(long clntPtr, String name, int mode);

    private final native void setNoDelete(long clntPtr, int cid,
                                          boolean noDelete);

    private final native byte[] lookup(long clntPtr, String name);

    private final native int gettype(long clntPtr, byte[] fid);

    private final native int getfiletype(long clntPtr, byte[] fid);

    private final native int remove(long clntPtr, String name);

    private final native int rename(long clntPtr, String oldname, String newname);

    public final static native void setLogLevel(String logLevel);

    /**
     * The list is never empty after construction, because an empty port list makes newServer throw
     * before any binding is made.
     */
    public long getBinding() {
        return bindings.get(0);
    }

    /**
     * Unlike getBinding(), this rotates through all bindings, with a separate cursor per type.
     */
    public long getBinding(BindingType bType) {
        return bindingIdxTracker.getBinding(bType);
    }

    public KvStoreClient(String clusterName, int rootCid, CLDBRpcCommonUtils.IpAddr fsHost,
                         int fsPort, boolean doNotTimeout, Security.CredentialsMsg creds)
            throws IOException {
        // Defaults to one RPC thread, CLDB port 0 and no core-site path.
        this(clusterName, rootCid, fsHost, fsPort, doNotTimeout, creds, 1, 0, null);
    }

    public KvStoreClient(String clusterName, int rootCid, CLDBRpcCommonUtils.IpAddr fsHost,
                         int fsPort, boolean doNotTimeout, Security.CredentialsMsg creds, int numRpcThreads, int cldbPort, String coreSiteXmlPath)
            throws IOException {
        // Wrapping the single port in a list lets both public paths share initializeKvClient.
        List<Integer> kvPorts = new ArrayList<>();
        kvPorts.add(fsPort);
        initializeKvClient(clusterName, rootCid, fsHost, kvPorts,
                doNotTimeout, creds, numRpcThreads, cldbPort, coreSiteXmlPath);
    }

    public KvStoreClient(String clusterName, int rootCid, CLDBRpcCommonUtils.IpAddr fsHost,
                         List<Integer> kvPorts, boolean doNotTimeout,
                         Security.CredentialsMsg creds, int numRpcThreads, int cldbPort, String coreSiteXmlPath)
            throws IOException {
        initializeKvClient(clusterName, rootCid, fsHost,
                kvPorts, doNotTimeout, creds, numRpcThreads, cldbPort, coreSiteXmlPath);
    }


    /**
     * The first port becomes the address's port and the rest become secondary ports, so ports
     * [5660, 5692] give primary 5660 and one secondary 5692; an empty list makes kvPorts.get(0)
     * throw.
     */
    private Common.Server newServer(CLDBRpcCommonUtils.IpAddr ip, List<Integer> kvPorts,
                                    String fsHost) {
        Common.Server.Builder sb = Common.Server.newBuilder();
        Common.IPAddress.Builder ipAddressBuilder = ip.toIPAddress()
                .toBuilder();
        ipAddressBuilder.setPort(kvPorts.get(0));
        sb.addIps(ipAddressBuilder.build());
        for (int i = 1; i < kvPorts.size(); i++) {
            sb.addSecondaryPorts(kvPorts.get(i));
        }
        return sb.build();
    }

    private void initializeKvClient(String clusterName, int rootCid,
                                    CLDBRpcCommonUtils.IpAddr fsHost, List<Integer> kvPorts, boolean doNotTimeout,
                                    Security.CredentialsMsg creds, int numRpcThreads, int cldbPort, String coreSiteXmlPath) throws IOException {
        LOG.info("Creating KvStoreClient communicating on RPC Server Idx: "
                + numRpcThreads + " with KvPorts: " + Arrays.toString(kvPorts.toArray()));
        this.numRpcThreads = numRpcThreads;
        bindingIdxTracker = new BindingIdxTracker();
        bindings = new ArrayList<Long>();
        this.rootCid = rootCid;
        this.creds = creds;
        // Any exception, including the IOException for a zero handle, is logged and thrown on as
        // an IOException.
        try {
            Common.Server localMfs = newServer(fsHost, kvPorts,
                    fsHost.getHostName());
            // The native side gets the server as serialized protobuf bytes.
            clntPtr = OpenClientWithCid(clusterName, rootCid,
                    localMfs.toByteArray(), cldbPort, numRpcThreads, coreSiteXmlPath);

            if (clntPtr == 0) {
                throw new IOException("Could not initialize KvStoreClient");
            }
            int rpcServerIdx = 0;
            for (int i = 0; i < kvPorts.size(); i++) {
                int fsPort = kvPorts.get(i);
                // The index advances before its first use: with 2 threads and 3 ports the bindings
                // go to server indexes 1, 0, 1, and with 1 thread always 0; a numRpcThreads of 0
                // throws ArithmeticException here, which the catch rethrows as IOException.
                rpcServerIdx = (rpcServerIdx + 1) % numRpcThreads;
                long tmpBinding = Rpc
                        .createBindingOnServerFor(fsHost.toByteArray(),
                                fsPort, clusterName,
                                Security.ServerKeyType.ServerKey
                                        .getNumber(), rpcServerIdx);
                // No-timeout is optional, but impersonation is allowed on every binding.
                if (doNotTimeout) {
                    Rpc.doNotTimeout(tmpBinding);
                }
                Rpc.setAllowImpersonation(tmpBinding);
                bindings.add(tmpBinding);
                LOG.info("Successfully created KvStoreClient binding on rpcServerIdx: "
                        + rpcServerIdx
                        + " toPort: "
                        + fsPort
                        + " binding: "
                        + String.format("0x%08X", tmpBinding)
                        + " clntPtr: "
                        + String.format("0x%08X", clntPtr));
            }
            // Runs after the loop, so binding is always the first port's binding.
            binding = bindings.get(0);
        } catch (Exception e) {
            LOG.error("Exception RpcInit: " + e);
            e.printStackTrace();
            throw new IOException("Could not initialize KvStoreClient", e);
        }
    }

    public void setNoDelete(int cid, boolean setNoDelete) {
        setNoDelete(clntPtr, cid, setNoDelete);
    }

    /**
     * Sends a getattr for the root fid over the first binding and returns the reply's status; a
     * null reply yields 10009 and any exception, including a parse failure, yields 10003.
     */
    public int probe() {

        Common.FidMsg fid = Common.FidMsg.newBuilder().setCid(rootCid).setCinum(DEFAULT_ROOT_DIR_CINUM).setUniq(DEFAULT_ROOT_DIR_UNIQ).build();
        Fileserver.GetattrRequest req = Fileserver.GetattrRequest.newBuilder().setNode(fid).setCreds(creds).build();
        byte[] reply = null;
        try {
            reply = Rpc.sendRequest(binding, Common.MapRProgramId.FileServerProgramId.getNumber(), Fileserver.FSProg.GetattrProc.getNumber(), req);
            if (reply == null) {
                LOG.error("KvStore probe : RPC response null");
                return 10009;
            }
            Fileserver.GetattrResponse resp = Fileserver.GetattrResponse.parseFrom(reply);
            return resp.getStatus();
        } catch (Exception e) {
            LOG.error("KvStore probe : Exception " + e);
            return 10003;
        }
    }

    public void close() {
        // Only the native handle is passed to CloseClient and then zeroed; the bindings list is
        // left as is.
        CloseClient(clntPtr);
        clntPtr = 0;
    }

    public int create(String name, int mode, int keytype) {
        return create(clntPtr, name, mode, keytype);
    }

    public int createdirs(String name, int mode) {
        return createdirs(clntPtr, name, mode);
    }

    /**
     * Returns null both when the native call yields no bytes and when they fail to parse as a fid;
     * only the parse failure is logged.
     */
    public Common.FidMsg lookup(String name) {
        byte[] bytes = lookup(clntPtr, name);
        if (bytes == null) {
            return null;
        }
        try {
            return Common.FidMsg.parseFrom(bytes);
        } catch (Exception e) {
            LOG.error("Exception: During file " + name + " lookup" + e);
            e.printStackTrace();
        }
        return null;
    }

    public Common.FSKeyType gettype(Common.FidMsg fid) {
        // Protobuf enum valueOf(int) returns null for a number the enum does not define, so
        // callers can get null.
        int ret = gettype(clntPtr, fid.toByteArray());
        return Common.FSKeyType.valueOf(ret);
    }

    @Override
    public Common.FileType getfiletype(Common.FidMsg fid) {
        // Same mapping as gettype, so an undefined number gives null.
        int ret = getfiletype(clntPtr, fid.toByteArray());
        return Common.FileType.valueOf(ret);
    }

    public int remove(String name) {
        return remove(clntPtr, name);
    }

    public int rename(String oldname, String newname) {
        return rename(clntPtr, oldname, newname);
    }

    /**
     * Keeps separate cursors so default, scanner and multi-op traffic each rotate independently
     * over the same bindings.
     */
    private class BindingIdxTracker {
        int curDefaultBindingIdx = 0;
        int curScannerBindingIdx = 0;
        int curKvMultiOpBindingIdx = 0;

        public BindingIdxTracker() {
        }

        /**
         * Synchronized so each caller reads and advances a cursor as one step. With three
         * bindings, successive DefaultBinding calls give indexes 0, 1, 2, 0, while the first
         * ScannerBinding call still gives 0.
         */
        synchronized long getBinding(BindingType btype) {
            int idx = 0;
            int maxCount = bindings.size();
            switch (btype) {
                case DefaultBinding:
                    idx = curDefaultBindingIdx;
                    curDefaultBindingIdx = (curDefaultBindingIdx + 1) % maxCount;
                    break;
                case ScannerBinding:
                    idx = curScannerBindingIdx;
                    curScannerBindingIdx = (curScannerBindingIdx + 1) % maxCount;
                    break;
                case KvMultiOpBinding:
                    idx = curKvMultiOpBindingIdx;
                    curKvMultiOpBindingIdx = (curKvMultiOpBindingIdx + 1) % maxCount;
                    break;
                // Max has no cursor and always picks the first binding.
                case Max:
                    idx = 0;
                    break;
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("For Binding type: " + btype + " using binding at idx: " + idx
                        + " binding: " + bindings.get(idx));
            }
            return bindings.get(idx);
        }
    }


}
