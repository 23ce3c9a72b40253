/*
 * Creates persistent objects, loads them by class and id, queries and deletes them, and can roll
 * back changes.
 */
package bamboo.store;

public interface Storage {
	<T extends Persistent> T create(Class<T> clazz);

	<T extends Persistent> T get(Class<T> clazz, long id);

	<T extends Persistent> Query<T> select(Class<T> clazz);

	void delete(Persistent object);

	void rollback();
}
