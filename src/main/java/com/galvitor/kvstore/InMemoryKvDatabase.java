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
            // This cast is unchecked. The ByteString table casts every key to ByteString, so T
            // must be ByteString in practice.
            return (KvTable<T>) new InMemoryByteStringKvTable<T>();
        }
    }

    @Override
    public synchronized <T> void createAndOpenTable(String tableName, KvTable<T> table, int keyType, boolean create) {
        if (tableName == null || table == null) {
            return;
        }

        // The first registration wins. A later call with the same name neither replaces the table
        // nor calls setType on the new one.
        if (tables.containsKey(tableName)) {
            return;
        }

        table.setType(keyType);
        tables.put(tableName, table);
    }

    @Override
    public synchronized <T> int openTableNoRetry(String tableName, KvTable<T> table, int keyType) {
        // Returns 0 only if the name was registered earlier and 2 otherwise. The passed table is
        // neither opened nor typed.
        if (tableName == null || table == null) {
            return 2;
        }

        if (tables.containsKey(tableName)) {
            return 0;
        }

        return 2;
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
