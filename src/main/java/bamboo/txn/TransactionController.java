package bamboo.txn;

import bamboo.core.event.ListenerSupport;

/**
 * The <code>TransactionController</code> allows clients to open
 * and close transactions with the associated transactional resource.
 */
public interface TransactionController {

    /**
     * Starts a new transaction and associates it with
     * the calling thread.
     */
    void beginTransaction();

    /**
     * Commits an open transaction associated with the
     * calling thread.
     */
    void commitTransaction();

    /**
     * Marks the current transaction as being marked for roll-back.
     */
    void setRollbackOnly();

    /**
     * Returns <code>true</code> if the transaction associated with
     * the calling thread has been marked for roll-back.
     */
    boolean isRollbackOnly();

    /**
     * Rolls back an open transaction associated with the calling thread.
     */
    void rollbackTransaction();

    /**
     * Returns <code>true</code> if the calling thread is
     * inside a transaction, otherwise it returns <code>false</code>.
     */
    boolean isInsideTransaction();

    /**
     * Returns the id of the current transaction if the calling
     * thread is inside a transaction, otherwise it returns <code>null</code>.
     */
    Integer getTransactionId();

    /**
     * Returns the listener collection for transaction events.
     */
    ListenerSupport<TransactionEvent> getTransactionListenerSupport();

}
