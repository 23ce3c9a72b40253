package bamboo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import bamboo.core.BambooModules;
import bamboo.core.io.FileSystemLoaderModule;
import bamboo.audio.packet.PacketProducerAdapter;
import bamboo.audio.packet.PacketSink;
import bamboo.audio.packet.PacketUtilities;
import bamboo.net.http.FileRequestHandler;
import bamboo.net.http.HttpChannel;
import bamboo.net.http.HttpProtocol;
import bamboo.net.http.HttpRequestHandler;
import bamboo.net.http.HttpRequestHandlerBuilder;
import bamboo.net.http.HttpRequestPredicates;
import bamboo.net.http.HttpResponse;
import bamboo.net.http.StandardHttpResponseProvider;
import bamboo.net.http.TemplateRequestHandler;
import bamboo.net.nio.NioHttpConnection;
import bamboo.net.nio.NioServer;
import bamboo.net.nio.NioTcpConnection;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Provides;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NioServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A thread-safe queue: the server's thread adds body packets and the test thread polls them
     * with a timeout.
     */
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
    private int port;
    private NioServer server;

    @Before
    public void startServer() throws Exception {
        final File dir = folder.getRoot();
        Files.write(new File(dir, "hello.txt").toPath(), "hello world".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "page.html").toPath(), "<h1>#{title}</h1>".getBytes(StandardCharsets.UTF_8));
        // Binding port 0 makes the system pick a free port. The socket closes at the end of the
        // try, so the server can bind the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // the bindings that a caller of the framework gives
        server = Guice.createInjector(BambooModules.COMMAND_LINE, BambooModules.ENGLISH, new FileSystemLoaderModule(),
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        // The server binds only the loopback address and takes the files for its
                        // handlers from the temporary folder.
                        NioServer.Configuration configuration = new NioServer.Configuration();
                        configuration.ip = "127.0.0.1";
                        configuration.port = port;
                        configuration.staticDir = dir.getPath();
                        bind(NioServer.Configuration.class).toInstance(configuration);
                        // Accepted connections are handled as HTTP connections.
                        bind(NioTcpConnection.class).to(NioHttpConnection.class);
                        bind(HttpResponse.class).toProvider(StandardHttpResponseProvider.class);
                    }

                    @Provides
                    @HttpProtocol
                    HttpRequestHandler handler(FileRequestHandler file, TemplateRequestHandler template) throws Exception {
                        // Both handlers load their files before the builder assembles them, so
                        // they are ready when the provider returns.
                        file.load("hello.txt");
                        file.setContentType("text/plain");
                        template.load("page.html");
                        template.setContentType("text/html");
                        // A request goes to the first handler whose path predicate matches;
                        // anything else falls through to the default file handler.
                        return new HttpRequestHandlerBuilder()
                                .addConditionalHandler(HttpRequestPredicates.pathEquals("/page"), template)
                                .addConditionalHandler(HttpRequestPredicates.pathEquals("/upload"), new HttpRequestHandler() {
                                    public void executeRequest(Request request, HttpChannel channel) {
                                        // The body arrives through the sink as packets, and each
                                        // push adds one UTF-8-decoded entry to the queue.
                                        channel.readRequestBody().connect(new PacketSink() {
                                            public void push(ByteBuffer packet) {
                                                bodies.add(StandardCharsets.UTF_8.decode(packet).toString());
                                            }
                                        });
                                    }
                                })
                                .setDefaultHandler(file);
                    }
                }).getInstance(NioServer.class);
        // The server must be started before the tests connect; closeServer releases it after each
        // test.
        server.start();
    }

    @After
    public void closeServer() throws Exception {
        server.close();
    }

    @Test
    public void servesFileAndTemplate() throws Exception {
        HttpURLConnection connection = get(port, "/hello.txt");
        assertEquals(200, connection.getResponseCode());
        assertEquals("text/plain", connection.getContentType());
        assertEquals("hello world", body(connection));
        // parameters are HTML-escaped, and an encoded '&' stays part of the value
        assertEquals("<h1>&lt;b&gt; &amp; co</h1>", body(get(port, "/page?title=%3Cb%3E+%26+co")));
    }

    @Test
    public void bodyThatComesWithTheHeaderReachesTheHandler() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // Header and body go out in one write, so the body can arrive in the same read as the
            // header and must still reach the handler.
            socket.getOutputStream().write("POST /upload HTTP/1.1\r\nContent-Length: 5\r\n\r\nhello".getBytes(StandardCharsets.UTF_8));
            // poll waits up to five seconds and returns null on timeout, which fails the
            // comparison instead of hanging the test.
            assertEquals("hello", bodies.poll(5, TimeUnit.SECONDS));
        }
    }

    /**
     * openConnection does not connect yet; the request is sent when the response code or body is
     * first asked for.
     */
    private static HttpURLConnection get(int port, String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    private static String body(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Submits one packet; without a sink it waits. */
    static class Producer extends PacketProducerAdapter implements Runnable {
        /**
         * submit blocks while no sink is connected. An interrupt ends the thread quietly, so the
         * test only sees whether the thread finished.
         */
        public void run() {
            try {
                submit(ByteBuffer.allocate(1));
            } catch (InterruptedException exc) {
            }
        }
    }

    @Test
    public void packetsMeasureTheirDataAndAStopEndsAWaitForASink() throws Exception {
        // wrap with offset 2 and length 3 sets position 2 and limit 5 over "xxabc", so the data is
        // "abc": offset 2 and length 3.
        ByteBuffer packet = ByteBuffer.wrap("xxabc".getBytes(StandardCharsets.UTF_8), 2, 3);
        assertEquals(3, PacketUtilities.getLength(packet));
        assertEquals(2, PacketUtilities.getOffset(packet));

        Producer producer = new Producer();
        producer.start();
        Thread submitter = new Thread(producer);
        // As a daemon, a submitter that stays blocked cannot keep the JVM alive after the test.
        submitter.setDaemon(true);
        submitter.start();
        // Polls every 20 ms, for at most 100 × 20 = 2000 ms, until the submitter is blocked
        // waiting for a sink.
        for (int i = 0; i < 100 && submitter.getState() != Thread.State.WAITING; i++)
            Thread.sleep(20);
        // Stopping the producer is expected to end the blocked submit, so run returns and the
        // thread dies within the two-second join.
        producer.stop();
        submitter.join(2000);
        assertFalse(submitter.isAlive());
    }
}
