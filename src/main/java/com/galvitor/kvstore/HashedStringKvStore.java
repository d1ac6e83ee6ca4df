/*
 * Maps String keys onto a ByteString-keyed table. Each entry is stored under the first 8 bytes of
 * Util.getSHA256(key), and the stored value keeps the original string so that different strings
 * with the same hash can be told apart. A string whose hash is already taken goes under the hash
 * plus an 8-byte big-endian number from a table-wide counter, which is persisted under key 0x00.
 * Lookups scan from the bare hash up to the hash plus Long.MAX_VALUE and match on the stored
 * original key. Writes are staged into a KvDatabaseOp under a per-table lock that the caller
 * releases via releaseUpdateLock, and open must run first to load the counter.
 */
package com.galvitor.kvstore;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.BinaryString;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Fileserver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashedStringKvStore implements KvTable<String> {
  private static final Logger LOG =
      LoggerFactory.getLogger(HashedStringKvStore.class);

  // The Key under which the maxHashedCollisionNr is stored in
  // the backing database
  // It is stored as 0x00 under the backing db.
  // Other keys are stored as the 8-byte hash of the original key, followed
  // by an 8-byte collision number when that hash is already in use.

  static final byte[] MaxCollisionNrKey = {(byte)0x00};


  // default length used to get no conflicting hash
  private static final int nonConflictingHashLen = 8;

  /**
   * Highest collision number handed out so far. It is loaded by open and bumped by each
   * conflicting insert, so numbers are not reused while the store is open; starting from 0, the
   * first conflict gets 1.
   */
  private AtomicLong maxHashedCollisionNr;
  /**
   * Held across staged writes so that the lookup deciding where a key goes and the insert that
   * follows are not interleaved with another thread's writes through these methods.
   */
  private ReentrantLock updateLock;
  private KvTable<ByteString> kvTable;

  /**
   * When true, getHash swaps some hashes for one fixed value so that collisions can be forced; see
   * injectFixHash.
   */
  private boolean returnFixHash = false;

  /**
   * Outcome of hashedKeyLookup. The hash is always set. hashedKey and val are set only when the
   * string is found. conflictingHashPresent is recorded only when it is not found, and tells the
   * caller whether any entry already uses this hash.
   */
  private class HashedKeyLookupResult {
    byte[] hash;
    ByteString hashedKey;
    CLDBProto.HashedStringValue val;
    boolean conflictingHashPresent;

    public byte[] getHash() {
      return hash;
    }

    public void setHash(byte[] hash) {
      this.hash = hash;
    }

    public ByteString getHashedKey() {
      return hashedKey;
    }

    public void setHashedKey(ByteString hashedKey) {
      this.hashedKey = hashedKey;
    }

    public CLDBProto.HashedStringValue getVal() {
      return val;
    }

    public void setVal(CLDBProto.HashedStringValue val) {
      this.val = val;
    }

    public boolean isConflictingHashPresent() {
      return conflictingHashPresent;
    }

    public void setConflictingHashPresent(boolean conflictingHashPresent) {
      this.conflictingHashPresent = conflictingHashPresent;
    }
  }


  public HashedStringKvStore(KvTable<ByteString> kvTable) {
    this.kvTable = kvTable;
    maxHashedCollisionNr = new AtomicLong(0L);
    updateLock = new ReentrantLock();

    returnFixHash = false;
  }

  /**
   * Exposed so HashedStringKvFactory can hand the ByteString table to the wrapped factory for
   * creating and opening.
   */
  KvTable<ByteString> getInnerTable() {
    return kvTable;
  }

  @Override
  public int open(String name) {
    // A non-zero status from the inner table is returned unchanged. Otherwise the collision
    // counter is loaded, and a parse failure there makes open return -1.
    int status = kvTable.open(name);
    if (status != 0) {
      LOG.error("HashedStringKvStore Open failed for table: " + name);
      return status;
    }

    return populateMaxHashedCollisionNr();
  }

  @Override
  public String getTableName() {
    return kvTable.getTableName();
  }

  @Override
  public void close() {
    kvTable.close();
  }

  // When enabled, keys whose hash starts with 0x00 get a fixed hash,
  // so that conflicting hashes can be produced on purpose.
  // default false.
  void injectFixHash(boolean val) {
    returnFixHash = val;
  }

  @Override
  public long getKvVersion() {
    return 0;
  }

  @Override
  public void setVarKeyType(String type) {
    kvTable.setVarKeyType(type);
  }

  @Override
  public byte[] lookup(final String keyValue) {

    // Returns the whole serialized HashedStringValue, original key included, unlike
    // HashedStringScanner, which strips that key.
    HashedKeyLookupResult result = hashedKeyLookup(keyValue);
    if (result == null || result.getVal() == null) {
      return null;
    }
    return result.getVal().toByteArray();
  }

  @Override
  public byte[] lookup(final String keyValue, boolean allowStaleRead) {
    LOG.error("lookup with allowStaleRead not supported for HashedKv table" + getTableName());
    throw new KvStoreException("getLeftNearValue not supported for HashedKv table" + getTableName());
  }

  /**
   * These ordered operations throw because entries sit in hash order, so neighbours in the inner
   * table are not neighbours among the original strings.
   */
  @Override
  public Fileserver.KvMsg getLeftNearValue(final String key) {
    LOG.error("getLeftNearValue not supported for HashedKv table" + getTableName());
    throw new KvStoreException("getLeftNearValue not supported for HashedKv table" + getTableName());
  }

  @Override
  public Fileserver.KvMsg getRightNearValue(final String key) {
    LOG.error("getRightNearValue not supported for HashedKv table" + getTableName());
    throw new KvStoreException("getRightNearValue not supported for HashedKv table" + getTableName());
  }

  @Override
  public Fileserver.KvstoreLookupNearResponse lookupNear(final String key) throws KvStoreException {
    LOG.error("lookupNear not supported for HashedKv table" + getTableName());
    throw new KvStoreException("lookupNear not supported for HashedKv table" + getTableName());
  }

  @Override
  public Fileserver.KvStoreKey getMinKey() {
    LOG.error("getMinKey not supported for HashedKv table" + getTableName());
    throw new KvStoreException("getMinKey not supported for HashedKv table" + getTableName());
  }

  @Override
  public Fileserver.KvStoreKey getMaxKey() {
    LOG.error("getMaxKey not supported for HashedKv table" + getTableName());
    throw new KvStoreException("getMaxKey not supported for HashedKv table" + getTableName());
  }

  @Override
  public int getKeyCnt() {
    // The count comes from the inner table, so the collision counter entry under 0x00 is counted
    // with the hashed entries if it has been written.
    return kvTable.getKeyCnt();
  }

  @Override
  public boolean exists(String keyValue) {
    byte[] val = null;
    try {
      // A runtime exception from the lookup is logged and rethrown rather than reported as an
      // absent key.
      val = lookup(keyValue);
      return val != null;
    } catch (Exception e) {
      LOG.error("Exception during kvstore exists key: ", e);
      throw e;
    }
  }

  @Override
  public String getKeyFromKvStoreKey(Fileserver.KvStoreKey key) {
    // Scanner output carries the original string as UTF-8 in the var key, so decoding it gives the
    // string back.
    return key.getVarKey().toStringUtf8();
  }

  private HashedKeyLookupResult hashedKeyLookup(final String key) {

    HashedKeyLookupResult result = new HashedKeyLookupResult();

    byte[] hash =  getHash(key);
    result.setHash(hash);

    // The bare 8-byte hash sorts first among keys that start with it, and the hash plus encoded
    // Long.MAX_VALUE bounds the 16-byte collision keys. One scan therefore covers the bare entry
    // and the collision entries for this hash.
    ByteString lowestHashedKey = getLowestHashedKey(hash);
    ByteString highestHashedKey = getHighestHashedKey(hash);

    if (LOG.isDebugEnabled()) {
      LOG.debug("For key: {} lowestHashedKey:{} -- {} highestHashedKey:{} -- {}", key,
          BinaryString.toStringHex(lowestHashedKey.toByteArray()),
          Util.printableKey(lowestHashedKey.toByteArray()),
          BinaryString.toStringHex(highestHashedKey.toByteArray()),
          Util.printableKey(highestHashedKey.toByteArray()));
    }

    KvTableScanner rangeScanner = kvTable.getScanner(lowestHashedKey,
        highestHashedKey, false);


    Fileserver.KvMsg msg;
    boolean conflictingHashPresent = false;
    // Any entry in the range marks the hash as taken, even one whose value is null or fails to
    // parse, so a new string with this hash is never written over it at the bare hash.
    while ((msg = rangeScanner.next()) != null) {
      conflictingHashPresent = true;
      ByteString hashedKey = msg.getKey().getVarKey();
      try {
        ByteString val = msg.getValue();
        if (val == null) {
          LOG.error("Table : {} got Null Value for key:{} hashedKey:{}",
              getTableName(), key, Util.printableKey(hashedKey.toByteArray()));
          continue;
        }
        CLDBProto.HashedStringValue hashedVal = CLDBProto.HashedStringValue.parseFrom(val);
        // Strings that share a truncated hash are told apart only here, by comparing the stored
        // original key.
        if (key.equals(hashedVal.getOriginalKey())) {
          result.setHashedKey(hashedKey);
          result.setVal(hashedVal);
          return result;
        }
      } catch (InvalidProtocolBufferException e) {
        LOG.error("InvalidProtocolBufferException : for table: {} key:{} hashedKey:{} e: {}",
            getTableName(), key, Util.printableKey(hashedKey.toByteArray()), e);
      }
    }
    // Reached only when no stored entry matches the key, so hashedKey and val stay null.
    result.setConflictingHashPresent(conflictingHashPresent);

    if (LOG.isDebugEnabled()) {
      LOG.debug("lookupKey: KEY NOT FOUND Table : {} got Null Value for key:{} hashedKey:{} conflictingHashPresent: {}",
          getTableName(), key, Util.printableKey(hash), conflictingHashPresent);
    }

    return result;
  }

  @Override
  public Scanner getScanner(String startKey, String endKey, boolean keysOnly) {
    LOG.error("getScanner with key range not supported for HashedKv table" + getTableName() + " instead use HashedKeyScanner");
    throw new KvStoreException("getScanner with key range not supported for HashedKvTable, use HashedKeyScanner");
  }

  @Override
  public Scanner getScanner(String startKey, boolean keysOnly) {
    LOG.error("getScanner with startKey not supported for HashedKv table" + getTableName() + " instead use HashedKeyScanner");
    throw new KvStoreException("getScanner with startKey not supported for HashedKvTable, use HashedKeyScanner");
  }

  @Override
  public Scanner getScanner(boolean keysOnly) {
    LOG.error("getScanner on full range not supported for HashedKv table" + getTableName() + " instead use HashedKeyScanner");
    throw new KvStoreException("getScanner on full range not supported for HashedKvTable, use HashedKeyScanner");
  }

  @Override
  public KvTableScanner getHashedStringScanner() {
    // The scan starts at eight zero bytes, the smallest 8-byte key, and runs to the end of the
    // inner table; HashedStringScanner turns each entry back into its original string.
    ByteString minKey = getMostMinimumKey();
    KvTableScanner scanner = kvTable.getScanner(minKey, false);
    return new HashedStringScanner(kvTable, scanner);
  }

  @Override
  public void setType(int type) {
    kvTable.setType(type);
  }


  @Override
  public long lookupCollisionNr() {
    byte[] data = null;
    CLDBProto.HashedStringValue val;
    try {
      data = kvTable.lookup(getMaxCollisionNrKey());
      if (data == null) {
        LOG.info("Table " + getTableName() + " doesn't have lookup key with collision");
        return 0;
      }
      val = CLDBProto.HashedStringValue.parseFrom
          (data);
    } catch (InvalidProtocolBufferException e) {
      LOG.error("InvalidProtocolBufferException : Error while parsing protocol buffer in table open" +
          "for table " + getTableName());
     return -1;
    }
    return val.getInt64Id();
  }

  @Override
  public boolean isExistCollisionKey() {
    byte[] data = kvTable.lookup(getMaxCollisionNrKey());
    if (data == null) {
      LOG.info("Table " + getTableName() + " doesn't have lookup key with collision");
      return false;
    }
    return true;
  }

  /**
   * Called from open so that later conflicting inserts continue after the persisted number,
   * instead of starting again at 1 and landing on collision keys already in the table.
   */
  private int populateMaxHashedCollisionNr() {
    long val = lookupCollisionNr();
    if (val < 0) {
      LOG.error("Unable to fetch MaxHashedCollisionNr");
      return -1;
    }
    maxHashedCollisionNr.set(val);
    return 0;
  }

  private ByteString getMaxCollisionNrKey() {
    return ByteString.copyFrom(MaxCollisionNrKey);
  }

  private long getCollisionNr() {
    return maxHashedCollisionNr.get();
  }

  private long incrAndGetCollisionNr() {
    return maxHashedCollisionNr.incrementAndGet();
  }

  /**
   * Truncating to 8 bytes lets different strings share a hash now and then; hashedKeyLookup and
   * addInsertOp handle that case with collision numbers.
   */
  byte[] getHash(String key) {
    byte[] retArr = Arrays.copyOfRange(Util.getSHA256(key), 0,
        nonConflictingHashLen);

    // injected fixed hash, see injectFixHash
    if (returnFixHash) {
      // Only hashes whose first byte is 0 are replaced, so all such keys land on one shared hash
      // while the others keep their own.
      if (retArr[0] == 0) {
        return new byte[]{13, 14, 10, 13, 11, 14, 14, 15};
      }
    }
    return retArr;
  }

  /**
   * Builds a 16-byte key: the 8 hash bytes, then collisionNr in big-endian order, written from the
   * last byte backwards one byte per shift. For collisionNr 258 (0x0102) the last two bytes are 01
   * 02 and the rest of the suffix is 0.
   */
  private ByteString getKeyWithCollision(byte[] hash, long collisionNr) {
    byte[] result = new byte[nonConflictingHashLen +
        Long.BYTES];
    for (int i = 0; i < nonConflictingHashLen; i++) {
      result[i] = hash[i];
    }

    for (int i = Long.BYTES - 1; i >= 0; i--) {
      result[nonConflictingHashLen + i] = (byte)(collisionNr & 0xFF);
      collisionNr = collisionNr >> 8;
    }
    return ByteString.copyFrom(result);
  }

  private ByteString getLowestHashedKey(byte[] hash) {
    return ByteString.copyFrom(hash);
  }

  private ByteString getHighestHashedKey(byte[] hash) {
    return getKeyWithCollision(hash, Long.MAX_VALUE);
  }

  private static ByteString getMostMinimumKey() {
    byte[] result = new byte[nonConflictingHashLen];
    for (int i = 0; i < nonConflictingHashLen; i++) {
      result[i] = (byte)0;
    }
    return ByteString.copyFrom(result);
  }

  // skipCollisionCountUpdate : when true, the collision count key is not
  //   written for a conflicting insert
  // verifyKey : when true, the insert fails if the key is already present;
  //   otherwise an existing key is updated
  public int addInsertOp(KvDatabaseOp op, String key, int val,
                         boolean skipCollisionCountUpdate, boolean verifyKey,
                         HashSet<HashedStringKvStore> pendingUnlockTables) {
    // Stages an insert into op without committing it; the int val is stored as int32Id next to the
    // original key so that a later hash hit can be confirmed.
    LOG.debug("addInsertOp: For table: {} key: {} val: {}",
        getTableName(), key, val);
    // The lock is taken only if this thread does not already hold it, which keeps the hold count
    // at 1 so one releaseUpdateLock frees it. The table stays locked on every return path,
    // including errors.
    if (!updateLock.isHeldByCurrentThread()) {
      updateLock.lock();
      pendingUnlockTables.add(this);
    }

    CLDBProto.HashedStringValue hashedVal = CLDBProto.HashedStringValue
        .newBuilder().setOriginalKey(key).setInt32Id(val).build();

    HashedKeyLookupResult result = hashedKeyLookup(key);
    if (result == null) {
      LOG.error("Insert of Key: {} val: {} failed in table: {}", key, val, getTableName());
      return -1;
    }

    // Key already stored: with verifyKey the insert is refused with -1; otherwise the value is
    // overwritten under its existing hashed key, which may be a collision key.
    if (result.getVal() != null) {
      if (verifyKey) {
        LOG.error("addInsertOp failed: Key Already Present: For table: {} key: {} val: {} ",
            getTableName(), key, val);
        return -1;
      }
      LOG.debug("For table: {} key: {} val: {} key is present, hence updating key",
          getTableName(), key, val);
      return op.insert(kvTable, result.getHashedKey(), hashedVal);
    }

    // No entry uses this hash, so the key takes the bare 8-byte hash with no collision number.
    if (!result.isConflictingHashPresent()) {
      LOG.debug("For table: {} key: {} val: {} key is not present, hence updating key",
          getTableName(), key, val);
      return op.insert(kvTable, ByteString.copyFrom(result.getHash()), hashedVal);
    }

    // A different string holds the hash. The counter advances in memory before the op is
    // committed, so a failed or abandoned op leaves a gap in the numbers, never a reused one.
    // Example: counter 4 makes this key the hash followed by 00 00 00 00 00 00 00 05.
    long collisionNr = incrAndGetCollisionNr();
    ByteString keyWithCollision = getKeyWithCollision(result.getHash(), collisionNr);

    LOG.debug("conflicting insert table: {} key: {} val: {} collisionNr: {}  ",
        getTableName(), key, val, collisionNr);

    // With skipCollisionCountUpdate the new number lives only in memory until insertCollisionCount
    // stages it; a later open would otherwise reload an older value.
    if (!skipCollisionCountUpdate) {
      CLDBProto.HashedStringValue collisionCountVal = CLDBProto.HashedStringValue
          .newBuilder().setInt64Id(collisionNr).build();
      int status = op.insert(kvTable, getMaxCollisionNrKey(), collisionCountVal);
      if (status != 0) {
        LOG.error("addInsertOp failed for conflicting key table: {} key: {} val: {} ",
            getTableName(), key, val);
        return status;
      }
    }
    return op.insert(kvTable, keyWithCollision, hashedVal);
  }

  /**
   * Stages the current in-memory counter under key 0x00, with the same locking as addInsertOp, so
   * the counter can be written once after several inserts that skipped it.
   */
  public int insertCollisionCount(KvDatabaseOp op, HashSet<HashedStringKvStore> pendingUnlockTables) {
    if (!updateLock.isHeldByCurrentThread()) {
      updateLock.lock();
      pendingUnlockTables.add(this);
    }

    CLDBProto.HashedStringValue collisionCountVal = CLDBProto.HashedStringValue
        .newBuilder().setInt64Id(getCollisionNr()).build();
    return op.insert(kvTable, getMaxCollisionNrKey(), collisionCountVal);
  }

  public int addDeleteOp(KvDatabaseOp op, String key,
                         HashSet<HashedStringKvStore> pendingUnlockTables) {
    LOG.debug("addDeleteOp: For table: {} key: {} ", getTableName(), key);

    if (!updateLock.isHeldByCurrentThread()) {
      updateLock.lock();
      pendingUnlockTables.add(this);
    }

    // The delete finds the exact stored key, bare hash or collision key, through the same range
    // scan. A missing key is not an error: it returns 0 and stages nothing.
    HashedKeyLookupResult result = hashedKeyLookup(key);
    if (result == null) {
      LOG.error("addDeleteOp of Key: {} failed in table: {}", key, getTableName());
      return -1;
    }

    if (result.getVal() == null) {
      LOG.debug("addDeleteOp: For table: {} key: {} not present", getTableName(), key);
      return 0;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("addDeleteOp: For table: {} key: {} key is present with hashedKey: {}",
          getTableName(), key, Util.printableKey(result.getHashedKey().toByteArray()));
    }

    // The collision counter is not decreased, so numbers freed by deletes are not handed out
    // again.
    return op.delete(kvTable, result.getHashedKey());
  }

  /**
   * Must be called once for each table collected in pendingUnlockTables, from the thread that
   * staged the writes; a call from any other thread only logs an error.
   */
  public void releaseUpdateLock() {
    if (!updateLock.isHeldByCurrentThread()) {
      LOG.error("Table Lock: {} is not held by current thread", getTableName());
      return;
    }
    updateLock.unlock();
  }
}
