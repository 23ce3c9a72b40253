/*
 * Something whose cached state can be discarded in one call.
 */
package bamboo.cache;

public interface Invalidatable {

	void invalidate();

}
