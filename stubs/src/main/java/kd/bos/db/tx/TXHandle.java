/*
 * Stand-in for the host platform: the handle of a started or joined transaction. Closing the
 * handle that started it ends the transaction.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final TX.Transaction tx;
    private final boolean owner;

    TXHandle(TX.Transaction tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        tx.rollback = true;
    }

    @Override
    public void close() {
        if (owner) {
            TX.end(tx);
        }
    }
}
