/*
 * Scanner over table entries: next yields one message per call.
 */
package com.galvitor.kvstore;

import com.galvitor.fs.proto.Fileserver;

public interface KvTableScanner {
    public Fileserver.KvMsg next();

    public void close();
};
