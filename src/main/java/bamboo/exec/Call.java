package bamboo.exec;

/**
 * An abstract operation that returns a value of type
 * {@code R} but can possibly fail with exceptions of
 * type {@code E}.
 *
 * @param <R> return type
 * @param <E> exception type
 */
public interface Call<R, E extends Throwable> {

  /**
   * Invoke the operation.
   *
   * @return the return value
   * @throws E
   *          if the operation fails with an error
   */
  R call() throws E;
}
