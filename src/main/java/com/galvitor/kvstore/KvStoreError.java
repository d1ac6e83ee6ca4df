package com.galvitor.kvstore;

/**
 * These follow the Linux errno numbering.
 */
public interface KvStoreError {

    static final int ENOENT = 2; /* No such file or directory */

    static final int EINVAL = 22; /* Invalid argument */
    static final int ENODATA = 61; /* No data available */
    static final int ENODEV = 19; /* No such device */
    static final int ESTALE = 116; /* Stale file handle */
    static final int ENOSPC = 28; /* No space left on device */
    static final int EDQUOT = 122; /* Quota exceeded */
}
