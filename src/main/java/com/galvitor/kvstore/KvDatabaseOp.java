package com.galvitor.kvstore;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;

/**
 * Insert and delete calls only add operations to a batch, and nothing is committed until apply()
 * is called. Every mutating method reports failure through a non-zero int rather than an
 * exception, so callers must check the result. Each overload's key type has to match the type
 * parameter of the table it is given.
 */
public interface KvDatabaseOp {
  /**
   * This will add a put operation in tthis batch for a (key,value) tuple 
   * (overwrite semantics)
   *
   * @param key  
   *   . Integer hashed key that uniquely identifies the entity
   * @param value  
   *   . protocol buffer object that needs to inserted for this key 
   *     a non null value is a required input parameter 
   * 
   * @return   0 on successful addition, or non zero on error
   */
  public int insert(KvTable<Integer> table, Integer key, MessageLite value, 
                     boolean checkExistence);

  /**
   * This will add a put operation in tthis batch for a (key,value) tuple 
   * (overwrite semantics)
   *
   * @param key  
   *   . Long key that uniquely identifies the entity
   * @param value  
   *   . protocol buffer object that needs to inserted for this key 
   *     a non null value is a required input parameter 
   * 
   * @return   0 on successful addition, or non zero on error
   */
  public int insert(KvTable<Long> table, Long key, MessageLite value,
                     boolean checkExistence);
  
  /**
   * This will add a put operation in tthis batch for a (key,value) tuple 
   * (overwrite semantics)
   *
   * @param key  
   *   . String key that uniquely identifies the entity
   * @param value  
   *   . protocol buffer object that needs to inserted for this key 
   *     a non null value is a required input parameter 
   * 
   * @return   0 on successful addition, or non zero on error
   */
  public int insert(KvTable<String> table, String key, MessageLite value);

  /**
   * This will add a put operation in this batch for a (key,value) tuple
   * (overwrite semantics)
   *
   * @param key
   *   . String key that uniquely identifies the entity
   * @param value
   *   . protocol buffer object that needs to inserted for this key
   *     a non null value is a required input parameter
   *
   * @return   0 on successful addition, or non zero on error
   */
  public int insert(KvTable<String> table, String key, MessageLite value, boolean checkExistence);

  /**
   * Inserts a (key, value) string tuple into kvstore
   */
  public int insert(KvTable<String> table, String key, String value);
  
  /**
   * This will add a put operation in tthis batch for a (key,value) tuple 
   * (overwrite semantics)
   *
   * @param key  
   *   . byte buffer of key that uniquely identifies the entity
   * @param value  
   *   . protocol buffer object that needs to inserted for this key 
   *     a non null value is a required input parameter 
   * 
   * @return   0 on successful addition, or non zero on error
   */
  public int insert(KvTable<ByteString> table, ByteString key, 
                     MessageLite value);

  /**
   * This will add a put operation in tthis batch for a (key,value) tuple 
   * (overwrite semantics)
   *
   * @param key  
   *   . <T> key type of the table
   * @param value  
   *   . byte ByteString that needs to inserted for this key 
   *     a non null value is a required input parameter 
   * 
   * @return   0 on successful addition, or non zero on error
   */
  public int insert(KvTable<?> table,
                     Fileserver.KvStoreKey key, ByteString value);

  /**
   * This will add a delete operation in this batch for a given key
   * 
   * @param key  
   *   . Integer hashed key that uniquely identifies the entity
   * 
   * @return   0 on successful addition, or non zero on error
   */
  public int delete(KvTable<Integer> table, Integer key);

  /**
   * This will add a delete operation in this batch for a given key
   * 
   * @param key  
   *   . Long key that uniquely identifies the entity
   * 
   * @return   0 on successful addition, or non zero on error
   */
  public int delete(KvTable<Long> table, Long key);
  /**
   * This will add a delete operation in this batch for a given key
   * 
   * @param key  
   *   . String key that uniquely identifies the entity
   * 
   * @return   0 on successful addition, or non zero on error
   */
  public int delete(KvTable<String> table, String key);

  /**
   * This will add a delete operation in this batch for a given key
   * 
   * @param key  
   *   . byte buffer of key that uniquely identifies the entity
   * 
   * @return   0 on successful addition, or non zero on error
   */
  public int delete(KvTable<ByteString> table, ByteString key);

  /**
   * This will add a delete operation in this batch for a given key
   * 
   * @param key  
   *   . <T> key type of the table
   * 
   * @return   0 on successful addition, or non zero on error
   */  
  public int delete(KvTable<?> table, Fileserver.KvStoreKey key);

  /**
   *  This must be called to commit all the mutations done as part of this 
   *  batch operation
   *
   * @return   0 on successful addition, or non zero on error
   */
  public int apply();

  /**
   * Sets whether the log flush is skipped for this operation
   */
  public void setSkipLogFlush(boolean skip);


  /**
   * Adds an insert of a hashed string key with an int value to this batch.
   */
  public int hashedKeyInsert(KvTable<String> table, String key, int value,
                             boolean skipCollisionCountUpdate, boolean verifyKey);

  /**
  * @param key    Key to be inserted
  * @param value  Value corresponding to the key
  */
  public int hashedKeyInsert(KvTable<String> table, String key, int value);

  public int hashedKeyInsertCollisionCount(KvTable<String> table);

  /**
   * Adds a delete of a hashed string key to this batch.
   */
  public int hashedKeyDelete(KvTable<String> table, String key);

  /**
   * Builds a variable-length key from the first keyLength bytes of keyBytes.
   */
  public static Fileserver.KvStoreKey getKey(byte[] keyBytes, int keyLength) {
    // The range is copied out of keyBytes, so the caller may reuse or overwrite that buffer once
    // this returns. Only the first keyLength bytes form the key: a 16-byte buffer with keyLength 5
    // yields a 5-byte key, and bytes 5 to 15 are ignored. A keyLength of 0 yields an empty key. A
    // negative keyLength, or one larger than keyBytes.length, throws instead of returning a key.
    ByteString keyB = ByteString.copyFrom(keyBytes, 0, keyLength);
    // The VarKey type tag is set together with the varKey field so the two agree. Keys built here
    // can then go to the insert and delete overloads that take a KvStoreKey.
    Fileserver.KvStoreKey theKey = Fileserver.KvStoreKey.newBuilder().setType(Common.FSKeyType.VarKey)
          .setVarKey(keyB).build();
    return theKey;
  }

  /**
   * This has no public keyword, but interface methods are public anyway, so implementations must
   * declare it public.
   */
  void cleanUpForHashedStringTables();
}
