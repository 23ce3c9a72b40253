/*
 * Describes a chained query over persistent objects of one type. where, order and offset each
 * return a Query for further chaining, and getResults, getResult and count run it.
 */
package bamboo.store;

import java.util.List;

public interface Query<T extends Persistent> {
	/**
	 * Comparison operators accepted by the three-argument where.
	 */
	static enum Operator {EQUAL, NOT_EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL};
	
	static Object NULL = new Object();
	
	String walk(String property,
			int count,
			List<? super T> results);

	Query<T> where(String property, Object value);
	
	Query<T> where(String property, Query.Operator operator, Object value);

	Query<T> order(String property, boolean ascending);

	Query<T> offset(int offset);

	List<T> getResults(int count);
	
	T getResult();
	
	int count();
}
