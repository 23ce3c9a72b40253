/*
 * A Context that also exposes a Settable for writing attributes.
 */
package bamboo.core.attr;

public interface MutableContext extends Context {

	public Composer.Settable<?> setAttributes();

}
