/*
 * Exercises the cache package's lazy holders and validation strategies by counting how often a
 * resolver runs. Counter and the LazyMap subclass raise a counter on each resolve. Every assertion
 * on a returned number or call count therefore shows whether a cached value was reused or
 * recomputed under a given strategy.
 */
package bamboo.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import bamboo.cache.strategies.CompoundValidationStrategy;
import bamboo.cache.strategies.ExplicitInvalidation;
import bamboo.cache.strategies.FileNotModified;
import bamboo.cache.strategies.Timeout;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CachesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each resolve returns the next integer, so the value read back equals the number of times
     * resolution has happened so far.
     */
    private static class Counter extends LazyRef<Integer> {
        int count;

        Counter(ValidationStrategy strategy) {
            super("counter", strategy);
        }

        @Override
        protected Integer resolve() {
            return ++count;
        }
    }

    @Test
    public void lazyMapResolvesEachKeyOnce() {
        // A one-element array lets the anonymous subclass change the count from inside resolve.
        final int[] calls = {0};
        LazyMap<String, Integer> lengths = new LazyMap<String, Integer>() {
            @Override
            public Integer resolve(String key) {
                calls[0]++;
                return key.length();
            }
        };
        assertEquals(3, lengths.get("abc").intValue());
        assertEquals(3, lengths.get("abc").intValue());
        assertEquals(1, calls[0]);
        // The second argument forces re-resolution even though "abc" is cached, raising the count
        // from 1 to 2.
        assertEquals(3, lengths.get("abc", true).intValue());
        assertEquals(2, calls[0]);
        // invalidate drops the cached entry, so the next get resolves again and the count becomes
        // 3.
        lengths.invalidate();
        lengths.get("abc");
        assertEquals(3, calls[0]);
    }

    @Test
    public void validationStrategies() throws Exception {
        Counter explicit = new Counter(new ExplicitInvalidation());
        assertEquals(1, explicit.getValue().intValue());
        assertEquals(1, explicit.getValue().intValue());
        explicit.invalidate();
        assertEquals(2, explicit.getValue().intValue());

        Cache<String, String> cache = new Cache<String, String>(new Timeout(50));
        cache.put("k", "v");
        assertEquals("v", cache.get("k"));
        // Sleeping 100 ms, twice the 50 ms timeout, expires the entry, so get returns null rather
        // than a recomputed value.
        Thread.sleep(100);
        assertNull(cache.get("k"));

        File file = folder.newFile("watched.txt");
        Counter watching = new Counter(new CompoundValidationStrategy(new ValidationStrategy[] {
                new ExplicitInvalidation(), new FileNotModified(file.getPath(), 0)}));
        assertEquals(1, watching.getValue().intValue());
        assertEquals(1, watching.getValue().intValue());
        // Moving the modification time back by 10 seconds makes it differ from what
        // FileNotModified saw, so the compound strategy treats the value as stale and resolve runs
        // a second time.
        file.setLastModified(file.lastModified() - 10000);
        Thread.sleep(5);
        assertEquals(2, watching.getValue().intValue());
    }
}
