/*
 * Inserts one snapshot-id mapping entry into an in-memory table keyed by unsigned integers, reads
 * it back through a scanner, and checks that the key and the decoded generation id and block count
 * match what was written.
 */
package com.galvitor.kvstore;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.proto.SnapshotDB;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryKvTableTest {
    Logger logger = LoggerFactory.getLogger(InMemoryKvTableTest.class);

    @Test
    /* Some simple tests of basic functionality */
    public void test() throws Exception {

        int SNAPCID_BLOCK_COUNT = 100;
        int GENERATION_ID = 1;

        /* Create a KvDatabase object */
        KvDatabaseFactory kvDatabaseFactory = new InMemoryKvDatabase();

        /* Create a table in the database and get the table object */
        KvTable<Integer> snapcidsKvTable = kvDatabaseFactory.create();
        // The table is created with unsigned-integer keys, so the scanned key decodes back to an
        // Integer.
        kvDatabaseFactory.createAndOpenTable("snapcids", snapcidsKvTable, Common.FSKeyType.UintKey.getNumber(), false);

        /* Write and read data to the snapshotDB snapcids table */

        KvDatabaseOp operation = kvDatabaseFactory.getOperator();

        // The key value is arbitrary; the test only checks that the same number comes back from
        // the scan.
        int startSnapcid = 258000001;
        SnapshotDB.SnapIdToSnapcidMapEntry snapIdToSnapcidEntry = SnapshotDB.SnapIdToSnapcidMapEntry.newBuilder()
                .setGenerationId(GENERATION_ID)
                .setBlockCount(SNAPCID_BLOCK_COUNT)
                .build();

        operation.insert(snapcidsKvTable, startSnapcid, snapIdToSnapcidEntry, false);

        /* Scan the table */

        KvTableScanner scanner = snapcidsKvTable.getScanner(false);
        // If no scanner is available, the test logs and returns, so it ends without any
        // assertions.
        if (scanner == null) {
            logger.warn("unable to obtain scanner for snapcids table");
            return;
        }

        // Only the first scanned entry is read, and it is expected to be the one just inserted.
        Fileserver.KvMsg kvEntry = scanner.next();

        Fileserver.KvStoreKey kvStoreKey = kvEntry.getKey();
        // getKeyFromKvStoreKey result is cast to Integer and unboxed for the comparison.
        int readStartSnapcid = (Integer) snapcidsKvTable.getKeyFromKvStoreKey(kvStoreKey);
        Assert.assertEquals(startSnapcid, readStartSnapcid);

        ByteString value = kvEntry.getValue();
        try {
            // If parsing fails, the test fails rather than checking the locally built entry.
            snapIdToSnapcidEntry = SnapshotDB.SnapIdToSnapcidMapEntry.parseFrom(value);
        } catch (InvalidProtocolBufferException e) {
            logger.warn("Unable to parse value from snapcids table");
            Assert.fail("Unable to parse value from snapcids table");
        }
        // The expected values 1 and 100 are GENERATION_ID and SNAPCID_BLOCK_COUNT as set when the
        // entry was built.
        Assert.assertEquals(snapIdToSnapcidEntry.getGenerationId(), 1L);
        Assert.assertEquals(snapIdToSnapcidEntry.getBlockCount(), 100L);
    }
}
