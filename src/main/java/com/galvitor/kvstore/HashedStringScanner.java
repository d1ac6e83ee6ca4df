/*
 * Wraps a scanner over the inner ByteString table of a HashedStringKvStore and turns each hashed
 * entry back into its original string key. The collision counter entry is skipped. The original
 * key is moved out of the stored value into the returned VarKey, and the value is returned with
 * that field cleared.
 */
package com.galvitor.kvstore;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashedStringScanner implements KvTableScanner {
  private static final Logger LOG =
      LoggerFactory.getLogger(HashedStringScanner.class);

  KvTable<ByteString> kvTable;
  KvTableScanner scanner;

  public HashedStringScanner(KvTable<ByteString> kvTable,
                             KvTableScanner scanner) {
    this.scanner = scanner;
    this.kvTable = kvTable;
  }

  public Fileserver.KvMsg next() {
    Fileserver.KvMsg msg = scanner.next();
    if (msg == null) {
      return null;
    }

    // Handle the maxCollision key here.
    if (Arrays.equals(msg.getKey().getVarKey().toByteArray(),
        HashedStringKvStore.MaxCollisionNrKey)) {
      LOG.info("Ignoring collision count key in hashedScanner");
      return next();
    }

    // translate value and key
    try {
      CLDBProto.HashedStringValue val = CLDBProto.HashedStringValue.parseFrom
          (msg.getValue());
      Fileserver.KvStoreKey key = Fileserver.KvStoreKey.newBuilder().
          setType(Common.FSKeyType.VarKey).
          setVarKey(ByteString.copyFromUtf8(val.getOriginalKey())).build();

      // The original key now lives in the returned key, so it is cleared from the value, leaving
      // the other fields such as the id.
      CLDBProto.HashedStringValue returnVal = CLDBProto.HashedStringValue.newBuilder(val)
          .clearOriginalKey().build();
      return Fileserver.KvMsg.newBuilder(msg).clearKey().setKey(key)
          .setValue(returnVal.toByteString()).build();
    } catch (InvalidProtocolBufferException e) {
     LOG.error("InvalidProtocolBufferException:" +
          "Error while parsing value for hashed key:{} for table:{}",
          msg.getKey(), kvTable.getTableName());
     // A value that fails to parse ends the scan, because callers see null just as they do when no
     // entries remain.
     return null;
    }
  }

  public void close() {
   scanner.close();
  }
}
