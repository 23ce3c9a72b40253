package bamboo.core.util;

import bamboo.store.Persistent;
import bamboo.store.Query;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/**
 * Utility methods for creating {@link Cursor}s by
 * different query result types.
 */
public class Cursors {

    /**
     * Create no results Cursor
     */
    public static <T> Cursor<T> empty() {
        // Offset 0, limit 0 and total 0 give a last page with page number 0.
        return allOf(Collections.<T>emptyList());
    }

    public static <T> Cursor<T> singleton(T item) {
        // A null item gives an empty cursor, not a list holding null.
        return item == null ? Cursors.<T>empty() : allOf(Collections.singletonList(item));
    }

    /**
     * Create cursor view to all items.
     */
    public static <T> Cursor<T> allOf(List<T> list) {
        // if both values are the same we know that there are no more
        // elements with a higher offset
        return list == null ? Cursors.<T>empty() : cursor(list, 0, list.size(), list.size());
    }

    /**
     * Create cursor for a set of paged elements.
     */
    public static <T> Cursor<T> cursor(List<T> pageItems, int offset, int limit, int total) {
        // Null items give an empty cursor, dropping the offset, limit and total.
        return pageItems == null ? Cursors.<T>empty() : new CursorImp<T>(pageItems, offset, limit, total);
    }

    /**
     * Load one page of results from the query and create a cursor view with the given total.
     */
    public static <T extends Persistent> Cursor<T> cursor(Query<T> query, int offset, int limit, int total) {
        final Cursor<T> cursor;
        if (query == null) {
            cursor = empty();
        } else {
            // The total is taken from the caller as given, not checked against the query.
            final List<T> items = query.offset(offset).getResults(limit);
            cursor = cursor(items, offset, limit, total);
        }
        return cursor;
    }

    /**
     * Creates an "exact" cursor view from a given query. This means that the Cursor
     * is aware of the total number of objects.
     * <p/>
     * This implementation is expensive because it runs a count on each call. If you
     * don't need multiple pages simply load the whole list (see {@link #allOf(java.util.List)}). If you
     * don't need to know the total number of results you can use {@link #approximateCursor(bamboo.store.Query, int, int)}.
     */
    public static <T extends Persistent> Cursor<T> exactCursor(Query<T> query, int offset, int limit) {
        final Cursor<T> cursor;
        if (query == null) {
            cursor = empty();
        } else {
            // A count runs on every call, before the page is fetched.
            final int total = query.count();
            cursor = cursor(query, offset, limit, total);
        }
        return cursor;
    }

    /**
     * Creates a cursor from a given query without a total count. One extra item is loaded
     * to find out whether this is the last page.
     */
    public static <T extends Persistent> Cursor<T> approximateCursor(Query<T> query, int offset, int limit) {
        final Cursor<T> cursor;
        if (query == null) {
            cursor = empty();
        } else {
            // Fetching one extra item shows whether more follow, without counting. With limit 10,
            // 11 results mean not the last page, and only 10 are kept.
            final List<T> itemsPlusOne = query.offset(offset).getResults(limit + 1);
            final boolean lastPage = itemsPlusOne.size() <= limit;
            final List list = lastPage ? itemsPlusOne : Lists.newArrayList(Iterables.limit(itemsPlusOne, limit));
            cursor = new CursorImp<T>(list, offset, limit, lastPage);
        }
        return cursor;
    }


    /**
     * Transforms a cursor's values
     */
    public static <S, T> Cursor<T> transform(
            Cursor<S> cursor, Function<? super S, ? extends T> function) {
        // The transformed items are copied, because Lists.transform is a lazy view that would
        // apply the function on every access. Total and last-page flag are carried over.
        return cursor == null ? Cursors.<T>empty() : new CursorImp<T>(
                Lists.newArrayList(Lists.transform(cursor.getPageItems(), function)),
                cursor.getOffset(),
                cursor.getLimit(),
                cursor.getTotal(),
                cursor.isLastPage());
    }

    private static class CursorImp<T> implements Cursor<T> {

        private final List<T> pageItems;
        private final int offset;
        private final int limit;
        private final Integer total;
        private final boolean lastPage;
        private final int page;

        CursorImp(List<T> pageItems, int offset, int limit, int total) {
            // Example: offset 20, limit 10 and total 30 give the last page. Total 31 does not.
            this(pageItems, offset, limit, Integer.valueOf(total), total <= offset + limit);
        }

        CursorImp(List<T> items, int offset, int limit, boolean lastPage) {
            this(items, offset, limit, null, lastPage);
        }

        private CursorImp(List<T> pageItems, int offset, int limit, Integer total, boolean lastPage) {
            this.pageItems = pageItems;
            this.offset = offset;
            this.limit = limit;
            this.total = total;
            this.lastPage = lastPage;
            // Pages are 1-based and round down: offset 25 with limit 10 is page 3. A limit of 0 or
            // less gives page 0.
            page = limit <= 0 ? 0 : (offset / limit) + 1;
        }

        @Override
        public List<T> getPageItems() {
            return pageItems;
        }

        @Override
        public int getOffset() {
            return offset;
        }

        @Override
        public int getLimit() {
            return limit;
        }

        @Override
        public int getSize() {
            return pageItems.size();
        }

        @Override
        public Integer getTotal() {
            return total;
        }

        @Override
        public boolean getHasMultiplePages() {
            // True if the first page is not also the last, or for any later page.
            return page == 1 && !lastPage || page > 1;
        }

        @Override
        public boolean isFirstPage() {
            return offset == 0;
        }

        @Override
        public boolean isLastPage() {
            return lastPage;
        }

        @Override
        public int getPage() {
            return page;
        }

        @Override
        public Integer getNumberOfPages() {
            Integer result;
            if (total != null && limit > 0) {
                // Rounds up: total 31 with limit 10 gives 4 pages, and total 0 gives 0.
                result = total / limit + (total % limit > 0 ? 1 : 0);
            } else {
                result = null;
            }
            return result;
        }

        @Override
        public Integer getNextOffset() {
            // Null on the last page.
            return isLastPage() ? null : offset + limit;
        }

        @Override
        public Integer getPreviousOffset() {
            // Clamped at 0: offset 5 with limit 10 gives 0.
            return isFirstPage() ? null : Math.max(0, offset - limit);
        }

        @Override
        public String toString() {
            // Example: offset 20, 10 items, limit 10 and total 45 give "results 21 - 30, page
            // 3/5".
            String result;
            int size = getSize();
            switch (size) {
                case 0:
                    result = "no results";
                    break;
                default:
                    result = "results " + (offset + 1) + " - " + (offset + size);
                    result += ", page " + page;
                    Integer numberOfPages = getNumberOfPages();
                    if (numberOfPages != null) {
                        result += "/" + numberOfPages;
                    }
            }
            return result;
        }
    }
}
