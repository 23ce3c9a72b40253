/*
 * Immutable event for one transaction phase, carrying the transaction id and a PRE_COMMIT or
 * POST_COMMIT type; getType is package-private, so only bamboo.txn code can switch on it.
 */
package bamboo.txn;

import java.util.EventObject;

public class TransactionEvent extends EventObject {

    public enum Type { PRE_COMMIT, POST_COMMIT }

    private final Type type;
    private final int transactionId;

    public TransactionEvent(Object source, int transactionId, Type type) {
        super(source);
        this.type = type;
        this.transactionId = transactionId;
    }

    public int getTransactionId() {
        return transactionId;
    }

    Type getType() {
        return type;
    }

}
