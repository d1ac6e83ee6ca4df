/*
 * Tests HashedStringKvStore, which keeps string keys under their hash in a VarKey table and stores
 * the original key inside each value. The tests run against a StandInServer rule and against an
 * in-memory database. Inserts and deletes go through Operation batches. They check lookups and
 * overwrites, the numbering of colliding keys, a stored count that carries over to a reopened
 * table, and that a scanner's raw keys map back to the original string.
 */
package com.galvitor.kvstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class HashedStringKvStoreTest {
    /**
     * JUnit builds a new rule for each test; its arguments ask for a /kvstore directory and a
     * VarKey store at /kvstore/hashed.
     */
    @Rule
    public StandInServer fs = new StandInServer("/kvstore", "/kvstore/hashed=VarKey");

    /**
     * Parses the raw value as a HashedStringValue and checks that it carries the very key it was
     * looked up by, so a lookup that landed on a colliding key's entry would fail here.
     */
    private static int value(KvTable<String> hashed, String key) throws Exception {
        CLDBProto.HashedStringValue val = CLDBProto.HashedStringValue.parseFrom(hashed.lookup(key));
        assertEquals(key, val.getOriginalKey());
        return val.getInt32Id();
    }

    private HashedStringKvStore openHashed() {
        HashedStringKvStore hashed = new HashedStringKvStore(new KvStore<ByteString>(fs.client, StandInServer.CREDS));
        // The inner store is told its var keys are ByteString, matching the raw hash bytes that
        // the collision test later reads through a plain KvStore set up the same way.
        hashed.setVarKeyType(ByteString.class.getName());
        assertEquals(0, hashed.open("/kvstore/hashed"));
        return hashed;
    }

    private int apply(KvTable<String> hashed, String key, int value) {
        Operation op = new Operation(fs.client, StandInServer.CREDS);
        assertEquals(0, op.hashedKeyInsert(hashed, key, value));
        // Returns apply's status, with 0 meaning success; the status of the queued insert itself
        // has already been checked.
        return op.apply();
    }

    @Test
    public void hashedKeysOverAServerKvstore() throws Exception {
        HashedStringKvStore hashed = openHashed();
        assertEquals(0, apply(hashed, "alpha", 1));
        assertEquals(0, apply(hashed, "beta", 2));
        assertEquals(1, value(hashed, "alpha"));
        assertTrue(hashed.exists("beta"));
        assertFalse(hashed.exists("gamma"));

        assertEquals(0, apply(hashed, "alpha", 10));
        assertEquals(10, value(hashed, "alpha"));
        Operation verify = new Operation(fs.client, StandInServer.CREDS);
        // With these two flags, inserting the already present 'alpha' is refused by
        // hashedKeyInsert itself with -1, before anything is applied.
        assertEquals(-1, verify.hashedKeyInsert(hashed, "alpha", 11, false, true));

        Operation delete = new Operation(fs.client, StandInServer.CREDS);
        assertEquals(0, delete.hashedKeyDelete(hashed, "beta"));
        // Deleting a key that was never inserted is accepted and does not stop the batch from
        // applying with 0.
        assertEquals(0, delete.hashedKeyDelete(hashed, "never-inserted"));
        assertEquals(0, delete.apply());
        assertFalse(hashed.exists("beta"));
        // Only alpha is left, so the count is 1, and no collision has been recorded in this test.
        assertEquals(1, hashed.getKeyCnt());
        assertFalse(hashed.isExistCollisionKey());
    }

    @Test
    public void collidingKeysAreNumberedAndCounted() throws Exception {
        List<String> colliding = new ArrayList<>();
        // Tries key0, key1, ... and keeps the first three keys whose SHA-256 begins with byte 0;
        // roughly one key in 256 qualifies, so the loop runs some hundreds of times.
        for (int i = 0; colliding.size() < 3; i++) {
            if (Util.getSHA256("key" + i)[0] == 0) {
                colliding.add("key" + i);
            }
        }
        HashedStringKvStore hashed = openHashed();
        // With injectFixHash on, the second of these keys is recorded as a collision, as the
        // collision count of 1 below shows.
        hashed.injectFixHash(true);
        assertEquals(0, apply(hashed, colliding.get(0), 1));
        assertEquals(0, apply(hashed, colliding.get(1), 2));
        assertEquals(1, hashed.lookupCollisionNr());
        assertEquals(1, value(hashed, colliding.get(0)));
        assertEquals(2, value(hashed, colliding.get(1)));

        // Collision number 1 follows the 8-byte hash, big-endian.
        KvStore<ByteString> inner = new KvStore<>(fs.client, StandInServer.CREDS);
        inner.setVarKeyType(ByteString.class.getName());
        inner.open("/kvstore/hashed");
        // The copy keeps only the first 8 bytes of getHash's result; bytes 8 to 14 stay zero, so
        // counter 1 sits in byte 15 alone.
        byte[] numbered = new byte[16];
        System.arraycopy(hashed.getHash(colliding.get(1)), 0, numbered, 0, 8);
        numbered[15] = 1;
        assertTrue(inner.exists(ByteString.copyFrom(numbered)));

        // A reopened table continues from the stored count.
        HashedStringKvStore reopened = openHashed();
        reopened.injectFixHash(true);
        assertEquals(0, apply(reopened, colliding.get(2), 3));
        assertEquals(2, reopened.lookupCollisionNr());
        // Three keys were inserted, yet getKeyCnt reports 4 once collisions have been recorded,
        // one more than the keys themselves.
        assertEquals(4, reopened.getKeyCnt());

        Operation delete = new Operation(fs.client, StandInServer.CREDS);
        delete.hashedKeyDelete(reopened, colliding.get(0));
        assertEquals(0, delete.apply());
        // Removing the first key of the collision chain must not lose the third key, which still
        // answers with its own value 3.
        assertNull(reopened.lookup(colliding.get(0)));
        assertEquals(3, value(reopened, colliding.get(2)));
    }

    @Test
    public void scannerKeysGiveTheOriginalString() throws Exception {
        // The factory works over an in-memory database, so this test makes no server calls.
        HashedStringKvFactory factory = new HashedStringKvFactory(new InMemoryKvDatabase(true));
        KvTable<String> hashed = factory.create();
        factory.createAndOpenTable("hashedScannerKeys", hashed, Common.FSKeyType.VarKey.getNumber(), false);
        KvDatabaseOp op = factory.getOperator();
        assertEquals(0, op.hashedKeyInsert(hashed, "p\u00e4iv\u00e4\u00e4", 1));
        op.apply();
        KvTableScanner scanner = hashed.getHashedStringScanner();
        // The scanner yields raw table keys; getKeyFromKvStoreKey must give back the non-ASCII
        // original 'päivää', which covers the UTF-8 round trip.
        assertEquals("p\u00e4iv\u00e4\u00e4", hashed.getKeyFromKvStoreKey(scanner.next().getKey()));
        assertNull(scanner.next());
    }
}
