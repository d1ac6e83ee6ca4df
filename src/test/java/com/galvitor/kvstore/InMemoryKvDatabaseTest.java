/*
 * Tests the in-memory tables. The first part checks that table registration goes through a static
 * map in which the first table under a name wins. The second part checks near lookups and min and
 * max keys, both on an int-keyed table and on a ByteString-keyed table ordered as unsigned bytes.
 */
package com.galvitor.kvstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.google.protobuf.ByteString;

import java.util.Arrays;

import org.junit.Test;

public class InMemoryKvDatabaseTest {
    /**
     * The wire number of the UintKey type, because the open calls take the key type as an int.
     */
    private static final int UINT = Common.FSKeyType.UintKey.getNumber();

    /**
     * Cuts each int to its low byte, so bytes(0x80) gives the single byte 0x80 even though Java
     * bytes are signed.
     */
    private static ByteString bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return ByteString.copyFrom(b);
    }

    @Test
    public void firstRegistrationWins() {
        InMemoryKvDatabase db = new InMemoryKvDatabase();
        InMemoryKvTable<Integer> first = (InMemoryKvTable<Integer>) db.<Integer>create();
        InMemoryKvTable<Integer> second = (InMemoryKvTable<Integer>) db.<Integer>create();
        InMemoryKvTable<Integer> third = (InMemoryKvTable<Integer>) db.<Integer>create();
        // Opening a name that was never created gives 2; createAndOpenTable then registers it, and
        // opening with a null name also gives 2.
        assertEquals(2, db.openTableNoRetry("firstRegistrationWins", first, UINT));
        db.createAndOpenTable("firstRegistrationWins", first, UINT, false);
        db.createAndOpenTable("firstRegistrationWins", second, UINT, false);
        assertEquals(0, db.openTableNoRetry("firstRegistrationWins", third, UINT));
        assertEquals(2, db.openTableNoRetry(null, third, UINT));
        // The map is static and shared by every database instance; its entry stays the first
        // table, and the second create under the same name does not replace it.
        assertSame(first, InMemoryKvDatabase.tables.get("firstRegistrationWins"));

        // Every table handed in under the name is given its key type.
        for (InMemoryKvTable<Integer> table : Arrays.asList(first, second, third)) {
            table.insert(1, ByteString.EMPTY);
            // getMinKey reading back an int key shows that each table learned UintKey, including
            // third, which only went through openTableNoRetry.
            assertEquals(1, table.getMinKey().getIntKey());
        }
    }

    @Test
    public void nearLookupsAndBoundsOnBothTables() {
        InMemoryKvTable<Integer> ints = new InMemoryKvTable<>();
        ints.setType(UINT);
        ints.insert(1, bytes(1));
        ints.insert(3, bytes(3));
        // A lookup of 2, which lies between 1 and 3, gives 1 on the left and 3 on the right. An
        // exact hit on 3 comes back as the left neighbour, and because nothing lies to its right,
        // rightEod is set.
        Fileserver.KvstoreLookupNearResponse near = ints.lookupNear(2);
        assertEquals(1, near.getLeftKV().getKey().getIntKey());
        assertEquals(3, near.getRightKV().getKey().getIntKey());
        near = ints.lookupNear(3);
        assertEquals(3, near.getLeftKV().getKey().getIntKey());
        assertTrue(near.getRightEod());
        // No key lies below 0, so the left side is at end of data.
        assertTrue(ints.lookupNear(0).getLeftEod());
        assertEquals(3, ints.getMaxKey().getIntKey());

        // Unsigned byte order: 0x80 after 0x7F, and a prefix before the longer key.
        InMemoryByteStringKvTable<ByteString> table = new InMemoryByteStringKvTable<>();
        table.setType(Common.FSKeyType.VarKey.getNumber());
        table.insert(bytes(0x80), bytes(1));
        table.insert(bytes(0x7f, 0x00), bytes(2));
        table.insert(bytes(0x7f), bytes(3));
        assertEquals(bytes(0x7f), table.getMinKey().getVarKey());
        assertEquals(bytes(0x80), table.getMaxKey().getVarKey());
        // 0x7f 0x01 sorts after 0x7f 0x00 and before 0x80, so those two keys come back as its
        // neighbours.
        near = table.lookupNear(bytes(0x7f, 0x01));
        assertEquals(bytes(0x7f, 0x00), near.getLeftKV().getKey().getVarKey());
        assertEquals(bytes(0x80), near.getRightKV().getKey().getVarKey());
        assertTrue(table.lookupNear(bytes(0x90)).getRightEod());
        // The empty key equals itself and sorts before any non-empty key, even one that holds only
        // byte 0.
        assertEquals(0, new ByteStringComparator().compare(ByteString.EMPTY, ByteString.EMPTY));
        assertTrue(new ByteStringComparator().compare(ByteString.EMPTY, bytes(0)) < 0);
    }
}
