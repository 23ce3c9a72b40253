/*
 * Collects attributes into a map of objects and exposes them as a Decomposer.Attributes view.
 */
package bamboo.core.attr.imp;

import bamboo.core.attr.Composer;
import bamboo.core.attr.Decomposer;

import java.util.Map;

public class ComposableAttributesImp extends SettableImp<Map<String, Object>, Composer.Composable<Decomposer.Attributes>> implements
		Composer.Composable<Decomposer.Attributes> {

	public ComposableAttributesImp(Map<String, Object> target) {
		super(target, new MapOfObjectsSetter());
	}

	/**
	 * A new view over the live map is built on each call, so later puts show in views taken
	 * earlier.
	 */
	@SuppressWarnings("unchecked")
	public Decomposer.Attributes get() {
		return Decomposer.attributes((Map<String, ? extends Object>) getTarget());
	}

}
