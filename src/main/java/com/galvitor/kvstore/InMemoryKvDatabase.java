package com.galvitor.kvstore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tables registry is static, so every instance shares one process-wide name-to-table map.
 */
public class InMemoryKvDatabase implements KvDatabaseFactory {

    private boolean byteStringKeyTable = false;
    static Map<String, KvTable<?>> tables = new ConcurrentHashMap<>();

    public InMemoryKvDatabase() {
        this.byteStringKeyTable = false;
    }

    public InMemoryKvDatabase(boolean byteStringKeyTable) {
        this.byteStringKeyTable = byteStringKeyTable;
    }

    @Override
    public synchronized <T> KvTable<T> create() {
        if (!this.byteStringKeyTable) {
            return new InMemoryKvTable<T>();
        } else {
            // The ByteString table casts every key to ByteString, so T must be ByteString in
            // practice.
            return new InMemoryByteStringKvTable<T>();
        }
    }

    @Override
    public synchronized <T> void createAndOpenTable(String tableName, KvTable<T> table, int keyType, boolean create) {
        if (tableName == null || table == null) {
            return;
        }

        // The first registration wins: a later call with the same name types its table but does
        // not replace the registered one.
        table.setType(keyType);
        tables.putIfAbsent(tableName, table);
    }

    @Override
    public synchronized <T> int openTableNoRetry(String tableName, KvTable<T> table, int keyType) {
        // Returns 0 and types the passed table only if the name was registered earlier, and ENOENT
        // otherwise.
        if (tableName == null || table == null) {
            return KvStoreError.ENOENT;
        }

        if (tables.containsKey(tableName)) {
            table.setType(keyType);
            return 0;
        }

        return KvStoreError.ENOENT;
    }

    @Override
    public KvDatabaseOp getOperator() {
        return new InMemoryKvDatabaseOp();
    }

    @Override
    public <T> void createAndOpenTableBasedOnRole(String tableName, KvTable<T> table, int keyType, boolean create) throws Exception {
        createAndOpenTable(tableName, table, keyType, create);
    }
}
