/*
 * Checks that cached values are dropped when a dependency's stamp changes. Both tests share the
 * mutable theStamp, which the inner Dependency reads. Each test swaps in a new Object to make the
 * dependency look changed.
 */
package bamboo.test;

import bamboo.cache.Cache;
import bamboo.cache.LazyRef;
import bamboo.cache.ValidationStrategy;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class CacheTest extends BambooTest {

  private Object theStamp; // mutable stamp to emulate a dependency

  class Dependency extends bamboo.cache.strategies.Dependency {

    @Override
    public Object getStamp() {
      return theStamp;
    }
  }

  class Counter extends LazyRef<Integer> {

    int count;

    Counter(ValidationStrategy strategy) {
      super("test", strategy);
    }

    @Override protected Integer resolve() {
      // Each resolve increments count, so the returned number tells how many times the value was
      // computed.
      return new Integer(++count);
    }
  }
  
  public void testLazyReference() {
    theStamp = new Object();
    Counter counter = new Counter(new Dependency());
    assertEquals(1, counter.getValue().intValue());
    // The stamp is unchanged, so the cached 1 comes back without resolving again.
    assertEquals(1, counter.getValue().intValue());
    theStamp = new Object();
    assertEquals(2, counter.getValue().intValue());
  }
  
  public void testAssociativeCache() {
    theStamp = new Object();
    Cache<String, String> cache = new Cache<String, String>(new Dependency());
    cache.put("key", "value");
    assertNotNull(cache.get("key"));
    theStamp = new Object();
    // The new stamp discards the entry, so get returns null.
    assertNull(cache.get("key"));
  }

  public static Test suite() {
    return new TestSuite(CacheTest.class);
  }

  public static void main(String[] args) {
    TestRunner.run(suite());
  }
}
