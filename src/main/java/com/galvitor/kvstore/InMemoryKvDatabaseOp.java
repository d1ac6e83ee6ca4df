/*
 * Applies writes to the in-memory tables immediately, with no batching. Each typed insert or
 * delete downcasts the KvTable to InMemoryKvTable or InMemoryByteStringKvTable, writes to it
 * directly and returns 0. The KvStoreKey-based insert and delete change nothing and return -1.
 * Hashed-key operations pass this op and a shared set of HashedStringKvStore tables to the store.
 * Every table in that set gets releaseUpdateLock when apply or cleanUpForHashedStringTables runs,
 * or as soon as a hashed operation returns a nonzero status.
 */
package com.galvitor.kvstore;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.galvitor.fs.proto.Fileserver;

import java.util.HashSet;

public class InMemoryKvDatabaseOp implements KvDatabaseOp {
    /**
     * Created lazily by the first hashed operation and reset to null after each release, so a
     * release with nothing pending does nothing; a HashSet holds each store once, so each store
     * gets one releaseUpdateLock per round.
     */
    private HashSet<HashedStringKvStore> pendingUnlockHashedTables = null;

    @Override
    public int insert(KvTable<Integer> kv, Integer key, MessageLite value, boolean verifyKey) {
        // A table of any other class makes this cast throw ClassCastException; verifyKey is
        // ignored.
        InMemoryKvTable<Integer> kvTable = (InMemoryKvTable<Integer>) kv;
        kvTable.insert(key, value.toByteString());
        return 0;
    }

    @Override
    public int insert(KvTable<Long> kv, Long key, MessageLite value, boolean verifyKey) {
        InMemoryKvTable<Long> kvTable = (InMemoryKvTable<Long>) kv;
        kvTable.insert(key, value.toByteString());
        return 0;
    }

    @Override
    public int insert(KvTable<String> kv, String key, MessageLite value) {
        return this.insert(kv, key, value, false);
    }

    @Override
    public int insert(KvTable<String> kv, String key, MessageLite value, boolean verifyKey) {
        InMemoryKvTable<String> kvTable = (InMemoryKvTable<String>) kv;
        kvTable.insert(key, value.toByteString());
        return 0;
    }

    @Override
    public int insert(KvTable<String> kv, String key, String value) {
        InMemoryKvTable<String> kvTable = (InMemoryKvTable<String>) kv;
        // Plain string values are stored as their UTF-8 bytes.
        kvTable.insert(key, ByteString.copyFromUtf8(value));
        return 0;
    }

    @Override
    public int insert(KvTable<ByteString> kv, ByteString key, MessageLite value) {
        // ByteString keys go to the ByteString-keyed table class, so passing any other table class
        // throws ClassCastException.
        InMemoryByteStringKvTable<ByteString> kvTable = (InMemoryByteStringKvTable<ByteString>) kv;
        kvTable.insert(key, value.toByteString());
        return 0;
    }

    @Override
    public int insert(KvTable<?> kv, Fileserver.KvStoreKey key, ByteString value) {
        // Nothing is written and -1 is returned.
        return -1;
    }

    @Override
    public int delete(KvTable<Integer> kv, Integer keyValue) {
        InMemoryKvTable<Integer> kvTable = (InMemoryKvTable<Integer>) kv;
        kvTable.delete(keyValue);
        return 0;
    }

    @Override
    public int delete(KvTable<Long> kv, Long keyValue) {
        InMemoryKvTable<Long> kvTable = (InMemoryKvTable<Long>) kv;
        kvTable.delete(keyValue);
        return 0;
    }

    @Override
    public int delete(KvTable<String> kv, String keyValue) {
        InMemoryKvTable<String> kvTable = (InMemoryKvTable<String>) kv;
        kvTable.delete(keyValue);
        return 0;
    }

    @Override
    public int delete(KvTable<ByteString> kv, ByteString keyValue) {
        InMemoryByteStringKvTable<ByteString> kvTable = (InMemoryByteStringKvTable<ByteString>) kv;
        kvTable.delete(keyValue);
        return 0;
    }

    @Override
    public int delete(KvTable<?> kv, Fileserver.KvStoreKey key) {
        return -1;
    }

    @Override
    public int apply() {
        // Writes have already taken effect, so apply only frees the locks gathered by hashed
        // operations.
        releaseAllPendingLocks();
        return 0;
    }

    @Override
    public void setSkipLogFlush(boolean skipLogFlush) {
    }

    @Override
    public int hashedKeyInsert(KvTable<String> kv, String key, int value) {
        return hashedKeyInsert(kv, key, value, false, false);
    }

    @Override
    public int hashedKeyInsert(KvTable<String> kv, String key, int value, boolean skipCollisionCountUpdate, boolean verifyKey) {
        HashedStringKvStore hashedKv = (HashedStringKvStore) kv;
        int status = hashedKv.addInsertOp(this, key, value, skipCollisionCountUpdate, verifyKey, getPendingUnLockTableSet());
        // On failure every pending lock is freed at once, including those gathered by earlier
        // successful hashed calls on this op.
        if (status != 0) {
            releaseAllPendingLocks();
        }

        return status;
    }

    @Override
    public int hashedKeyInsertCollisionCount(KvTable<String> kv) {
        HashedStringKvStore hashedKv = (HashedStringKvStore) kv;
        int status = hashedKv.insertCollisionCount(this, getPendingUnLockTableSet());
        if (status != 0) {
            releaseAllPendingLocks();
        }

        return status;
    }

    @Override
    public int hashedKeyDelete(KvTable<String> kv, String key) {
        HashedStringKvStore hashedKv = (HashedStringKvStore) kv;
        int status = hashedKv.addDeleteOp(this, key, getPendingUnLockTableSet());
        if (status != 0) {
            releaseAllPendingLocks();
        }

        return status;
    }

    private HashSet<HashedStringKvStore> getPendingUnLockTableSet() {
        if (pendingUnlockHashedTables == null) {
            // Initial capacity 1; the set grows if more stores are added.
            pendingUnlockHashedTables = new HashSet<>(1);
        }

        return pendingUnlockHashedTables;
    }

    private void releaseAllPendingLocks() {
        if (pendingUnlockHashedTables == null) {
            return;
        }

        for (HashedStringKvStore hashedKv : pendingUnlockHashedTables) {
            hashedKv.releaseUpdateLock();
        }

        // Dropping the set means the next hashed call starts a fresh one.
        pendingUnlockHashedTables = null;
    }

    @Override
    public void cleanUpForHashedStringTables() {
        releaseAllPendingLocks();
    }
}
