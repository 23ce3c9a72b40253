package bamboo.exec;

/**
 * No point in retrying, you don't have permissions to do it anyway.
 *
 */
public class NotAuthorized extends Exception {
    /**
     * A checked exception, so callers must catch or declare it.
     */
    public NotAuthorized() {
    }

    public NotAuthorized(String message) {
        super(message);
    }
}
