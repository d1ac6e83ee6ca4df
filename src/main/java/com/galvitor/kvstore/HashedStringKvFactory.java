/*
 * Wraps another KvDatabaseFactory so that the tables it creates take String keys through a
 * HashedStringKvStore over a ByteString-keyed inner table. The table-level calls unwrap the
 * HashedStringKvStore and pass its inner table to the wrapped factory. They therefore only accept
 * tables made by create(); any other KvTable fails the cast with ClassCastException.
 */
package com.galvitor.kvstore;

import com.google.protobuf.ByteString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashedStringKvFactory implements KvDatabaseFactory {
  private static final Logger LOG =
      LoggerFactory.getLogger(HashedStringKvFactory.class);

  KvDatabaseFactory dbFactory= null;

  public HashedStringKvFactory(KvDatabaseFactory dbFactory) {
    this.dbFactory = dbFactory;

  }

  @Override
  public KvTable<String> create() {
    // The inner table is keyed by ByteString because the wrapper stores 8-byte hashes, sometimes
    // followed by a collision number, rather than the strings themselves.
    KvTable<ByteString> dbKv = dbFactory.create();
    dbKv.setVarKeyType(ByteString.class.getName());
    return new HashedStringKvStore(dbKv);
  }

  @Override
  public <T> void createAndOpenTable(String tableName, KvTable<T> table,
                                     int keyType, boolean create)
      throws Exception {
    // Only the inner table is created and opened here; nothing on this path loads the wrapper's
    // in-memory collision counter, which HashedStringKvStore.open does.
    KvTable<ByteString> dbKv = ((HashedStringKvStore)table).getInnerTable();
    dbFactory.createAndOpenTable(tableName, dbKv, keyType, create);
  }

  @Override
  public <T> int openTableNoRetry(String tableName, KvTable<T> table,
                                     int keyType) throws Exception {
    KvTable<ByteString> dbKv = ((HashedStringKvStore)table).getInnerTable();
    return dbFactory.openTableNoRetry(tableName, dbKv, keyType);
  }

  @Override
  public KvDatabaseOp getOperator() {
    return dbFactory.getOperator();
  }

  @Override
  public <T> void createAndOpenTableBasedOnRole(String tableName,
                                                KvTable<T> table,
                                                int keyType, boolean create)
      throws Exception {
    KvTable<ByteString> dbKv = ((HashedStringKvStore) table).getInnerTable();
    dbFactory.createAndOpenTableBasedOnRole(tableName, dbKv, keyType, create);

  }
}
