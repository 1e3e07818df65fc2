/*
 * Stand-in for the host platform's transactions: required() joins the current transaction or
 * starts one, requiresNew() starts its own. A transaction keeps an undo log of the store's writes
 * and runs it when it ends marked for rollback.
 */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

public class TX {

    private static final ThreadLocal<Deque<Transaction>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        Transaction current = STACK.get().peek();
        return current != null ? new TXHandle(current, false) : begin();
    }

    public static TXHandle requiresNew() {
        return begin();
    }

    public static TXHandle requiresNew(String name) {
        return begin();
    }

    /**
     * Records how to undo a write in the current transaction; without one the write stands.
     */
    public static void log(Runnable undo) {
        Transaction current = STACK.get().peek();
        if (current != null) {
            current.undo.add(undo);
        }
    }

    private static TXHandle begin() {
        Transaction tx = new Transaction();
        STACK.get().push(tx);
        return new TXHandle(tx, true);
    }

    static void end(Transaction tx) {
        STACK.get().remove(tx);
        if (tx.rollback) {
            List<Runnable> undo = new ArrayList<>(tx.undo);
            Collections.reverse(undo);
            undo.forEach(Runnable::run);
        }
    }

    static class Transaction {
        private final List<Runnable> undo = new ArrayList<>();
        boolean rollback;
    }
}
