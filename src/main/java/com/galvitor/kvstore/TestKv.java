/*
 * Runs a manual end-to-end exercise of the key-value store client against a server on the local
 * host. It connects, creates three stores keyed by 32-bit, 64-bit and variable-length keys, and
 * opens them. It then runs lookups, batched inserts and deletes through Operation objects, min/max
 * key queries and three kinds of range scan. Every store, batch and admin call shares one
 * KvStoreClient and one credentials message. A failed connect or open ends main early; other
 * failures are printed and the run continues.
 */
package com.galvitor.kvstore;

import com.google.protobuf.ByteString;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class TestKv {
    /**
     * One connection shared by every KvStore, Operation and KvStoreAdmin built in main, so it must
     * stay open until the last store is removed.
     */
    private static KvStoreClient kvClnt;
    /**
     * Passed to every scanner; the scan loops read only the key field of each returned message.
     */
    static boolean keysOnly = true;
    /**
     * Uid and gid placed into creds, the identity sent with each request.
     */
    static int testUid = 97;
    static int testGid = 47;
    static Security.CredentialsMsg creds;

    static {
        // Runs when the class initializes; a load failure is only printed, so native-backed calls
        // fail later rather than here.
        try {
            System.loadLibrary("MapRClient");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            System.err.println("Unable to load MapRClient native library");
        }
    }

    public static void main(String[] args) throws Exception {

        byte[] retValue;

        creds = Security.CredentialsMsg.newBuilder().setUid(testUid).addGids(testGid).build();

        //connect to running mfs instance
        try {
            // Only the host part of this URI is used; the client is given port 5660 separately.
            URI uri = new URI("maprfs://localhost:5050");
            CLDBRpcCommonUtils.IpAddr host = new CLDBRpcCommonUtils.IpAddr(uri.getHost());
            // On failure a message is printed and the test ends.
            kvClnt = new KvStoreClient("default", 1, host, 5660, true, creds);
        } catch (Exception e) {
            System.out.println("Exception KvStoreClient: " + e);
            return;
        }

        // Each type argument matches the key type its file is created with: Integer for UintKey,
        // Long for LongKey, String for VarKey.
        KvStore<Integer> kvI = new KvStore<>(kvClnt, creds);
        KvStore<Long> kv = new KvStore<>(kvClnt, creds);
        KvStore<String> kvVar = new KvStore<>(kvClnt, creds);
        System.out.println("Done with kvstore");

        // Each Operation queues its own inserts and deletes until apply sends them.
        Operation op = new Operation(kvClnt, creds);
        Operation op1 = new Operation(kvClnt, creds);
        Operation op2 = new Operation(kvClnt, creds);
        System.out.println("Done with operation");

        KvStoreAdmin kvAdmin = new KvStoreAdmin(kvClnt);
        System.out.println("Done with kvstore admin");
        // Mode 00777 is an octal literal; a nonzero status is only printed, and the later open
        // decides whether to stop.
        if (kvAdmin.create("/kvstore/test.32kv", null, null, 00777, Common.FSKeyType.UintKey.getNumber()) != 0)
            System.out.println("Create /kvstore/test.32kv Failed");

        if (kvAdmin.create("/kvstore/test.64kv", null, null, 00777, Common.FSKeyType.LongKey.getNumber()) != 0)
            System.out.println("Create /kvstore/test.64kv Failed");

        if (kvAdmin.create("/kvstore/test.varkv", null, null, 00777, Common.FSKeyType.VarKey.getNumber()) != 0)
            System.out.println("Create /kvstore/test.varkv Failed");

        int key = 4;
        Long lKey = Long.valueOf(key);
        String varKey = "Var#Key#";
        String varKey1 = "Var#L$$#";
        String varKey2 = "Var#L$##";


        // Lookups later parse the stored bytes back with KvSetMsg.parseFrom, so values round-trip
        // as this message.
        Fileserver.KvSetMsg value = Fileserver.KvSetMsg.newBuilder().setValue(ByteString.copyFromUtf8("dddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddddd################################$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$#############@@@@@@@@@@@@@@@@@@@@@&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&^^^^^^^^^^^^^^^^^^^^$$$~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~##########################################################################################@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@")).build();

        if(kvI.open("/kvstore/test.32kv") != 0)
        {
            System.out.println("Open for /kvstore/test.32kv Failed");
            return;
        }

        if(kv.open("/kvstore/test.64kv") != 0)
        {
            System.out.println("Open for /kvstore/test.64kv Failed");
            return;
        }

        if(kvVar.open("/kvstore/test.varkv") != 0)
        {
            System.out.println("Open for /kvstore/test.varkv Failed");
            return;
        }
        System.out.println("Success opened");

        // Key 12 is not inserted anywhere here, so exists may be false and lookup may return null;
        // the array itself is printed, not its contents.
        lKey = Long.valueOf(12);
        System.out.println("Chk key 12 can fail: " + kv.exists(lKey));

        retValue = kv.lookup(lKey);
        System.out.println("Return Value: " + retValue);

        op1.insert(kv, 14L, value, false);

        List<Fileserver.KvStoreMultiopResponse> resp = new ArrayList<Fileserver.KvStoreMultiopResponse>();
        // Responses are gathered into resp; get(0) expects apply to have added at least one entry.
        op1.apply(resp);

        Fileserver.KvStoreMultiopResponse rsp = resp.get(0);
        System.out.println("Return Status" + rsp.getStatus());
        System.out.println("Error Type" + rsp.getOpFailed());
        
        lKey = Long.valueOf(4);
        // A single batch may mix stores of different key types.
        op.insert(kvVar, varKey, value);
        op.insert(kv, lKey, value, false);
        op.insert(kv, 14L, value, false);
        op.insert(kvI, 16, value, false);
        op.insert(kvI, 18, value, false);
        op.insert(kv, 22L, value, false);
        op.insert(kv, 19L, value, false);
        op.insert(kv, 15L, value, false);
        op.insert(kv, 25L, value, false);
        // lKey+1 is 5, which this batch does not insert.
        op.delete(kv, lKey+1);
        op.apply();

        System.out.println("Chk key " + lKey + ":shd pass:" + kv.exists(lKey));

        // If the file starts empty, the batches leave keys 4, 14, 15, 19, 22 and 25, so min is 4
        // and max is 25.
        Fileserver.KvStoreKey retKey = kv.getMinKey();
        if (retKey != null)
            System.out.println("Min Value: " + retKey.getLongKey());

        retKey = kv.getMaxKey();
        if (retKey != null)
            System.out.println("Max Value: " + retKey.getLongKey());

        retValue = kv.lookup(lKey);
        if(retValue != null) {
            Fileserver.KvSetMsg chk= Fileserver.KvSetMsg.parseFrom(retValue);
            System.out.println("Return Value: " + chk.getValue().toStringUtf8());
        }

        Long stKey = Long.valueOf(1);
        Long enKey = Long.valueOf(100);
        // Bounds 1 to 100 cover every long key inserted; next returns null once the range is
        // exhausted.
        Scanner scan = kv.getScanner(stKey, enKey, keysOnly);
        Fileserver.KvMsg msg;
        System.out.println("KeyCnt " + kv.getKeyCnt());
        while ((msg = scan.next()) != null) {
            System.out.println("Returned Long Scan value: " + msg.getKey().getLongKey());
        }
        scan.close();

        // Start-only overload: scans from key 1 onward.
        scan = kv.getScanner(stKey, keysOnly);
        while ((msg = scan.next()) != null) {
            System.out.println("Returned Long Scan value: " + msg.getKey().getLongKey());
        }
        scan.close();

        // No bounds: scans the whole store.
        scan = kv.getScanner(keysOnly);
        while ((msg = scan.next()) != null) {
            System.out.println("Returned Long Scan value: " + msg.getKey().getLongKey());
        }
        scan.close();

        // The long-key store is closed before its file is removed below.
        kv.close();

        Operation opVar = new Operation(kvClnt, creds);
        System.out.println("Chk key 12: can fail:" + kvVar.exists(varKey));

        retValue = kvVar.lookup(varKey);
        System.out.println("Return Value: " + retValue);

        opVar.insert(kvVar, varKey, value);
        opVar.insert(kvVar, varKey1, value);
        // varKey2 is never inserted, so this delete targets an absent key.
        opVar.delete(kvVar, varKey2);
        opVar.apply();

        System.out.println("Chk var key: shld pass:" + kvVar.exists(varKey));

        retValue = kvVar.lookup(varKey);
        // parseFrom is called without a null check, relying on the insert of varKey just applied.
        Fileserver.KvSetMsg chk= Fileserver.KvSetMsg.parseFrom(retValue);
        System.out.println("Return Value: " + chk.getValue().toStringUtf8());

        // 'K' sorts before 'L', so varKey precedes varKey1 and the range is in order.
        scan = kvVar.getScanner(varKey, varKey1, keysOnly);
        while ((msg = scan.next()) != null) {
            System.out.println("Returned Scan value: " + msg.getKey().getVarKey().toStringUtf8());
        }
        scan.close();

        kvVar.close();

        if(kvAdmin.remove("/kvstore/test.32kv") != 0)
            System.out.println("Remove /kvstore/test.32kv Failed");

        if(kvAdmin.remove("/kvstore/test.64kv") != 0)
            System.out.println("Remove /kvstore/test.64kv Failed");

        if(kvAdmin.remove("/kvstore/test.varkv") != 0)
            System.out.println("Remove /kvstore/test.varkv Failed");

		// Closed last, after every store has finished using the shared connection.
		kvClnt.close();
		System.out.println("End of Test");
	}
}
