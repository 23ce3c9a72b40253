/*
 * InternalException with a fixed message, thrown where behaviour is not provided.
 */
package bamboo.core.util;

public class NotYetImplemented extends InternalException {

    public NotYetImplemented() {
        super("not yet implemented");
    }

}
