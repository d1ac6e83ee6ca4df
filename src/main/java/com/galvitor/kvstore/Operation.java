/*
 * Collects key-value mutations and container-level operations into one multi-op request, then
 * sends it in a single RPC. Each typed insert or delete overload wraps its key in a KvStoreKey
 * tagged with a key type. Those calls then go through addInsertOp or addDeleteOp, which append a
 * mutation message and count it. The container methods append container messages and set opType,
 * and opType decides which later container calls are accepted. apply adds credentials and any
 * pending snapshot request, sends the request, and maps the reply status. On every path after the
 * call it releases the update locks that the hashedKey* calls collected from hashed string tables.
 */
package com.galvitor.kvstore;

import static com.galvitor.kvstore.KvStoreClient.BindingType.KvMultiOpBinding;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.FSKeyType;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Common.Server;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Fileserver.CreateContainerMsg;
import com.galvitor.fs.proto.Fileserver.KvDeleteMsg;
import com.galvitor.fs.proto.Fileserver.KvMutationMsg;
import com.galvitor.fs.proto.Fileserver.KvSetMsg;
import com.galvitor.fs.proto.Fileserver.KvStoreKey;
import com.galvitor.fs.proto.Fileserver.KvStoreMultiopRequest;
import com.galvitor.fs.proto.Fileserver.KvStoreMultiopResponse;
import com.galvitor.fs.proto.Security;
import com.galvitor.fs.proto.Security.CredentialsMsg;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance describes one batch: req, opCount and opType are filled in by the add methods, and
 * nothing in this class clears them after apply.
 */
public class Operation implements KvDatabaseOp {

  /**
   * Builder that every mutation and container message is appended to; it is built only inside
   * apply.
   */
  private Fileserver.KvStoreMultiopRequest.Builder req;
  /**
   * Built by createSnapshotRootContainer and extended by createSnapshotContainer; it is wrapped
   * into a container message only at apply time, and only when opType is SnapshotOp.
   */
  private Fileserver.SnapVolumeRequest.Builder snapVol;
  /**
   * Recorded by the root snapshot call so that later snapshot container calls can be checked
   * against the same volume and snapshot.
   */
  private int rwVolId_;
  private int snapId_;
  /**
   * Fixed credentials used only by the deprecated constructor.
   */
  static int testUid = 97;
  static int testGid = 47;
  private Security.CredentialsMsg creds_;
  /**
   * Binding handle from the client for multi-op calls; it is passed as the first argument to
   * Rpc.sendRequest.
   */
  private long binding;
  /**
   * InvalidOp means no container operation has been added yet; any other value restricts which
   * container calls are accepted next.
   */
  private Fileserver.ContainerOpType opType;
  private boolean skipLogFlush = false;
  /**
   * Tables whose update lock this batch holds. It is created lazily and set back to null once the
   * locks are released.
   */
  private HashSet<HashedStringKvStore> pendingUnlockHashedTables = null;

  public static final Log LOG = LogFactory.getLog(Operation.class);

  /**
   * Counts key-value mutations only; container operations never change it.
   */
  private int opCount;

  /**
   * Uses the fixed test uid and gid instead of caller credentials; opCount keeps its default of 0.
   */
  @Deprecated
  public Operation(KvStoreClient clnt) {
    binding = clnt.getBinding(KvMultiOpBinding);

    req = Fileserver.KvStoreMultiopRequest.newBuilder();

    creds_ = CredentialsMsg.newBuilder().
        setUid(testUid).
        addGids(testGid).build();
    opType = Fileserver.ContainerOpType.InvalidOp;
  }

    public Operation(KvStoreClient clnt,
                 Security.CredentialsMsg creds) {
    binding = clnt.getBinding(KvMultiOpBinding);

    req = Fileserver.KvStoreMultiopRequest.newBuilder();

    // Stored as given and attached to the request on each apply.
    creds_ = creds;
    opType = Fileserver.ContainerOpType.InvalidOp;
    opCount = 0;
  }

  /**
   * When this option is turned on, kvstore does not flush the log buffer which is
   * managed by filserver.
   * @param skipLogFlush turns on/off skipping flush of log records.
   */
  @Override
  public void setSkipLogFlush(boolean skipLogFlush) {
    this.skipLogFlush = skipLogFlush;
  }

  /**
   * Inserts row given by value.
   */
  @Override
  public int insert(KvTable<Integer> kvTable, Integer key,
                    MessageLite value, boolean verifyKey) {
    // Unchecked cast: a KvTable that is not a KvStore fails here with ClassCastException before
    // anything is added.
    KvStore<Integer> kvStore = (KvStore<Integer>) kvTable;
    // Integer keys are sent as UintKey in the int field.
    Fileserver.KvStoreKey kvStoreKey = Fileserver.KvStoreKey.newBuilder()
        .setType(FSKeyType.UintKey)
        .setIntKey(key).build();
    return addInsertOp(kvStore.getFid(), kvStoreKey, value.toByteString(),
        verifyKey);
  }

  /**
   * Overload insert with default value for verifyKey.
   */
  public int insert(KvStore<Integer> kv, Integer keyValue, MessageLite value) {
    // Defaults verifyKey to false.
    return insert(kv, keyValue, value, false);
  }

  /**
   * Inserts row given by value.
   */
  @Override
  public int insert(KvTable<Long> kv, Long key,
      MessageLite value, boolean verifyKey) {
    KvStore<Long> kvStore = (KvStore<Long>) kv;
    // Long keys use LongKey and the long field.
    Fileserver.KvStoreKey kvStoreKey = KvStoreKey.newBuilder()
        .setType(FSKeyType.LongKey)
        .setLongKey(key).build();
    return addInsertOp(kvStore.getFid(), kvStoreKey, value.toByteString(),
        verifyKey);
  }

  /**
   * Overload insert with default value for verifyKey.
   */
  @Override
  public int insert(KvTable<String> kv, String key, MessageLite value) {
    return insert(kv, key, value, false);
  }

  /**
   * Inserts row given by value.
   */
  @Override
  public int insert(KvTable<String> kv, String key,
      MessageLite value, boolean verifyKey) {
    KvStore<String> kvStore = (KvStore<String>) kv;
    // The string key is sent as its UTF-8 bytes under VarKey, so "é" becomes a two-byte key.
    Fileserver.KvStoreKey kvStoreKey = KvStoreKey.newBuilder()
        .setType(FSKeyType.VarKey)
        .setVarKey(ByteString.copyFromUtf8(key)).build();
    return addInsertOp(kvStore.getFid(), kvStoreKey, value.toByteString(),
        verifyKey);
  }

  /**
   * Overload of insert method for inserting string fields.
   */
  @Override
  public int insert(KvTable<String> kv, String key, String value) {
    KvStore<String> kvStore = (KvStore<String>) kv;
    Fileserver.KvStoreKey kvStoreKey = KvStoreKey.newBuilder()
        .setType(FSKeyType.VarKey)
        .setVarKey(ByteString.copyFromUtf8(key)).build();
    // The value is stored as raw UTF-8 bytes, not as a serialized message, and verifyKey stays
    // false.
    return addInsertOp(kvStore.getFid(), kvStoreKey,
        ByteString.copyFromUtf8(value));
  }

  @Override
  public int insert(KvTable<ByteString> kv, ByteString key,
                    MessageLite value) {
    KvStore<ByteString> kvStore = (KvStore<ByteString>) kv;
    // A ByteString key is used as is under VarKey, so it can share key space with UTF-8 string
    // keys.
    Fileserver.KvStoreKey kvStoreKey = KvStoreKey.newBuilder()
            .setType(FSKeyType.VarKey)
            .setVarKey(key).build();
    return addInsertOp(kvStore.getFid(), kvStoreKey, value.toByteString());
  }

  /* Inserts a value under an already built key. */
  @Override
  public int insert(KvTable<?> kv, KvStoreKey key, ByteString value) {
    // The prebuilt key is passed through unchanged; its type field is whatever the caller set.
    KvStore<?> kvStore = (KvStore<?>) kv;
    return addInsertOp(kvStore.getFid(), key, value);
  }

  private int addInsertOp(Common.FidMsg fid, KvStoreKey key,
      ByteString value) {
    return addInsertOp(fid, key, value, false);
  }
  /**
   * Does no validation and always returns 0; problems surface only when the server answers the
   * batch in apply.
   */
  private int addInsertOp(Common.FidMsg fid, KvStoreKey key,
      ByteString value, boolean verifyKey) {
    KvSetMsg setMsg = KvSetMsg.newBuilder().setFid(fid).setKey(key)
        .setValue(value).build();

    // setSetOp(true) marks a set; addDeleteOp uses false with a delete message instead.
    KvMutationMsg mutMsg = KvMutationMsg.newBuilder().setSetOp(true).
        setKvSetMsg(setMsg).setVerifyKey(verifyKey).build();

    this.req.addKvMutationMsg(mutMsg);
    // This count is checked against the transaction limit in apply and by mustApply.
    opCount++;
    return 0;
  }

  /**
   * Deletes the given key
   */
  @Override
  public int delete(KvTable<Integer> kvTable, Integer keyValue) {
    KvStore<Integer> kvStore = (KvStore<Integer>) kvTable;
    // Same key encoding as the integer insert, so a key inserted and deleted through these
    // overloads matches.
    Fileserver.KvStoreKey key = KvStoreKey.newBuilder()
        .setType(FSKeyType.UintKey)
        .setIntKey(keyValue).build();
    return addDeleteOp(kvStore.getFid(), key);
  }

  /**
   * Deletes the given key
   */
  @Override
  public int delete(KvTable<Long> kvTable, Long keyValue) {
    KvStore<Long> kvStore = (KvStore<Long>) kvTable;
    KvStoreKey key = KvStoreKey.newBuilder()
        .setType(FSKeyType.LongKey)
        .setLongKey(keyValue)
        .build();
    return addDeleteOp(kvStore.getFid(), key);
  }

  /**
   * Deletes the given key
   */
  @Override
  public int delete(KvTable<String> kvTable, String keyValue) {
    KvStore<String> kvStore = (KvStore<String>) kvTable;
    KvStoreKey key = KvStoreKey.newBuilder()
        .setType(FSKeyType.VarKey)
        .setVarKey(ByteString.copyFromUtf8(keyValue)).build();
    // Goes through the generic KvStoreKey overload, which ends in addDeleteOp.
    return delete(kvStore, key);
  }

  /**
   * Deletes the given key
   */
  @Override
  public int delete(KvTable<ByteString> kvTable, ByteString keyValue) {
    KvStore<ByteString> kvStore = (KvStore<ByteString>) kvTable;
    KvStoreKey key = KvStoreKey.newBuilder()
            .setType(FSKeyType.VarKey)
            .setVarKey(keyValue).build();
    return delete(kvStore, key);
  }
  @Override
  public int delete(KvTable<?> kvTable, KvStoreKey key) {
    KvStore<?> kvStore = (KvStore<?>) kvTable;
    return addDeleteOp(kvStore.getFid(), key);
  }

  /**
   * Unlike inserts, a delete mutation never sets verifyKey.
   */
  private int addDeleteOp(Common.FidMsg fid, KvStoreKey key) {
    KvDeleteMsg delMsg = KvDeleteMsg.newBuilder().setFid(fid).setKey(key)
        .build();

    KvMutationMsg mutMsg = KvMutationMsg.newBuilder().setSetOp(false).
        setKvDeleteMsg(delMsg).build();

    this.req.addKvMutationMsg(mutMsg);
    opCount++;
    return 0;
  }

  /**
   * Appends one create-container message and returns 0; it returns EINVAL and adds nothing if any
   * container op is already present.
   */
  public int createContainer(int cid, int volId, List<Server> servers,
      boolean isNameContainer, boolean isMirrorContainer, boolean isShuffleVolume,
      Common.ContainerReplType replType, Common.SetattrMsg rootDirAttr,
      Common.FSVolumeProperties fsVolProps, long cycleId, int labelId, boolean isStatsEnabled) {
    // Only one container operation kind per batch; any earlier container op, even another create,
    // makes this return EINVAL without adding anything.
    if (opType != Fileserver.ContainerOpType.InvalidOp) {
      LOG.error("Create container not supported, already added op." + opType);
      return KvStoreError.EINVAL;
    }
    Fileserver.CreateContainerMsg.Builder createBuilder =
            Fileserver.CreateContainerMsg.newBuilder()
            .setCid(cid)
            .setVolId(volId)
            .addAllServers(servers)
            .setRootOfVolume(isNameContainer)
            .setIsMirrorContainer(isMirrorContainer)
            .setVolumeProperties(fsVolProps)
            .setReplType(replType)
            .setCycleId(cycleId)
            .setIsShuffleVolume(isShuffleVolume)
            .setLabelId(labelId)
            .setIsStatsEnabled(isStatsEnabled);
    // rootDirAttr is optional; null leaves the field unset.
    if (rootDirAttr != null) {
      createBuilder.setRootDirAttr(rootDirAttr);
    }
    Fileserver.CreateContainerMsg create =  createBuilder.build();
    Fileserver.ContainerMutationMsg msg =
            Fileserver.ContainerMutationMsg.newBuilder()
        .setOp(Fileserver.ContainerOpType.CreateOp)
        .setCreateContainer(create).build();
    this.req.addContainerMsg(msg);
    // Once opType is CreateOp, every later create, remove or snapshot call on this batch returns
    // EINVAL.
    opType = Fileserver.ContainerOpType.CreateOp;
    return 0;
  }

  /**
   * Adds one create message per cid, pairing cidList[i] with servers.get(i) and cycleIdList[i];
   * cycleIdList is indexed by the same i, so it needs at least cidList.length entries.
   */
  public int bulkCreateContainer(int[] cidList, int volId, List<List<Common.Server>> servers,
      boolean isMirrorVolume, boolean isShuffleVolume, Common.ContainerReplType replType,
      Common.FSVolumeProperties fsVolProps, long[] cycleIdList, int labelId, boolean isStatsEnabled) {
    if (opType != Fileserver.ContainerOpType.InvalidOp) {
      LOG.error("Bulk create container not supported, already added op." + opType);
      return KvStoreError.EINVAL;
    }

    // Example: three cids and two server lists returns EINVAL before any message is added.
    if (cidList.length != servers.size()) {
      LOG.error("Bulk create container: number of cids and selected servers size does not match");
      return KvStoreError.EINVAL;
    }

    // No container in a bulk create is the volume root, and no root directory attributes are set.
    for (int i = 0; i < cidList.length; i++) {
      CreateContainerMsg.Builder createBuilder = CreateContainerMsg.newBuilder()
          .setCid(cidList[i])
          .setVolId(volId)
          .addAllServers(servers.get(i))
          .setRootOfVolume(false)
          .setIsMirrorContainer(isMirrorVolume)
          .setVolumeProperties(fsVolProps)
          .setReplType(replType)
          .setCycleId(cycleIdList[i])
          .setIsShuffleVolume(isShuffleVolume)
          .setLabelId(labelId)
          .setIsStatsEnabled(isStatsEnabled);
      Fileserver.ContainerMutationMsg msg = Fileserver.ContainerMutationMsg.newBuilder()
          .setOp(Fileserver.ContainerOpType.CreateOp)
          .setCreateContainer(createBuilder)
          .build();
      req.addContainerMsg(msg);
    }
    // The bulk flag applies to the whole request, not to each message.
    req.setBulkContainerCreate(true);
    opType = Fileserver.ContainerOpType.CreateOp;
    return 0;
  }

  /**
   * Creates a stale container object in CLDB with the given replica information.
   *
   * @param cid - Container id
   * @param volId - Volume id
   * @param servers - servers to which the container resides/resided in the recent past
   * @param rootOfVolume - if container is root of volume.
   * @param isMirrorContainer - is Mirror container
   * @param replType - Replication type in volume
   * @param fsVolprops - Volume properties
   * @param cycleId - Cycle number to capture the state transition number.
   * @param labelId - Label id of container
   */
    public int createStaleContainer(int cid, int volId, List<Server> servers,
        boolean rootOfVolume, boolean isMirrorContainer,
        Common.ContainerReplType replType, Common.FSVolumeProperties fsVolprops,
      long cycleId, int labelId, boolean isStatsEnabled) {
      // Uses the same one-container-op gate as createContainer.
      if (opType != Fileserver.ContainerOpType.InvalidOp) {
        LOG.error("Create container not supported, already added op." + opType);
        return KvStoreError.EINVAL;
      }
      // Differs from createContainer by setting isStale and taking rootOfVolume from the caller;
      // it has no root directory attributes or shuffle flag.
      Fileserver.CreateContainerMsg create = Fileserver.CreateContainerMsg.newBuilder()
          .setCid(cid)
          .setVolId(volId)
          .addAllServers(servers)
          .setRootOfVolume(rootOfVolume)
          .setIsStale(true)
          .setIsMirrorContainer(isMirrorContainer)
          .setReplType(replType)
          .setVolumeProperties(fsVolprops)
          .setCycleId(cycleId)
          .setLabelId(labelId)
          .setIsStatsEnabled(isStatsEnabled)
          .build();
      Fileserver.ContainerMutationMsg msg = Fileserver.ContainerMutationMsg.newBuilder()
          .setOp(Fileserver.ContainerOpType.CreateOp)
          .setCreateContainer(create)
          .build();
      this.req.addContainerMsg(msg);
      opType = Fileserver.ContainerOpType.CreateOp;
      return 0;
    }

  /**
   * This is the only container call that can repeat: both InvalidOp and DeleteOp are accepted, so
   * several deletes can share a batch.
   */
  public int removeContainer(int cid, int serverIp) {
    // Example: removeContainer(1, ip) then removeContainer(2, ip) both return 0, but after any
    // create or snapshot call it returns EINVAL.
    if (opType != Fileserver.ContainerOpType.InvalidOp &&
            opType != Fileserver.ContainerOpType.DeleteOp) {
      LOG.error("Delete container not supported, already added op." + opType);
      return KvStoreError.EINVAL;
    }
    Fileserver.DeleteContainerMsg del = Fileserver.DeleteContainerMsg.newBuilder()
        .setCid(cid).setServerId(serverIp).build();
    Fileserver.ContainerMutationMsg msg = Fileserver.ContainerMutationMsg.newBuilder()
        .setOp(Fileserver.ContainerOpType.DeleteOp)
        .setDelContainer(del)
        .build();
    this.req.addContainerMsg(msg);
    opType = Fileserver.ContainerOpType.DeleteOp;
    return 0;
  }

    /**
     * Adds nothing to req yet. It only starts snapVol, which apply wraps later, and it records the
     * volume and snapshot ids that later snapshot container calls must match.
     */
    public int createSnapshotRootContainer(int rwContainerId, int rwVolId,
        int snapContainerId, int snapId, Common.Server master, String snapName) {
    if(opType != Fileserver.ContainerOpType.InvalidOp) {
      LOG.error("Snapshot RootContainer not supported, already added op." + opType);
      return KvStoreError.EINVAL;
    }
    Fileserver.SnapContainerMsg msg = Fileserver.SnapContainerMsg.newBuilder()
        .setRwcid(rwContainerId).setSnapcid(snapContainerId).setServer(master).build();

    // The InvalidOp gate means this runs at most once per batch, so snapVol is never overwritten.
    snapVol = Fileserver.SnapVolumeRequest.newBuilder().setSnapName(snapName)
        .setVolId(rwVolId).setSnapId(snapId).setVolRoot(msg);
    opType = Fileserver.ContainerOpType.SnapshotOp;
    this.rwVolId_ = rwVolId;
    this.snapId_ = snapId;
    return 0;
  }

    /**
     * Appends a non-root container to the pending snapshot request; a root snapshot call must come
     * first.
     */
    public int createSnapshotContainer(int rwContainerId, int rwVolId,
        int snapContainerId, int snapId, Common.Server master) {
    if(opType != Fileserver.ContainerOpType.SnapshotOp) {
      LOG.error("Snapshot container not supported, as Snapshot of root is not added. Optype added is " + opType);
      return KvStoreError.EINVAL;
    }

    // Example: root added with rwVolId 7 and snapId 3; a call with 7 and 4 returns EINVAL and adds
    // nothing.
    if(this.rwVolId_ != rwVolId || this.snapId_ != snapId) {
      LOG.error("volid or snapid mismatched.");
      LOG.error("Stored volid " + this.rwVolId_ + " snapid " + snapId_);
      LOG.error("Passed volid " + rwVolId + " snapid " + snapId);
      return KvStoreError.EINVAL;
    }
    // A null master returns EINVAL before it reaches the builder.
    if (master == null) {
      LOG.error("Missing field: Master for container " + rwContainerId);
      return KvStoreError.EINVAL;
    }

    Fileserver.SnapContainerMsg msg = Fileserver.SnapContainerMsg.newBuilder()
        .setRwcid(rwContainerId).setSnapcid(snapContainerId).setServer(master).build();
    snapVol.addVolOthers(msg);
    return 0;
  }

  /**
   * Adds one snapshot-delete message and sets opType, so no other container call is accepted after
   * it.
   */
  public int deleteSnapshotVolume(int rwRootContainerId, int rwVolId,
      int snapRootContainerId, int snapId, Common.Server master, String snapName) {
    if (opType != Fileserver.ContainerOpType.InvalidOp) {
      LOG.error("Delete snapshot volume not supported, already added op." + opType);
      return KvStoreError.EINVAL;
    }
      Fileserver.SnapVolumeDeleteRequest snapReq = Fileserver.SnapVolumeDeleteRequest
          .newBuilder()
          .setRwRootCid(rwRootContainerId)
          .setVolId(rwVolId)
          .setSnapRootCid(snapRootContainerId)
          .setSnapId(snapId)
          .setSnapName(snapName)
          .build();
      Fileserver.SnapVolumeDeleteMsg snapMsg = Fileserver.SnapVolumeDeleteMsg.newBuilder()
          .setMaster(master)
          .setReq(snapReq)
          .build();
      Fileserver.ContainerMutationMsg msg = Fileserver.ContainerMutationMsg.newBuilder()
          .setOp(Fileserver.ContainerOpType.SnapshotDeleteOp)
          .setSnapVolumeDelete(snapMsg)
          .build();
      this.req.addContainerMsg(msg);
      opType = Fileserver.ContainerOpType.SnapshotDeleteOp;
      return 0;
  }

  /**
   * Reflects key-value mutations only; container messages are not counted.
   */
  public int getOpCount() {
    return opCount;
  }

  /**
   * True only when the count is exactly 32; at 33 or more it returns false.
   */
  public boolean mustApply() {
    return opCount == 32;
  }

  @Override
  public int apply() {
    // Passes null, so the parsed response is not handed back.
    return apply(null);
  }
  /**
   * Every outcome releases the hashed-table locks; after the op-count check the finally block does
   * so and restores the thread name. Any exception in the try, including the
   * KvStoreException thrown for a null reply or a listed status, is rethrown wrapped in a new
   * KvStoreException. Statuses not in that list, including nonzero ones, are returned to the
   * caller.
   */
  public int apply(List<KvStoreMultiopResponse> multiResp) {
    // The limit comes from the default instance of the shared config message, so it is that
    // field's default value.
    int maxAllowed = Common.MapRSharedConfigInfo.getDefaultInstance()
                                                .getMaxKvStoreOpsInTransaction();
    // Over the limit, nothing is sent, held locks are released, and 95 is returned instead of an
    // exception.
    if (opCount > maxAllowed) {
      LOG.error("FATAL: Number of op " + opCount + ", maxAllowed: 32.");
      releaseAllPendingLocks();
      return 95;
    }

    byte[] reply = null;
    // The thread is renamed for the RPC; the finally block restores the original name.
    String origName = KvStore.setThreadName(Fileserver.FSProg.KvMultiopProc, null);
    try {
      this.req.setCreds(this.creds_);

      // The snapshot message is added here, not in the snapshot calls, so every container added by
      // createSnapshotContainer before apply is included.
      if (opType == Fileserver.ContainerOpType.SnapshotOp) {
        Fileserver.ContainerMutationMsg msg = Fileserver.ContainerMutationMsg.newBuilder()
                .setOp(Fileserver.ContainerOpType.SnapshotOp)
                .setSnapVolume(snapVol).build();
        this.req.addContainerMsg(msg);
      }
      this.req.setSkipLogFlush(skipLogFlush);
      KvStoreMultiopRequest reqp = this.req.build();

      // Blocking call that sends the built request to the file server multi-op procedure and
      // returns the raw reply bytes.
      reply =
        Rpc.sendRequest(binding,
            MapRProgramId.FileServerProgramId.getNumber(),
            Fileserver.FSProg.KvMultiopProc.getNumber(), reqp);

      // The thrown exception is caught below and rethrown wrapped in a new KvStoreException.
      if (reply == null) {
        LOG.error("KvStore: Reply from server kvstoremultiop was null: Request: " + reqp);
        throw new KvStoreException("Reply from server kvstoremultiop null");
      }

      // A malformed reply makes parseFrom throw, which also ends up wrapped by the catch.
      Fileserver.KvStoreMultiopResponse resp =
        Fileserver.KvStoreMultiopResponse.parseFrom(reply);

      // Only these statuses become exceptions; any other nonzero status is returned as the result.
      if (resp.getStatus() == KvStoreError.ESTALE ||
          resp.getStatus() == KvStoreError.ENODEV ||
          resp.getStatus() == KvStoreError.ENOSPC ||
          resp.getStatus() == KvStoreError.EINVAL ||
          resp.getStatus() == 13 ||
          resp.getStatus() == KvStoreError.EDQUOT) {
        throw new KvStoreException("Reply from server kvstoremultiop with status " + resp.getStatus());
      }

      if (resp.getStatus() != 0 && LOG.isDebugEnabled()) {
        LOG.debug("Kvstoremultiop return status:" + resp.getStatus()
            + " for operation " + opType);
      }
      // The response is added only on the non-throwing path, so a caller's list is left unchanged
      // on failure.
      if (multiResp != null)
        multiResp.add(resp);
      return resp.getStatus();
    } catch (Exception e) {
      LOG.error("Exception during kvstore RPC op apply: " + e);
      if (reply != null) {
        LOG.error("Resp size: " + reply.length);
      }
      // Wraps every exception from the try, so a KvStoreException raised above reaches callers
      // nested inside another one.
      throw new KvStoreException("Exception during kvstore op apply: ", e);
    } finally {
      // Locks are released even after success, so a table lock taken for this batch never outlives
      // apply.
      releaseAllPendingLocks();
      Thread.currentThread().setName(origName);
    }
  }

  @Override
  public int hashedKeyInsert(KvTable<String> kv,  String key,  int value) {
    return hashedKeyInsert(kv, key, value, false, false);
  }

  @Override
  public int hashedKeyInsert(KvTable<String> kv, String key, int value,
                   boolean skipCollisionCountUpdate, boolean verifyKey) {
    HashedStringKvStore hashedKv = (HashedStringKvStore) kv;
    int status = hashedKv.addInsertOp(this, key, value, skipCollisionCountUpdate,
                                      verifyKey, getPendingUnLockTableSet());
    if (status != 0) {
      LOG.error("For kv: " + kv.getTableName() +
                " insert of key: " + key + " val: " + value + " failed");
      // Releases every lock held by the batch, including those from earlier successful hashed
      // calls, not only this table's lock.
      releaseAllPendingLocks();
      return status;
    }
    return status;
  }

  @Override
  public int hashedKeyInsertCollisionCount(KvTable<String> kv) {
    HashedStringKvStore hashedKv = (HashedStringKvStore) kv;
    // Same lock handling as the hashed insert: on failure, every lock this batch holds is
    // released.
    int status = hashedKv.insertCollisionCount(this, getPendingUnLockTableSet());
    if (status != 0) {
      LOG.error("For kv: " + kv.getTableName() + " insert of collision key failed ");
      releaseAllPendingLocks();
      return status;
    }
    return status;
  }


  @Override
  public int hashedKeyDelete(KvTable<String> kv,  String key) {
    HashedStringKvStore hashedKv = (HashedStringKvStore) kv;
    // The table adds the delete to this batch. On failure, all locks held by the batch are
    // released and the status is returned.
    int status = hashedKv.addDeleteOp(this, key, getPendingUnLockTableSet());
    if (status != 0) {
      LOG.error("For kv: " + kv.getTableName() +
                " insert of key: " + key + " failed");
      releaseAllPendingLocks();
      return status;
    }
    return status;
  }

  /**
   * Created on first use with capacity 1; a HashSet keeps each table only once even if it is
   * touched several times.
   */
  private HashSet<HashedStringKvStore> getPendingUnLockTableSet() {
    if (pendingUnlockHashedTables == null) {
      pendingUnlockHashedTables = new HashSet<>(1);
    }
    return pendingUnlockHashedTables;
  }
  /**
   * Setting the set to null makes a second call a no-op; the next hashed call starts a new set.
   */
  private void releaseAllPendingLocks() {
    if (pendingUnlockHashedTables == null) {
      return;
    }
    for (HashedStringKvStore hashedKv : pendingUnlockHashedTables) {
      hashedKv.releaseUpdateLock();
    }
    pendingUnlockHashedTables = null;
  }

  @Override
  public void cleanUpForHashedStringTables() {
      releaseAllPendingLocks();
  }
}
