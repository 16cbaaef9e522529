/*
 * Keeps a per-thread stack of open JDBC transactions. A new one borrows a connection from DB,
 * switches it to manual commit and is pushed; DB then runs the thread's statements on the top
 * transaction's connection. Only the handle that created a transaction ends it: it commits or
 * rolls back, returns the connection and tells the listeners. Joining handles can only mark
 * rollback.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Thread-bound transactions kept as a stack: {@code required} joins the innermost open
 * transaction or starts one, {@code requiresNew} always starts one on a new connection.
 * DB calls of the thread run on the innermost transaction's connection.
 */
public class TX {

    private static final ThreadLocal<Deque<Transaction>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Outside a transaction the listener is told at once, as committed; inside one, it waits until
     * the innermost transaction ends.
     */
    public static void addCommitListener(CommitListener listener) {
        Transaction tx = STACK.get().peek();
        if (tx == null) {
            listener.onEnded(false);
        } else {
            tx.listeners.add(listener);
        }
    }

    public static TXHandle beginNew() {
        return requiresNew();
    }

    public static TXHandle beginRequired() {
        return required();
    }

    public static boolean inTX() {
        return !STACK.get().isEmpty();
    }

    public static TXHandle required() {
        Transaction tx = STACK.get().peek();
        // A joined handle does not own the transaction, so closing it neither commits nor removes
        // anything.
        return tx == null ? requiresNew() : new Handle(tx, false);
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String tag) {
        Connection con = DB.borrow();
        try {
            // If the switch fails, the connection is handed back and nothing is pushed.
            con.setAutoCommit(false);
        } catch (SQLException e) {
            DB.giveBack(con);
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
        Transaction tx = new Transaction(con);
        STACK.get().push(tx);
        return new Handle(tx, true);
    }

    /** The connection of this thread's innermost transaction, or null outside one. */
    public static Connection currentConnection() {
        Transaction tx = STACK.get().peek();
        return tx == null ? null : tx.connection;
    }

    private static final class Transaction {
        final Connection connection;
        final List<CommitListener> listeners = new ArrayList<>();
        boolean rollback;

        Transaction(Connection connection) {
            this.connection = connection;
        }
    }

    private static final class Handle implements TXHandle {
        private final Transaction tx;
        private final boolean owner;
        private boolean closed;

        Handle(Transaction tx, boolean owner) {
            this.tx = tx;
            this.owner = owner;
        }

        @Override
        public void markRollback() {
            // Marking from any handle, joined or owning, makes the owner's close roll back the
            // whole shared transaction.
            tx.rollback = true;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (!owner) {
                return;
            }
            // Removes this exact transaction rather than popping, so only this one leaves the
            // stack.
            STACK.get().remove(tx);
            boolean rolledBack = tx.rollback;
            KDException failure = null;
            try {
                if (rolledBack) {
                    tx.connection.rollback();
                } else {
                    tx.connection.commit();
                }
            } catch (SQLException e) {
                // A failed commit or rollback is reported to the listeners as rolled back, and its
                // exception is thrown only after cleanup and notification.
                rolledBack = true;
                failure = new KDException(e, BosErrorCode.sQL, e.getMessage());
                try {
                    tx.connection.rollback();
                } catch (SQLException ignored) {
                    // the connection is dropped below
                }
            }
            try {
                // Auto-commit is restored so that DB.giveBack can pool the connection.
                tx.connection.setAutoCommit(true);
            } catch (SQLException ignored) {
                // giveBack drops a connection left in a transaction
            }
            DB.giveBack(tx.connection);
            for (CommitListener l : tx.listeners) {
                l.onEnded(rolledBack);
            }
            if (failure != null) {
                throw failure;
            }
        }
    }
}
