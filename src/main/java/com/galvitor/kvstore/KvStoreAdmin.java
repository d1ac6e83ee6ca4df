/*
 * Forwards store create, directory-creation, remove and rename calls to a key-value client and
 * returns its integer status; both create calls return 1 without calling the client when the name
 * does not start with "/", and the owner arguments are not used.
 */
package com.galvitor.kvstore;

public class KvStoreAdmin {
    private KvClientInterface kvClnt;

    public KvStoreAdmin(KvClientInterface clnt) {
        kvClnt = clnt;
    }

    public int create(String kvStoreName, String userOwner, String groupOwner,
                      int mode, int type) {
        if (!kvStoreName.startsWith("/")) {
            return 1;
        }

        return kvClnt.create(kvStoreName, mode, type);
    }

    public int createdirs(String kvStoreName, String userOwner,
                          String groupOwner, int mode) {
        if (!kvStoreName.startsWith("/")) {
            return 1;
        }
        return kvClnt.createdirs(kvStoreName, mode);
    }


    public int remove(String kvStoreName) {
        return kvClnt.remove(kvStoreName);
    }

    public int rename(String oldKvStoreName, String newKvStoreName) {
        return kvClnt.rename(oldKvStoreName, newKvStoreName);
    }


}
