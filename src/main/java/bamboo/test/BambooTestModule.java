/*
 * Installs test-mode modules and serves Locale from the singleton LocaleProvider, letting tests
 * switch locale at runtime.
 */
package bamboo.test;

import bamboo.core.BambooModules;

import com.google.inject.AbstractModule;

import java.util.Locale;

/** Configures bamboo for test mode. */
public class BambooTestModule extends AbstractModule {

  @Override
  public void configure() {
    install(BambooModules.TEST);
    bind(Locale.class).toProvider(LocaleProvider.class);
  }
}
