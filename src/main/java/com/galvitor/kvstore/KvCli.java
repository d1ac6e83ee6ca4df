/*
 * Runs a command-line tool that opens the key-value store named by its second argument, then dumps
 * it, updates one key or reads one key, as the first argument picks. main builds one credentials
 * message and shares it, with one KvStoreClient, between the store objects and the Operation used
 * for writes. The store's key type is looked up before opening and picks which of three typed
 * KvStore instances is opened; the rest of main works through that one raw-typed reference.
 */
package com.galvitor.kvstore;

import com.google.protobuf.ByteString;
import com.galvitor.baseutils.BinaryString;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.ShimLoader;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;

import java.net.URI;
import java.nio.charset.StandardCharsets;

public class KvCli {
  static {
    try {
      ShimLoader.load();
    } catch (UnsatisfiedLinkError e) {
      e.printStackTrace();
      System.err.println("Unable to load MapRClient native library");
    }
  }
  private static KvStoreClient kvClnt;
  /**
   * Passed to getScanner by dump, so the scan asks for keys only.
   */
  static boolean keysOnly=true;
  private static String appName = "KvCli";
  /**
   * Uid and gid put into the credentials message built by main; both start at zero.
   */
  static int testUid = 0;
  static int testGid = 0;
  static Security.CredentialsMsg creds;

  public static void dumpCmdUsage() {
    System.out.println(appName + " dump <kvstore>                  dumps all the key-value pairs in the kvstore");
  }
  
  public static void updateCmdUsage() {
    System.out.println(appName + " update <kvstore> <key> <value>  update key in kvstore with given value.");
  }
  
  public static void getkeyCmdUsage() {
    System.out.println(appName + " getkey <kvstore> <key>          gets key-value for key in kvstore.");
  }
  
  public static void printUsage() {
    System.out.println("Usage:");
    dumpCmdUsage();
    updateCmdUsage();
    getkeyCmdUsage();
  }
  
  public static void main(String[] args) throws Exception {
    int retVal = 0;

    // Every command needs a command word and a store path, so fewer than two arguments only prints
    // usage.
    if (args.length < 2) {
      printUsage();
      return;
    }

    creds =
            Security.CredentialsMsg.newBuilder().setUid(testUid)
                    .addGids(testGid)
                    .build();
    // Any failure building the URI, address or client ends main with a message; main still returns
    // normally.
    try {
      URI uri = new URI("maprfs://localhost:5050");
      CLDBRpcCommonUtils.IpAddr host = new CLDBRpcCommonUtils.IpAddr(uri.getHost());
      kvClnt = new KvStoreClient("default", 1, host, 5660, true, creds);
    } catch (Exception e) {
      System.out.println("Exception KvStoreClient: " + e);
      return;
    }

    KvStore<Integer> kvI = new KvStore<Integer>(kvClnt, creds);
    KvStore<Long> kvL = new KvStore<Long>(kvClnt, creds);
    KvStore<String> kvS = new KvStore<String>(kvClnt, creds);
    Operation op = new Operation(kvClnt, creds);
    // Reading the key type first chooses the generic instance; a VarKey store, for example, is
    // opened through kvS with String keys.
    final Common.FSKeyType type = KvStore.gettype(kvClnt, args[1]);
    KvStore kv;
    if (type == Common.FSKeyType.LongKey) {
      retVal = kvL.open(args[1]);
      if (retVal != 0) {
        System.out.println("Open for args[1] Failed");
        return;
      }
      kv = kvL;
    } else if (type == Common.FSKeyType.UintKey) {
      retVal = kvI.open(args[1]);
      if (retVal != 0) {
        System.out.println("Open for args[1] Failed");
      return;
      }
      kv = kvI;
    } else if (type == Common.FSKeyType.VarKey) {
      retVal = kvS.open(args[1]);
      if (retVal != 0) {
        System.out.println("Open for args[1] Failed");
        return;
      }
      kv = kvS;
    } else {
      System.out.println("KeyType not supported.");
      return;
    }

    if (args[0].equals("dump")) {
      Fileserver.KvStoreKey minKey = kv.getMinKey();
      if (minKey != null) {
        kv.printKey(minKey);
      }
      Fileserver.KvStoreKey maxKey = kv.getMaxKey();
      if (maxKey != null) {
        kv.printKey(maxKey);
      }
      // An empty store has neither bound and nothing to scan.
      if (minKey != null && maxKey != null) {
        Scanner scan = kv.getScanner(minKey, maxKey, keysOnly);
        Fileserver.KvMsg msg;
        // Prints each key the scanner returns until next yields null.
        while((msg = scan.next()) != null) {
          kv.printKey(msg.getKey());
        }
        scan.close();
      }
    } else if (args[0].equals("update")) {
      // update needs exactly four arguments; the value stored is the UTF-8 bytes of the fourth.
      if (args.length != 4) {
        updateCmdUsage();
        return;
      }
      Fileserver.KvStoreKey key = kv.parseKvStoreKey(args[2]);
      ByteString valBytes = ByteString.copyFromUtf8(args[3]);
      op.insert(kv, key, valBytes);
      op.apply();
    } else if (args[0].equals("getkey")) {
      if (args.length != 3) {
        getkeyCmdUsage();
        return;
      }
      // The open store parses the key text into its own key type; a null lookup result means the
      // key is absent.
      Fileserver.KvStoreKey key = kv.parseKvStoreKey(args[2]);
      byte[] retValue = kv.lookup(key, false);
      if (retValue == null) {
        System.out.println("Key doesnot exist.");
        return;
      }
      // Decodes the UTF-8 bytes that update stores.
      String value = new String(retValue, StandardCharsets.UTF_8);
      // Shows the raw bytes in hex next to the decoded text.
      System.out.println("Return Value: " + BinaryString.toStringHex(retValue) + "    " + value);
    } else {
     System.out.println("Op " + args[0] + " not supported.");
    }

    // Reached after a recognized command completes and after an unknown command is reported.
    kv.close();
  }
}
