/*
 * Tests the admin and client calls against a StandInServer that holds only /kvstore. It covers
 * create, createdirs, rename and remove with their errno-style results, and type lookups by fid
 * and by path. It also checks the per-type round robin over a KvStoreClient's bindings, and the
 * IOException raised when nothing listens on the port.
 */
package com.galvitor.kvstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

public class KvStoreClientTest {
    @Rule
    public StandInServer fs = new StandInServer("/kvstore");

    @Test
    public void namespaceCalls() {
        KvStoreAdmin admin = new KvStoreAdmin(fs.client);
        int uint = Common.FSKeyType.UintKey.getNumber();
        assertEquals(0, fs.client.probe());

        // Relative paths are refused with 1 and create nothing.
        assertEquals(1, admin.create("kvstore/rel", null, null, 0644, uint));
        assertEquals(1, admin.createdirs("kvstore/reldir", null, null, 0755));
        assertNull(fs.client.lookup("kvstore/rel"));

        assertEquals(0, admin.create("/kvstore/a", null, null, 0644, uint));
        // Results follow errno numbers: 17 (EEXIST) for a name that already exists, 2 (ENOENT) for
        // a missing parent, and 22 (EINVAL) for key type 0. createdirs makes missing parents,
        // which is why d1 already exists afterwards.
        assertEquals(17, admin.create("/kvstore/a", null, null, 0644, uint));
        assertEquals(2, admin.create("/missing/a", null, null, 0644, uint));
        assertEquals(22, admin.create("/kvstore/b", null, null, 0644, 0));
        assertEquals(0, admin.createdirs("/kvstore/d1/d2", null, null, 0755));
        assertEquals(17, admin.createdirs("/kvstore/d1", null, null, 0755));

        Common.FidMsg fid = fs.client.lookup("/kvstore/a");
        assertEquals(Common.FSKeyType.UintKey, fs.client.gettype(fid));
        assertEquals(Common.FileType.FTKvstore, fs.client.getfiletype(fid));
        Common.FidMsg dir = fs.client.lookup("/kvstore/d1/d2");
        // A directory has no key type, so gettype gives InvalidKey; the static KvStore.gettype
        // also gives InvalidKey for a path that does not exist.
        assertEquals(Common.FSKeyType.InvalidKey, fs.client.gettype(dir));
        assertEquals(Common.FileType.FTDirectory, fs.client.getfiletype(dir));
        assertEquals(Common.FSKeyType.UintKey, KvStore.gettype(fs.client, "/kvstore/a"));
        assertEquals(Common.FSKeyType.InvalidKey, KvStore.gettype(fs.client, "/kvstore/none"));

        // A directory moves with everything under it and keeps its fids.
        assertEquals(0, admin.rename("/kvstore/a", "/kvstore/d1/d2/a"));
        assertEquals(0, admin.rename("/kvstore/d1", "/kvstore/e1"));
        assertNull(fs.client.lookup("/kvstore/a"));
        assertNull(fs.client.lookup("/kvstore/d1/d2/a"));
        assertEquals(fid, fs.client.lookup("/kvstore/e1/d2/a"));
        assertEquals(2, admin.rename("/kvstore/a", "/kvstore/c"));
        assertEquals(0, admin.create("/kvstore/c", null, null, 0644, uint));
        // Renaming onto an existing name gives 17 rather than replacing it.
        assertEquals(17, admin.rename("/kvstore/c", "/kvstore/e1"));

        // Removing a directory also removes everything under it. A second remove then gives 2, and
        // the old fid reports FTInval rather than failing.
        assertEquals(0, admin.remove("/kvstore/e1"));
        assertEquals(2, admin.remove("/kvstore/e1"));
        assertNull(fs.client.lookup("/kvstore/e1/d2/a"));
        assertEquals(Common.FileType.FTInval, fs.client.getfiletype(fid));
    }

    @Test
    public void bindingsRoundRobinPerType() throws Exception {
        // Three ports are passed, all 5660, and each yields a binding of its own. Each binding
        // type keeps its own position: four Default calls cycle first, second, third, first, while
        // the Scanner calls start again at first. Max and the no-argument form also give first
        // here.
        KvStoreClient client = new KvStoreClient("default", 1,
                new CLDBRpcCommonUtils.IpAddr("localhost"), Arrays.asList(5660, 5660, 5660), true,
                StandInServer.CREDS, 2, 0, null);
        long first = client.getBinding(KvStoreClient.BindingType.DefaultBinding);
        long second = client.getBinding(KvStoreClient.BindingType.DefaultBinding);
        long third = client.getBinding(KvStoreClient.BindingType.DefaultBinding);
        assertNotEquals(first, second);
        assertNotEquals(second, third);
        assertEquals(first, client.getBinding(KvStoreClient.BindingType.DefaultBinding));
        assertEquals(first, client.getBinding(KvStoreClient.BindingType.ScannerBinding));
        assertEquals(second, client.getBinding(KvStoreClient.BindingType.ScannerBinding));
        assertEquals(first, client.getBinding(KvStoreClient.BindingType.Max));
        assertEquals(first, client.getBinding());

        client.close();
    }

    @Test
    public void clientWithoutAServerThrows() throws Exception {
        // Binds port 0 to get a free loopback port, then closes the socket so that nothing listens
        // there; the constructor must then fail with IOException.
        int freePort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            freePort = socket.getLocalPort();
        }
        assertThrows(IOException.class, () -> new KvStoreClient("default", 1,
                new CLDBRpcCommonUtils.IpAddr("localhost"), freePort, true, StandInServer.CREDS));
    }
}
