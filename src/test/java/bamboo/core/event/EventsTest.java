/*
 * Verifies that the event dispatchers deliver broadcasts to their listener adapters, and that the
 * failure manager records and rethrows failures. All recording listeners write into one shared
 * list, so its final string shows both the order and which notifications arrived. A throwing
 * listener must not block the next one, and a removed listener must receive nothing. A CRUD
 * adapter runs its callbacks only through the executor it was given.
 */
package bamboo.core.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import bamboo.core.error.FailureEventListenerAdapter;
import bamboo.core.error.FailureManagerImp;
import bamboo.core.error.FallibleObject;
import bamboo.core.error.Fallibles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class EventsTest {

    @Test
    public void dispatchersReachTheirAdapters() {
        final List<String> seen = new ArrayList<String>();
        SimpleEventDispatcher<String> simple = new SimpleEventDispatcher<String>();
        SimpleEventListenerAdapter<String> listener = new SimpleEventListenerAdapter<String>() {
            public void notify(String object, String description) {
                seen.add(object + ":" + description);
            }
        };
        // Registered before the recording listener, so its exception comes first; the expected
        // trace still holds "a:first", so broadcast carries on past it.
        simple.addListener(new SimpleEventListenerAdapter<String>() {
            public void notify(String object, String description) {
                throw new IllegalStateException("a failing listener does not stop the others");
            }
        });
        simple.addListener(listener);
        simple.broadcast("a", "first");
        simple.removeListener(listener);
        // After removal nothing records "b:second", which the final trace confirms.
        simple.broadcast("b", "second");

        ChangeEventDispatcher<String, Integer> changes = new ChangeEventDispatcher<String, Integer>();
        changes.addListener(new ChangeEventListenerAdapter<String, Integer>() {
            public void onChange(String object, Integer oldValue, Integer newValue) {
                seen.add(object + ":" + oldValue + "->" + newValue);
            }
        });
        changes.broadcastChange("x", 1, 2);

        CrudEventDispatcher<String> crud = new CrudEventDispatcher<String>();
        final List<Runnable> queued = new ArrayList<Runnable>();
        // This executor only queues commands; nothing runs until the loop below runs them, so the
        // adapter's callbacks are deferred.
        crud.addListener(new CrudEventListenerAdapter<String>(new Executor() {
            public void execute(Runnable command) {
                queued.add(command);
            }
        }) {
            public void deleted(String object) {
                seen.add("deleted " + object);
            }
        });
        // Both create and delete are queued, giving a size of 2, but only deleted is overridden,
        // so "deleted d" is the only entry added to the trace.
        crud.broadcastCreate("c");
        crud.broadcastDelete("d");
        assertEquals(2, queued.size());
        for (Runnable r : queued)
            r.run();
        assertEquals("[a:first, x:1->2, deleted d]", seen.toString());
    }

    @Test
    public void failureManager() {
        FallibleObject<IOException> fallible = new FallibleObject<IOException>(FailureManagerImp.LogPolicy.NEVER);
        final List<IOException> failures = new ArrayList<IOException>();
        fallible.getFailureManager().addListener(new FailureEventListenerAdapter<IOException>() {
            public void failed(IOException exception) {
                failures.add(exception);
            }
        });
        IOException exc = new IOException("disk");
        fallible.getFailureManager().fail(exc);
        assertEquals(1, failures.size());
        try {
            // check rethrows the last recorded exception as the very same instance.
            Fallibles.check(fallible);
            fail();
        } catch (IOException thrown) {
            assertSame(exc, thrown);
        }
        // Failing with null clears the last exception and notifies no listener, since the count
        // stays at 1.
        fallible.getFailureManager().fail(null);
        assertNull(fallible.getFailureManager().getLastException());
        assertEquals(1, failures.size());
    }
}
