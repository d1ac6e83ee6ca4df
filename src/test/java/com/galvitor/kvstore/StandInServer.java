/*
 * JUnit rule shared by the kvstore tests. client is set in before() and nulled by nothing, so
 * client and open() are usable only between before() and after(), and after() closes the client
 * before the server. Each entry is either a bare path, made as a directory together with any
 * missing parents, or path=UintKey|LongKey|VarKey, made as a kvstore; output() captures whatever a
 * command-line program prints.
 */
package com.galvitor.kvstore;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.FileServer;
import com.galvitor.fs.ShimLoader;
import com.galvitor.fs.proto.Security;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in file server on localhost:5660 (the port KvCli and TestKv use) with the given
 * directories and kvstores, connects a client, and stops both after the test.
 */
class StandInServer extends ExternalResource {
    static {
        // Runs once, when the class is first loaded, ahead of every rule instance.
        ShimLoader.load();
    }

    /**
     * Root credentials (uid 0, gid 0), shared by the client and by each store opened through
     * open().
     */
    static final Security.CredentialsMsg CREDS =
            Security.CredentialsMsg.newBuilder().setUid(0).addGids(0).build();

    private final String[] entries;
    private FileServer server;
    KvStoreClient client;

    StandInServer(String... entries) {
        this.entries = entries;
    }

    @Override
    protected void before() throws Throwable {
        // start() builds the entries and binds the port before it returns, so the client below can
        // connect at once; an entry that cannot be made throws here and fails the test.
        server = FileServer.start(5660, entries);
        client = new KvStoreClient("default", 1, new CLDBRpcCommonUtils.IpAddr("localhost"), 5660,
                true, CREDS);
    }

    @Override
    protected void after() {
        client.close();
        try {
            // close() waits for the serving thread to end, so the port is free again for the next
            // test's rule.
            server.close();
        } catch (Exception e) {
            // after() cannot throw a checked exception, so it is wrapped in an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    <T> KvStore<T> open(String path) {
        KvStore<T> kv = new KvStore<>(client, CREDS);
        // A nonzero status fails the test at once instead of handing back a store that never
        // opened.
        if (kv.open(path) != 0) {
            throw new IllegalStateException("open " + path);
        }
        return kv;
    }

    interface Program {
        void run() throws Exception;
    }

    /**
     * What the program prints on System.out.
     */
    static String output(Program program) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on so each println reaches bytes, and UTF-8 matches the decoding below.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            program.run();
        } finally {
            // Restored in finally, so a program that throws does not leave System.out redirected
            // for later tests.
            System.setOut(saved);
        }
        return bytes.toString("UTF-8");
    }
}
