package com.galvitor.kvstore;

import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.proto.Common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finds which path in an ordered list of metadata version paths exists on disk, and moves a
 * component's metadata to the newest one. It renames the existing directory to the newest path and
 * leaves a tombstone kv at every older path.
 */
public class VersionUpgradeHelper {

    public static final Log LOG = LogFactory.getLog(VersionUpgradeHelper.class);
    private String compName = "None";
    private KvStoreAdmin kvAdmin;
    private KvClientInterface kvClnt;

    /**
     * Reverse natural order: for ["/path", "/path1", "/path2"], firstKey() is "/path2" and
     * tailMap("/path2", false) walks "/path1" then "/path".
     */
    TreeMap<String, VersionInfo> versionInfoMap;
    String onDiskMetaDataVersion = null;
    boolean isMetadataUpgradeDone = false;

    public VersionUpgradeHelper(KvClientInterface kvClnt, String compName) {
        this.kvClnt = kvClnt;
        this.kvAdmin = new KvStoreAdmin(kvClnt);
        this.versionInfoMap = new TreeMap<>(Collections.reverseOrder());
        if (compName != null) {
            this.compName = compName;
        }
        resetMetadataInfo();
    }

    private void resetMetadataInfo() {
        onDiskMetaDataVersion = null;
        isMetadataUpgradeDone = false;
        versionInfoMap.clear();
    }

    /**
     * Merges rather than replaces: entries in vInfo overwrite entries with the same key, and all
     * other entries keep their previous values.
     */
    private void setMetadataInfo(String currentVersionPath, boolean isUpgradeDone, TreeMap<String, VersionInfo> vInfo) {
        onDiskMetaDataVersion = currentVersionPath;
        isMetadataUpgradeDone = isUpgradeDone;
        versionInfoMap.putAll(vInfo);
    }

    private String getCompName() {
        return compName;
    }

    private String dumpVersionMap(String context) {
        StringBuilder sb = new StringBuilder(context);
        for (Map.Entry<String, VersionInfo> entry : versionInfoMap.entrySet()) {
            VersionInfo vInfo = entry.getValue();
            sb.append(" ver: ");
            sb.append(entry.getKey());
            sb.append(" exist: ");
            sb.append((vInfo.getFid() != null));
            sb.append(" type: ");
            sb.append(vInfo.getFileType());
            sb.append("  ");
        }
        return sb.toString();
    }

    // Returns current version
    public String getCurrentVersion()
            throws Exception
    {
        if (onDiskMetaDataVersion == null) {
            throw new Exception(getCompName() +
                    ": current version is fetched before it is initialized");
        }
        return onDiskMetaDataVersion;
    }

    public boolean isUpgradeDone() {
        return isMetadataUpgradeDone;
    }


    /**
     * Clears state first, because initMetadataInfo merges into the existing map.
     */
    public void reInitMetadataInfo(List<String> potentialVersionList)
            throws Exception{
        resetMetadataInfo();
        initMetadataInfo(potentialVersionList);
    }

    //if version is given, Initialize version info map and current version
    // state expects a List sorted by alphabhtical order
    // For example ["/path", "/path1", "/path2" ]
    // This decides if there is an upgrade or a fresh install
    // For a fresh install, we create first version path with empty
    // placeholder version info.
    // For an upgrade, here we figure out the on disk version path,
    // and version info for all the paths
    public void initMetadataInfo(List<String> inVersionList)
            throws Exception
    {
        LOG.info(getCompName() + ": initMetadataInfo with versions: " +
                Arrays.toString(inVersionList == null ? null : inVersionList.toArray()));
        if ((inVersionList == null) || (inVersionList.isEmpty())) {
            throw new KvStoreException("Version list is either null or empty");
        }

        checkIfListSorted(inVersionList);

        TreeMap<String, VersionInfo> localVersionMap =
                new TreeMap<>(Collections.reverseOrder());
        String onDiskMDVersion = initVersionInfoFromDisk(inVersionList, localVersionMap);
        // null means no listed path exists as a directory. The newest version, the last list
        // element, then becomes current with the upgrade marked not done.
        if (onDiskMDVersion == null) {
            // Setup a dummy version info in the map, so that code can proceed
            // Except for virgin-cluster scenario, other paths will have a
            // real fid value.
            // createAndOpenMetadataPath replaces this dummy entry by creating
            // the directory.
            String versionToBe = localVersionMap.firstKey();
            // Consider this as a fresh cluster
            LOG.info("This is a fresh cluster with metadata verison " + versionToBe);
            localVersionMap.put(versionToBe,
                    new VersionInfo(null, Common.FileType.FTInval));

            setMetadataInfo(versionToBe, false, localVersionMap);

            return;
        }

        LOG.info(": OnDiskVersion " + onDiskMDVersion + " checking if upgrade fully done");

        // Done requires the on-disk directory to be the newest version and every older path to
        // hold a tombstone.
        boolean isUpgradeFullyDone = isUpgradeDone(localVersionMap, onDiskMDVersion);

        setMetadataInfo(onDiskMDVersion, isUpgradeFullyDone, localVersionMap);

        LOG.info("Upgrade Result : OnDiskVersion " + onDiskMDVersion +
                " upgraded: " + isUpgradeFullyDone);
        LOG.info(dumpVersionMap("initMetadataInfo"));
    }

    // Creates & opens current metadata version path, if it is already not present
    // If paths has some other state, throws exception.
    // For example
    //  If path becomes present during fresh cluster scenario, user has to pick a
    //  diff path and try again
    //  If parent directory doesn't exist throws an exception
    // Pre-condition: initMetadataInfo has to be called with a valid
    // version list
    public void createAndOpenMetadataPath(boolean create)
            throws Exception
    {
        // Throws if initMetadataInfo has not set a current version.
        String curVersion = getCurrentVersion();

        VersionInfo vInfo = versionInfoMap.get(curVersion);
        // With create false, or when the current path already has a fid, this returns with nothing
        // changed; only the fresh-cluster placeholder is ever created here.
        if (!create || vInfo.isFileCreated()) {
            LOG.info("createAndOpenMetaPath: create: " + create +
                    ", version: " + curVersion +
                    " exists: " + vInfo.isFileCreated() +
                    " ftype: " + vInfo.getFileType());
            return;
        }
        LOG.info("Metapath: " + curVersion + " is not present, creating it");

        // The path is currently not created
        Common.FidMsg fid = createdir(curVersion, true);

        // Replaces the placeholder entry for curVersion with the new directory fid; the upgrade
        // stays marked not done.
        TreeMap<String, VersionInfo> localVersionMap =
                new TreeMap<>(Collections.reverseOrder());
        localVersionMap.put(curVersion,
                new VersionInfo(fid, Common.FileType.FTDirectory));
        setMetadataInfo(curVersion, false, localVersionMap);

        LOG.info("For fresh cluster, versionDir: " + curVersion +
                " is created, fid: " + Util.printFidMsg(fid));
    }

    // Iterate thru inVersionList from end
    // If the current version directory doesn't exist, add it to outMap with invalid type
    // If current version type is valid (FTDirectory)
    //  if there is already another existing FTDirecotry element before in reverse iteration
    //      throw an exception
    // return the current version
    private String initVersionInfoFromDisk(List<String> inVersionList,
                                         TreeMap<String, VersionInfo> outMap)
            throws Exception
    {
        boolean metaDirFound  = false;
        String onDiskMDVersion = null;
        // Populate map in reverse order
        ListIterator<String> listItr = inVersionList.listIterator(inVersionList.size());
        // Walks newest to oldest, so the first directory found is the current version. Before
        // that, any existing path that is not a directory is an error. After it, non-directory
        // paths such as tombstone kvs are accepted, but a second directory is not.
        while (listItr.hasPrevious()) {
            String versionDir = listItr.previous();
            Common.FidMsg fid = lookupDir(versionDir);
            // Missing paths are still recorded, so the map ends up with one entry per listed
            // version.
            if (fid == null) {
                // Path doesn't exist. Add this entry with invalid fid and type
                outMap.put(versionDir, new VersionInfo(fid,
                        Common.FileType.FTInval));
                continue;
            }
            // metaversion present on disk.
            Common.FileType ftype = getFileType(fid);
            outMap.put(versionDir, new VersionInfo(fid, ftype));
            if (!metaDirFound && (ftype != Common.FileType.FTDirectory)) {
                throw new KvStoreException("Version directory exist: " +
                        versionDir + "with invalid type: " + ftype);
            }
            if (metaDirFound && (ftype == Common.FileType.FTDirectory)) {
                throw new KvStoreException("Two Version directory exists: " +
                        versionDir + " and " + onDiskMDVersion);
            }
            if (!metaDirFound && (ftype == Common.FileType.FTDirectory)) {
                onDiskMDVersion = versionDir;
                metaDirFound = true;
            }
        }

        return onDiskMDVersion;
    }

    // Upgdate is considered to be done fully, if onDisk version path created,
    // And all entries at the tail side of its iterator are tombstones
    private boolean isUpgradeDone(TreeMap<String, VersionInfo> vMap,
                                  String onDiskMDVersion)
            throws Exception
    {
        // vMap is never empty here, because initMetadataInfo rejects a null or empty list before
        // building it.
        Map.Entry<String, VersionInfo> firstEntry = vMap.firstEntry();
        String firstKey = firstEntry.getKey();
        if (!firstKey.equals(onDiskMDVersion)) {
            // firstKey is not current version, hence upgrade is not done.
            LOG.info("Cluster not upgraded, expected: " + firstKey +
                    " current: " + onDiskMDVersion);
            return false;
        }

        // strictlyTailMap excludes the first key!
        NavigableMap<String, VersionInfo> tombStoneMap =
                vMap.tailMap(firstKey, false);
        // Every older version must be a kvstore with a fid; a missing path or a leftover directory
        // means the upgrade is not done.
        for (Map.Entry<String, VersionInfo> entry : tombStoneMap.entrySet()) {
            String curKey = entry.getKey();
            VersionInfo vInfo = entry.getValue();
            if (!vInfo.isTombStonePresent()) {
                LOG.info("tombStone not present, version: "
                        + curKey +
                        " exists: " + vInfo.isFileCreated() +
                        " ftype: " + vInfo.getFileType());
                return false;
            }
            LOG.info("version: " + curKey +
                    " isExistent: " + vInfo.isFileCreated() +
                    " ftype: " + vInfo.getFileType());
        }
        LOG.info("Cluster is fully Upgraded with version: " + onDiskMDVersion +
                " and tombstones ");
        return true;
    }

    // Upgrades to the first version in the info map
    // Upgrade steps. Go over map entries in reverse
    // Old version should be less than new versions
    // If old version exists & new version doesn't exist, do a rename
    // Fail if more than two versions exists
    // Start creating tombstones for all newer directory versions, which are absent
    public void upgradeMetadataVersion() throws Exception {
        if ((onDiskMetaDataVersion == null) || versionInfoMap.isEmpty()) {
            throw new Exception(getCompName() +
                    ": Upgrade is called before initialization");
        }
        if (isMetadataUpgradeDone) {
            LOG.info(getCompName() + ": Upgrade is already successfully" +
                    " with On Disk version: " + onDiskMetaDataVersion);
            return;
        }

        // Example: with "/path1" on disk and newest "/path2", "/path1" is renamed to "/path2",
        // then "/path1" and "/path" each get a tombstone if they lack one.
        String srcVersion = onDiskMetaDataVersion;
        String destVersion = versionInfoMap.firstKey();
        TreeMap<String, VersionInfo> upgradedEntriesMap = new TreeMap<>();

        // Rename of metadata directories
        if (!destVersion.equals(srcVersion)) {
            LOG.info(getCompName() + ": rename needed onDisk: " +
                    srcVersion + " expected: " + destVersion);
            rename(srcVersion, destVersion, upgradedEntriesMap);
        }

        LOG.info("Creating tombstones");

        // strictlyTailMap excludes the first key!
        NavigableMap<String, VersionInfo> tombStoneMap =
                                    versionInfoMap.tailMap(destVersion, false);
        // tombStoneMap is a live view of versionInfoMap, which is not updated until
        // setMetadataInfo below. So the renamed source still shows as a directory and gets a
        // tombstone kv at its freed path, and that entry overwrites the FTInval recorded by
        // rename.
        createTombStone(tombStoneMap, upgradedEntriesMap);

        setMetadataInfo(destVersion, true, upgradedEntriesMap);

        // Re-checks the merged map, so a version left without a tombstone fails the upgrade
        // instead of being reported done.
        if (!isUpgradeDone(versionInfoMap, onDiskMetaDataVersion)) {
            LOG.error(dumpVersionMap("postFailedUpgrade"));
            throw new Exception("upgradeMetadataVersion failed");
        }

        LOG.info(dumpVersionMap("postUpgrade"));
    }

    private void createTombStone(NavigableMap<String, VersionInfo> tombStoneMap,
                                 TreeMap<String, VersionInfo> upgradedEntriesMap)
                throws Exception {
        for (Map.Entry<String, VersionInfo> entry : tombStoneMap.entrySet()) {
            String curKey = entry.getKey();
            VersionInfo vInfo = entry.getValue();
            if (vInfo.isTombStonePresent()) {
                LOG.info("tombStone present, version: " + curKey +
                        " exists: " + vInfo.isFileCreated() +
                        " ftype: " + vInfo.getFileType());
                continue;
            }
            LOG.info("version: " + curKey +
                    " isExistent: " + vInfo.isFileCreated() +
                    " ftype: " + vInfo.getFileType());
            // Create a tombstone kv
            Common.FidMsg fid = createTombStoneKv(curKey, true);
            upgradedEntriesMap.put(curKey, new VersionInfo(fid, Common.FileType.FTKvstore));
        }
    }

    private void checkIfListSorted(List<String> list)
            throws Exception {
        // Requires strictly ascending String.compareTo order: duplicates fail, and "/path10" must
        // come before "/path2".
        for (int i = 0; i < list.size() - 1; i++) {
            if (list.get(i).compareTo(list.get(i+1)) >= 0) {
                throw new KvStoreException(getCompName() + ": Incorrect version order at: " + i
                    + " " + list.get(i) + " and " + list.get(i+1));
            }
        }
    }
    private Common.FidMsg lookupDir(String dirPath) {
        return kvClnt.lookup(dirPath);
    }

    private Common.FileType getFileType(Common.FidMsg fid) {
        return kvClnt.getfiletype(fid);
    }

    private int rename(String src, String dest) {
        return kvAdmin.rename(src, dest);
    }

    /**
     * A zero status alone is not accepted: the source must be gone and the destination must
     * resolve to a directory before the map is updated.
     */
    private void rename(String src, String dest,
                        TreeMap<String, VersionInfo> upgradedEntriesMap) {
        int status = rename(src, dest);
        if (status != 0) {
            throw new KvStoreException(getCompName() + ": Rename of " + src +
            " to: " + dest + " failed with status: " + status);
        }

        // check if rename succeeded.
        Common.FidMsg fid = lookupDir(src);
        if (fid != null) {
            throw new KvStoreException("Post Rename, old dir "
            + src + "still exists fid: " + Util.printFidMsg(fid));
        }
        // fid is null at this point, so the source is recorded as absent.
        upgradedEntriesMap.put(src, new VersionInfo(fid, Common.FileType.FTInval));

        fid = lookupDir(dest);
        if (fid == null) {
            throw new KvStoreException("Post Rename, new dir "
                    + dest + " doesn't exist ");
        }
        Common.FileType ftype = getFileType(fid);
        if (ftype != Common.FileType.FTDirectory) {
            throw new KvStoreException("Post Rename Version new version "
                    + dest + " is not of type dir type: " + ftype);

        }
        upgradedEntriesMap.put(dest, new VersionInfo(fid, Common.FileType.FTDirectory));
        LOG.info("Rename successful src " + src + " --> dest " + dest +
                " destFid: " + Util.printFidMsg(fid));
    }

    private Common.FidMsg createdir(String dirName, boolean verify)
            throws Exception{
        Common.FidMsg retFid = null;
        // Starts non-zero so the loop body runs at least once.
        int status = 1;
        while (status != 0) {
            status = kvAdmin.createdirs(dirName, null, null, 432);
            // Any status other than 0, 17, ENODEV or EROFS is retried every 10 seconds with no
            // limit; an interrupt during the sleep ends the retries.
            if ((status != 0) && (status != 17)) {
                if ((status == KvStoreError.ENODEV) ||
                    (status == 30) /* EROFS */) {
                    throw new KvStoreException(getCompName() +
                     ": KvStore returned error " + status + " while creating a dir " + dirName);
                }
                LOG.warn(getCompName() + ": Creation of dir " + dirName + " failed with status: "
                        + status + " Sleeping and retrying");
                try{
                    Thread.sleep(10000); // 10 second
                }catch(InterruptedException  e){
                    Thread.currentThread().interrupt();
                    throw new KvStoreException(getCompName() + ": Interrupted while creating a dir " + dirName, e);
                }
                continue;
            }
            // With verify set, an existing path is never adopted as newly created.
            if ((verify) && (status == 17)) {
                throw new KvStoreException(getCompName()
                        + ": Dir creation with verify failed, dir: " + dirName +
                        " already existing");
            }
            LOG.info(getCompName() + ": KvStore createAndOpenTable: Verifying dir: " + dirName);
            // A zero status is confirmed by looking the path up; if no fid comes back, this
            // throws.
            retFid = lookupDir(dirName);
            if (retFid == null) {
                throw new KvStoreException(getCompName() +
                 ": KvStore returned error while verification of  dir " + dirName);
            }
            LOG.info(getCompName() + ": Creation of dir: " + dirName + " is successful, fid: " + Util.printFidMsg(retFid));
        }
        return retFid;
    }

    private Common.FidMsg createTombStoneKv(String kvName, boolean verifyKey)
            throws Exception{
        Common.FidMsg retFid = null;
        int status = -1;
        while (status != 0) {
            // Tombstones are LongKey kvstores; createTombStone records them as FTKvstore, the type
            // isTombStonePresent checks for.
            status = kvAdmin.create(kvName, null, null, 0660, Common.FSKeyType.LongKey.getNumber());
            if ((status != 0) && (status != 17)) {
                if ((status == KvStoreError.ENODEV) ||
                        (status == 30) /* EROFS */) {
                    throw new KvStoreException(getCompName() +
                            ": KvStore returned error " + status + " while creating a dir " + kvName);
                }
                LOG.warn(getCompName() + ": Creation of kv " + kvName + " failed with status: "
                        + status + " Sleeping and retrying");
                try{
                    Thread.sleep(10000); // 10 second
                }catch(InterruptedException  e){
                    Thread.currentThread().interrupt();
                    throw new KvStoreException(getCompName() + ": Interrupted while creating kv " + kvName, e);
                }
                continue;
            }
            if ((status == 17) && (verifyKey)) {
                throw new KvStoreException(getCompName() + " tombStone existent Kv: " + kvName +
                        " verify key failed");
            }
            LOG.info("KvStore createAndOpenTable: Verifying dir: " + kvName);
            retFid = lookupDir(kvName);
            if (retFid == null) {
                throw new KvStoreException(getCompName() +
                        ": KvStore returned error while verification of  dir " + kvName);
            }
            LOG.info("Creation of tombStone: " + kvName + " is successful, fid: " + Util.printFidMsg(retFid));
        }
        return retFid;
    }

    /**
     * A null fid means the path was not found or has not been created yet.
     */
    private class VersionInfo{
        Common.FidMsg fid;
        Common.FileType ftype;

        public VersionInfo(Common.FidMsg fid, Common.FileType ftype) {
            this.fid = fid;
            this.ftype = ftype;
        }

        Common.FidMsg getFid() {
            return fid;
        }

        boolean isFileCreated() {
            return (fid != null);
        }

        Common.FileType getFileType() {
            return ftype;
        }
        /**
         * Both a fid and FTKvstore are needed; a directory at an older version path does not
         * count.
         */
        boolean isTombStonePresent() {
            return ((fid != null) && (ftype == Common.FileType.FTKvstore));
        }
    }
}
