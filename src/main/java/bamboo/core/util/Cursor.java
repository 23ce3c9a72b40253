package bamboo.core.util;

import java.util.List;

/**
 * Data structure holding the results of a paginated query.
 * It also holds the state about the query to paginate
 * further.
 * <p/>
 * In this implementation an offset-cursor is used. This means
 * that updates to the data while paging can shift the items
 * shown on the following pages.
 */
public interface Cursor<T> {

    List<T> getPageItems();

    int getOffset();

    int getLimit();

    int getSize();

    /**
     * Null when the total is unknown, as for approximate cursors.
     */
    Integer getTotal();

    boolean getHasMultiplePages();

    boolean isFirstPage();

    boolean isLastPage();

    int getPage();

    /**
     * Null when the total is unknown or the limit is not positive.
     */
    Integer getNumberOfPages();

    Integer getNextOffset();

    Integer getPreviousOffset();
}
