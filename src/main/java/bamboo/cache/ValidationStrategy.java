/*
 * Makes a new Validator for each cached item.
 */
package bamboo.cache;

public interface ValidationStrategy {

	Validator createValidator();

}
