/*
 * Tests VersionUpgradeHelper against a server holding only /meta, with versions listed oldest to
 * newest as /meta/v1, /meta/v2 and /meta/v3. The cases are a namespace with no version directory,
 * where the newest path is made only on request; a namespace holding an older directory, which the
 * upgrade renames to the newest name while kvstores take the old names; and version lists or
 * layouts that must be rejected.
 */
package com.galvitor.kvstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.proto.Common;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class VersionUpgradeHelperTest {
    @Rule
    public StandInServer fs = new StandInServer("/meta");

    private static final List<String> VERSIONS = Arrays.asList("/meta/v1", "/meta/v2", "/meta/v3");

    /**
     * Gives FTDirectory or FTKvstore, or null when lookup finds nothing, so a test can tell a
     * directory from a kvstore at the same path.
     */
    private Common.FileType fileType(String path) {
        Common.FidMsg fid = fs.client.lookup(path);
        return fid == null ? null : fs.client.getfiletype(fid);
    }

    @Test
    public void freshNamespaceCreatesTheNewestDirectory() throws Exception {
        VersionUpgradeHelper helper = new VersionUpgradeHelper(fs.client, "test");
        // Before initMetadataInfo there is no current version, so the getter throws.
        assertThrows(Exception.class, helper::getCurrentVersion);
        helper.initMetadataInfo(VERSIONS);
        assertEquals("/meta/v3", helper.getCurrentVersion());
        assertFalse(helper.isUpgradeDone());
        // With false nothing is created; only the call with true below makes /meta/v3, as a
        // directory.
        helper.createAndOpenMetadataPath(false);
        assertNull(fs.client.lookup("/meta/v3"));

        helper.createAndOpenMetadataPath(true);
        assertEquals(Common.FileType.FTDirectory, fileType("/meta/v3"));
        assertNull(fs.client.lookup("/meta/v1"));
    }

    @Test
    public void olderDirectoryIsRenamedAndTombstoned() throws Exception {
        assertEquals(0, fs.client.createdirs("/meta/v2", 0755));
        Common.FidMsg fid = fs.client.lookup("/meta/v2");
        VersionUpgradeHelper helper = new VersionUpgradeHelper(fs.client, "test");
        helper.initMetadataInfo(VERSIONS);
        assertEquals("/meta/v2", helper.getCurrentVersion());
        assertFalse(helper.isUpgradeDone());

        helper.upgradeMetadataVersion();
        assertTrue(helper.isUpgradeDone());
        assertEquals("/meta/v3", helper.getCurrentVersion());
        // The same FidMsg shows the v2 directory was renamed to v3, not copied into a new
        // directory.
        assertEquals(fid, fs.client.lookup("/meta/v3"));
        // Both older names now hold kvstores, v1 included, although it did not exist before the
        // upgrade.
        assertEquals(Common.FileType.FTKvstore, fileType("/meta/v2"));
        assertEquals(Common.FileType.FTKvstore, fileType("/meta/v1"));

        // Reading the layout again after the upgrade still reports it done, with v3 current.
        helper.reInitMetadataInfo(VERSIONS);
        assertTrue(helper.isUpgradeDone());
        assertEquals("/meta/v3", helper.getCurrentVersion());
    }

    @Test
    public void badVersionListsAndLayoutsThrow() throws Exception {
        VersionUpgradeHelper helper = new VersionUpgradeHelper(fs.client, "test");
        // A list out of order and an empty list are both rejected.
        assertThrows(KvStoreException.class, () -> helper.initMetadataInfo(Arrays.asList("/meta/v2", "/meta/v1")));
        assertThrows(KvStoreException.class, () -> helper.initMetadataInfo(Arrays.asList()));
        // After only failed inits, upgrading throws.
        assertThrows(Exception.class, helper::upgradeMetadataVersion);

        fs.client.createdirs("/meta/v1", 0755);
        fs.client.createdirs("/meta/v3", 0755);
        // Two version directories existing at once is a layout that is rejected.
        assertThrows(KvStoreException.class, () -> helper.reInitMetadataInfo(VERSIONS));

        fs.client.remove("/meta/v3");
        // The newest name held by a kvstore instead of a directory is rejected as well.
        fs.client.create("/meta/v3", 0644, Common.FSKeyType.LongKey.getNumber());
        assertThrows(KvStoreException.class, () -> helper.reInitMetadataInfo(VERSIONS));
    }
}
