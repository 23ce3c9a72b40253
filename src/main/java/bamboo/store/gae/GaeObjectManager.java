package bamboo.store.gae;

import bamboo.core.helpers.StringHelpers;
import bamboo.core.util.InternalException;
import bamboo.store.Persistent;
import bamboo.store.Query;
import bamboo.store.Storage;

import com.google.appengine.api.datastore.Cursor;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Query.FilterOperator;
import com.google.appengine.api.datastore.Query.SortDirection;
import com.google.appengine.api.datastore.QueryResultList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.servlet.RequestScoped;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-request unit of work: caches loaded objects and their entities until commit.
 */
@RequestScoped
public class GaeObjectManager implements Storage {
    private static final int COUNT_LIMIT = 2048;
    private static final Logger log = LoggerFactory.getLogger(GaeObjectManager.class);
    @Inject
    private DatastoreService datastoreService;
    @Inject
    private Injector injector;
    /** Maps persistent fields to Datastore. */
    @Inject
    private TypeMapping mapping;

    /**
     * Statistics reported by logInfo; every timed call, including queries, counts as a read
     * request.
     */
    private int nReadRequests;
    private int nWriteRequests;
    private long startTime;
    private long totalReadTime;
    private long totalWriteTime;

    /** Contains cache of allocated keys: kind -> keys. */
    private final Map<String, Iterator<Key>> keysByKind = Maps.newHashMap();

    /** Contains cached objects. */
    private final Map<Key, Persistent> objects = Maps.newHashMap();
    /** Contains Datastore images of the cached objects. */
    private final Map<Key, Entity> images = Maps.newHashMap();

    /** Contains keys of the deleted object that should be removed from the underlying Datastore. */
    private final Set<Key> keysToDelete = Sets.newHashSet();

    private Mode mode = Mode.STANDARD;

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * The key is reserved before the entity exists, so the id is known before commit.
     */
    @Override
    public <T extends Persistent> T create(Class<T> clazz) {
        Key key = createKey(getKind(clazz));
        return clazz.cast(create(clazz, new Entity(key)));
    }

    @Override
    public <T extends Persistent> T get(Class<T> clazz, long id) {
        return id == 0 ? null : get(clazz, getKey(getKind(clazz), id), null);
    }

    @Override
    public void delete(Persistent object) {
        // Only the key is recorded; nothing is removed from the Datastore until commit.
        keysToDelete.add(GaeIdentity.of(object).getKey());
    }

    /**
     * Ids are allocated five at a time per kind, so five creates of one kind cost one allocateIds
     * call; unused ids are dropped with this request-scoped manager.
     */
    Key createKey(String kind) {
        // returns cached key 'of the same kind' or allocates 5 new keys
        Iterator<Key> keys = keysByKind.get(kind);
        if (keys == null || !keys.hasNext()) {
            keys = datastoreService.allocateIds(kind, 5).iterator();
            keysByKind.put(kind, keys);
        }
        return keys.next();
    }

    Key getKey(String kind, long id) {
        return KeyFactory.createKey(kind, id);
    }

    <T extends Persistent> T create(Class<T> clazz, Entity image) {
        T object = injector.getInstance(clazz);
        Key key = image.getKey();
        GaeIdentity id = GaeIdentity.of(object);
        id.setKey(key);
        mapping.entityToObject(image, object);
        // In BATCH_READ objects are not cached, so commit never saves changes made to them and
        // each get builds a new instance.
        if (mode != Mode.BATCH_READ) {
            images.put(key, image);
            objects.put(key, object);
        }
        return object;
    }

    <T extends Persistent> String getKind(Class<T> clazz) {
        // The kind is the fully qualified class name; getPersistentClass reverses it with
        // Class.forName, so moving or renaming a class leaves existing entities unresolvable.
        return clazz.getName();
    }

    @SuppressWarnings({ "unchecked" })
    static Class<? extends Persistent> getPersistentClass(String kind) {
        try {
            return kind == null ? null : (Class<? extends Persistent>) Class.forName(kind);
        } catch (ClassNotFoundException exc) {
            throw new InternalException("cannot resolve persistent class", exc);
        }
    }

    /** Returns null if the referenced object could not be found in a data store. */
    private Entity fetch(Key key) {
        try {
            start();
            return datastoreService.get(key);
        } catch (EntityNotFoundException e) {
            return null;
        } finally {
            // In finally, so a failed fetch is still counted and timed.
            stop("fetch");
        }
    }

    /**
     * An already cached object wins over the passed image.
     */
    public <T extends Persistent> T get(Class<T> clazz, Key key, Entity image) {
        Persistent object = objects.get(key);
        if (object == null) {
            if (image == null) {
                image = fetch(key);
            }
            // Missing entities are not cached, so a later get fetches them again.
            if (image == null) {
                // here we pass nothing, do not cache it
                object = null;
            } else {
                object = create(clazz, image);
            }
        }
        return clazz.cast(object);
    }

    /**
     * Loads persistent object using the passed Datastore <code>image</code>. Returns <code>null</code> if
     * <code>image</code> is <code>null</code>.
     * 
     * @param <T> persistent class of the given object
     * @param clazz persistent class of the given object
     * @param image Datastore image of the object being retrieved
     * @return previously created object or newly created using the passed Datastore image
     */
    <T extends Persistent> T get(Class<T> clazz, Entity image) {
        return image == null ? null : get(clazz, image.getKey(), image);
    }

    <T extends Persistent> List<T> get(Class<T> clazz, List<Entity> images) {
        List<T> result;
        if (images == null) {
            result = null;
        } else {
            result = new ArrayList<T>();
            for (Entity image : images) {
                result.add(get(clazz, image));
            }
        }
        return result;
    }

    /**
     * Returns persistent object for the specified <code>key</code> using the passed Datastore
     * <code>image</code>.
     * 
     * @param key key of the persistent object
     * @param image Datastore image
     * @return persistent object that matches the specified <code>key</code>
     */
    Persistent get(Key key, Entity image) {
        return get(getPersistentClass(key.getKind()), key, image);
    }

    @Override
    public void rollback() {
        objects.clear();
        images.clear();
        keysToDelete.clear();
    }

    /**
     * Only objects whose mapped fields changed are written. Deletes run after the puts, so an
     * object both cached and deleted ends up deleted. The write count counts entities, not calls.
     */
    public void commit() {
        // ready to be committed to DATASTORE
        long startWriteTime = System.currentTimeMillis();
        List<Entity> entitiesToSave = new ArrayList<>();
        for (Persistent object : objects.values()) {
            Key key = GaeIdentity.of(object).getKey();
            Entity image = images.get(key);
            boolean dirty = mapping.objectToEntity(object, image);
            if (dirty) {
                entitiesToSave.add(image);
            }
        }
        if (entitiesToSave.size() > 0) {
            datastoreService.put(entitiesToSave);
        }
        datastoreService.delete(keysToDelete);
        nWriteRequests += entitiesToSave.size() + keysToDelete.size();
        totalWriteTime += System.currentTimeMillis() - startWriteTime;
    }

    /** Logs short debug information. */
    public void logInfo() {
        if (objects.size() > 0) {
            // With no reads the 0/0 double division gives NaN, which Math.round turns into 0.
            log.info("number of objects: " + objects.size() + ", read requests: " + nReadRequests
                + ", total read time: " + totalReadTime + " ms average read time: "
                + Math.round(((double) totalReadTime / (double) nReadRequests)) + " ms, write requests: "
                + nWriteRequests + ", total write time: " + totalWriteTime + " ms");
        }
    }

    @Override
    public <T extends Persistent> Query<T> select(final Class<T> clazz) {
        final com.google.appengine.api.datastore.Query nativeQuery = new com.google.appengine.api.datastore.Query(
            getKind(clazz));
        return new Query<T>() {
            private int nClauses;
            private int offset;

            @Override
            public Query<T> where(String property, Operator operator, Object value) {
                // A null value adds no filter and does not count as a clause; Query.NULL filters
                // on a null property.
                if (value != null) {
                    nClauses++;
                    nativeQuery.addFilter(property, toGae(operator), value.equals(Query.NULL) ? null
                        : mapping.getPersistableFieldType(value.getClass()).toGae(value));
                }
                return this;
            }

            @Override
            public Query<T> order(String property, boolean asc) {
                nClauses++;
                nativeQuery.addSort(property,
                    asc ? SortDirection.ASCENDING : SortDirection.DESCENDING);
                return this;
            }

            @Override
            public Query<T> where(String property, Object value) {
                return where(property, Operator.EQUAL, value);
            }

            @Override
            public int count() {
                prepare();
                // Counts stop at COUNT_LIMIT, so any larger total is reported as 2048.
                return datastoreService.prepare(nativeQuery)
                    .countEntities(FetchOptions.Builder.withLimit(COUNT_LIMIT));
            }

            @Override
            public Query<T> offset(int offset) {
                this.offset = offset;
                return this;
            }

            /** Internal query fetching with additional safety limits. */
            List<Entity> fetch(int offset, int limit) {
                start();
                // prefetchSize - maximum number of results to return in each round trip between API and datastore
                // chunkSize - number of results to batch in each round trip between API and datastore
                FetchOptions fetchOptions = FetchOptions.Builder.withChunkSize(limit)
                    .prefetchSize(limit).limit(limit).offset(offset);
                List<Entity> matches = datastoreService.prepare(nativeQuery).asList(fetchOptions);
                stop("query");
                return matches;
            }

            @Override
            public T getResult() {
                prepare();
                // Reads only the first match; the offset set on the query is not applied here.
                List<Entity> matches = fetch(0, 1);
                return matches.size() == 0 ? null : get(clazz, matches.get(0));
            }

            @Override
            public List<T> getResults(int limit) {
                prepare();
                return get(clazz, fetch(offset, limit));
            }

            @Override
            public String walk(String position, int limit, List<? super T> result) {
                // Pages by cursor instead of offset; an empty position starts at the beginning and
                // the returned cursor continues from the last match.
                FetchOptions options = FetchOptions.Builder.withChunkSize(limit).prefetchSize(limit)
                    .limit(limit);
                if (!StringHelpers.isEmpty(position)) {
                    options = options.startCursor(Cursor.fromWebSafeString(position));
                }
                QueryResultList<Entity> matches = datastoreService.prepare(nativeQuery).asQueryResultList(
                    options);
                for (Entity match : matches) {
                    result.add(get(clazz, match));
                }
                Cursor cursor = matches.getCursor();
                return cursor == null ? null : cursor.toWebSafeString();
            }

            private void prepare() {
                // A query with no clauses gets a key filter that excludes only id -1, so it still
                // matches every entity of the kind. It counts as a clause, so it is added once.
                if (nClauses == 0) {
                    Key neverMatch = getKey(getKind(clazz), -1L);
                    nativeQuery.addFilter(Entity.KEY_RESERVED_PROPERTY, FilterOperator.NOT_EQUAL,
                        neverMatch);
                    nClauses++;
                }
            }

            private FilterOperator toGae(Operator operator) {
                FilterOperator filterOperator = null;
                switch (operator) {
                case EQUAL:
                    filterOperator = FilterOperator.EQUAL;
                    break;
                case NOT_EQUAL:
                    filterOperator = FilterOperator.NOT_EQUAL;
                    break;
                case GREATER_THAN:
                    filterOperator = FilterOperator.GREATER_THAN;
                    break;
                case GREATER_THAN_OR_EQUAL:
                    filterOperator = FilterOperator.GREATER_THAN_OR_EQUAL;
                    break;
                case LESS_THAN:
                    filterOperator = FilterOperator.LESS_THAN;
                    break;
                case LESS_THAN_OR_EQUAL:
                    filterOperator = FilterOperator.LESS_THAN_OR_EQUAL;
                    break;
                default:
                    break;
                }
                return filterOperator;
            }
        };
    }

    /**
     * A single start time is kept, so timed calls must not nest.
     */
    private void start() {
        startTime = System.currentTimeMillis();
    }

    private void stop(String what) {
        long time = System.currentTimeMillis() - startTime;
        nReadRequests++;
        totalReadTime += time;
    }

    public static enum Mode {
        // by default a data store is working in this mode
        STANDARD,
        // in this mode fetched objects are not kept in the cache
        BATCH_READ,
    }
}
