/*
 * Records put and append calls as a list of Change objects and replays them in the same order onto
 * another Settable. SETTER is the AttributeSetter that Composer.changes() uses to feed the list.
 */
package bamboo.core.attr.imp;

import bamboo.core.attr.Composer;

import java.util.ArrayList;
import java.util.List;

public class ChangesImp implements Composer.Changes {

	/**
	 * Only works on ChangesImp instances, because of the cast to reach the list.
	 */
	public static final AttributeSetter<Composer.Changes> SETTER = new AttributeSetter<Composer.Changes>() {

		public void set(Composer.Changes target, String attribute, Object value, boolean append) {
			((ChangesImp) target).list.add(new Change(attribute, value, append));
		}
	};

	/**
	 * Kept in call order, so a later put of the same key wins when replayed.
	 */
	private final List<Change> list = new ArrayList<>();

	/**
	 * Replaying is not destructive; the same changes can be applied to several targets.
	 */
	public <T extends Composer.Settable<?>> void apply(Composer.Settable<T> target) {
		for (Change change : list) {
			change.apply(target);
		}
	}

	private static class Change {

		private final Object value;
		private final String key;

		/**
		 * Chooses between Settable.append and Settable.put when replayed.
		 */
		private boolean append;

		public Change(String attribute, Object value, boolean append) {
			this.key = attribute;
			this.value = value;
			this.append = append;
		}

		public <T extends Composer.Settable<?>> void apply(Composer.Settable<T> target) {
			if (append) {
				target.append(key, value);
			} else {
				target.put(key, value);
			}
		}

	}
}
