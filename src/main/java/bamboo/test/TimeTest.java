/*
 * Checks Timestamp conversions and comparisons and the scheduling of the injected Clock. The
 * conversion tests require that each representation of a timestamp with a +05:45 offset parses
 * back to an equal Timestamp. testScheduling moves the clock with setTime and tracks which
 * SimpleRunnable instances were run.
 */
package bamboo.test;

import bamboo.core.io.FileSystemLoaderModule;
import bamboo.time.Clock;
import bamboo.time.Timestamp;

import com.google.inject.Inject;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class TimeTest extends BambooTest {

  @Inject private Clock clock;

  public TimeTest() {
    super(new BambooTestModule(), new FileSystemLoaderModule());
  }

  public void testConversions() {
    String iso = "2008-12-17T09:45:00+05:45";  // NepalTime
    Timestamp test = new Timestamp(iso);
    assertEquals(test, new Timestamp(test.toCalendar()));
    assertEquals(test, new Timestamp(test.toDate()));
    assertEquals(test, new Timestamp(test.toXml()));
    assertEquals(test, new Timestamp(test.toString()));
  }

  public void testComparison() {
    Timestamp now = clock.getTime();
    // Being one millisecond apart must already make the two timestamps unequal and ordered.
    Timestamp later = now.addMillis(1);
    assertTrue(now.equals(now));
    assertFalse(now.equals(later));
    assertTrue(now.before(later));
    assertFalse(later.before(now));
    assertTrue(later.after(now));
    assertFalse(now.after(later));
  }

  public void testISOConversion() {
    String test = "2008-12-17T09:45:00+05:45";
    assertEquals(test, new Timestamp(test).toIso());
  }

  public void testScheduling() {
    SimpleRunnable s1 = new SimpleRunnable();
    SimpleRunnable s2 = new SimpleRunnable();
    SimpleRunnable s3 = new SimpleRunnable();
    SimpleRunnable s4 = new SimpleRunnable();
    Timestamp now = clock.getTime();
    clock.schedule(s1, now.addMinutes(-5));
    clock.schedule(s2, now.addMinutes(5));
    // Closing the handle returned by schedule keeps s4 from running, even after its time has
    // passed.
    clock.schedule(s4, now.addMinutes(5)).close();
    clock.schedule(s3, now.addMinutes(10));
    // A task scheduled in the past has already run before any change of time.
    assertTrue(s1.wasExecuted());
    assertFalse(s2.wasExecuted());
    // Moving to +7 minutes runs s2, which is due at +5, but not s3, which is due at +10.
    clock.setTime(now.addMinutes(7));
    assertTrue(s2.wasExecuted());
    assertFalse(s3.wasExecuted());
    assertFalse(s4.wasExecuted());
  }

  public static Test suite() {
    return new TestSuite(TimeTest.class);
  }

  public static void main(String[] args) {
    TestRunner.run(suite());
  }

  private static class SimpleRunnable implements Runnable {

    private boolean executed = false;

    public boolean wasExecuted() {
      return executed;
    }

    @Override
    public void run() {
      executed = true;
    }
  }
}
