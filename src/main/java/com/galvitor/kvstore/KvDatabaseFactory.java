package com.galvitor.kvstore;

/**
 * Interface you need to implement to provide KV store database operator.
 *
 */
public interface KvDatabaseFactory {
  
  /**
   * This will get a new object of type KvTable that can be used as a handle
   * for doing various operation
   *
   * @return  Kv table reference on successfull , null on an error
   * 
   * @see  KvTable
   */
  public <T> KvTable<T> create();

  /** 
   * This call needs to be called (only once per client) before one can proceed 
   * to use any data operation on Kv store table. This will create new Kv store
   * table if it doesn't exist already.
   *
   * @param path  
   *   . MapR FS file path on which this table will exist
   * @param T  
   *   . Generic type of the table 
   * @param forceCreate  
   *   . if this flag is true table will be forcefully created and 
   *     any old instance will be deleted if existed previously
   * 
   * @see  KvTable#close()
   */
  public <T> void createAndOpenTable(String path, KvTable<T> table, int keyType, boolean forceCreate)
      throws Exception;

  /**
   * Same as createAndOpenTable but does not retry on errors. This needs to be used with
   * other methods which need to implement a different startup failure strategy
   * @param path
   *   . MapR FS file path on which this table will exist
   * @param table
   *   . table handle to open
   */
  public <T> int openTableNoRetry(String path, KvTable<T> table, int keyType)
      throws Exception;

  /**
   * This call needs to be called (only once per client) before one can proceed
   * to use any data operation on Kv store table. This will create new Kv store
   * table if it doesn't exist already.
   *
   * @param path
   *   . MapR FS file path on which this table will exist
   * @param T
   *   . Generic type of the table
   * @param forceCreate
   *   . if this flag is true table will be forcefully created and
   *     any old instance will be deleted if existed previously
   *
   * @see  KvTable#close()
   */
  public <T> void createAndOpenTableBasedOnRole(String path, KvTable<T> table, int keyType,
                                                boolean forceCreate)
      throws Exception;

  /**
   * Return the KvDatabaseOp instance that can be used for writing
   * to initiating writing capability of Kv store
   */
  public KvDatabaseOp getOperator();
}
