/*
 * Tests Operation batches against a StandInServer. It covers key inserts and deletes over every
 * key type applied as one step, a failed key check that rejects the whole batch, and the limit of
 * 32 operations. It also covers container, stale container, bulk and snapshot requests. Queue
 * methods return 0, or an error code at once for a call they refuse, and apply returns one status
 * for the whole batch.
 */
package com.galvitor.kvstore;

import static com.galvitor.kvstore.KvStoreTest.num;
import static com.galvitor.kvstore.KvStoreTest.val;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class OperationTest {
    @Rule
    public StandInServer fs = new StandInServer("/kvstore", "/kvstore/ids=UintKey",
            "/kvstore/times=LongKey", "/kvstore/names=VarKey");

    private static final Common.Server SERVER = Common.Server.newBuilder()
            .addIps(Common.IPAddress.newBuilder().setHost(127 << 24 | 1).setPort(5660)).build();
    private static final Common.ContainerReplType REPL = Common.ContainerReplType.Cascade;
    private static final Common.FSVolumeProperties PROPS = Common.FSVolumeProperties.getDefaultInstance();

    private Operation op() {
        return new Operation(fs.client, StandInServer.CREDS);
    }

    /**
     * Queues a container create with the fixed arguments used throughout; only the container id
     * varies.
     */
    private int createContainer(Operation op, int cid) {
        return op.createContainer(cid, 5, Arrays.asList(SERVER), false, false, false, REPL, null,
                PROPS, 1L, 0, false);
    }

    @Test
    public void batchOverEveryKeyTypeIsAppliedOnce() throws Exception {
        KvStore<Integer> ids = fs.open("/kvstore/ids");
        KvStore<Long> times = fs.open("/kvstore/times");
        KvStore<String> names = fs.open("/kvstore/names");
        // A second handle on the same VarKey store, reading its keys as ByteString, so keys of
        // both forms land in one table.
        KvStore<ByteString> bytes = fs.open("/kvstore/names");
        bytes.setVarKeyType(ByteString.class.getName());

        Operation op = op();
        op.insert(ids, 1, val(1), false);
        op.insert(ids, 2, val(2));
        op.insert(times, 3L, val(3), false);
        op.insert(times, 4L, val(4), false);
        op.insert(names, "a", val(5));
        op.insert(names, "b", val(6), true);
        op.insert(names, "c", "text");
        op.insert(bytes, ByteString.copyFromUtf8("d"), val(7));
        // Keys may also be passed already built; with getKey(bytes, 1) the stored key is 'e', as
        // the lookup of 'e' below shows.
        op.insert(ids, ids.parseKvStoreKey("5"), val(8).toByteString());
        op.insert(names, KvDatabaseOp.getKey("e-and-more".getBytes("UTF-8"), 1), val(9).toByteString());
        // Deletes later in the batch cancel inserts made earlier in it, so 2, 4, 'a' and 'd' end
        // up absent. Deleting 6, which was never inserted, is accepted.
        op.delete(ids, 2);
        op.delete(times, 4L);
        op.delete(names, "a");
        op.delete(bytes, ByteString.copyFromUtf8("d"));
        op.delete(ids, ids.parseKvStoreKey("6"));
        op.setSkipLogFlush(true);
        // Ten inserts and five deletes make 15; setSkipLogFlush does not count as an operation.
        assertEquals(15, op.getOpCount());
        long version = ids.getKvVersion();
        assertEquals(0, op.apply());

        // ids's version rises by exactly one, even though the batch touched three stores.
        assertEquals(version + 1, ids.getKvVersion());
        assertEquals(1, num(ids.lookup(1)));
        assertNull(ids.lookup(2));
        assertEquals(8, num(ids.lookup(5)));
        assertEquals(3, num(times.lookup(3L)));
        assertFalse(times.exists(4L));
        assertNull(names.lookup("a"));
        assertEquals(6, num(names.lookup("b")));
        // A String value is stored as its UTF-8 bytes.
        assertEquals("text", new String(names.lookup("c"), "UTF-8"));
        assertFalse(bytes.exists(ByteString.copyFromUtf8("d")));
        assertEquals(9, num(names.lookup("e")));
    }

    @Test
    public void verifyKeyFailsTheWholeBatch() throws Exception {
        KvStore<Long> times = fs.open("/kvstore/times");
        Operation first = op();
        first.insert(times, 1L, val(1), false);
        assertEquals(0, first.apply());

        // The fourth operation, at index 3, re-inserts 2 with the check flag set. It fails with 17
        // because the same batch already inserted 2. A single reply reports this, and nothing in
        // the batch takes effect, so key 1 is still the only key.
        Operation op = op();
        op.insert(times, 2L, val(2), false);
        op.delete(times, 1L);
        op.insert(times, 3L, val(3), true);
        op.insert(times, 2L, val(4), true);
        List<Fileserver.KvStoreMultiopResponse> replies = new ArrayList<>();
        assertEquals(17, op.apply(replies));
        assertEquals(1, replies.size());
        assertEquals(17, replies.get(0).getStatus());
        assertEquals(3, replies.get(0).getOpFailed());
        assertEquals(1, times.getKeyCnt());
        assertEquals(1, num(times.lookup(1L)));

        // A key of another type than the store's is refused as EINVAL, which apply throws.
        Operation wrongType = op();
        wrongType.insert(times, fs.<Integer>open("/kvstore/ids").parseKvStoreKey("1"), ByteString.EMPTY);
        assertThrows(KvStoreException.class, wrongType::apply);
    }

    @Test
    public void moreThan32OperationsAreNotSent() throws Exception {
        KvStore<Integer> ids = fs.open("/kvstore/ids");
        Operation op = op();
        // 32 operations are still allowed, as mustApply shows. The 33rd makes mustApply false, and
        // apply then returns 95 without writing anything, which leaves the count at 0.
        for (int key = 1; key <= 32; key++) {
            op.insert(ids, key, val(key));
        }
        assertTrue(op.mustApply());
        op.insert(ids, 33, val(33));
        assertFalse(op.mustApply());
        assertEquals(95, op.apply());
        assertEquals(0, ids.getKeyCnt());

        // A refused batch of hashed keys still gives up the table's update lock.
        HashedStringKvStore hashed = new HashedStringKvStore(new KvStore<ByteString>(fs.client, StandInServer.CREDS));
        hashed.setVarKeyType(ByteString.class.getName());
        assertEquals(0, hashed.open("/kvstore/names"));
        Operation refused = op();
        for (int key = 1; key <= 33; key++) {
            refused.hashedKeyInsert(hashed, "key" + key, key);
        }
        assertEquals(95, refused.apply());
        // The later insert runs on a daemon thread joined for at most 10 seconds, so a lock still
        // held would make the test fail on the exists check instead of hanging.
        Thread other = new Thread(() -> {
            Operation later = op();
            later.hashedKeyInsert(hashed, "later", 1);
            later.apply();
        });
        other.setDaemon(true);
        other.start();
        other.join(10000);
        assertTrue(hashed.exists("later"));
    }

    @Test
    public void containerBatches() {
        Operation create = op();
        // Only the first queued call succeeds: a further create and a remove in the same batch
        // both return 22 at once, and apply then succeeds.
        assertEquals(0, createContainer(create, 2049));
        assertEquals(22, createContainer(create, 2050));
        assertEquals(22, create.removeContainer(2049, 1));
        assertEquals(0, create.apply());
        Operation again = op();
        createContainer(again, 2049);
        // 2049 was created by the batch above, so creating it again fails at apply with 17.
        assertEquals(17, again.apply());

        Operation bulk = op();
        // The server lists must match the ids one for one: one list for two ids gives 22, while
        // two lists are accepted. A stale create queued after the bulk create is refused with 22,
        // yet the batch still applies.
        assertEquals(22, bulk.bulkCreateContainer(new int[] {2051, 2052}, 5,
                Arrays.asList(Arrays.asList(SERVER)), false, false, REPL, PROPS, new long[] {1, 1}, 0, false));
        assertEquals(0, bulk.bulkCreateContainer(new int[] {2051, 2052}, 5,
                Arrays.asList(Arrays.asList(SERVER), Arrays.asList(SERVER)), false, false, REPL, PROPS,
                new long[] {1, 1}, 0, false));
        assertEquals(22, bulk.createStaleContainer(2053, 5, Arrays.asList(SERVER), false, false, REPL,
                PROPS, 1L, 0, false));
        assertEquals(0, bulk.apply());

        Operation stale = op();
        // Alone in its own batch, the stale create of 2053 is accepted.
        assertEquals(0, stale.createStaleContainer(2053, 5, Arrays.asList(SERVER), false, false, REPL,
                PROPS, 1L, 0, false));
        assertEquals(0, stale.apply());

        // Deletes may share a batch; the whole batch fails on an unknown or protected container.
        fs.client.setNoDelete(2053, true);
        Operation remove = op();
        assertEquals(0, remove.removeContainer(2051, 1));
        assertEquals(0, remove.removeContainer(2053, 1));
        assertEquals(22, createContainer(remove, 2054));
        // 2053 is marked no-delete, so apply fails with 1. A create queued after removes is
        // refused with 22. 2051 is kept as well, since removeAll below still removes it with 0,
        // while an already removed container gives 2.
        assertEquals(1, remove.apply());
        fs.client.setNoDelete(2053, false);
        Operation removeAll = op();
        for (int cid : new int[] {2049, 2051, 2052, 2053}) {
            removeAll.removeContainer(cid, 1);
        }
        assertEquals(0, removeAll.apply());
        Operation removeAgain = op();
        removeAgain.removeContainer(2049, 1);
        assertEquals(2, removeAgain.apply());
    }

    @Test
    public void snapshotBatches() {
        Operation create = op();
        // 3001 and 3002 are made first, through a single and a bulk create, because the snapshot
        // calls below refer to them.
        createContainer(create, 3001);
        create.apply();
        Operation bulk = op();
        bulk.bulkCreateContainer(new int[] {3002}, 5, Collections.singletonList(Arrays.asList(SERVER)),
                false, false, REPL, PROPS, new long[] {1}, 0, false);
        bulk.apply();

        Operation snap = op();
        // A snapshot container is refused with 22 until the batch holds a root for it. The root
        // itself is accepted only once. Later containers must repeat the root's second and fourth
        // arguments (5 and 9) and name a server, and a volume delete may not join this batch.
        assertEquals(22, snap.createSnapshotContainer(3002, 5, 4002, 9, SERVER));
        assertEquals(0, snap.createSnapshotRootContainer(3001, 5, 4001, 9, SERVER, "snap9"));
        assertEquals(22, snap.createSnapshotRootContainer(3001, 5, 4001, 9, SERVER, "snap9"));
        assertEquals(22, snap.createSnapshotContainer(3002, 6, 4002, 9, SERVER));
        assertEquals(22, snap.createSnapshotContainer(3002, 5, 4002, 8, SERVER));
        assertEquals(22, snap.createSnapshotContainer(3002, 5, 4002, 9, null));
        assertEquals(22, snap.deleteSnapshotVolume(3001, 5, 4001, 9, SERVER, "snap9"));
        assertEquals(0, snap.createSnapshotContainer(3002, 5, 4002, 9, SERVER));
        assertEquals(0, snap.apply());

        Operation missing = op();
        // The root names the existing 3001, but the container names 3003, which was never created,
        // so apply fails with 2.
        missing.createSnapshotRootContainer(3001, 5, 4001, 10, SERVER, "snap10");
        missing.createSnapshotContainer(3003, 5, 4003, 10, SERVER);
        assertEquals(2, missing.apply());

        // A snapshot volume delete on its own applies with 0; repeating it gives 2, since snap9
        // was already deleted.
        Operation delete = op();
        assertEquals(0, delete.deleteSnapshotVolume(3001, 5, 4001, 9, SERVER, "snap9"));
        assertEquals(0, delete.apply());
        Operation deleteAgain = op();
        deleteAgain.deleteSnapshotVolume(3001, 5, 4001, 9, SERVER, "snap9");
        assertEquals(2, deleteAgain.apply());
    }
}
