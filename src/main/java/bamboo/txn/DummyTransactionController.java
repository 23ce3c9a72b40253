package bamboo.txn;

import bamboo.core.event.ListenerSupport;

import com.google.inject.Singleton;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An implementation of <code>TransactionController</code> that does nothing,
 * i.e. there is no transactional backend.
 */
@Singleton
public class DummyTransactionController implements TransactionController {

    /**
     * Shared by all threads, so the atomic counter gives concurrent begins distinct ids; the first
     * id is 1.
     */
    private AtomicInteger
        lastTransactionId = new AtomicInteger();

    private ThreadLocal<Integer>
        currentTransactionId = new ThreadLocal<Integer>();

    private ThreadLocal<Boolean>
        rollbackOnly = new ThreadLocal<Boolean>();

    private TransactionEventDispatcher
        transactionEventDispatcher = new TransactionEventDispatcher();

    /**
     * A thread that never set the flag reads as false instead of failing on a null unboxing.
     */
    private static boolean get(ThreadLocal<Boolean> threadLocal) {
        Boolean value = threadLocal.get();
        return value != null && value;
    }

    /**
     * Starts a new transaction and associates it with
     * the calling thread.
     */
    public void beginTransaction() {
        currentTransactionId.set(lastTransactionId.incrementAndGet());
        // Resets the flag so a roll-back mark from an earlier transaction on this thread does not
        // carry over.
        rollbackOnly.set(false);
    }

    /**
     * Commits an open transaction associated with the
     * calling thread.
     */
    public void commitTransaction() {
        // Must be called inside a transaction: a null id fails when unboxed to the int parameter.
        // Only the pre-commit event is broadcast here.
        transactionEventDispatcher.broadcastPreCommit(
            currentTransactionId.get()
        );
        currentTransactionId.set(null);
    }

    /**
     * Marks the current transaction as being marked for roll-back.
     */
    public void setRollbackOnly() {
        rollbackOnly.set(true);
    }

    /**
     * Returns <code>true</code> if the transaction associated with
     * the calling thread has been marked for roll-back.
     */
    public boolean isRollbackOnly() {
        return get(rollbackOnly);
    }

    /**
     * Rolls back an open transaction associated with the calling thread.
     */
    public void rollbackTransaction() {
        // Clears only the id; the roll-back flag stays until the next begin.
        currentTransactionId.set(null);
    }

    /**
     * Returns <code>true</code> if the calling thread is
     * inside a transaction, otherwise it returns <code>false</code>.
     */
    public boolean isInsideTransaction() {
        return currentTransactionId.get() != null;
    }

    /**
     * Returns the id of the current transaction if the calling
     * thread is inside a transaction, otherwise it returns <code>null</code>.
     */
    public Integer getTransactionId() {
        return currentTransactionId.get();
    }

    /**
     * Returns the listener collection for transaction events.
     */
    public ListenerSupport<TransactionEvent> getTransactionListenerSupport() {
        return transactionEventDispatcher;
    }

}
