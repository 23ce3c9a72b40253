/*
 * Listener that routes each transaction event by its type to a matching hook, preCommit or
 * postCommit, passing only the transaction id.
 */
package bamboo.txn;

import bamboo.core.event.Listener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionListenerAdapter
    implements Listener<TransactionEvent> {

    private static final Logger log =
        LoggerFactory.getLogger(TransactionListenerAdapter.class);

    public void notify(TransactionEvent event) {
        switch (event.getType()) {
            case PRE_COMMIT:
                preCommit(event.getTransactionId());
                break;
            case POST_COMMIT:
                postCommit(event.getTransactionId());
                break;
            // Only reachable if Type gains a constant that this switch does not handle.
            default:
                log.error(
                    "unknown transaction event type " + event.getType()
                );
        }
    }

    /**
     * Both hooks do nothing here, so a subclass overrides only the phase it needs.
     */
    public void preCommit(int transactionId) {
    }

    public void postCommit(int transactionId) {
    }

}
