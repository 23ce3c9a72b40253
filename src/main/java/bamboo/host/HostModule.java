/*
 * Guice module that makes every injected Host return the base URL passed to the constructor,
 * unchanged, even when it is null.
 */
package bamboo.host;

import com.google.inject.AbstractModule;

public class HostModule extends AbstractModule {
    private final String hostBaseUrl;
    
    public HostModule(String hostBaseUrl) {
        this.hostBaseUrl = hostBaseUrl;
    }
    
    @Override protected void configure() {
        // One anonymous instance is bound, so all injection points share it.
        bind(Host.class).toInstance(new Host() {
            public String getBaseUrl() {
                return hostBaseUrl;
            }
        });
    }

}
