/*
 * Tracks whether one cached item is still fresh.
 */
package bamboo.cache;

public interface Validator {

	boolean isValid();

	void setValid(boolean b);

}
