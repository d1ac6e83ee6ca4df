/*
 * Applies queued operations one at a time on a background daemon thread that starts when the
 * writer is constructed. addOp puts an operation on the shared queue and the thread takes them in
 * FIFO order, logging nonzero statuses and exceptions and carrying on.
 */
package com.galvitor.kvstore;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KvStoreWriter {

    /**
     * Unbounded, so add never waits for space. addOp returns before the operation is applied.
     */
    BlockingQueue<Operation> opQueue = new LinkedBlockingQueue<Operation>();
    /**
     * Initializing this field starts the thread, so every KvStoreWriter gets its own consumer; as
     * a minimum-priority daemon it does not keep the JVM running.
     */
    KvStoreWriterThread kvstoreThread = new KvStoreWriterThread();
    public static final Log LOG = LogFactory.getLog(KvStoreWriter.class);

    public void addOp(Operation op) {
        // The queue itself rejects null with a NullPointerException, which would otherwise land in
        // the catch below and be logged.
        if (op == null) {
            return;
        }
        try {
            opQueue.add(op);
        } catch (Exception e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("KvStoreWriter: Failed to add op to kvstore writer"
                        + e.getLocalizedMessage());
            }
        }
    }

    class KvStoreWriterThread implements Runnable {
        Thread thread;

        KvStoreWriterThread() {
            try {
                thread = new Thread(this, "kvwriter");
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.setDaemon(true);
                thread.start();
            } catch (Exception e) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("KvStoreWriter: Failed to create writer thread"
                            + e.getLocalizedMessage());
                }
            }
        }

        @Override
        public void run() {
            Operation op;
            // Loops forever: a failed apply, or an interrupted take, is logged and the next
            // operation is taken, so one bad operation never stops the writer.
            while (true) {
                try {
                    op = opQueue.take();
                    int status = op.apply();
                    if (status != 0) {
                        if (LOG.isErrorEnabled()) {
                            LOG.error("KvStoreWriter: Failed to write to kvstore status: "
                                    + status);
                        }
                    }
                } catch (Exception e) {
                    if (LOG.isErrorEnabled()) {
                        LOG.error("KvStoreWriter: Failed to write to kvstore"
                                + e.getLocalizedMessage());
                    }
                }
            }
        }
    }
}
