/*
 * Guice bindings for in-memory storage: Storage resolves to the singleton MemStorage, and each
 * Identity injection yields a new MemIdentity, which MemStorage.create relies on when it casts.
 */
package bamboo.store.mem;

import bamboo.store.Identity;
import bamboo.store.Storage;

import com.google.inject.AbstractModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use this module to store objects in memory.
 */
public class MemStorageModule extends AbstractModule {

  private static final Logger log = LoggerFactory.getLogger(MemStorageModule.class);

  @Override
  protected void configure() {
    log.info("In-memory storage module binding");
    bind(Storage.class).to(MemStorage.class);
    bind(Identity.class).to(MemIdentity.class);
  }
}
