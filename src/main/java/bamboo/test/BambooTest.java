/*
 * Base for JUnit tests that builds a Guice injector from the given modules for each test instance
 * and fills in the test's own @Inject fields.
 */
package bamboo.test;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import junit.framework.TestCase;

public class BambooTest extends TestCase {

  private final Injector injector;
  
  protected BambooTest(Module ...modules) {
    injector = Guice.createInjector(modules);
    injector.injectMembers(this);
  }
  
  public Injector getInjector() {
    return injector;
  }
}
