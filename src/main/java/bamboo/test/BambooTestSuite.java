package bamboo.test;

import junit.framework.Test;
import junit.framework.TestSuite;

/** Main test suite for bamboo, running all of its tests. */
public class BambooTestSuite extends TestSuite {

  /**
   * Test classes are not discovered; a new test must add its suite here.
   */
  public BambooTestSuite() throws Exception {
    addTest(HelpersTest.suite());
    addTest(CacheTest.suite());
    addTest(BundleDynamicReloadTest.suite());
    addTest(TimeTest.suite());
  }

  public static Test suite() throws Exception {
    return new BambooTestSuite();
  }
}
