package com.galvitor.kvstore;

import com.galvitor.fs.proto.Fileserver;

/**
 * T is the key type. getKeyFromKvStoreKey converts a stored key back to T.
 */
public interface KvTable<T> {
    int open(String kvname);

    void close();

    byte[] lookup(T key);

    byte[] lookup(T key, boolean allowStaleRead);

    boolean exists(T key);

    String getTableName();

    Fileserver.KvMsg getLeftNearValue(T key);

    Fileserver.KvMsg getRightNearValue(T key);

    /**
     * The only method here that declares KvStoreException.
     */
    Fileserver.KvstoreLookupNearResponse lookupNear(T key) throws KvStoreException;

    Fileserver.KvStoreKey getMinKey();

    Fileserver.KvStoreKey getMaxKey();

    int getKeyCnt();

    long getKvVersion();

    void setVarKeyType(String varKeyType);

    T getKeyFromKvStoreKey(Fileserver.KvStoreKey kvStoreKey);

    KvTableScanner getScanner(T startKey, T endKey, boolean keysOnly);

    KvTableScanner getScanner(T startKey, boolean keysOnly);

    KvTableScanner getScanner(boolean keysOnly);

    void setType(int type);

    /**
     * Only used by HashedStringKvStore
     *
     * @return it returns a scanner with collision key/value pairs ignored.
     */
    default KvTableScanner getHashedStringScanner() {
        // These defaults throw, so only implementations that override them support the
        // hashed-string operations.
        throw new KvStoreException("getHashedStringScanner is only supported for type HashedStringKvStore");
    }

    /**
     * Only used by HashedStringKvStore
     *
     * @return the number of collision keys in the container.
     */
    default long lookupCollisionNr() {
        throw new KvStoreException("lookupCollisionNr is only supported for type HashedStringKvStore");
    }

    /**
     * Only used by HashedStringKvStore
     *
     * @return true if exists a collision key in the container.
     */
    default boolean isExistCollisionKey() {
        throw new KvStoreException("isExistCollisionKey is only supported for type HashedStringKvStore");
    }
}
