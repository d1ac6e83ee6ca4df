/*
 * Keeps an in-memory TreeMap from keys of type T, in their natural order, to ByteString values,
 * and serves it through the KvTable interface. Writes go straight into the map through insert and
 * delete. Lookups, neighbour queries and scanners read it and wrap their results as Fileserver
 * protobuf messages. Keys are encoded to and decoded from KvStoreKey by the type number given to
 * setType: UintKey for Integer keys, LongKey for Long keys and VarKey for String keys. Until
 * setType is called, and under any other type, every call that returns a key yields null.
 */
package com.galvitor.kvstore;

import com.google.protobuf.ByteString;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class InMemoryKvTable<T> implements KvTable<T> {
    /**
     * Must agree with T: under UintKey, LongKey or VarKey each key is cast to Integer, Long or
     * String, and a mismatch throws ClassCastException when a key is encoded.
     */
    private int type = -1;
    private String varKeyType = String.class.getName();
    private final String tableName = "InMemoryKvTable";
    /**
     * Natural ordering, so T must be Comparable, and a null key makes TreeMap throw
     * NullPointerException.
     */
    private TreeMap<T, ByteString> table = new TreeMap<>();

    @Override
    public long getKvVersion() {
        return 0;
    }

    @Override
    public int open(String name) {
        return 0;
    }

    @Override
    public void close() {
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setVarKeyType(String type) {
        this.varKeyType = type;
    }

    @Override
    public byte[] lookup(T keyValue) {
        return lookup(keyValue, false);
    }

    @Override
    public byte[] lookup(T keyValue, boolean allowStaleRead) {
        ByteString value = table.get(keyValue);
        // Null for a missing key; toByteArray returns a fresh copy of the stored bytes.
        return value == null ? null : value.toByteArray();
    }

    @Override
    public boolean exists(T keyValue) {
        return table.get(keyValue) != null;
    }

    @Override
    public Fileserver.KvMsg getLeftNearValue(T key) {
        // floorEntry gives the greatest key at or below the query: with keys 10 and 20, a query of
        // 15 returns 10 and a query of 5 returns null.
        Map.Entry<T, ByteString> entry = table.floorEntry(key);
        if (entry == null) {
            return null;
        }
        Fileserver.KvStoreKey kvStoreKey = this.getKvStoreKey(entry.getKey());
        if (kvStoreKey == null) {
            return null;
        }

        return Fileserver.KvMsg.newBuilder().setKey(kvStoreKey).setValue(entry.getValue()).build();
    }

    private Fileserver.KvStoreKey getKvStoreKey(T key) {
        if (this.type == Common.FSKeyType.UintKey.getNumber()) {
            // Integer keys fill intKey; any other key class throws ClassCastException here.
            return Fileserver.KvStoreKey.newBuilder().setIntKey((Integer) key).setType(Common.FSKeyType.UintKey).build();
        } else if (this.type == Common.FSKeyType.LongKey.getNumber()) {
            return Fileserver.KvStoreKey.newBuilder().setLongKey((Long) key).setType(Common.FSKeyType.LongKey).build();
        } else if (this.type == Common.FSKeyType.VarKey.getNumber()) {
            // String keys are stored as their UTF-8 bytes.
            return Fileserver.KvStoreKey.newBuilder().setVarKey(ByteString.copyFromUtf8((String) key)).setType(Common.FSKeyType.VarKey).build();
        }

        // Unknown type: there is no encoding, so callers return null.
        return null;
    }

    @Override
    public Fileserver.KvMsg getRightNearValue(T key) {
        // Strictly greater: with keys 10 and 20, a query of 15 finds 20 and a query of 20 finds
        // nothing.
        Map.Entry<T, ByteString> entry = table.higherEntry(key);
        if (entry == null) {
            return null;
        }
        Fileserver.KvStoreKey kvStoreKey = this.getKvStoreKey(entry.getKey());
        if (kvStoreKey == null) {
            return null;
        }

        return Fileserver.KvMsg.newBuilder().setKey(kvStoreKey).setValue(entry.getValue()).build();
    }

    @Override
    public Fileserver.KvstoreLookupNearResponse lookupNear(T key) throws KvStoreException {
        // With keys 10 and 20, lookupNear(20) gives left 20 and sets rightEod, and lookupNear(5)
        // sets leftEod and gives right 10.
        Fileserver.KvMsg leftMsg = getLeftNearValue(key);
        Fileserver.KvMsg rightMsg = getRightNearValue(key);
        Fileserver.KvstoreLookupNearResponse.Builder resp = Fileserver.KvstoreLookupNearResponse.newBuilder();
        if (leftMsg != null) {
            resp.setLeftKV(leftMsg);
        } else {
            resp.setLeftEod(true);
        }
        if (rightMsg != null) {
            resp.setRightKV(rightMsg);
        } else {
            resp.setRightEod(true);
        }
        return resp.setStatus(0).build();
    }

    @Override
    public Fileserver.KvStoreKey getMinKey() {
        // firstKey throws NoSuchElementException on an empty map, so emptiness is checked first.
        T minKey = table.isEmpty() ? null : table.firstKey();
        if (minKey == null) {
            return null;
        }

        return getKvStoreKey(minKey);
    }

    @Override
    public Fileserver.KvStoreKey getMaxKey() {
        T maxKey = table.isEmpty() ? null : table.lastKey();
        if (maxKey == null) {
            return null;
        }

        return getKvStoreKey(maxKey);
    }

    @Override
    public int getKeyCnt() {
        return table.size();
    }

    @Override
    public T getKeyFromKvStoreKey(Fileserver.KvStoreKey key) {
        try {
            // Reads the field picked by the table's type, not the message's type: under LongKey, a
            // message that holds only a varKey yields 0L, the protobuf default.
            if (this.type == Common.FSKeyType.UintKey.getNumber()) {
                return (T) Integer.valueOf(key.getIntKey());
            } else if (this.type == Common.FSKeyType.LongKey.getNumber()) {
                return (T) Long.valueOf(key.getLongKey());
            } else if (this.type == Common.FSKeyType.VarKey.getNumber()) {
                return (T) key.getVarKey().toStringUtf8();
            } else {
                return null;
            }
        } catch (ClassCastException e) {
            return null;
        }
    }

    @Override
    public synchronized KvTableScanner getScanner(T startKey, T endKey, boolean keysOnly) {
        // Both bounds are inclusive.
        return new InMemoryKvTableScanner(startKey, endKey, keysOnly);
    }

    @Override
    public synchronized KvTableScanner getScanner(T startKey, boolean keysOnly) {
        return new InMemoryKvTableScanner(startKey, keysOnly);
    }

    @Override
    public synchronized KvTableScanner getScanner(boolean keysOnly) {
        return new InMemoryKvTableScanner(keysOnly);
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    /**
     * put replaces an existing value and returns the old one, or null for a new key.
     */
    public ByteString insert(T key, ByteString value) {
        return this.table.put(key, value);
    }

    public ByteString delete(T key) {
        // Returns the removed value, or null if the key was absent.
        return this.table.remove(key);
    }

    /**
     * Iterates a live view in key order; adding or removing keys while a scan is open makes the
     * next step throw ConcurrentModificationException, since TreeMap iterators are fail-fast.
     * close does nothing, so an abandoned scanner holds nothing.
     */
    public class InMemoryKvTableScanner implements KvTableScanner {
        private final boolean keysOnly;
        private final Iterator<T> keyIter;
        private final Iterator<Map.Entry<T, ByteString>> entryIter;

        public InMemoryKvTableScanner(T startKey, T endKey, boolean keysOnly) {
            this.keysOnly = keysOnly;
            if (keysOnly) {
                // With keys 10, 20 and 30, start 10 and end 20 yield 10 and 20; a start after the
                // end throws IllegalArgumentException.
                this.keyIter = table.subMap(startKey, true, endKey, true).keySet().iterator();
                this.entryIter = null;
            } else {
                this.keyIter = null;
                this.entryIter = table.subMap(startKey, true, endKey, true).entrySet().iterator();
            }
        }

        public InMemoryKvTableScanner(T startKey, boolean keysOnly) {
            this.keysOnly = keysOnly;
            if (keysOnly) {
                // Runs from startKey inclusive to the last key.
                this.keyIter = table.tailMap(startKey, true).keySet().iterator();
                this.entryIter = null;
            } else {
                this.keyIter = null;
                this.entryIter = table.tailMap(startKey, true).entrySet().iterator();
            }
        }

        public InMemoryKvTableScanner(boolean keysOnly) {
            this.keysOnly = keysOnly;
            if (keysOnly) {
                this.keyIter = table.keySet().iterator();
                this.entryIter = null;
            } else {
                this.keyIter = null;
                this.entryIter = table.entrySet().iterator();
            }
        }

        @Override
        public Fileserver.KvMsg next() {
            // Null marks the end of the scan.
            return keysOnly ? getNextKey() : getNextEntry();
        }

        @Override
        public void close() {
        }

        private Fileserver.KvMsg getNextKey() {
            if (!keyIter.hasNext()) {
                return null;
            }

            Fileserver.KvStoreKey kvStoreKey = getKvStoreKey(keyIter.next());
            if (kvStoreKey == null) {
                // Under an unknown type this is null while keys remain, the same result as the
                // end.
                return null;
            }

            // Keys-only messages carry no value field.
            return Fileserver.KvMsg.newBuilder().setKey(kvStoreKey).build();
        }

        private Fileserver.KvMsg getNextEntry() {
            if (!entryIter.hasNext()) {
                return null;
            }
            Map.Entry<T, ByteString> entry = entryIter.next();
            Fileserver.KvStoreKey kvStoreKey = getKvStoreKey(entry.getKey());
            if (kvStoreKey == null) {
                return null;
            }

            return Fileserver.KvMsg.newBuilder().setKey(kvStoreKey).setValue(entry.getValue()).build();
        }

        private Fileserver.KvStoreKey getKvStoreKey(T key) {
            // Same mapping as the outer getKvStoreKey, reading the outer table's type on each
            // call.
            if (InMemoryKvTable.this.type == Common.FSKeyType.UintKey.getNumber()) {
                return Fileserver.KvStoreKey.newBuilder().setIntKey((Integer) key).setType(Common.FSKeyType.UintKey).build();
            } else if (InMemoryKvTable.this.type == Common.FSKeyType.LongKey.getNumber()) {
                return Fileserver.KvStoreKey.newBuilder().setLongKey((Long) key).setType(Common.FSKeyType.LongKey).build();
            } else if (InMemoryKvTable.this.type == Common.FSKeyType.VarKey.getNumber()) {
                return Fileserver.KvStoreKey.newBuilder().setVarKey(ByteString.copyFromUtf8((String) key)).setType(Common.FSKeyType.VarKey).build();
            }

            return null;
        }
    }
}
