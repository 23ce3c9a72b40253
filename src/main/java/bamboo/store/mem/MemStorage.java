/*
 * Keeps persistent objects in a concurrent map keyed by a counter-issued id, and answers queries
 * by filtering and sorting those Java objects directly. create gets an instance from Guice, stamps
 * its MemIdentity and stores it, while get, delete and select read the same map. A query collects
 * predicates, orderings and an offset as it is built. Each count or result call re-runs the whole
 * pipeline over the map's current contents.
 */
package bamboo.store.mem;

import bamboo.core.helpers.ReflectionHelpers;
import bamboo.core.helpers.Safe;
import bamboo.core.util.InternalException;
import bamboo.core.util.NotYetImplemented;
import bamboo.store.Persistent;
import bamboo.store.PersistentRef;
import bamboo.store.Query;
import bamboo.store.Storage;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple in-memory storage. A query simply filters and compares the java
 * objects held in memory.
 */
@Singleton
public class MemStorage implements Storage {

  private static final Logger log = LoggerFactory.getLogger(MemStorage.class);
  @Inject private Injector injector;
  /**
   * Starts at 0, so the first created object gets id 1; clear leaves it untouched, so ids are not
   * reused after clearing.
   */
  private final AtomicLong lastId = new AtomicLong();
  private Map<Long, Persistent> objects = Maps.newConcurrentMap();

  //--- Public API -------------------------------------------------------

  public void clear() {
    objects.clear();
  }

  //--- Storage API ------------------------------------------------------
  
  @Override
  public void rollback() {
    throw new InternalException("not supported");
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends Persistent> T create(Class<T> clazz) {
    T result = injector.getInstance(clazz);
    // The cast throws ClassCastException unless the injected identity is a MemIdentity, which is
    // how MemStorageModule binds Identity.
    MemIdentity identity = (MemIdentity) result.getIdentity();
    final long id = lastId.incrementAndGet();
    identity.setId(id);
    identity.setPersistentClass(clazz);
    objects.put(id, result);
    return result;
  }

  @Override
  public void delete(Persistent object) {
    objects.remove(object.getIdentity().getId());
  }

  @Override
  public <T extends Persistent> T get(Class<T> clazz, long id) {
    // Returns null for an unknown id; an object stored under that id but of another class makes
    // cast throw ClassCastException.
    return clazz.cast(objects.get(id));
  }

  @Override
  public <T extends Persistent> Query<T> select(final Class<T> clazz) {
    return new Query<T>() {

      private int offset;
      private List<Predicate<T>> predicates = Lists.newArrayList();
      private List<Ordering<T>> orderings = Lists.newArrayList();

      // The filter is an instanceof test, so subclasses of the queried class match too.
      private Iterable<T> allOfClass() {
        return Iterables.filter(objects.values(), clazz);
      }

      private Iterable<T> matched() {
        return Iterables.filter(allOfClass(), Predicates.and(predicates));
      }

      private Iterable<T> ordered() {
        // Without orderings the results come in whatever order the map yields its values.
        if (orderings.size() == 0) return matched();
        // The first order call is the primary sort key; later ones only break ties.
        return Ordering.compound(orderings).immutableSortedCopy(matched());
      }

      private Iterable<T> orderedAndOffset() {
        // A negative offset makes skip throw IllegalArgumentException when results are requested.
        return Iterables.skip(ordered(), offset);
      }

      @Override
      public int count() {
        // Counts matches while ignoring both the offset and the orderings.
        return Iterables.size(matched());
      }

      @Override
      public T getResult() {
        return Iterables.getFirst(orderedAndOffset(), null);
      }

      @Override
      public List<T> getResults(int limit) {
        return Lists.newArrayList(Iterables.limit(orderedAndOffset(), limit));
      }

      @Override
      public Query<T> offset(int offset) {
        this.offset = offset;
        return this;
      }
      
      private Ordering<Object> getOrdering(final String property) {
        // Values are compared by natural order with null before everything else. A non-null value
        // that is not Comparable throws InternalException naming the property, but only when a
        // comparison actually runs.
        return Ordering.natural().nullsFirst()
          .onResultOf(new Function<Object, Comparable<?>>() {
            @Override public Comparable<?> apply(Object value) {
              if (value == null || value instanceof Comparable<?>) {
                return (Comparable<?>) value;
              } else {
                throw new InternalException("cannot order by '"
                  + property + "'");
              }
            }
        });
      }

      @Override
      public Query<T> order(final String property, boolean asc) {
        Ordering<T> ordering = getOrdering(property)
            .onResultOf(new Function<T, Object>() {
              @Override public Object apply(T object) {
                return ReflectionHelpers.getValue(object, property);
              }
            });
        // Reversing also moves nulls from first to last, so a descending sort lists them at the
        // end.
        if (!asc) ordering = ordering.reverse();
        orderings.add(ordering);
        return this;
      }

      @Override
      public String walk(String position, int limit, List<? super T> result) {
        throw new NotYetImplemented();
      }

      @Override
      public Query<T> where(String property, Object value) {
        return where(property, Operator.EQUAL, value);
      }

      @Override
      public Query<T> where(final String property,
          final Operator operator, final Object value) {
        // Equality tests need no ordering, so only the other operators build one.
        final Ordering ordering = (operator == Operator.EQUAL
            || operator == Operator.NOT_EQUAL)
            ? null
            : getOrdering(property);
        predicates.add(new Predicate<T>() {
            @Override public boolean apply(T input) {
              Object thisValue = ReflectionHelpers.getValue(input, property);
              // A PersistentRef argument is unwrapped, so a reference can be compared with the
              // stored property value.
              Object thatValue = (value instanceof PersistentRef)
                ? ((PersistentRef) value).getValue()
                : value;
              switch (operator) {
              case EQUAL:
                return Safe.equals(thisValue, thatValue);
              case NOT_EQUAL:
                return !Safe.equals(thisValue, thatValue);
              default:
                // The property value is the left operand: for where("age", GREATER_THAN, 18), an
                // age of 20 compares positive and matches, while a null age sorts first and fails.
                int comparisonResult = ordering.compare(thisValue, thatValue);
                switch (operator) {
                case GREATER_THAN:
                  return (comparisonResult > 0);
                case GREATER_THAN_OR_EQUAL:
                  return (comparisonResult >= 0);
                case LESS_THAN_OR_EQUAL:
                  return (comparisonResult <= 0);
                case LESS_THAN:
                  return (comparisonResult < 0);
                default:
                  // Any other operator throws only when the predicate is evaluated, not when where
                  // is called.
                  throw new NotYetImplemented();
                }
              }
            }
          });
        return this;
      }
    };
  }
}
