/*
 * Subtype of the unchecked KvStoreException, so any catch of the base type also catches it.
 */
package com.galvitor.kvstore;

public class KvStoreStaleException extends KvStoreException {

    private static final long serialVersionUID = 8797382342834243675L;

    public KvStoreStaleException(String msg) {
        super(msg);
    }

    public KvStoreStaleException(String msg, Throwable e) {
        super(msg, e);
    }

}
