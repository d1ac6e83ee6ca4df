/*
 * Tests KvStore reads over a StandInServer with UintKey, LongKey and VarKey stores. It covers open
 * result codes, exact and near lookups, min and max keys and counts, and the version rising once
 * per applied batch. It also checks the errors thrown on a removed store and scanners over ranges
 * and over text keys. Values are HashedStringValue messages whose int id equals the key, written
 * through Operation batches, so any value read back names the key it was stored under.
 */
package com.galvitor.kvstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Fileserver;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class KvStoreTest {
    @Rule
    public StandInServer fs = new StandInServer("/kvstore", "/kvstore/ids=UintKey",
            "/kvstore/times=LongKey", "/kvstore/names=VarKey");

    /**
     * val and num are also imported by the writer and operation tests as the shared way to write
     * and read a numbered value.
     */
    static MessageLite val(int n) {
        return CLDBProto.HashedStringValue.newBuilder().setInt32Id(n).build();
    }

    static int num(byte[] value) throws Exception {
        return CLDBProto.HashedStringValue.parseFrom(value).getInt32Id();
    }

    /**
     * Writes each key in one batch with a value numbered after the key; the int cast keeps only
     * the low 32 bits of the key.
     */
    private KvStore<Long> times(long... keys) {
        KvStore<Long> kv = fs.open("/kvstore/times");
        Operation op = new Operation(fs.client, StandInServer.CREDS);
        for (long key : keys) {
            op.insert(kv, key, val((int) key), false);
        }
        assertEquals(0, op.apply());
        return kv;
    }

    private static List<Integer> intKeys(KvTableScanner scanner) {
        List<Integer> keys = new ArrayList<>();
        // Drains the scanner until next returns null, keeping each key's int form.
        for (Fileserver.KvMsg msg; (msg = scanner.next()) != null; ) {
            keys.add(msg.getKey().getIntKey());
        }
        return keys;
    }

    private static List<Integer> steps(int from, int to) {
        List<Integer> keys = new ArrayList<>();
        // Every third int from 'from' up to 'to', so steps(3, 33) gives 3, 6, ..., 33, which is 11
        // keys.
        for (int key = from; key <= to; key += 3) {
            keys.add(key);
        }
        return keys;
    }

    @Test
    public void openReturnsErrnoCodes() {
        KvStore<Long> kv = new KvStore<>(fs.client, StandInServer.CREDS);
        // A relative path and a directory both give 22 and a missing store gives 2; a failed open
        // leaves no fid behind.
        assertEquals(22, kv.open("kvstore/times"));
        assertNull(kv.getFid());
        assertEquals(2, kv.open("/kvstore/none"));
        assertEquals(22, kv.open("/kvstore"));
        assertEquals(0, kv.open("/kvstore/times"));
        // The table name is the last part of the path.
        assertEquals("times", kv.getTableName());
    }

    @Test
    public void lookupsNeighboursAndBounds() throws Exception {
        KvStore<Long> kv = times(10, 20, 30);
        assertEquals(20, num(kv.lookup(20L)));
        assertEquals(30, num(kv.lookup(30L, true)));
        assertNull(kv.lookup(15L));
        assertTrue(kv.exists(10L));
        assertFalse(kv.exists(15L));

        // lookupNear(15) gives 10 and 20. getLeftNearValue(20) returns 20's own entry, so an exact
        // hit counts as the left side, while getRightNearValue(20) moves on to 30. Past either
        // end, both return null.
        Fileserver.KvstoreLookupNearResponse near = kv.lookupNear(15L);
        assertEquals(10, near.getLeftKV().getKey().getLongKey());
        assertEquals(20, near.getRightKV().getKey().getLongKey());
        assertEquals(20, num(kv.getLeftNearValue(20L).getValue().toByteArray()));
        assertEquals(30, kv.getRightNearValue(20L).getKey().getLongKey());
        assertNull(kv.getLeftNearValue(5L));
        assertNull(kv.getRightNearValue(30L));

        assertEquals(10, kv.getMinKey().getLongKey());
        assertEquals(Long.valueOf(30), kv.getKeyFromKvStoreKey(kv.getMaxKey()));
        assertEquals(3, kv.getKeyCnt());
        assertEquals(kv.getKvVersion(), kv.getNBlocks());

        KvStore<String> empty = fs.open("/kvstore/names");
        // An empty store gives null for both bounds rather than throwing.
        assertNull(empty.getMinKey());
        assertNull(empty.getMaxKey());
        assertEquals(0, empty.getKeyCnt());
    }

    @Test
    public void versionRisesWithAnAppliedBatch() {
        KvStore<Long> kv = fs.open("/kvstore/times");
        long before = kv.getKvVersion();
        times(1, 2);
        // Two inserts in one batch raise the version by exactly 1.
        assertEquals(before + 1, kv.getKvVersion());
    }

    @Test
    public void removedStoreIsStale() {
        // After removal, lookups, near lookups and scans throw the stale subtype, while getMinKey
        // throws a plain KvStoreException. exists and getKvVersion are only required to throw some
        // KvStoreException.
        KvStore<Long> kv = times(1);
        assertEquals(0, new KvStoreAdmin(fs.client).remove("/kvstore/times"));
        assertThrows(KvStoreStaleException.class, () -> kv.lookup(1L));
        assertThrows(KvStoreStaleException.class, () -> kv.lookupNear(1L));
        assertThrows(KvStoreStaleException.class, () -> kv.getScanner(true).next());
        assertFalse(assertThrows(KvStoreException.class, kv::getMinKey) instanceof KvStoreStaleException);
        assertThrows(KvStoreException.class, () -> kv.exists(1L));
        assertThrows(KvStoreException.class, kv::getKvVersion);
    }

    @Test
    public void scansFollowTheCookieAcrossReplies() throws Exception {
        KvStore<Integer> ids = fs.open("/kvstore/ids");
        Operation op = new Operation(fs.client, StandInServer.CREDS);
        for (int key : steps(3, 33)) {
            op.insert(ids, key, val(key));
        }
        assertEquals(0, op.apply());

        assertEquals(steps(3, 33), intKeys(ids.getScanner(true)));
        // Bounds are inclusive and need not be keys: 5..31 yields 6 through 30, a single-key range
        // 9..9 yields 9, a start of 12 runs to the end, and 100..200 holds nothing.
        assertEquals(steps(6, 30), intKeys(ids.getScanner(5, 31, true)));
        assertEquals(steps(12, 33), intKeys(ids.getScanner(12, true)));
        assertEquals(steps(9, 9), intKeys(ids.getScanner(ids.parseKvStoreKey("9"), ids.parseKvStoreKey("9"), true)));
        assertNull(ids.getScanner(100, 200, true).next());
        // With false passed, the first entry's value is read and decodes to 27.
        Scanner withValues = ids.getScanner(27, 40, false);
        assertEquals(27, num(withValues.next().getValue().toByteArray()));

        KvStore<String> names = fs.open("/kvstore/names");
        // Keys come back in the order of their UTF-8 bytes: upper-case 'Zed' comes before lower
        // case, and the two-byte start of 'äiti' sorts after 'zoe'.
        List<String> nameKeys = Arrays.asList("Zed", "alice", "zoe", "\u00e4iti");
        Operation byName = new Operation(fs.client, StandInServer.CREDS);
        for (String key : nameKeys) {
            byName.insert(names, key, val(1));
        }
        assertEquals(0, byName.apply());
        Scanner wholeTable = names.getScanner(true);
        List<String> scanned = new ArrayList<>();
        for (Fileserver.KvMsg msg; (msg = wholeTable.next()) != null; ) {
            scanned.add(msg.getKey().getVarKey().toStringUtf8());
        }
        assertEquals(nameKeys, scanned);
        // A String start key is refused for this store. After the var key type is switched to
        // ByteString, both the whole-table scan and parsing a key from text are refused.
        assertThrows(KvStoreException.class, () -> names.getScanner("a", true));
        names.setVarKeyType(ByteString.class.getName());
        assertThrows(KvStoreException.class, () -> names.getScanner(true));
        assertThrows(KvStoreException.class, () -> names.parseKvStoreKey("a"));
    }
}
