/*
 * Runs KvCli.main with argument arrays and compares the printed output it captures. The tests
 * cover update and getkey on UintKey, LongKey and VarKey stores, the order of dump output, and the
 * messages printed for bad arguments.
 */
package com.galvitor.kvstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

public class KvCliTest {
    @Rule
    public StandInServer fs = new StandInServer("/kvstore", "/kvstore/ids=UintKey",
            "/kvstore/times=LongKey", "/kvstore/names=VarKey");

    private static String cli(String... args) throws Exception {
        // StandInServer.output runs the call and returns what it printed, so each assertion is on
        // the exact text, newlines included.
        return StandInServer.output(() -> KvCli.main(args));
    }

    @Test
    public void updateThenGetkeyOnEveryKeyType() throws Exception {
        String[][] stores = {{"/kvstore/ids", "7"}, {"/kvstore/times", "1700000000000"},
                {"/kvstore/names", "alice"}};
        for (String[] store : stores) {
            // A successful update prints nothing at all.
            assertEquals("", cli("update", store[0], store[1], "value of " + store[1]));
            String out = cli("getkey", store[0], store[1]);
            assertTrue(out, out.startsWith("Return Value: "));
            assertTrue(out, out.endsWith("    value of " + store[1] + "\n"));
        }
        assertEquals("Key doesnot exist.\n", cli("getkey", "/kvstore/names", "bob"));
    }

    @Test
    public void dumpPrintsMinMaxAndEveryKey() throws Exception {
        assertEquals("", cli("dump", "/kvstore/ids"));
        for (String key : new String[] {"30", "5", "12", "7", "100", "9"}) {
            cli("update", "/kvstore/ids", key, "v");
        }
        // An empty store dumps nothing. Otherwise dump prints the minimum and the maximum first (5
        // and 100), then every key in numeric rather than text order, so 100 follows 30.
        assertEquals("5\n100\n5\n7\n9\n12\n30\n100\n", cli("dump", "/kvstore/ids"));
    }

    @Test
    public void mistakesTheCliChecks() throws Exception {
        assertTrue(cli("dump").startsWith("Usage:\n"));
        // A missing store and a directory both report that the key type is not supported.
        assertEquals("KeyType not supported.\n", cli("dump", "/kvstore/none"));
        assertEquals("KeyType not supported.\n", cli("dump", "/kvstore"));
        assertEquals("Op frob not supported.\n", cli("frob", "/kvstore/ids"));
        assertTrue(cli("update", "/kvstore/ids", "5").startsWith("KvCli update <kvstore>"));
        assertTrue(cli("getkey", "/kvstore/ids").startsWith("KvCli getkey <kvstore>"));
    }
}
