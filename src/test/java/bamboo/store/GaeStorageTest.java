/*
 * Runs a small notes application in Jetty through WebServer, on App Engine's local datastore,
 * memcache and task queue, and drives it over HTTP. NotesServlet maps paths under /notes to
 * Storage operations on Note, to submitting a CountVisits batch job, to datastore statistics and
 * to the request's origin country. JobServlet runs the batch jobs. Jetty serves requests on its
 * own threads, so a static ApiProxy environment, captured after the helper is set up, is handed to
 * every thread. Automatic task execution is off, so the batch test takes the queued task and posts
 * it to the job servlet itself. A last test uses the in-memory storage module without a server.
 */
package bamboo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import bamboo.batch.gae.DomainVisitor;
import bamboo.batch.gae.JobManager;
import bamboo.batch.gae.JobServlet;
import bamboo.core.BambooModules;
import bamboo.core.attr.Decomposer;
import bamboo.core.util.Cursor;
import bamboo.core.util.Cursors;
import bamboo.host.HostModule;
import bamboo.host.gae.GaeModule;
import bamboo.host.gae.OriginCountry;
import bamboo.store.gae.DatastoreStats;
import bamboo.store.mem.MemStorageModule;
import bamboo.web.WebServer;

import com.google.appengine.api.taskqueue.dev.QueueStateInfo;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;
import com.google.apphosting.api.ApiProxy;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.servlet.ServletModule;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Storage and batch jobs of an application on App Engine's local services, in Jetty. */
public class GaeStorageTest {

    /** The persistent class of the application. */
    public static class Note extends PersistentObject {
        /**
         * The servlet sets these fields directly on the object that Storage returns, with no save
         * call.
         */
        String text;
        int visits;
        PersistentSet<Note> links;

        public String getText() {
            return text;
        }
    }

    /** Visits every note once. */
    public static class CountVisits extends DomainVisitor<Note> {
        @Inject private Storage storage;

        /**
         * The query has no filter, so the job visits every stored Note.
         */
        protected Query<Note> query() {
            return storage.select(Note.class);
        }

        protected void visit(Note note) {
            // Each note must be visited exactly once; the batch test expects a count of 1 for both
            // notes.
            note.visits++;
        }
    }

    /** The application's pages. */
    @Singleton
    public static class NotesServlet extends HttpServlet {
        @Inject private Storage storage;
        /**
         * These come through Providers and are fetched inside each request, so the singleton
         * servlet does not keep one instance for every request.
         */
        @Inject private Provider<JobManager> jobs;
        @Inject private Provider<DatastoreStats> stats;
        @Inject private Provider<OriginCountry> country;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // The path info is what follows "/notes", such as "/create".
            String path = request.getPathInfo();
            String answer = "";
            if (path.equals("/create")) {
                Note note = storage.create(Note.class);
                // The text is assigned after create with no save call, and later requests read it
                // back. Changes to the returned object are therefore expected to be stored.
                note.text = request.getParameter("text");
                answer = Long.toString(note.getId());
            } else if (path.equals("/get")) {
                Note note = storage.get(Note.class, Long.parseLong(request.getParameter("id")));
                // An unknown or deleted id gives null, which is answered as "none".
                answer = note == null ? "none" : note.text + " " + note.visits;
            } else if (path.equals("/delete")) {
                storage.delete(storage.get(Note.class, Long.parseLong(request.getParameter("id"))));
            } else if (path.equals("/list")) {
                // Pages of two notes, sorted by text in ascending order, from the offset in the
                // request. For notes a, c and b, offset 0 gives "a b 3" and offset 2 gives "c 3".
                Cursor<Note> page = Cursors.exactCursor(storage.select(Note.class).order("text", true),
                        Integer.parseInt(request.getParameter("offset")), 2);
                for (Note note : page.getPageItems())
                    answer += note.text + " ";
                // The total counts every matching note, not only the page, so it stays 3 on both
                // pages.
                answer += page.getTotal();
            } else if (path.equals("/visit")) {
                // Submitting only queues the job with an empty attribute map; the visits happen
                // when the job servlet runs the task.
                jobs.get().submit(CountVisits.class, Decomposer.attributes(Collections.<String, String>emptyMap()));
            } else if (path.equals("/stats")) {
                answer = stats.get().getEntityCount().toString();
            } else if (path.equals("/country")) {
                // The test expects the value of the request's X-AppEngine-country header.
                answer = country.get().get();
            }
            response.getWriter().print(answer);
        }
    }

    /**
     * Static because the factory below is installed once for the class; each setUp replaces the
     * value with the current test's environment.
     */
    private static ApiProxy.Environment environment;

    static {
        // Jetty's threads act for the test's request
        ApiProxy.setEnvironmentFactory(new ApiProxy.EnvironmentFactory() {
            public ApiProxy.Environment newEnvironment() {
                return environment;
            }
        });
    }

    /**
     * The queue file must define the "batch" queue that the job test reads.
     */
    private final LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig(),
            new LocalMemcacheServiceTestConfig(), new LocalTaskQueueTestConfig()
                    .setDisableAutoTaskExecution(true).setQueueXmlPath("src/test/resources/queue.xml"));
    private WebServer server;

    @Before
    public void start() throws Exception {
        helper.setUp();
        // Captured after helper.setUp, so it is this test's fresh environment rather than one left
        // from an earlier test.
        environment = ApiProxy.getCurrentEnvironment();
        server = new WebServer(BambooModules.WEB, BambooModules.ENGLISH, new HostModule("http://127.0.0.1"),
                new GaeModule(), new ServletModule() {
                    @Override
                    protected void configureServlets() {
                        serve("/notes/*").with(NotesServlet.class);
                        serve(JobServlet.URI).with(JobServlet.class);
                    }
                }).start();
    }

    @After
    public void stop() throws Exception {
        // The server stops before the services are torn down, so no request can still be using
        // them.
        server.stop();
        helper.tearDown();
    }

    private String get(String path) throws Exception {
        return WebServer.body(server.open(path));
    }

    @Test
    public void storageCreatesReadsQueriesAndDeletes() throws Exception {
        String a = get("/notes/create?text=a");
        get("/notes/create?text=c");
        String b = get("/notes/create?text=b");
        assertEquals("a 0", get("/notes/get?id=" + a));
        // Three notes exist; the first page of two sorted notes is "a b", followed by the total 3.
        assertEquals("a b 3", get("/notes/list?offset=0"));
        assertEquals("c 3", get("/notes/list?offset=2"));
        get("/notes/delete?id=" + b);
        assertEquals("none", get("/notes/get?id=" + b));
        // After b is deleted, a and c fill the first page and the total drops to 2.
        assertEquals("a c 2", get("/notes/list?offset=0"));

        // the local datastore keeps no statistics
        assertEquals("{}", get("/notes/stats"));

        HttpURLConnection country = server.open("/notes/country");
        // The header is set on the connection before body() sends the request.
        country.setRequestProperty("X-AppEngine-country", "DE");
        assertEquals("DE", WebServer.body(country));
    }

    @Test
    public void batchJobVisitsEveryStoredObject() throws Exception {
        String a = get("/notes/create?text=a");
        String b = get("/notes/create?text=b");
        get("/notes/visit");
        // the queued task, run by the job servlet as the task queue would
        QueueStateInfo batch = LocalTaskQueueTestConfig.getLocalTaskQueue().getQueueStateInfo().get("batch");
        assertEquals(1, batch.getCountTasks());
        QueueStateInfo.TaskStateInfo task = batch.getTaskInfo().get(0);
        // The task is posted to its own URL with its own form body, as the task queue would send
        // it.
        HttpURLConnection run = server.open(task.getUrl());
        run.setDoOutput(true);
        run.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = run.getOutputStream()) {
            out.write(task.getBodyAsBytes());
        }
        // The job servlet answers with JSON whose status must be COMPLETED before the visit counts
        // are checked.
        JSONObject result = new JSONObject(WebServer.body(run));
        assertEquals("COMPLETED", result.getString("status"));
        assertEquals("a 1", get("/notes/get?id=" + a));
        assertEquals("b 1", get("/notes/get?id=" + b));
    }

    @Test
    public void memStorage() {
        // The in-memory module needs none of the App Engine services, so this test runs without
        // the helper's services or the server.
        Storage storage = Guice.createInjector(new MemStorageModule()).getInstance(Storage.class);
        Note note = storage.create(Note.class);
        note.text = "x";
        assertEquals("x", storage.get(Note.class, note.getId()).text);
        // where filters by field value; "x" matches the one note and "y" matches none.
        assertEquals(1, storage.select(Note.class).where("text", "x").count());
        assertEquals(0, storage.select(Note.class).where("text", "y").count());
        storage.delete(note);
        assertNull(storage.get(Note.class, note.getId()));
    }
}
