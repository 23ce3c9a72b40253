/*
 * Unit of work with no result that may throw the declared type E.
 */
package bamboo.exec;

public interface Task<E extends Throwable> {

    void run() throws E;

}
