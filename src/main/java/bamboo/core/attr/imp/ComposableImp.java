/*
 * Generic Composable whose get() returns the target the setter writes into.
 */
package bamboo.core.attr.imp;

import bamboo.core.attr.Composer;

public class ComposableImp<T> extends SettableImp<T, Composer.Composable<T>> implements Composer.Composable<T> {

	public ComposableImp(T target, AttributeSetter<T> setter) {
		super(target, setter);
	}

	public T get() {
		return super.getTarget();
	}
}
