/*
 * Pages through a key-value table over RPC and hands callers one KvMsg at a time. A constructor
 * fixes the key type (int, long or variable bytes) and the start and end keys. next() serves
 * messages from the buffered response; once they run out, it sends a scan request built from the
 * current start key, the fixed end key and the read-ahead cookie. While the server answers ENOSPC,
 * the returned cookie moves the start key forward for the next request. Any other accepted status
 * marks the scan finished.
 */
package com.galvitor.kvstore;

import com.google.protobuf.ByteString;
import com.galvitor.baseutils.BinaryString;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Client-side implementation of table scanner, allows iteration over keys in a table.
public class Scanner implements KvTableScanner {
    /**
     * Scanner binding taken from the client and reused for every scan RPC this instance sends.
     */
    private long binding;
    private Common.FidMsg fid;
    /**
     * Selects which pair of start/end fields is live; the other pairs stay at their defaults and
     * are never sent.
     */
    private Common.FSKeyType type;
    // last scanned keys
    private int      stKey;
    private int      enKey;
    private long     stLongKey;
    private long     enLongKey;
    private ByteString stVarKey;
    private ByteString enVarKey;
    private boolean  keysOnly;
    /**
     * Set once a reply arrives without ENOSPC; after that, next() returns null instead of issuing
     * another request.
     */
    private boolean  endScan;// end of scan

    /**
     * Current batch of messages; idx counts how many of them next() has already returned.
     */
    private Fileserver.KvstoreScanResponse resp;
    private int idx; // Index to iterate over response of a scan
    private Security.CredentialsMsg creds_;
    private Fileserver.BTreeRAParam racookie_;
    /**
     * Both times start at construction, so the first long-scan log line can only appear six
     * minutes in.
     */
    private long initTime;
    private long lastRecordedTime;

    public static final Log LOG = LogFactory.getLog(Scanner.class);

    // Constructor for creating a new scanner over  int key type table
    public Scanner(KvStoreClient clnt,
                   Common.FidMsg fidValue,
                   int startKey,
                   int endKey,
                   boolean keysOnlyV,
                   Security.CredentialsMsg creds) {

        this.binding = clnt.getBinding(KvStoreClient.BindingType.ScannerBinding);
        this.type = Common.FSKeyType.UintKey;
        this.stKey = startKey;
        this.enKey = endKey;
        this.fid = fidValue;
        this.keysOnly = keysOnlyV;
        // An empty response with status 0 has zero messages, so the first next() call goes
        // straight to the server.
        this.resp = Fileserver.KvstoreScanResponse.newBuilder().setStatus(0).build();
        idx = 0;
        this.endScan = false;
        // init() does not read creds_, so assigning the credentials after it changes nothing.
        init();
        this.creds_ = creds;
    }

    // Constructor for creating a new scanner over  long key type table
    public Scanner(KvStoreClient clnt,
                   Common.FidMsg fidValue,
                   long startKey,
                   long endKey,
                   boolean keysOnlyV,
                   Security.CredentialsMsg creds) {

        this.binding = clnt.getBinding(KvStoreClient.BindingType.ScannerBinding);
        this.type = Common.FSKeyType.LongKey;
        this.stLongKey = startKey;
        this.enLongKey = endKey;
        this.fid = fidValue;
        this.keysOnly = keysOnlyV;
        this.resp = Fileserver.KvstoreScanResponse.newBuilder().setStatus(0).build();
        idx = 0;
        this.endScan = false;
        init();
        this.creds_ = creds;
    }

    // Constructor for creating a new scanner over  varialble key type table
    public Scanner(KvStoreClient clnt,
                   Common.FidMsg fidValue,
                   ByteString startKey,
                   ByteString endKey,
                   boolean keysOnlyV,
                   Security.CredentialsMsg creds) {

        this.binding = clnt.getBinding(KvStoreClient.BindingType.ScannerBinding);
        this.type = Common.FSKeyType.VarKey;
        this.stVarKey = startKey;
        this.enVarKey = endKey;
        this.fid = fidValue;
        this.keysOnly = keysOnlyV;
        this.resp = Fileserver.KvstoreScanResponse.newBuilder().setStatus(0).build();
        idx = 0;
        this.endScan = false;
        init();
        this.creds_ = creds;
    }

    /**
     * Starts with an empty read-ahead cookie so the first request carries no read-ahead hint.
     */
    private void init() {
        racookie_ = Fileserver.BTreeRAParam.newBuilder().build();
        this.initTime = System.currentTimeMillis();
        this.lastRecordedTime = initTime;
    }

    /**
     * Both updates read the same response: the cookie key becomes the next request's start key,
     * and the read-ahead cookie is replaced only when the reply carries one.
     */
    private void setCookie(Fileserver.KvstoreScanResponse resp) {
        setStartKey(resp);
        setRacookie(resp);
    }
   
    private void setRacookie(Fileserver.KvstoreScanResponse resp) {
        // Without a read-ahead cookie in the reply, the previous one is kept and resent.
        if (resp.hasRacookie()) {
             racookie_ = Fileserver.BTreeRAParam.newBuilder(resp.getRacookie()).build();
        }
    }

    private void setStartKey(Fileserver.KvstoreScanResponse resp) {
        if (type == Common.FSKeyType.UintKey) {
            stKey = resp.getCookie().getIntKey();
        } else if (type == Common.FSKeyType.LongKey) {
            stLongKey = resp.getCookie().getLongKey();
        } else {
            // Any key type other than the two numeric ones is treated as a variable key.
            stVarKey = resp.getCookie().getVarKey();
        }
    }

    /**
     * Builds a fresh key message from the start field that matches the key type; it is called once
     * per request, after any cookie update.
     */
    private Fileserver.KvStoreKey getStartKey() {
        Fileserver.KvStoreKey key = null;
        if (type == Common.FSKeyType.UintKey) {
            key = Fileserver.KvStoreKey
                    .newBuilder()
                    .setType(Common.FSKeyType.UintKey)
                    .setIntKey(stKey)
                    .build();
        } else if (type == Common.FSKeyType.LongKey) {
            key = Fileserver.KvStoreKey
                    .newBuilder()
                    .setType(Common.FSKeyType.LongKey)
                    .setLongKey(stLongKey)
                    .build();
        } else {
            key = Fileserver.KvStoreKey
                    .newBuilder()
                    .setType(Common.FSKeyType.VarKey)
                    .setVarKey(stVarKey)
                    .build();
        }
        return key;
    }

    /**
     * Same construction as getStartKey but from the end fields, which never change, so every
     * request sends the same upper bound.
     */
    private Fileserver.KvStoreKey getLastKey() {
        Fileserver.KvStoreKey key = null;
        if (type == Common.FSKeyType.UintKey) {
            key = Fileserver.KvStoreKey
                    .newBuilder()
                    .setType(Common.FSKeyType.UintKey)
                    .setIntKey(enKey)
                    .build();
        } else if (type == Common.FSKeyType.LongKey) {
            key = Fileserver.KvStoreKey
                    .newBuilder()
                    .setType(Common.FSKeyType.LongKey)
                    .setLongKey(enLongKey)
                    .build();
        } else {
            key = Fileserver.KvStoreKey
                    .newBuilder()
                    .setType(Common.FSKeyType.VarKey)
                    .setVarKey(enVarKey)
                    .build();
        }
        return key;
    }

    // If the scan is running for more than 6 minutes then log it
    // every 2 minutes to facilitate identification of long running scans.
    private void TrackLongScans(int idx) {
        long curTime = System.currentTimeMillis();
        // Logs only when both gates pass. Example: constructed at t=0, so nothing is logged before
        // 6 min; a call at 7 min logs and sets lastRecordedTime, the next log needs 9 min or
        // later.
        if ((curTime < (initTime + 6*60*1000)) ||
            (curTime < (lastRecordedTime + 2*60*1000))) {
            return;
        }
        lastRecordedTime = curTime;
        if (type == Common.FSKeyType.VarKey) {
            // Variable keys are binary, so they are printed as hex; numeric keys are printed
            // directly.
            LOG.info("KvStore: Long running scan Fid: " + fid.getCinum() + "." + fid.getUniq() +
             " timeTaken " +(curTime - initTime) + " type "+ type + " key " + BinaryString.toStringHex(stVarKey.toByteArray())
             + " respSize " + idx);

        } else {
            LOG.info("KvStore: Long running scan Fid: " + fid.getCinum() + "." + fid.getUniq() +
            " timeTaken " +(curTime - initTime) + " type "+ type + " key " + (type == Common.FSKeyType.UintKey ? stKey: stLongKey) +
            " respSize " + idx);
        }
    }
    // Scans over responses of a scan and returns next key value pair for caller to iterate over.
    // Triggers another scan request to the server, if end of pervious scan response is reached.
    @Override
    public Fileserver.KvMsg next() {
        // Reached on the first call and whenever the buffered batch is used up; TrackLongScans
        // then sees idx equal to the batch size.
        if (idx >= resp.getKvMsgCount()) {
            TrackLongScans(idx);
            if (endScan)
                return null;
            Fileserver.KvStoreKey key = getStartKey();
            Fileserver.KvStoreKey lastKey = getLastKey();
            // Build request structure and send RPC to Server
            Fileserver.KvstoreScanRequest req = Fileserver.KvstoreScanRequest
                    .newBuilder()
                    .setFid(fid)
                    .setStartKey(key)
                    .setEndKey(lastKey)
                    .setKeysonly(keysOnly)
                    .setCreds(creds_)
                    .setRacookie(racookie_)
                    .build();
            byte[] reply = null;
            // The thread is renamed for the duration of the RPC; the finally block restores the
            // saved name on every exit path.
            final String origName = KvStore.setThreadName(Fileserver.FSProg.KvstoreScanProc, fid);
            try {
                reply = Rpc.sendRequest(binding,
                                        Common.MapRProgramId.FileServerProgramId.getNumber(),
                                        Fileserver.FSProg.KvstoreScanProc.getNumber(),
                                        req);
                if (reply == null) {
                    LOG.error("KvStore: Rpc to server failed for scan on Fid: " +fid.getCinum() + ":" +fid.getUniq() );
                    throw new KvStoreException("Reply from server for kvstorescan is null.");
                }
                resp = Fileserver.KvstoreScanResponse.parseFrom(reply);
                // Stale or missing-device replies become KvStoreStaleException, and a quota error
                // becomes a plain KvStoreException; other statuses fall through.
                if ((resp.getStatus() == KvStoreError.ESTALE) ||
                    (resp.getStatus() == KvStoreError.ENODEV)) {
                    throw new KvStoreStaleException("Reply from server kvstorescan with status " + resp.getStatus());
                } else if (resp.getStatus() == KvStoreError.EDQUOT) {
                    throw new KvStoreException("Reply from server kvstorescan with status " + resp.getStatus());
                }

                // An empty batch returns null without setting endScan or advancing the start key,
                // so a later call repeats the same request.
                if (resp.getKvMsgCount() == 0) {
                    return null;
                }
                // ENOSPC means more data remains; continue from the returned cookie
                if (resp.getStatus() == KvStoreError.ENOSPC) {
                    setCookie(resp);
                } else {
                    endScan = true;
                }
            } catch (KvStoreStaleException ste) {
                // Exceptions raised above pass through unchanged; only other failures, such as a
                // parse error, are logged with the reply size and wrapped.
                throw ste;
            } catch (KvStoreException kse) {
                throw kse;
            } catch (Exception e) {
                LOG.error("Exception during Scan: " + e);
                if (reply != null) {
                    LOG.error("KvStoreScan resp size : " + reply.length);
                }
                e.printStackTrace();
                throw new KvStoreException("Exception during kvstore scan: ", e);
            } finally {
                Thread.currentThread().setName(origName);
            }
            // Reset only after a successful reply, so a thrown exception leaves the old batch and
            // index in place.
            idx = 0;
        }
        // Increment first, then read index idx-1. Example: a batch of 3 returns entries 0, 1 and
        // 2; on the fourth call idx is 3, which triggers the next request.
        idx += 1;
        return resp.getKvMsg(idx - 1);
    }

    @Override
    public void close() {
    }
}
