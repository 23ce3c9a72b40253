/*
 * Lets JUnit 4 run the JUnit 3 suite built by BambooTestSuite.suite through the AllTests runner.
 */
package bamboo.test;

import junit.framework.Test;

import org.junit.runner.RunWith;
import org.junit.runners.AllTests;

/** Runs bamboo's own JUnit 3 suite under JUnit 4. */
@RunWith(AllTests.class)
public class BambooSuiteTest {

  public static Test suite() throws Exception {
    return BambooTestSuite.suite();
  }
}
