package bamboo.store;

/**
 * Objects are addressed by class and id, the same pair that each Identity holds.
 */
public interface Storage {
	<T extends Persistent> T create(Class<T> classs);

	<T extends Persistent> T get(Class<T> classs, long id);

	<T extends Persistent> Query<T> select(Class<T> classs);

	void delete(Persistent object);

	void rollback();
}
