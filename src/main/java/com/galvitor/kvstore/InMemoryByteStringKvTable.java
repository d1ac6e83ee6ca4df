/*
 * Keeps an ordered in-memory map from ByteString keys to ByteString values, sorted by
 * ByteStringComparator, and serves it through the KvTable interface. Writes go straight into the
 * map through insert and delete. Lookups, neighbour queries and scanners read the same map and
 * wrap their results in Fileserver protobuf messages. A key becomes a KvStoreKey only when the
 * type given to setType is the VarKey number; under any other type, including the initial -1,
 * every call that returns a key yields null. Keys of type T are cast to ByteString, so T has to be
 * ByteString in use.
 */
package com.galvitor.kvstore;

import com.google.protobuf.ByteString;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class InMemoryByteStringKvTable<T> implements KvTable<T> {
    /**
     * Stays -1 until setType is called, and getKvStoreKey returns null unless this equals the
     * VarKey number.
     */
    private int type = -1;
    private String varKeyType = String.class.getName();
    private final String tableName = "InMemoryByteStringKvTable";
    /**
     * The comparator's order decides floor and higher neighbours, the min and max keys, and scan
     * order.
     */
    private TreeMap<ByteString, ByteString> table = new TreeMap<>(new ByteStringComparator());

    @Override
    public long getKvVersion() {
        // This table keeps no versions, so the result is always 0.
        return 0;
    }

    @Override
    public int open(String name) {
        // Nothing to open: the name is ignored and 0 is returned.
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
        // A missing key gives null, not an empty array; toByteArray returns a copy, so callers
        // cannot change the stored bytes.
        ByteString value = table.get(keyValue);
        return value == null ? null : value.toByteArray();
    }

    @Override
    public boolean exists(T keyValue) {
        // A key stored with a null value counts as absent.
        return table.get(keyValue) != null;
    }

    @Override
    public Fileserver.KvMsg getLeftNearValue(T key) {
        // floorEntry picks the greatest key not above the given one, so an exact match is its own
        // left neighbour.
        Map.Entry<ByteString, ByteString> entry = table.floorEntry((ByteString) key);
        if (entry == null) {
            return null;
        }
        Fileserver.KvStoreKey kvStoreKey = this.getKvStoreKey(entry.getKey());
        if (kvStoreKey == null) {
            return null;
        }

        return Fileserver.KvMsg.newBuilder().setKey(kvStoreKey).setValue(entry.getValue()).build();
    }

    private Fileserver.KvStoreKey getKvStoreKey(ByteString key) {
        // Only VarKey is encoded, and the raw key bytes go in unchanged.
        if (this.type == Common.FSKeyType.VarKey.getNumber()) {
            return Fileserver.KvStoreKey.newBuilder().setVarKey(key).setType(Common.FSKeyType.VarKey).build();
        }

        return null;
    }

    @Override
    public Fileserver.KvMsg getRightNearValue(T key) {
        // higherEntry is strictly greater, so an exact match never shows up on the right.
        Map.Entry<ByteString, ByteString> entry = table.higherEntry((ByteString) key);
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
        // With keys a and c in comparator order, lookupNear(b) gives left a and right c;
        // lookupNear(c) gives left c and sets rightEod; a key before a sets leftEod. A null
        // neighbour, from the end of data or from a key that cannot be encoded, becomes an Eod
        // flag.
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
        // Status is always 0; a missing neighbour is reported only through its Eod flag.
        return resp.setStatus(0).build();
    }

    @Override
    public Fileserver.KvStoreKey getMinKey() {
        // firstKey throws NoSuchElementException on an empty map, so emptiness is checked first
        // and gives null.
        ByteString minKey = table.isEmpty() ? null : table.firstKey();
        if (minKey == null) {
            return null;
        }

        return getKvStoreKey(minKey);
    }

    @Override
    public Fileserver.KvStoreKey getMaxKey() {
        ByteString maxKey = table.isEmpty() ? null : table.lastKey();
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
            // Decodes by the table's own type, not by the message's type field; an unset protobuf
            // field reads as its default.
            if (this.type == Common.FSKeyType.UintKey.getNumber()) {
                return (T) Integer.valueOf(key.getIntKey());
            } else if (this.type == Common.FSKeyType.LongKey.getNumber()) {
                return (T) Long.valueOf(key.getLongKey());
            } else if (this.type == Common.FSKeyType.VarKey.getNumber()) {
                // The VarKey bytes are decoded as UTF-8 into a String and returned as T.
                return (T) key.getVarKey().toStringUtf8();
            } else {
                // Any other type, including the initial -1, gives null.
                return null;
            }
        } catch (ClassCastException e) {
            return null;
        }
    }

    @Override
    public synchronized KvTableScanner getScanner(T startKey, T endKey, boolean keysOnly) {
        // Both keys are cast to ByteString, and both bounds are inclusive.
        return new InMemoryByteStringKvTable.InMemoryKvByteTableScanner((ByteString) startKey, (ByteString) endKey, keysOnly);
    }

    @Override
    public synchronized KvTableScanner getScanner(T startKey, boolean keysOnly) {
        return new InMemoryByteStringKvTable.InMemoryKvByteTableScanner((ByteString) startKey, keysOnly);
    }

    @Override
    public synchronized KvTableScanner getScanner(boolean keysOnly) {
        return new InMemoryByteStringKvTable.InMemoryKvByteTableScanner(keysOnly);
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Replaces any existing value and returns the previous one, or null if the key is new.
     */
    public ByteString insert(ByteString key, ByteString value) {
        return this.table.put(key, value);
    }

    /**
     * Returns the removed value, or null if the key was absent.
     */
    public ByteString delete(ByteString key) {
        return this.table.remove(key);
    }

    /**
     * Walks a live view of the table in comparator order. TreeMap iterators are fail-fast, so
     * adding or removing keys during a scan makes the next step throw
     * ConcurrentModificationException.
     */
    public class InMemoryKvByteTableScanner implements KvTableScanner {
        private final boolean keysOnly;
        private final Iterator<ByteString> keyIter;
        private final Iterator<Map.Entry<ByteString, ByteString>> entryIter;

        public InMemoryKvByteTableScanner(ByteString startKey, ByteString endKey, boolean keysOnly) {
            this.keysOnly = keysOnly;
            // Only the iterator that matches keysOnly is built; next dispatches on the same flag,
            // so the other one is never touched while null.
            if (keysOnly) {
                // subMap with both flags true keeps keys equal to startKey and endKey; TreeMap
                // throws IllegalArgumentException if startKey sorts after endKey.
                this.keyIter = table.subMap(startKey, true, endKey, true).keySet().iterator();
                this.entryIter = null;
            } else {
                this.keyIter = null;
                this.entryIter = table.subMap(startKey, true, endKey, true).entrySet().iterator();
            }
        }

        public InMemoryKvByteTableScanner(ByteString startKey, boolean keysOnly) {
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

        public InMemoryKvByteTableScanner(boolean keysOnly) {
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
            // Returns null once the iterator is exhausted.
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
            // Under a non-VarKey type this also returns null while keys remain, and the iterator
            // has already moved past this key.
            if (kvStoreKey == null) {
                return null;
            }

            // Keys-only messages carry no value field.
            return Fileserver.KvMsg.newBuilder().setKey(kvStoreKey).build();
        }

        private Fileserver.KvMsg getNextEntry() {
            if (!entryIter.hasNext()) {
                return null;
            }
            Map.Entry<ByteString, ByteString> entry = entryIter.next();
            Fileserver.KvStoreKey kvStoreKey = getKvStoreKey(entry.getKey());
            if (kvStoreKey == null) {
                return null;
            }

            return Fileserver.KvMsg.newBuilder().setKey(kvStoreKey).setValue(entry.getValue()).build();
        }

        private Fileserver.KvStoreKey getKvStoreKey(ByteString key) {
            // Reads the outer table's current type, so a setType call after the scanner is built
            // changes how later keys are encoded.
            if (InMemoryByteStringKvTable.this.type == Common.FSKeyType.VarKey.getNumber()) {
                return Fileserver.KvStoreKey.newBuilder().setVarKey(key).setType(Common.FSKeyType.VarKey).build();
            }

            return null;
        }
    }
}
