/*
 * Declares path-based file operations (create, createdirs, lookup, remove, rename), key- and
 * file-type queries on a returned fid, plus probe and close.
 */
package com.galvitor.kvstore;

import com.galvitor.fs.proto.Common;

public interface KvClientInterface {
   public int probe();
   public void close();
   public int create(String path, int file_mode, int key_type);
   public int createdirs(String path, int file_mode);
   public Common.FidMsg lookup(String path);
   public Common.FSKeyType gettype(Common.FidMsg fid);
   public Common.FileType getfiletype(Common.FidMsg fid);
   public int remove(String path);
   public int rename(String oldPath, String newPath);
}
