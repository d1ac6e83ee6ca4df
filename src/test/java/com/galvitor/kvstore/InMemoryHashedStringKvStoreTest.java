/*
 * Runs a full create, read, update and delete cycle on randomly generated string keys against a
 * hashed-string key-value table built over an in-memory database. One table is built in init and
 * shared by every test through static fields. originalKv holds the expected contents that each
 * helper checks the store against, and cleanup empties it after each test. executeCRUD fixes the
 * order of steps: generate, insert in batches, record a collision count, scan and look up, change
 * the expected values, confirm the scan now disagrees, reinsert, rescan, then delete everything.
 * The collision count taken after the first insertion must be the same after the update round and
 * after deletion.
 */
package com.galvitor.kvstore;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests run in name order, A through F, and all share one static table, so each test starts from
 * whatever the previous test's deletion left behind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InMemoryHashedStringKvStoreTest {
    Logger logger = LoggerFactory.getLogger(InMemoryHashedStringKvStoreTest.class);

    /**
     * Number of hashed inserts or deletes queued on one operator before apply is called; for
     * example, 40 keys give applies after the 15th and 30th operations and a final apply for the
     * last 10.
     */
    private static final int MaxOpInOneTxn = 15;
    /**
     * Expected key-to-value contents that every scan, lookup and delete step is checked against.
     */
    private static HashMap<String, Integer> originalKv = null;
    private static KvDatabaseFactory inMemoryKvFactory = null;
    private static HashedStringKvFactory hashedKvFactory = null;
    private static KvTable<String> hashedKv = null;

    @BeforeClass
    public static void init() throws Exception {
        originalKv = new HashMap<>();
        inMemoryKvFactory = new InMemoryKvDatabase(true);

        // Construct hashed string KV factory which has hashed string KV table.
        hashedKvFactory = new HashedStringKvFactory(inMemoryKvFactory);
        hashedKv = hashedKvFactory.create();
        // The table is registered with variable-length keys and must be created and opened before
        // any operator or lookup touches hashedKv.
        hashedKvFactory.createAndOpenTable("hashedStringKv", hashedKv, Common.FSKeyType.VarKey.getNumber(), false);
    }

    @AfterClass
    public static void finalCleanup() {
        originalKv.clear();
    }

    @Before
    public void prepareKv() {

    }

    @After
    public void cleanup() {
        // Emptying the expected map lets the next test generate a fresh key set instead of also
        // verifying keys from the previous test.
        originalKv.clear();
    }

    @Test
    public void verifyKvOpsTestA() throws Exception {
        // The anonymous class's enclosing method yields the current test's name, which is used
        // only as a label in output and assertion messages.
        final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
        // 64K entries spread over lengths 1 to 2048 gives 65536 / 2048 = 32 keys of each length.
        int maxNrEntries = 64 * 1024;
        int maxTargetStrLen = 2048;

        executeCRUD(methodName, maxNrEntries, maxTargetStrLen);
    }

    @Test
    public void verifyKvOpsTestB() throws Exception {
        final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
        // 1024 * 1024 / 128 = 8192 keys per length, but only 94 distinct one-character keys exist,
        // so duplicates collapse in the map and fewer keys than requested are stored.
        int maxNrEntries = 1024 * 1024;
        int maxTargetStrLen = 128;

        executeCRUD(methodName, maxNrEntries, maxTargetStrLen);
    }

    // This test case make sure to inject fixed hash to have large number of collision entries.
    @Test
    public void verifyKvOpsTestC() throws Exception {
        final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
        int maxNrEntries = 512 * 1024;
        int maxTargetStrLen = 128;

        ((HashedStringKvStore) hashedKv).injectFixHash(true);
        executeCRUD(methodName, maxNrEntries, maxTargetStrLen);
        ((HashedStringKvStore) hashedKv).injectFixHash(false);
    }

    // This test case make sure to inject fixed hash to have large number of collision entries.
    @Test
    public void verifyKvOpsTestD() throws Exception {
        final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
        int maxNrEntries = 64 * 1024;
        int maxTargetStrLen = 2048;

        ((HashedStringKvStore) hashedKv).injectFixHash(true);
        executeCRUD(methodName, maxNrEntries, maxTargetStrLen);
        ((HashedStringKvStore) hashedKv).injectFixHash(false);
    }

    @Test
    public void verifyKvOpsTestE() throws Exception {
        final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
        int maxNrEntries = 64 * 1024;
        int maxTargetStrLen = 2048;

        executeCRUD(methodName, maxNrEntries, maxTargetStrLen);
    }


    @Test
    public void verifyKvOpsTestF() throws Exception {
        final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
        int maxNrEntries = 1024 * 1024;
        int maxTargetStrLen = 128;

        executeCRUD(methodName, maxNrEntries, maxTargetStrLen);
    }


    private void executeCRUD(final String testName, int maxNrEntries, int maxTargetStrLen) {

        long currentCount;
        System.out.println("\n -- Starting Test " + testName + " for nrEntries: " + maxNrEntries + " maxStrLen: "+maxTargetStrLen + "---");
        generateKeyValues(maxNrEntries, maxTargetStrLen);
        insertGeneratedKeyValues();
        // The count after the first insertion is the baseline that the update and delete stages
        // must reproduce.
        long origCount = logAndGetCollisionCount(testName);
        scanAndVerify();
        verifyLookup();

        // Update value for same key and make sure collision generation not changed.
        updateValues();
        scanVerifyFail();   // Stored values differ from the updated ones until they are inserted again.
        insertGeneratedKeyValues();
        scanAndVerify();    // Match updated values and all inserted keyValues should match from scan
        // A null context only suppresses the log line; the count is still read and checked.
        currentCount = logAndGetCollisionCount(null);
        if (origCount != currentCount) {
            Assert.assertTrue(testName+": Collision count changed after update: current: " + currentCount + " expected: " + origCount, false);
        }

        // Delete all; the collision count should stay the same
        deleteAllAndVerify();
        currentCount = logAndGetCollisionCount(testName+" Successful Finish");
        if (origCount != currentCount) {
            Assert.assertTrue(testName+": Collision count changed after delete: current: " + currentCount + " expected: " + origCount, false);
        }
        System.out.println(" --------- Finished Test " + testName + " ----------\n");
    }


    /**
     * Keys use printable ASCII from '!' to '~', so they never contain a space. Because they go
     * into a HashMap, a repeated key overwrites the earlier value, and the final map can be
     * smaller than maxNrEntries.
     */
    private static void generateKeyValues(int maxNrEntries, int maxTargetStrLen) {
        int leftLimit = 33; // '!'
        int rightLimit = 126; // '~'
        Random random = new Random();

        // When fewer entries than lengths are requested, one key is made for each length; for
        // example, 100 entries with a maximum length of 2048 still produce 2048 keys.
        int eachLenNr = ((maxNrEntries >= maxTargetStrLen) ? (maxNrEntries / maxTargetStrLen) : 1);

        for (int len = 1; len <= maxTargetStrLen; len++) {
            for (int nr=1; nr <= eachLenNr; nr++) {
                // The upper bound of Random.ints is exclusive, so rightLimit + 1 is needed for '~'
                // to be included.
                String generatedString = random.ints(leftLimit, rightLimit + 1)
                        .limit(len)
                        .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                        .toString();
                int value = random.nextInt();
                originalKv.put(generatedString, value);
            }
        }
    }

    /**
     * A new operator is taken at the start of each batch. Every hashedKeyInsert must return 0, and
     * each batch is applied once it reaches MaxOpInOneTxn operations.
     */
    private static void insertGeneratedKeyValues() {
        int numOps = 0;
        int numKeyInserted = 0;
        KvDatabaseOp op = null;
        int status = 0;

        for (Map.Entry<String, Integer> entry : originalKv.entrySet()) {
            if (numOps == 0) {
                op = hashedKvFactory.getOperator();
            }
            status = op.hashedKeyInsert(hashedKv, entry.getKey(), entry.getValue());
            if (status != 0) {
                Assert.assertTrue("insertGeneratedKeyValues: insertion failed for key: " + entry.getKey() + " value: " + entry.getValue(), status == 0);
            }
            numOps++;
            numKeyInserted++;
            if (numOps >= MaxOpInOneTxn) {
                status = op.apply();
                Assert.assertTrue("insertGeneratedKeyValues: apply failed", status == 0);
                numOps = 0;
            }
        }
        // Applies the trailing partial batch; for example, 40 keys leave 10 operations still
        // pending after the loop.
        if (numOps != 0) {
            status = op.apply();
            Assert.assertTrue("insertGeneratedKeyValues: final apply failed", status == 0);
            numOps = 0;
        }

        System.out.println("insertGeneratedKeyValues: Successful numInserted: " + numKeyInserted + " originalKeyCount: " + originalKv.size() + " kvKeyCnt: " + hashedKv.getKeyCnt());
    }

    private long logAndGetCollisionCount(final String ctx) {
        long collisionCount;

        // A negative result is treated as a lookup failure rather than as a count.
        collisionCount = hashedKv.lookupCollisionNr();
        if (collisionCount < 0) {
            Assert.assertTrue("Fail to lookup collision count", collisionCount >= 0);
        }
        if (ctx != null) {
            System.out.println(ctx +" collision Count: " + collisionCount);
        }
        return collisionCount;
    }

    private void scanAndVerify() {
        // The map is copied so that removing matched keys leaves originalKv intact; any entry
        // still in the copy after the scan is a key the scan never returned.
        HashMap<String, Integer> localEntriesMap = new HashMap<String, Integer>(originalKv);
        KvTableScanner scanner = hashedKv.getHashedStringScanner();
        Fileserver.KvMsg msg;
        int nrEntriesFound = 0;

        while ((msg = scanner.next()) != null) {
            // The generated keys are ASCII only, so decoding the stored key bytes as UTF-8 gives
            // back the original string.
            String key = msg.getKey().getVarKey().toStringUtf8();
            CLDBProto.HashedStringValue value = null;
            try {
                // Stored values are HashedStringValue messages, and the inserted integer comes
                // back as int32Id.
                value = CLDBProto.HashedStringValue.parseFrom(msg.getValue());
            } catch (InvalidProtocolBufferException e) {
                Assert.assertTrue("InvalidProtocolBufferException:Error while parsing value for hashed key: " + msg.getKey(), false);
            }
            int val = value.getInt32Id();
            Integer expectedVal = localEntriesMap.get(key);

            if (expectedVal == null) {
                Assert.assertTrue("verifyInsertedKey: Key: {} " + key + " is not present in hash string table", expectedVal != null);
            }
            // expectedVal has already been checked for null, so unboxing it for the comparison
            // cannot throw.
            if (val != expectedVal) {
                Assert.assertTrue("verifyInsertedKey: Value: {} " + val + " is not same as expectedVal: " + expectedVal +" for Key: {} " + key, val == expectedVal);
            }
            localEntriesMap.remove(key);
            nrEntriesFound++;
        }
        // Both checks are needed: the count catches keys returned more than once, and the empty
        // map confirms that every expected key was seen.
        if (nrEntriesFound != originalKv.size() || !localEntriesMap.isEmpty()) {
            Assert.assertTrue("verifyInsertedKey: Scan found entries: " + nrEntriesFound + " inserted: " + originalKv.size()+
                            " isEmpty: " + localEntriesMap.isEmpty(),
                    nrEntriesFound == originalKv.size() && localEntriesMap.isEmpty());
        }
        System.out.println("Insertion and Verification of Keys Successful");
        scanner.close();
    }

    private void verifyLookup() {
        // Elapsed seconds are printed after every 1,000,000 lookups, and the timer is reset each
        // time.
        int logEntryNr = 1000000;
        int numLookup = 0;
        long startTime = System.currentTimeMillis();
        for (Map.Entry<String, Integer> entry : originalKv.entrySet()) {
            CLDBProto.HashedStringValue value = null;

            // Lookup takes the plain string key and returns the serialized value bytes, which are
            // parsed in the same way as scan values.
            byte valB[] = hashedKv.lookup(entry.getKey());

            try {
                value = CLDBProto.HashedStringValue.parseFrom(valB);
            } catch (InvalidProtocolBufferException e) {
                Assert.assertTrue("InvalidProtocolBufferException:Error while parsing value for hashed key: " + entry.getKey(), false);
            }
            if (value.getInt32Id() != entry.getValue()) {
                Assert.assertTrue("Lookup of key: " + entry.getKey() + "  mismatch, value: " + value.getInt32Id() +
                                " expected: " + entry.getValue(), false);
            }
            numLookup++;
            if ((numLookup % logEntryNr) == 0) {
                long secs = (System.currentTimeMillis() - startTime) / 1000;
                System.out.println("Lookup of " + logEntryNr + " keys took " + secs + " seconds");
                startTime = System.currentTimeMillis();
            }
        }
    }
    /**
     * Gives every key a new random value that differs from its old one. Replacing the value of an
     * existing key is not a structural change, so iterating over entrySet while calling put does
     * not throw.
     */
    private void updateValues() {
        Random random = new Random();

        for (Map.Entry<String, Integer> entry : originalKv.entrySet()) {
            int value = random.nextInt();
            // A draw equal to the old value is bumped by one; for example, an old value of 7 and a
            // draw of 7 become 8, and Integer.MAX_VALUE wraps to Integer.MIN_VALUE, which is still
            // different.
            value = (value != entry.getValue() ? value : value+1);
            originalKv.put(entry.getKey(), value);
        }
    }

    /**
     * Mirrors scanAndVerify but requires every stored value to differ from the expected one. This
     * shows the store still holds the old values, while the set of keys must still match exactly.
     */
    private void scanVerifyFail() {
        HashMap<String, Integer> localEntriesMap = new HashMap<String, Integer>(originalKv);
        KvTableScanner scanner = hashedKv.getHashedStringScanner();
        Fileserver.KvMsg msg;
        int nrEntriesFound = 0;

        while ((msg = scanner.next()) != null) {
            String key = msg.getKey().getVarKey().toStringUtf8();
            CLDBProto.HashedStringValue value = null;
            try {
                value = CLDBProto.HashedStringValue.parseFrom(msg.getValue());
            } catch (InvalidProtocolBufferException e) {
                Assert.assertTrue("InvalidProtocolBufferException:Error while parsing value for hashed key: " + msg.getKey(), false);
            }
            int val = value.getInt32Id();
            Integer expectedVal = localEntriesMap.get(key);

            if (expectedVal == null) {
                Assert.assertTrue("scanVerifyFail: Key: {} " + key + " is not present in hash string table", expectedVal != null);
            }
            if (val == expectedVal) {
                Assert.assertTrue("scanVerifyFail: Value: {} " + val + " is same as expectedVal: " + expectedVal +" for Key: {} " + key, false);
            }
            localEntriesMap.remove(key);
            nrEntriesFound++;
        }
        if (nrEntriesFound != originalKv.size() || !localEntriesMap.isEmpty()) {
            Assert.assertTrue("scanVerifyFail: Scan found entries: " + nrEntriesFound + " inserted: " + originalKv.size()+
                            " isEmpty: " + localEntriesMap.isEmpty(),
                    nrEntriesFound == originalKv.size() && localEntriesMap.isEmpty());
        }
        System.out.println("scanVerifyFail Successful");
        scanner.close();
    }

    /**
     * Uses the same batching and final apply as insertGeneratedKeyValues, and every
     * hashedKeyDelete must return 0.
     */
    private void deleteAllAndVerify() {
        int numOps = 0;
        int numKeyDeleted = 0;
        KvDatabaseOp op = null;
        int status = 0;
        int expectedKeyCnt = 0;


        for (Map.Entry<String, Integer> entry : originalKv.entrySet()) {
            if (numOps == 0) {
                op = hashedKvFactory.getOperator();
            }
            status = op.hashedKeyDelete(hashedKv, entry.getKey());

            if(status != 0) {
                Assert.assertTrue("deleteAllAndVerify: delete failed for key: " + entry.getKey(), false);
            }
            numOps++;
            numKeyDeleted++;
            if (numOps >= MaxOpInOneTxn) {
                status = op.apply();
                Assert.assertTrue("deleteAllAndVerify: apply failed", status == 0);
                numOps = 0;
            }
        }
        if (numOps != 0) {
            status = op.apply();
            Assert.assertTrue("deleteAllAndVerify: final apply failed", status == 0);
            numOps = 0;
        }
        // After every generated key is deleted, the table may keep exactly one key, and only when
        // isExistCollisionKey reports true; otherwise it must be empty.
        expectedKeyCnt = (hashedKv.isExistCollisionKey() ? 1 : 0);
        if (hashedKv.getKeyCnt() != expectedKeyCnt) {
            Assert.assertTrue("deleteAllAndVerify: Key count mismatch current: " + hashedKv.getKeyCnt() + " expected: " + expectedKeyCnt, false);
        }
        System.out.println("deleteAllAndVerify: Successful numDeleted: " + numKeyDeleted + " originalKeyCount: " + originalKv.size() + " kvKeyCnt: " + hashedKv.getKeyCnt() + " expected: " + expectedKeyCnt);
    }
}
