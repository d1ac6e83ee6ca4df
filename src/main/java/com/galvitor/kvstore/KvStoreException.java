/*
 * Unchecked exception for key-value store failures, carrying a message and an optional cause.
 */
package com.galvitor.kvstore;

public class KvStoreException extends RuntimeException {

    private static final long serialVersionUID = 8797387642664243675L;

    public KvStoreException(String msg) {
        super(msg);
    }

    public KvStoreException(String msg, Throwable e) {
        super(msg, e);
    }

}
