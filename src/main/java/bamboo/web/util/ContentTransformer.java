/*
 * Converts a Content value into some other type T, such as a string.
 */
package bamboo.web.util;

import bamboo.core.util.Content;

public interface ContentTransformer<T> {
    T transform(Content content);
}
