/*
 * Broadcasts transaction events through the inherited EventDispatcher; each method builds an event
 * with this dispatcher as its source, the given id and one fixed type.
 */
package bamboo.txn;

import bamboo.core.event.EventDispatcher;

public class TransactionEventDispatcher
    extends EventDispatcher<TransactionEvent> {

    public void broadcastPreCommit(int transactionId) {
        super.broadcast(new TransactionEvent(
            this, transactionId, TransactionEvent.Type.PRE_COMMIT
        ));
    }

    public void broadcastPostCommit(int transactionId) {
        super.broadcast(new TransactionEvent(
            this, transactionId, TransactionEvent.Type.POST_COMMIT
        ));
    }

}
