/*
 * Singleton registry of Active objects, each kept in a concurrent map with its registration time
 * and an optional metadata supplier. An entry leaves the map in one of two ways: a
 * post-state-change listener removes it when the object reports closed, or a sweep every 300000 ms
 * removes any object whose state is CLOSED or STOPPED. showResources turns the current entries
 * into JSON. Each entry's details are rebuilt on every call: its lifetime measured from
 * registration, its current state, and whatever the supplier returns at that moment.
 */
package bamboo.net;

import bamboo.active.Active;
import bamboo.active.StateChangeListener;
import bamboo.active.StateChangeListenerAdapter;
import bamboo.core.attr.Composer;
import bamboo.exec.Tasks;
import bamboo.time.Clock;
import bamboo.time.TimeFormatting;
import bamboo.time.Timestamp;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ResourceMonitorImp implements ResourceMonitor {
    private static final Logger log = LoggerFactory
            .getLogger(ResourceMonitorImp.class);

    @Inject
    private Clock clock;

    @Inject
    private TimeFormatting timeFormatting;

    /**
     * Keyed by the Active instance itself, so registering the same object again replaces its
     * entry.
     */
    private Map<Active, Resource> resources = Maps.newConcurrentMap();

    /**
     * A single listener instance is shared by every registered object. It removes only the object
     * that reported the closed event.
     */
    private StateChangeListener changeListener = new StateChangeListenerAdapter() {
        @Override
        public void closed(Active activeObject) {
            resources.remove(activeObject);
        }
    };

    @Inject
    void inject(Tasks tasks) {
        // every 5 minutes, drop resources that are stopped or closed
        tasks.every(300000L).execute(new Runnable() {
            public void run() {
                // Iterating the concurrent map's key set while removing from it does not throw.
                // Entries added during the sweep may or may not be visited.
                for (Active activeObject : resources.keySet())
                    switch (activeObject.getState()) {
                    case CLOSED:
                    case STOPPED:
                        ResourceMonitorImp.Resource resource = resources
                                .remove(activeObject);

                        // The close listener may have removed it first.
                        if (resource != null)
                            log.warn("manually removed activeObject "
                                    + resource.getMetaData());
                    }
            }
        });
    }

    /**
     * Turns elapsed milliseconds into whole seconds, truncating any remainder, before formatting.
     * For example, 90500 ms becomes 90 seconds.
     */
    public String getLifeTime(Timestamp creationTime) {
        return timeFormatting.formatSeconds((clock.getTime().minusInMillis(
                creationTime)) / 1000L);
    }

    public void register(Active activeObject) {
        // The cast picks the Supplier overload, because a bare null would match both two-argument
        // overloads and not compile.
        register(activeObject, (Supplier<Map<String, String>>) null);
    }

    public void register(Active activeObject, Map<String, String> metaData) {
        // Wraps the map in a supplier that always hands back this same map instance. Later changes
        // made through that map reference still show up in the output.
        register(activeObject, Suppliers.ofInstance(metaData));
    }

    public void register(Active activeObject,
            Supplier<Map<String, String>> metaDataSupplier) {
        // Objects already CLOSED are ignored, since the close listener would never fire for them.
        // Registering again replaces the entry, which restarts its lifetime.
        if (activeObject.getState() != Active.State.CLOSED) {
            ResourceMonitorImp.Resource resource = new Resource(activeObject,
                    metaDataSupplier);

            resources.put(activeObject, resource);
            activeObject.addPostStateChangeListener(changeListener);
        }
    }

    public JSONObject showResources() {
        Composer.Composable<JSONObject> json = Composer.json();

        // Keys are only the class's simple name, so different classes that share a simple name
        // produce the same key.
        for (ResourceMonitorImp.Resource resource : resources.values())
            json.append(resource.getActiveObject().getClass().getSimpleName(),
                    resource.getMetaData());

        return json.get();
    }

    /**
     * Non-static inner class, so it can read the enclosing monitor's clock and getLifeTime.
     */
    private class Resource {
        private final Active activeObject;
        private final Timestamp creationTime;
        private final Supplier<Map<String, String>> metaDataSupplier;

        public Resource(Active activeObject,
                Supplier<Map<String, String>> metaDataSupplier) {
            this.activeObject = activeObject;
            this.creationTime = clock.getTime();
            this.metaDataSupplier = metaDataSupplier;
        }

        public final Active getActiveObject() {
            return activeObject;
        }

        /**
         * Lifetime and state come first, then the supplier's entries. The supplier is called each
         * time, so its values are current when shown.
         */
        public final Map<String, String> getMetaData() {
            return Composer.mapOfStrings()
                    .put("lifeTime", getLifeTime(creationTime))
                    .put("state", activeObject.getState())
                    .putAll(
                            metaDataSupplier == null ? null : metaDataSupplier
                                    .get()).get();
        }
    }
}
