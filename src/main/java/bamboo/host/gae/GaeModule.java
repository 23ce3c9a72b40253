/*
 * Guice servlet module that wires App Engine storage, the clock, the email service and two
 * MemCache bindings, whose implementations depend on whether the code runs on the development
 * server.
 */
package bamboo.host.gae;

import bamboo.email.EmailService;
import bamboo.host.MemCache;
import bamboo.host.local.LocalMemCache;
import bamboo.store.gae.GaeStorageModule;
import bamboo.time.Clock;

import com.google.inject.servlet.ServletModule;

public class GaeModule extends ServletModule {

    private final AppEngine appEngine = new AppEngine();

    @Override protected void configureServlets() {
        install(new GaeStorageModule());
        bind(Clock.class).to(GaeClock.class);
        bind(EmailService.class).to(GaeEmailService.class);
        // Locally, both the plain and the @TwoLevel MemCache use LocalMemCache; otherwise the
        // plain one uses App Engine memcache and @TwoLevel uses a local cache layered over it.
        if (appEngine.isLocal()) {
            bind(MemCache.class).to(LocalMemCache.class);
            bind(MemCache.class).annotatedWith(TwoLevel.class).to(LocalMemCache.class);
        } else {
            bind(MemCache.class).to(GaeMemCache.class);
            bind(MemCache.class).annotatedWith(TwoLevel.class).to(GaeTwoLevelMemCache.class);
        }
    }
    
}
