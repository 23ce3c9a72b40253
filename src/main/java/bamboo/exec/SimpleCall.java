/*
 * A Call whose declared exception type is unchecked, so callers need no catch.
 */
package bamboo.exec;

public interface SimpleCall<R> extends Call<R, RuntimeException> {

}
