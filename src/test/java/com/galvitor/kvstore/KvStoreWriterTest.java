/*
 * Queues four batches on a KvStoreWriter, with a null in between. Three batches overwrite key 1
 * with values 1 to 3, and the last one writes key 2. The test then polls until key 2 appears.
 */
package com.galvitor.kvstore;

import static com.galvitor.kvstore.KvStoreTest.num;
import static com.galvitor.kvstore.KvStoreTest.val;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

public class KvStoreWriterTest {
    @Rule
    public StandInServer fs = new StandInServer("/kvstore", "/kvstore/ids=UintKey");

    @Test
    public void queuedOperationsAreAppliedInOrder() throws Exception {
        KvStore<Integer> ids = fs.open("/kvstore/ids");
        KvStoreWriter writer = new KvStoreWriter();
        for (int n = 1; n <= 3; n++) {
            Operation op = new Operation(fs.client, StandInServer.CREDS);
            op.insert(ids, 1, val(n));
            writer.addOp(op);
        }
        writer.addOp(null);
        Operation last = new Operation(fs.client, StandInServer.CREDS);
        last.insert(ids, 2, val(0));
        writer.addOp(last);

        // Waits up to 10 seconds. Once key 2 exists, key 1 must hold 3, which shows the earlier
        // batches ran in queue order and the null did not stop the writer.
        long deadline = System.currentTimeMillis() + 10000;
        while (!ids.exists(2) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(ids.exists(2));
        assertEquals(3, num(ids.lookup(1)));
    }
}
