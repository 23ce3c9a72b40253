/*
 * Checks the cache and mail classes against App Engine's local memcache and mail services, which
 * the helper sets up before each test and tears down after it. Every object comes from one Guice
 * injector built on HostModule. The cache test stores entries with and without an expiry in three
 * MemCache implementations and in a JCache from CacheProvider, sleeps past the expiry, and expects
 * the short-lived entries to be gone. The mail test sends through GaeEmailService and reads the
 * local service's list of sent messages. It then sets the environment property both ways to check
 * AppEngine.isLocal.
 */
package bamboo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bamboo.email.Email;
import bamboo.host.gae.AppEngine;
import bamboo.host.gae.CacheProvider;
import bamboo.host.gae.GaeEmailService;
import bamboo.host.gae.GaeMemCache;
import bamboo.host.gae.GaeTwoLevelMemCache;
import bamboo.host.local.LocalMemCache;
import bamboo.time.Timestamp;

import com.google.appengine.api.mail.MailServicePb;
import com.google.appengine.api.utils.SystemProperty;
import com.google.appengine.tools.development.testing.LocalMailServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.Calendar;
import java.util.List;

import javax.cache.Cache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** App Engine's memcache and mail, on its local services. */
public class GaeServicesTest {

    /**
     * The helper must be set up before any memcache or mail call. It is a field because JUnit
     * builds a new instance for each test method, so every test gets fresh local services.
     */
    private final LocalServiceTestHelper helper = new LocalServiceTestHelper(
            new LocalMemcacheServiceTestConfig(), new LocalMailServiceTestConfig());
    /**
     * The URL only configures HostModule; no request goes to it in these tests.
     */
    private final Injector injector = Guice.createInjector(new HostModule("http://127.0.0.1"));

    @Before
    public void setUp() {
        helper.setUp();
    }

    @After
    public void tearDown() {
        helper.tearDown();
    }

    /**
     * Gives an expiry relative to now: inMillis(1000) is a timestamp one second ahead.
     */
    private static Timestamp inMillis(long millis) {
        return new Timestamp(Calendar.getInstance()).addMillis(millis);
    }

    @Test
    public void memCachesPutGetAndExpire() throws Exception {
        // The JCache entry is checked again only after the sleep below, where the test expects it
        // to have expired.
        Cache jcache = new CacheProvider().create(1);
        jcache.put("k", "v");
        assertEquals("v", jcache.get("k"));
        for (MemCache cache : new MemCache[] {injector.getInstance(LocalMemCache.class),
                injector.getInstance(GaeMemCache.class), injector.getInstance(GaeTwoLevelMemCache.class)}) {
            // A null expiry keeps "kept" until it is overwritten; "short" expires after one
            // second.
            cache.put("kept", "value", null);
            cache.put("short", "value", inMillis(1000));
            assertEquals("value", cache.get("kept"));
            assertEquals("value", cache.get("short"));
            // Storing a null value is expected to remove the key, as the next get returns null.
            cache.put("kept", null, null);
            assertNull(cache.get("kept"));
        }
        // 1100 ms outlasts the 1000 ms expiry of "short" with 100 ms to spare.
        Thread.sleep(1100);
        // The lookups come after the loop, so every implementation has waited the full sleep.
        assertNull(injector.getInstance(LocalMemCache.class).get("short"));
        assertNull(injector.getInstance(GaeMemCache.class).get("short"));
        assertNull(injector.getInstance(GaeTwoLevelMemCache.class).get("short"));
        assertNull(jcache.get("k"));
    }

    @Test
    public void mailHostAndEnvironment() throws Exception {
        // The subject has non-ASCII characters, and the test checks below that they arrive
        // unchanged.
        injector.getInstance(GaeEmailService.class).send(new Email("sender@mail.example", "recipient@mail.example",
                "Gr\u00fc\u00dfe", "Hallo Welt", null));
        // The local mail service records sent messages rather than delivering them, so the test
        // can inspect the one message.
        List<MailServicePb.MailMessage> sent = LocalMailServiceTestConfig.getLocalMailService().getSentMessages();
        assertEquals(1, sent.size());
        assertEquals("recipient@mail.example", sent.get(0).getTo(0));
        assertEquals("Gr\u00fc\u00dfe", sent.get(0).getSubject());
        assertTrue(sent.get(0).getTextBody().contains("Hallo Welt"));

        // what the development server and App Engine itself set
        SystemProperty.environment.set(SystemProperty.Environment.Value.Development);
        assertTrue(injector.getInstance(AppEngine.class).isLocal());
        SystemProperty.environment.set(SystemProperty.Environment.Value.Production);
        assertFalse(injector.getInstance(AppEngine.class).isLocal());
        // System properties are global to the JVM, so clearing this one keeps the Production value
        // from reaching later tests.
        System.clearProperty(SystemProperty.environment.key());
    }
}
