/*
 * Runs the TestKv command-line program end to end against a server that holds only an empty
 * /kvstore directory, and judges it solely by its printed transcript and by the namespace it
 * leaves behind.
 */
package com.galvitor.kvstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class TestKvTest {
    @Rule
    public StandInServer fs = new StandInServer("/kvstore");

    @Test
    public void runsToEndOfTest() throws Exception {
        String out = StandInServer.output(() -> TestKv.main(new String[0]));
        // Lines are compared whole, so each check below needs the exact text TestKv prints.
        List<String> lines = Arrays.asList(out.split("\n"));

        assertFalse(out, out.contains("Failed"));
        assertTrue(lines.contains("Chk key 12 can fail: false"));
        assertTrue(lines.contains("Chk key 4:shd pass:true"));
        assertTrue(lines.contains("Min Value: 4"));
        assertTrue(lines.contains("Max Value: 25"));
        assertTrue(lines.contains("KeyCnt 6"));
        assertTrue(lines.contains("Chk var key: shld pass:true"));

        // Scan values are collected in printed order, so the assertions below check order and
        // repeats, not just presence.
        List<String> longScans = new ArrayList<>();
        List<String> varScans = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("Returned Long Scan value: ")) {
                longScans.add(line.substring("Returned Long Scan value: ".length()));
            } else if (line.startsWith("Returned Scan value: ")) {
                varScans.add(line.substring("Returned Scan value: ".length()));
            }
        }
        // The long-key scan must appear three times, each listing 4, 14, 15, 19, 22 and 25 in
        // ascending order; these six keys agree with KeyCnt 6, Min Value 4 and Max Value 25.
        List<String> keys = Arrays.asList("4", "14", "15", "19", "22", "25");
        List<String> threeScans = new ArrayList<>(keys);
        threeScans.addAll(keys);
        threeScans.addAll(keys);
        assertEquals(threeScans, longScans);
        assertEquals(Arrays.asList("Var#Key#", "Var#L$$#"), varScans);
        // Output after End of Test, or a run that stops before it, fails here.
        assertEquals("End of Test", lines.get(lines.size() - 1));
        // The stores were removed again.
        assertEquals(null, fs.client.lookup("/kvstore/test.64kv"));
    }
}
