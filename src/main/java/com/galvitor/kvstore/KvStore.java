/*
 * Gives typed access to one key-value table on a file server, reached through RPC. A successful
 * open resolves an absolute path to the table's fid and key type, and every later call depends on
 * that state. Reads and metadata queries each build a protobuf request that carries the fid, a key
 * where one is needed, and the stored credentials. Each request is sent over the binding taken in
 * the constructor, and status codes are mapped to a value, a null or an exception. Caller keys of
 * type T are converted by the key type and by varKeyType, and range scans are handed to Scanner
 * objects built from the same state.
 */
package com.galvitor.kvstore;

import com.google.protobuf.ByteString;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KvStore<T> implements KvTable<T> {
    /**
     * Handle from kvClnt.getBinding, taken once in the constructor and passed to every
     * Rpc.sendRequest.
     */
    private long binding;
    private KvStoreClient kvClnt;
    /**
     * Set by open: null after a name without a leading "/" or a failed lookup, otherwise the
     * table's handle used in every request.
     */
    private Common.FidMsg fid;
    private Security.CredentialsMsg creds_;
    /**
     * Key type of the opened table, reset to InvalidKey at the start of each open; createKey,
     * parseToString, parseKvStoreKey and the getScanner methods all branch on it.
     */
    private Common.FSKeyType type;
    /**
     * Last path component of the opened name, set only when open succeeds; used in log and
     * exception messages.
     */
    private String tableName;
    /**
     * Class name that decides how VarKey keys are handled: ByteString.class.getName() means T is a
     * ByteString used as raw bytes, and any other value treats T as a String encoded to UTF-8.
     */
    private String varKeyType = String.class.getName();

    // Credentials used by the deprecated constructor
    private static final int testUid = 97;
    private static final int testGid = 47;

    /**
     * Default bounds for getScanner calls that omit part or all of the range: longs run from 1 to
     * Long.MAX_VALUE, ints from 1 to Integer.MAX_VALUE.
     */
    private static final long MAX_LONG = Long.MAX_VALUE;
    private static final long MIN_LONG = 1;

    private static final int MAX_INT = Integer.MAX_VALUE;
    private static final int MIN_INT = 1;

    private static final Log LOG = LogFactory.getLog(KvStore.class);

    /**
     * Null until open has resolved a path, and null again after open rejects a name or fails its
     * lookup.
     */
    public Common.FidMsg getFid() { return fid; }

    /**
     * Uses the fixed uid 97 and gid 47 instead of caller credentials; everything else matches the
     * two-argument constructor.
     */
    @Deprecated
   public KvStore(KvStoreClient clnt) {
       kvClnt = clnt;
       creds_ = Security.CredentialsMsg.newBuilder().setUid(testUid).addGids(testGid).build();
       binding = kvClnt.getBinding(KvStoreClient.BindingType.DefaultBinding);
   }

    /**
     * The binding is fetched once here and reused by every RPC; creds is attached to every request
     * this instance sends.
     */
    public KvStore(KvStoreClient clnt, Security.CredentialsMsg creds) {
        kvClnt = clnt;
        creds_ = creds;
        binding = kvClnt.getBinding(KvStoreClient.BindingType.DefaultBinding);
    }

    /**
     * Returns 0 on success, EINVAL for a name without a leading "/" or an InvalidKey type, and
     * ENOENT when the lookup finds nothing. For example, "/vol/tables/users" sets fid, type and
     * tableName "users", while "tables/users" returns EINVAL with fid null. The name must be
     * non-null, because startsWith is called on it before any check.
     */
    public int open(String name) {
        // Resetting type first means any failed open leaves the key type invalid, even if an
        // earlier open had succeeded.
        type = Common.FSKeyType.InvalidKey;
        if (!name.startsWith("/")) {
          fid = null;
          return KvStoreError.EINVAL;
        } else {
          fid = kvClnt.lookup(name);
        }
        if (fid == null) {
          return KvStoreError.ENOENT;
        }
        // If this returns InvalidKey, fid stays set but tableName keeps whatever an earlier open
        // stored.
        type = kvClnt.gettype(fid);
        if (type == Common.FSKeyType.InvalidKey) {
            return KvStoreError.EINVAL;
        }
        tableName = initTableName(name);
        LOG.info("open: opened table " + tableName + " type " + type);
        return 0;
    }

    /**
     * Takes the text after the last "/": "/a/b" gives "b", while "/a/" or a name with no slash
     * gives "unknown_tablename". open only passes names that start with "/", so the no-slash case
     * is never reached from there.
     */
    private static String initTableName(String absoluteName) {
        if (absoluteName == null) {
            return "unknown_tablename";
        }
        int lastIndex = absoluteName.lastIndexOf('/');
        if ((lastIndex == -1) || (lastIndex == (absoluteName.length() - 1))) {
            return "unknown_tablename";
        }
        return absoluteName.substring(lastIndex + 1);
    }

    private String getVarKeyType() {
        return varKeyType;
    }

    /**
     * Must match the runtime class of T for VarKey tables, otherwise the casts in createKey and
     * getScanner throw ClassCastException.
     */
    public void setVarKeyType(String type) {
        varKeyType = type;
    }

    public String getTableName() {
        return tableName;
    }

    public void close() {
        return;
    }

    @Override
    public void setType(int type) {
    }

    /**
     * Any type other than UintKey or LongKey, InvalidKey included, takes the VarKey branch. A key
     * of the wrong class, for example an Integer on a LongKey table, throws ClassCastException,
     * and a null Integer or Long fails on unboxing. Either failure is logged with the table name
     * and type, then rethrown unchanged; the plain "throw e" compiles because the try block can
     * only throw unchecked exceptions.
     */
    private Fileserver.KvStoreKey createKey(T keyValue) {
        Fileserver.KvStoreKey key;
        try {
        if (type == Common.FSKeyType.UintKey) {
            key = Fileserver.KvStoreKey.newBuilder()
                .setType(type)
                .setIntKey((Integer)keyValue)
                .build();
        } else if (type == Common.FSKeyType.LongKey) {
            key = Fileserver.KvStoreKey.newBuilder()
                .setType(type)
                .setLongKey((Long)keyValue)
                .build();
        } else {
            // The VarKey branches set the key type explicitly rather than copying the type field.
            if (getVarKeyType().equals(ByteString.class.getName())) {
                key = Fileserver.KvStoreKey.newBuilder()
                    .setType(Common.FSKeyType.VarKey)
                    .setVarKey((ByteString)keyValue)
                    .build();
            } else {
                key = Fileserver.KvStoreKey.newBuilder()
                    .setType(Common.FSKeyType.VarKey)
                    .setVarKey(ByteString.copyFromUtf8((String)keyValue))
                    .build();
            }
        }
            return key;
        } catch (Exception e) {
            LOG.error("createKey: caught exception: " + e.getLocalizedMessage() +
                      " tableName: " + this.tableName + " type: " + this.type, e);
            throw e;
        }
    }

    //looks up the table for given key
    public byte[] lookup(T keyValue) {
        Fileserver.KvStoreKey key = createKey(keyValue);
        return lookup(key, false);
    }

    public byte[] lookup(T keyValue, boolean allowStaleRead) {
        Fileserver.KvStoreKey key = createKey(keyValue);
        return lookup(key, allowStaleRead);
    }

    /**
     * Appends the start time, the operation name and, when fid is non-null, cid:cinum:uniq to the
     * current thread's name, for example "worker-3 startTime=<time> op=KvstoreLookupProc
     * fid=1:2:3". Returns the previous name, which every caller restores in a finally block. A new
     * SimpleDateFormat is built per call because that class is not thread-safe and must not be
     * shared between threads.
     */
    public static String setThreadName(Fileserver.FSProg prog, Common.FidMsg fid) {
      String origName = Thread.currentThread().getName();
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      StringBuilder sb = new StringBuilder(origName).append(" startTime=")
        .append(format.format(new Date())).append(" op=").append(prog.name());
      if (fid != null) {
        sb.append(" fid=").append(fid.getCid()).append(":")
          .append(fid.getCinum()).append(":").append(fid.getUniq());
      }
      Thread.currentThread().setName(sb.toString());
      return origName;
    }

    /**
     * Maps the server reply to a result: a null reply throws KvStoreException, ESTALE or ENODEV
     * throw KvStoreStaleException, EDQUOT throws KvStoreException, any other nonzero status
     * returns null (for example an absent key), and 0 returns the value bytes. KvStoreException is
     * unchecked, since it is thrown here without being declared.
     */
    byte[] lookup(Fileserver.KvStoreKey key, boolean allowStaleRead) {
        Fileserver.KvstoreLookupRequest req =
                Fileserver.KvstoreLookupRequest.newBuilder()
                        .setFid(fid)
                        .setKey(key)
                        .setCreds(creds_)
                        .setAllowStaleRead(allowStaleRead)
                        .build();
	byte[] reply = null;
        // The thread is renamed only after the request is built, so a failure while building
        // leaves the name unchanged; after renaming, the finally block restores it on every path.
        String origName = setThreadName(Fileserver.FSProg.KvstoreLookupProc, fid);
        try {
            reply = Rpc.sendRequest(binding, Common.MapRProgramId.FileServerProgramId.getNumber(),
                Fileserver.FSProg.KvstoreLookupProc.getNumber(), req);
            if (reply == null) {
                LOG.error("Reply for lookup on Fid: " + fid.getCinum() + ":" + fid.getUniq() +
                          " Key: " + parseToString(key) + " is null.");
                throw new KvStoreException("Reply from server kvstorelookup null");
            }
	    Fileserver.KvstoreLookupResponse resp = Fileserver.KvstoreLookupResponse.parseFrom(reply);
            if ((resp.getStatus() == KvStoreError.ESTALE) ||
                (resp.getStatus() == KvStoreError.ENODEV)) {
                throw new KvStoreStaleException("Reply from server kvstorelookup with status "+ resp.getStatus());
            }

            if (resp.getStatus() == KvStoreError.EDQUOT) {
                throw new KvStoreException("Reply from server kvstorelookup with status "+ resp.getStatus());
            }

            if (resp.getStatus() != 0) {
                return null;
            }
            return resp.getValue().toByteArray();

        } catch (KvStoreException e) {
            throw e;
        } catch (Exception e) {
            // A non-null reply here means the reply arrived but could not be parsed or handled, so
            // its size is logged before the exception is wrapped.
            if (reply != null) {
                LOG.error("KvStoreLookup resp size : " + reply.length);
            }
            throw new KvStoreException("Exception during kvstore lookup: ", e);
        } finally {
            Thread.currentThread().setName(origName);
        }
    }

    /**
     * Makes its own lookupNear RPC, so reading both neighbours through this method and
     * getRightNearValue costs two round trips. It returns null when the lookup returns null or
     * when there is no left neighbour.
     */
    public Fileserver.KvMsg getLeftNearValue(T key) {
        Fileserver.KvstoreLookupNearResponse resp = lookupNear(key);
        if (resp == null) {
            return null;
        }
	// KvMsg leftEod is true when the there is no LeftNear KV message
        // A field with code gen is not guaranteed to be present
        if (!resp.getLeftEod() && resp.hasLeftEod() && resp.hasLeftKV()) {
	    return resp.getLeftKV();
	} else {
            return null;
        }
    }

    /**
     * Mirror of getLeftNearValue for the right neighbour; it needs rightEod to be present and
     * false and rightKV to be present.
     */
    public Fileserver.KvMsg getRightNearValue(T key) {
        Fileserver.KvstoreLookupNearResponse resp = lookupNear(key);
        if (resp == null) {
            return null;
        }
	// KvMsg rightEod is true when the there is no RightNear KV message
        // A field with code gen is not guaranteed to be present
        if (!resp.getRightEod() && resp.hasRightEod() && resp.hasRightKV()) {
	    return resp.getRightKV();
        } else {
            return null;
        }
    }

    /**
     * Uses the same status mapping as lookup, but returns the whole response so callers can read
     * both neighbours and their end-of-data flags from a single RPC.
     */
    public Fileserver.KvstoreLookupNearResponse lookupNear(T key)
            throws KvStoreException {
        Fileserver.KvStoreKey kvStoreKey = createKey(key);

        Fileserver.KvstoreLookupNearRequest req =
                Fileserver.KvstoreLookupNearRequest.newBuilder()
                        .setFid(fid)
                        .setKey(kvStoreKey)
                        .setCreds(creds_)
                        .build();
        byte[] reply = null;
        String origName = setThreadName(Fileserver.FSProg.KvstoreLookupNearProc, fid);
        try {
            reply = Rpc.sendRequest(binding, Common.MapRProgramId.FileServerProgramId.getNumber(),
                Fileserver.FSProg.KvstoreLookupNearProc.getNumber(), req);
            if (reply == null) {
                LOG.error("[Null Kvstore LookupNear Response]  Key: " + parseToString(kvStoreKey) +
                          " Fid: " + fid.getCinum() + ":" + fid.getUniq());
                throw new KvStoreException("Null Kvstore LookupNear Response");
            }

            Fileserver.KvstoreLookupNearResponse resp = Fileserver.KvstoreLookupNearResponse.parseFrom(reply);
            if ((resp.getStatus() == KvStoreError.ESTALE) ||
                (resp.getStatus() == KvStoreError.ENODEV)) {
                throw new KvStoreStaleException("KvstoreLookupNearResponse Status: " + resp.getStatus());
            }
            if (resp.getStatus() == KvStoreError.EDQUOT) {
                throw new KvStoreException("KvstoreLookupNearResponse Status: " + resp.getStatus());
            }
            if (resp.getStatus() != 0) {
                return null;
            }
            return resp;
        } catch (KvStoreException e) {
            throw e;
        } catch (Exception e) {
            if (reply != null) {
                LOG.error("KvStoreLookupNearResponse size : " + reply.length);
            }
            throw new KvStoreException("Exception in KvStore LookupNear: ", e);
        } finally {
            Thread.currentThread().setName(origName);
        }
    }

    /**
     * ESTALE, ENODEV and EDQUOT all raise a plain KvStoreException here. With no separate handler
     * for that type, every exception from the try, including these, is logged and wrapped again in
     * a new KvStoreException. Any other nonzero status returns null.
     */
    public Fileserver.KvStoreKey getMinKey() {

        Fileserver.KvstoreGetKeyRequest req =
                Fileserver.KvstoreGetKeyRequest.newBuilder()
                        .setFid(fid)
                        .setOp(Fileserver.KvstoreGetKeyRequest.GetKeyOp.GetSmallestKey)
                        .setCreds(creds_)
                        .build();
        String origName = setThreadName(Fileserver.FSProg.KvstoreGetKeyProc, fid);
        try {
            byte[] reply = Rpc.sendRequest(binding, Common.MapRProgramId.FileServerProgramId.getNumber(),
                Fileserver.FSProg.KvstoreGetKeyProc.getNumber(), req);
            if (reply == null) {
                LOG.error("Reply for getminkey for Fid: " + fid.getCinum() + ":" + fid.getUniq() + " is null.");
                throw new KvStoreException("Reply from server kvstoregetkey null");
            }

	    Fileserver.KvstoreGetKeyResponse resp = Fileserver.KvstoreGetKeyResponse.parseFrom(reply);
            if (resp.getStatus() == KvStoreError.ESTALE ||
                (resp.getStatus() == KvStoreError.ENODEV) ||
                (resp.getStatus() == KvStoreError.EDQUOT)) {
                throw new KvStoreException("Reply from server kvstoregetkey with status "+ resp.getStatus());
            }
            if (resp.getStatus() != 0) {
                return null;
            }
            return resp.getKey();
        } catch (Exception e) {
            LOG.error("Exception during kvstore getminkey: ", e);
            throw new KvStoreException("Exception during kvstore getminkey: ", e);
        } finally {
            Thread.currentThread().setName(origName);
        }
    }


    /**
     * Same flow as getMinKey, but requests GetLargestKey and returns that key, or null on another
     * nonzero status.
     */
    public Fileserver.KvStoreKey getMaxKey() {
        Fileserver.KvstoreGetKeyRequest req =
            Fileserver.KvstoreGetKeyRequest.newBuilder()
            .setFid(fid)
            .setOp(Fileserver.KvstoreGetKeyRequest.GetKeyOp.GetLargestKey)
            .setCreds(creds_)
            .build();
        String origName = setThreadName(Fileserver.FSProg.KvstoreGetKeyProc, fid);
        try {
            byte[] reply = Rpc.sendRequest(binding, Common.MapRProgramId.FileServerProgramId.getNumber(),
                Fileserver.FSProg.KvstoreGetKeyProc.getNumber(), req);
            if (reply == null) {
                LOG.error("Reply for getmaxkey for Fid: " + fid.getCinum() + ":" + fid.getUniq() + " is null.");
                throw new KvStoreException("Reply from server kvstoregetkey null");
            }

	    Fileserver.KvstoreGetKeyResponse resp = Fileserver.KvstoreGetKeyResponse.parseFrom(reply);
            if (resp.getStatus() == KvStoreError.ESTALE ||
                (resp.getStatus() == KvStoreError.ENODEV) ||
                (resp.getStatus() == KvStoreError.EDQUOT)) {
                throw new KvStoreException("Reply from server kvstoregetkey with status "+ resp.getStatus());
            }
            if (resp.getStatus() != 0) {
                return null;
            }
            return resp.getKey();
        } catch (Exception e) {
            LOG.error("Exception during kvstore getmaxkey: ", e);
            throw new KvStoreException("Exception during kvstore getmaxkey: ", e);
        } finally {
            Thread.currentThread().setName(origName);
        }
    }

    /**
     * Uses the same get-key RPC with GetKeyCnt. A nonzero status other than the three fatal ones
     * returns 0, the same result as an empty table.
     */
    public int getKeyCnt() {

        Fileserver.KvstoreGetKeyRequest req =
                Fileserver.KvstoreGetKeyRequest.newBuilder()
                        .setFid(fid)
                        .setOp(Fileserver.KvstoreGetKeyRequest.GetKeyOp.GetKeyCnt)
                        .setCreds(creds_)
                        .build();
        String origName = setThreadName(Fileserver.FSProg.KvstoreGetKeyProc, fid);
        try {
            byte[] reply = Rpc.sendRequest(binding, Common.MapRProgramId.FileServerProgramId.getNumber(),
                Fileserver.FSProg.KvstoreGetKeyProc.getNumber(), req);
            if (reply == null) {
                LOG.error("Reply for getkeycnt for Fid: " + fid.getCinum() + ":" + fid.getUniq() + " is null.");
                throw new KvStoreException("Reply from server kvstoregetkey null");
            }

	    Fileserver.KvstoreGetKeyResponse resp = Fileserver.KvstoreGetKeyResponse.parseFrom(reply);
            if (resp.getStatus() == KvStoreError.ESTALE ||
                (resp.getStatus() == KvStoreError.ENODEV) ||
                (resp.getStatus() == KvStoreError.EDQUOT)) {
                throw new KvStoreException("Reply from server kvstoregetkey with status "+ resp.getStatus());
            }
            if (resp.getStatus() != 0) {
                return 0;
            }

            return resp.getKeycnt();

        } catch (Exception e) {
            LOG.error("Exception during kvstore getkeycnt: ", e);
            throw new KvStoreException("Unable to obtain key count for table " + tableName, e);
        } finally {
            Thread.currentThread().setName(origName);
        }
    }

    /**
     * Sends a getattr request for the table's fid and returns the attribute nblocks. Unlike the
     * key calls, any nonzero status throws, and every failure is printed, logged and wrapped with
     * the table name.
     */
    public long getNBlocks() {
        long nBlocks = 0;

        Fileserver.GetattrRequest req =
                Fileserver.GetattrRequest.newBuilder()
                        .setNode(fid)
                        .setCreds(creds_)
                        .build();

        String origName = setThreadName(Fileserver.FSProg.GetattrProc, fid);
        try {
            byte[] reply = Rpc.sendRequest(binding, Common.MapRProgramId.FileServerProgramId.getNumber(),
                Fileserver.FSProg.GetattrProc.getNumber(), req);
            if (reply == null) {
                LOG.error("KvStore probe : RPC response null");
                throw new KvStoreException("Reply from server getNBlocks null");
            }

	    Fileserver.GetattrResponse resp = Fileserver.GetattrResponse.parseFrom(reply);
            if (resp.getStatus() != 0) {
                throw new KvStoreException("Reply from server getNBlocks with status "+ resp.getStatus());
            }

            nBlocks = resp.getAttr().getNblocks();
        } catch (Exception e) {
            e.printStackTrace();

            LOG.error("Exception during kvstore getNBlocks: ", e);
            throw new KvStoreException("Unable to obtain number of blocks for table " + tableName, e);
        } finally {
            Thread.currentThread().setName(origName);
        }
        return nBlocks;
    }

    /**
     * Issues the same getattr request as getNBlocks and reads the same attribute field, with the
     * same all-nonzero-status-throws handling.
     */
    public long getKvVersion() {
        long version = 0;

        Fileserver.GetattrRequest req =
                Fileserver.GetattrRequest.newBuilder()
                        .setNode(fid)
                        .setCreds(creds_)
                        .build();
        String origName = setThreadName(Fileserver.FSProg.GetattrProc, fid);

        try {
            byte[] reply = Rpc.sendRequest(binding, Common.MapRProgramId.FileServerProgramId.getNumber(),
              Fileserver.FSProg.GetattrProc.getNumber(), req);
            if (reply == null) {
                LOG.error("KvStore probe : RPC response null");
                throw new KvStoreException("Reply from server getKvVersion null");
            }
            Fileserver.GetattrResponse resp = Fileserver.GetattrResponse.parseFrom(reply);
            if (resp.getStatus() != 0) {
                throw new KvStoreException("Reply from server getKvVersion with status "+ resp.getStatus());
            }

            // getNblocks returns the version of the kvstore
            version = resp.getAttr().getNblocks();
        } catch (Exception e) {
            e.printStackTrace();

            LOG.error("Exception during kvstore getKvVersion: ", e);
            throw new KvStoreException("Unable to obtain version for table " + tableName, e);
        } finally {
            Thread.currentThread().setName(origName);
        }
        return version;
    }

    /**
     * Runs its own lookup RPC without allowStaleRead and returns true only for status 0. Any other
     * non-fatal status, such as an absent key, gives false. Every exception from the try is logged
     * and wrapped in a new KvStoreException.
     */
    public boolean exists(T keyValue) {
        Fileserver.KvStoreKey key;
        boolean retValue = false;
        key = createKey(keyValue);

        Fileserver.KvstoreLookupRequest req =
                Fileserver.KvstoreLookupRequest.newBuilder()
                        .setFid(fid)
                        .setKey(key)
                        .setCreds(creds_)
                        .build();
        String origName = setThreadName(Fileserver.FSProg.KvstoreLookupProc, fid);
        try {
            byte[] reply = Rpc.sendRequest(binding, Common.MapRProgramId.FileServerProgramId.getNumber(),
              Fileserver.FSProg.KvstoreLookupProc.getNumber(), req);
            if (reply == null) {
                // keyValue is logged through its toString, so a ByteString key shows in
                // ByteString's own text form rather than as hex.
                LOG.error("Reply for exists for " + keyValue + " for Fid: " + fid.getCinum() + ":" +
                          fid.getUniq() + " is null.");
                throw new KvStoreException("Reply from server kvstoreexists null");
            }
	    Fileserver.KvstoreLookupResponse resp = Fileserver.KvstoreLookupResponse.parseFrom(reply);
            if (resp.getStatus() == KvStoreError.ESTALE ||
                (resp.getStatus() == KvStoreError.ENODEV) ||
                (resp.getStatus() == KvStoreError.EDQUOT)) {
                throw new KvStoreException("Reply from server for exists with status "+ resp.getStatus());
            }
            if (resp.getStatus() == 0) {
                retValue = true;
            }
	} catch (Exception e) {
            LOG.error("Exception during kvstore exists key: ", e);
            throw new KvStoreException("Exception during kvstore exists key: ", e);
        } finally {
            Thread.currentThread().setName(origName);
        }

        return retValue;

    }

    /**
     * Reverses createKey according to type, returning null for InvalidKey. VarKey keys come back
     * as the ByteString even when varKeyType names String. Because T is erased, the (T) casts are
     * unchecked and do not throw here; a mismatched T shows up as a ClassCastException where the
     * caller uses the result.
     */
    public T getKeyFromKvStoreKey(Fileserver.KvStoreKey key) {
        try {
            switch (type) {
                case UintKey:
                    return (T) Integer.valueOf(key.getIntKey());
                case LongKey:
                    return (T) Long.valueOf(key.getLongKey());
                case VarKey:
                    return (T) key.getVarKey();
                default:
                    return null;
            }
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Text form of a key for log messages: decimal for numeric keys, hex for ByteString var keys,
     * UTF-8 text for String var keys, and null for InvalidKey.
     */
    private String parseToString(Fileserver.KvStoreKey key) {
        if (type == Common.FSKeyType.UintKey) {
            return Integer.toString(key.getIntKey());
        } else if (type == Common.FSKeyType.LongKey) {
            return Long.toString(key.getLongKey());
        } else if (type == Common.FSKeyType.VarKey) {
            if (getVarKeyType().equals(ByteString.class.getName())) {
                return com.galvitor.baseutils.BinaryString.toStringHex(key.getVarKey().toByteArray());
            } else {
                return key.getVarKey().toStringUtf8();
            }
        } else
            return null;
    }


    /**
     * Inverse of parseToString for numeric keys and String var keys: "42" on a UintKey table gives
     * intKey 42. Non-numeric text on a numeric table throws NumberFormatException, and InvalidKey
     * returns null.
     */
    public Fileserver.KvStoreKey parseKvStoreKey(String keyString) {
        Fileserver.KvStoreKey key;
        if (type == Common.FSKeyType.UintKey) {
            key = Fileserver.KvStoreKey.newBuilder()
                    .setType(Common.FSKeyType.UintKey)
                    .setIntKey(Integer.parseInt(keyString))
                    .build();
        } else if (type == Common.FSKeyType.LongKey) {
            key = Fileserver.KvStoreKey.newBuilder()
                    .setType(Common.FSKeyType.LongKey)
                    .setLongKey(Long.parseLong(keyString))
                    .build();
        } else if (type == Common.FSKeyType.VarKey) {
            // Hex text from parseToString is not decoded back into bytes, so ByteString var keys
            // are refused here.
            if (getVarKeyType().equals(ByteString.class.getName())) {
                LOG.warn("parseKvStoreKey should not be called for ByteString VarKey for fid: "+
                          com.galvitor.baseutils.utils.Util.printFidMsg(fid));
                throw new KvStoreException("parseKvStoreKey for ByteString varkey null");
            }
            key = Fileserver.KvStoreKey.newBuilder()
                    .setType(Common.FSKeyType.VarKey)
                    .setVarKey(ByteString.copyFromUtf8(keyString))
                    .build();
        } else
            return null;

        return key;
    }


    /**
     * Reads the field of each key that matches the table's type; any type other than UintKey or
     * LongKey, InvalidKey included, is scanned with var keys. Both keys must be non-null.
     */
    public Scanner getScanner(Fileserver.KvStoreKey startKey, Fileserver.KvStoreKey endKey, boolean keysOnly) {
        Scanner scanner;

        if (type == Common.FSKeyType.UintKey) {
            scanner = new Scanner(kvClnt, fid, startKey.getIntKey(), endKey.getIntKey(), keysOnly, creds_);
        } else if (type == Common.FSKeyType.LongKey) {
            scanner = new Scanner(kvClnt, fid, startKey.getLongKey(), endKey.getLongKey(), keysOnly, creds_);
        } else {
            scanner = new Scanner(kvClnt, fid, startKey.getVarKey(), endKey.getVarKey(), keysOnly, creds_);
        }
        return scanner;
    }

    /**
     * Converts the bounds the same way createKey does, so a T that does not match the key type or
     * varKeyType throws ClassCastException.
     */
    public Scanner getScanner(T startKey, T endKey, boolean keysOnly) {
        Scanner scanner;

        if (type == Common.FSKeyType.UintKey) {
            scanner = new Scanner(kvClnt, fid, (Integer)startKey, (Integer)endKey, keysOnly, creds_);
        } else if (type == Common.FSKeyType.LongKey) {
            scanner = new Scanner(kvClnt, fid, (Long)startKey, (Long)endKey, keysOnly, creds_);
        } else {
            if (getVarKeyType().equals(ByteString.class.getName())) {
                ByteString stKey = (ByteString)startKey;
                ByteString enKey = (ByteString)endKey;
                scanner = new Scanner(kvClnt, fid, stKey, enKey, keysOnly, creds_);
            } else {
                ByteString stKey = ByteString.copyFromUtf8((String)startKey);
                ByteString enKey = ByteString.copyFromUtf8((String)endKey);
                scanner = new Scanner(kvClnt, fid, stKey, enKey, keysOnly, creds_);
            }
        }
        return scanner;
    }


    /**
     * Numeric scans run from startKey up to the type's maximum. Var keys have no default upper
     * bound, so they are logged and refused.
     */
    public Scanner getScanner(T startKey, boolean keysOnly) {
        Scanner scanner = null;
        if (type == Common.FSKeyType.UintKey) {
            scanner = new Scanner(kvClnt, fid, (Integer)startKey, MAX_INT, keysOnly, creds_);
        } else if (type == Common.FSKeyType.LongKey) {
            scanner  = new Scanner(kvClnt, fid, (Long)startKey, MAX_LONG ,keysOnly, creds_);
        } else {
            LOG.error("getScanner without endKey should not be called for varKey for fid:"+
                      fid.getCinum() + ":" + fid.getUniq());
            throw new KvStoreException("Scanner for varkey null");
        }

        return scanner;
    }


    /**
     * Numeric scans use the MIN and MAX constants, so a numeric scan built here starts at 1.
     */
    public Scanner getScanner(boolean keysOnly) {
        Scanner scanner = null;
        if (type == Common.FSKeyType.UintKey) {
            scanner = new Scanner(kvClnt, fid, MIN_INT, MAX_INT, keysOnly, creds_);
        } else if (type == Common.FSKeyType.LongKey) {
            scanner = new Scanner(kvClnt, fid, MIN_LONG, MAX_LONG, keysOnly, creds_);
        } else {
            if (getVarKeyType().equals(ByteString.class.getName())) {
                LOG.warn("getScanner without range should not be called for ByteString VarKey for fid: " +
                          com.galvitor.baseutils.utils.Util.printFidMsg(fid));
                throw new KvStoreException("Scanner for ByteString varkey null");
            } else {
                // String var keys are scanned from "" to the single byte 0xFF, which sorts after the
                // UTF-8 form of every String. ByteString var keys have no default bounds and throw
                // above.
                ByteString stKey = ByteString.copyFromUtf8("");
                ByteString enKey = ByteString.copyFrom(new byte[] {(byte) 0xFF});
                scanner = new Scanner(kvClnt, fid, stKey, enKey, keysOnly, creds_);
            }
        }

        return scanner;
    }

    /**
     * Writes to standard output in the same formats as parseToString; an InvalidKey type prints
     * nothing.
     */
    public void printKey(Fileserver.KvStoreKey key){
        if (type == Common.FSKeyType.UintKey) {
            System.out.println(key.getIntKey());
        } else if (type == Common.FSKeyType.LongKey) {
            System.out.println(key.getLongKey());
        } else if (type == Common.FSKeyType.VarKey) {
            if (getVarKeyType().equals(ByteString.class.getName())) {
                System.out.println(com.galvitor.baseutils.BinaryString.toStringHex(key.getVarKey().toByteArray()));
            } else {
                System.out.println(key.getVarKey().toStringUtf8());
            }
        }
    }

    /**
     * Resolves the name with the given client and does not touch any instance state. Unlike open,
     * it does not require a leading "/", and it returns InvalidKey when the lookup finds nothing.
     */
    public static Common.FSKeyType gettype(KvStoreClient clnt, String name) {
        Common.FidMsg tempFid = clnt.lookup(name);
        if (tempFid == null) {
            return Common.FSKeyType.InvalidKey;
        }
        return clnt.gettype(tempFid);
    }
}
