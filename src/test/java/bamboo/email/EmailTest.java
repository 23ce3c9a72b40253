/*
 * Tests address parsing, the in-memory DummyEmailService, and SmtpEmailService delivering a real
 * message to a local SMTP test server. The SMTP test passes host and port as system properties.
 * These are set before the injector creates the service and cleared in the finally block, along
 * with stopping the server, so no state leaks into other tests.
 */
package bamboo.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bamboo.core.BambooModules;

import com.google.inject.Guice;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.subethamail.wiser.Wiser;

public class EmailTest {

    @Test
    public void addressesAndDummyService() {
        Address address = new Address("Ann Example <ann@mail.example>");
        assertEquals("ann@mail.example", address.getAddress());
        assertEquals("Ann Example", address.getPersonal());
        // setAddress returns false for an unparsable address, and such an Address reports an empty
        // string as its address.
        assertFalse(new Address("not an <address").setAddress("not an <address"));
        assertEquals("", new Address("not an <address").getAddress());

        DummyEmailService dummy = new DummyEmailService();
        Email email = new Email("a@mail.example", "b@mail.example", "subject", "body", null);
        dummy.send(email);
        assertEquals(email, dummy.getLastEmail());
        // resetLastEmail clears the stored message.
        dummy.resetLastEmail();
        assertNull(dummy.getLastEmail());
    }

    @Test
    public void smtpServiceSendsToAnSmtpServer() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed after reading the
        // port so the test server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Wiser server = new Wiser(port);
        // The test server listens on the loopback interface only.
        server.getServer().setBindAddress(InetAddress.getLoopbackAddress());
        server.start();
        System.setProperty("bamboo.smtp.host", "127.0.0.1");
        System.setProperty("bamboo.smtp.port", Integer.toString(port));
        try {
            SmtpEmailService smtp = Guice.createInjector(BambooModules.COMMAND_LINE, BambooModules.ENGLISH)
                    .getInstance(SmtpEmailService.class);
            assertTrue(smtp.isValid("Ann <ann@mail.example>"));
            // A list of two addresses is invalid, and so is a bare name without a domain.
            assertFalse(smtp.isValid("ann@mail.example, bob@mail.example"));
            assertFalse(smtp.isValid("ann"));
            // The display name is stripped and the address is lowercased.
            assertEquals("ann@mail.example", smtp.extractAddress("Ann <ANN@mail.example>"));

            smtp.send(new Email("sender@mail.example", "recipient@mail.example", "Gr\u00fc\u00dfe", "Hallo Welt", null));
            assertEquals(1, server.getMessages().size());
            MimeMessage received = server.getMessages().get(0).getMimeMessage();
            // The umlauts and ß in the subject survive header encoding, and the body is checked in
            // the raw message data decoded as UTF-8.
            assertEquals("Gr\u00fc\u00dfe", received.getSubject());
            assertEquals("recipient@mail.example", received.getAllRecipients()[0].toString());
            assertTrue(new String(server.getMessages().get(0).getData(), "UTF-8").contains("Hallo Welt"));
        } finally {
            System.clearProperty("bamboo.smtp.host");
            System.clearProperty("bamboo.smtp.port");
            server.stop();
        }
    }
}
