/*
 * Converts between the fields of Persistent objects and the properties of App Engine datastore
 * Entity objects. The constructor builds a table of converters keyed by exact Java type. It also
 * adds resolvers that build converters on demand for enums, refs, persistent objects, List, Set,
 * PersistentSet and PersistentList. getPersistableFieldType consults the table, then the
 * resolvers, and caches what they return. iterateFields walks an object's persistable fields,
 * wraps converters for @Compress and hands each field to a callback. objectToEntity uses it to
 * write only changed properties and report whether anything changed, while entityToObject copies
 * properties back and passes leftovers to Dynamic objects.
 */
package bamboo.store.gae;

import bamboo.core.helpers.JsonHelpers;
import bamboo.core.helpers.ReflectionHelpers;
import bamboo.core.helpers.Safe;
import bamboo.core.util.Compressor;
import bamboo.core.util.InternalException;
import bamboo.core.util.Ref;
import bamboo.core.util.Variable;
import bamboo.store.Dynamic;
import bamboo.store.Persistent;
import bamboo.store.PersistentList;
import bamboo.store.PersistentObject;
import bamboo.store.PersistentRef;
import bamboo.store.PersistentSet;
import bamboo.store.ann.Compress;
import bamboo.store.ann.Index;
import bamboo.store.ann.NoIndex;
import bamboo.time.Timestamp;

import com.google.appengine.api.datastore.Blob;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.ShortBlob;
import com.google.appengine.api.datastore.Text;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bound as a Guice singleton, so the converter cache filled by getPersistableFieldType is built
 * once per injector and shared by every caller.
 */
@Singleton
class TypeMapping {

  private static final Logger log = LoggerFactory.getLogger(TypeMapping.class);

  // marks a property that the entity does not have
  private static final Object UNDEFINED = new Object();

  @Inject
  private Compressor compressor;
  /**
   * Creates fresh PersistentSet, PersistentList, PersistentRef and GaeIdentity instances while
   * values are being read.
   */
  @Inject
  private Injector injector;
  /**
   * A Provider, so the object manager is fetched at the moment a referenced PersistentObject key
   * is read, not when this mapping is built.
   */
  @Inject
  private Provider<GaeObjectManager> objectManagerProvider;

  /**
   * Exact-type converters. It is a ConcurrentHashMap because getPersistableFieldType adds resolved
   * generic types to it after construction, possibly from several threads.
   */
  private final Map<Type, PersistableFieldType> persistableFieldTypes;
  /**
   * Resolvers tried in turn for types with no exact entry; each returns null for types it does not
   * handle. Filled only in the constructor.
   */
  private final Set<ParameterizedPersistableFieldType> parameterizedPersistableFieldTypes;
  private final Map<Class<? extends Annotation>, FieldTypeModifier> fieldTypeModifiers;

  TypeMapping() {
    fieldTypeModifiers = Maps.newHashMap();
    fieldTypeModifiers.put(Compress.class, new FieldCompressor());

    persistableFieldTypes = new ConcurrentHashMap<>();

    // simple:

    persistableFieldTypes.put(Boolean.TYPE, new SimplePersistableFieldType());
    persistableFieldTypes.put(Boolean.class, new SimplePersistableFieldType());
    // Primitive readers turn a missing (null) stored value into the type's zero so the field can
    // be assigned, and narrow any stored Number, e.g. a stored 5L reads as int 5.
    persistableFieldTypes.put(Integer.TYPE, new SimplePersistableFieldType() {
      @Override
      public Object fromGae(Object gaeValue) {
        return gaeValue == null ? 0 : ((Number) gaeValue).intValue();
      }
    });
    // The boxed variants keep null as null while narrowing any other Number.
    persistableFieldTypes.put(Integer.class, new SimplePersistableFieldType() {
      @Override
      public Object fromGae(Object gaeValue) {
        return gaeValue == null ? null : ((Number) gaeValue).intValue();
      }
    });
    persistableFieldTypes.put(Long.TYPE, new SimplePersistableFieldType() {
      @Override
      public Object fromGae(Object gaeValue) {
        return gaeValue == null ? 0L : ((Number) gaeValue).longValue();
      }
    });
    persistableFieldTypes.put(Long.class, new SimplePersistableFieldType() {
      @Override
      public Object fromGae(Object gaeValue) {
        return gaeValue == null ? null : ((Number) gaeValue).longValue();
      }
    });
    // A missing primitive double reads as NaN rather than 0.
    persistableFieldTypes.put(Double.TYPE, new SimplePersistableFieldType() {
      @Override
      public Object fromGae(Object gaeValue) {
        return gaeValue == null ? Double.NaN : ((Number) gaeValue).doubleValue();
      }
    });
    persistableFieldTypes.put(Key.class, new SimplePersistableFieldType());
    persistableFieldTypes.put(Double.class, new SimplePersistableFieldType() {
      @Override
      public Object fromGae(Object gaeValue) {
        return gaeValue == null ? null : ((Number) gaeValue).doubleValue();
      }
    });
    persistableFieldTypes.put(Text.class, new SimplePersistableFieldType());
    persistableFieldTypes.put(String.class, new PersistableStringType());
    persistableFieldTypes.put(JSONArray.class, new JsonArrayType());
    persistableFieldTypes.put(JSONObject.class, new JsonObjectType());
    // Stored as a java.util.Date; on read the date is put into a Calendar with the default time
    // zone and locale before being wrapped in a Timestamp.
    persistableFieldTypes.put(Timestamp.class, new SimplePersistableFieldType() {
      @Override
      public Object toGae(Object value) {
        return value == null ? null : ((Timestamp) value).toDate();
      }

      @Override
      public Object fromGae(Object gaeValue) {
        Timestamp result;
        if (gaeValue == null) {
          result = null;
        } else {
          Calendar cal = Calendar.getInstance();
          cal.setTime((Date) gaeValue);
          result = new Timestamp(cal);
        }
        return result;
      }
    });
    // Byte arrays go through toGaeValue and getBytesFromGaeValue, which choose ShortBlob or Blob
    // by size, and are unindexed unless the field is annotated otherwise.
    persistableFieldTypes.put(byte[].class, new SimplePersistableFieldType() {
      @Override
      public Object fromGae(Object gaeValue) {
        return getBytesFromGaeValue(gaeValue);
      }

      @Override
      public Object toGae(Object value) {
        return toGaeValue((byte[]) value);
      }

      @Override
      public boolean isIndexedByDefault() {
        return false;
      }
    });

    // parameterized:

    parameterizedPersistableFieldTypes = new HashSet<>();

    // enums:
    parameterizedPersistableFieldTypes.add(new ParameterizedPersistableFieldType() {
      @Override
      public PersistableFieldType get(Type fieldType) {
        PersistableFieldType result;
        Class<?> clazz = getRawClass(fieldType);
        // Any enum type matches. Its constant is stored by toString and read back by Enum.valueOf,
        // so a stored name with no matching constant is logged and read as null.
        if (Enum.class.isAssignableFrom(clazz)) {
          final Class<Enum> enumType = (Class<Enum>) clazz;
          result = new SimplePersistableFieldType() {
            @Override
            public Object toGae(Object value) {
              return value == null ? null : value.toString();
            }

            @Override
            public Object fromGae(Object gaeValue) {
              if (gaeValue != null) {
                try {
                  return Enum.valueOf(enumType, gaeValue.toString());
                } catch (IllegalArgumentException exc) {
                  log.error("cannot convert " + gaeValue + " to " + enumType);
                }
              }
              return null;
            }
          };
        } else {
          result = null;
        }
        return result;
      }
    });

    // Refs:
    parameterizedPersistableFieldTypes.add(new ParameterizedPersistableFieldType() {
      @Override
      public PersistableFieldType get(Type fieldType) {
        Class<?> clazz = getRawClass(fieldType);
        // Only the exact raw class PersistentRef matches; subclasses fall through to the other
        // resolvers.
        return PersistentRef.class.equals(clazz) ? new RefType() : null;
      }
    });

    // Real Objects:
    parameterizedPersistableFieldTypes.add(new ParameterizedPersistableFieldType() {
      @Override
      public PersistableFieldType get(Type fieldType) {
        PersistableFieldType result = null;
        Class<?> clazz = getRawClass(fieldType);
        // Any PersistentObject subtype is stored as the datastore Key of its identity, and is read
        // back by asking the object manager for the object under that key.
        if (PersistentObject.class.isAssignableFrom(clazz)) {
          result = new SimplePersistableFieldType() {
            @Override
            public Object toGae(Object value) {
              return value == null ? null : GaeIdentity.of((Persistent) value).getKey();
            }

            @Override
            public Object fromGae(Object gaeValue) {
              return gaeValue == null ? null : objectManagerProvider.get().get((Key) gaeValue, null);
            }
          };
        }
        return result;
      }
    });

    // ArrayList keeps the stored order and any duplicates.
    Provider<Collection<Object>> listProvider = new Provider<Collection<Object>>() {
      @Override
      public Collection<Object> get() {
        return Lists.newArrayList();
      }
    };

    // LinkedHashSet keeps first-seen order and drops repeats, e.g. stored [a, b, a] reads as [a,
    // b].
    Provider<Collection<Object>> setProvider = new Provider<Collection<Object>>() {
      @Override
      public Collection<Object> get() {
        return Sets.newLinkedHashSet();
      }
    };

    // List and Set:
    parameterizedPersistableFieldTypes.add(new ParameterizedPersistableFieldType() {

      @Override
      public PersistableFieldType get(Type type) {
        PersistableFieldType result = null;
        Class<?> clazz = getRawClass(type);
        // Matches only the interfaces List and Set themselves, not ArrayList or other
        // implementations. The item converter is resolved recursively from the first type
        // argument, e.g. List<Long> uses the Long.class converter.
        if (clazz.equals(List.class)) {
          PersistableFieldType itemType = getPersistableFieldType(getParameterClass(type));
          result = new CollectionType(listProvider, itemType);
        } else if (clazz.equals(Set.class)) {
          PersistableFieldType itemType = getPersistableFieldType(getParameterClass(type));
          result = new CollectionType(setProvider, itemType);
        }
        return result;
      }
    });

    // PersistentSet:
    parameterizedPersistableFieldTypes.add(new ParameterizedPersistableFieldType() {
      @Override
      public PersistableFieldType get(Type fieldType) {
        PersistableFieldType result;
        Class<?> clazz = getRawClass(fieldType);
        // PersistentSet is stored as a plain list of ref keys. A read always yields a new injected
        // set, which is empty when nothing is stored, and a single non-list value is taken as one
        // ref.
        if (PersistentSet.class.equals(clazz)) {
          final PersistableFieldType itemType = new RefType();
          result = new SimplePersistableFieldType() {
            @Override
            public Object fromGae(Object gaeValue) {
              PersistentSet<?> result = injector.getInstance(PersistentSet.class);
              if (gaeValue != null) {
                if (gaeValue instanceof Collection) {
                  for (Object item : (Collection<?>) gaeValue) {
                    result.getRefs().add((PersistentRef) itemType.fromGae(item));
                  }
                } else {
                  result.getRefs().add((PersistentRef) itemType.fromGae(gaeValue));
                }
              }
              return result;
            }

            @Override
            public Object toGae(Object value) {
              // A null set writes an empty list rather than null.
              List<Object> result = Lists.newArrayList();
              if (value != null) {
                for (Object ref : ((PersistentSet<?>) value).getRefs()) {
                  result.add(itemType.toGae(ref));
                }
              }
              return result;
            }
          };
        } else {
          result = null;
        }
        return result;
      }
    });

    // PersistentList:
    parameterizedPersistableFieldTypes.add(new ParameterizedPersistableFieldType() {
      @Override
      public PersistableFieldType get(Type fieldType) {
        PersistableFieldType result;
        Class<?> clazz = getRawClass(fieldType);
        if (PersistentList.class.equals(clazz)) {
          final PersistableFieldType itemType = new RefType();
          result = new SimplePersistableFieldType() {
            @Override
            public Object fromGae(Object gaeValue) {
              PersistentList<?> result = injector.getInstance(PersistentList.class);
              if (gaeValue != null) {
                if (gaeValue instanceof Collection) {
                  for (Object item : (Collection<?>) gaeValue) {
                    result.getRefs().add((PersistentRef) itemType.fromGae(item));
                  }
                } else {
                  result.getRefs().add((PersistentRef) itemType.fromGae(gaeValue));
                }
              }
              return result;
            }

            @Override
            public Object toGae(Object value) {
              // Here a null or non-PersistentList value writes null, whereas the PersistentSet
              // case writes an empty list.
              List<Object> result = null;
              if (value != null && value instanceof PersistentList) {
                result = Lists.newArrayList();
                for (Object ref : ((PersistentList<?>) value).getRefs()) {
                  result.add(itemType.toGae(ref));
                }
              }
              return result;
            }
          };
        } else {
          result = null;
        }
        return result;
      }
    });
  }

  /**
   * Looks up the exact Type first, then asks each resolver in the set's iteration order. It caches
   * the first non-null answer under the full generic type, so List<String> and List<Long> get
   * separate entries. Resolving List or Set also resolves, and may cache, the item type. Throws
   * InternalException when nothing matches.
   */
  public PersistableFieldType getPersistableFieldType(Type fieldType) {
    PersistableFieldType result = persistableFieldTypes.get(fieldType);
    if (result == null) {
      for (ParameterizedPersistableFieldType parameterizedPersistableFieldType : parameterizedPersistableFieldTypes) {
        result = parameterizedPersistableFieldType.get(fieldType);
        if (result != null) {
          persistableFieldTypes.put(fieldType, result);
          break;
        }
      }
    }
    if (result != null) {
      return result;
    }
    throw new InternalException("cannot find persistable field type for " + fieldType);
  }

  /**
   * Unwraps a ParameterizedType to its raw class recursively; wildcards, type variables and
   * generic arrays are rejected with InternalException.
   */
  private Class<?> getRawClass(Type type) {
    Class<?> result;
    if (type instanceof Class) {
      result = (Class<?>) type;
    } else if (type instanceof ParameterizedType) {
      result = getRawClass(((ParameterizedType) type).getRawType());
    } else {
      throw new InternalException("cannot determine class behind " + type);
    }
    return result;
  }

  /**
   * Returns the raw class of the first type argument, e.g. List<Long> gives Long.class, and
   * returns null for a plain Class.
   */
  private Class<?> getParameterClass(Type type) {
    return type instanceof ParameterizedType ? getRawClass(((ParameterizedType) type)
        .getActualTypeArguments()[0]) : null;
  }

  /**
   * Walks every declared and inherited field of the object's class as gathered by
   * ReflectionHelpers, skipping static and transient ones. Each field's converter comes from its
   * generic type and is then wrapped by any registered annotation modifier. A field type with no
   * converter throws from here, before the processor sees it.
   */
  private void iterateFields(Object object, Entity entity, FieldProcessor processor) {
    Collection<Field> fields = ReflectionHelpers.getDeclaredAndInheritedFields(object.getClass());
    for (Field field : fields) {
      int modifiers = field.getModifiers();
      if (!Modifier.isTransient(modifiers) && !Modifier.isStatic(modifiers)) {
        try {
          PersistableFieldType type = getPersistableFieldType(field.getGenericType());
          // Modifiers are applied in annotation order, each one wrapping the previous result.
          for (Annotation annotation : field.getAnnotations()) {
            FieldTypeModifier fieldTypeModifier = fieldTypeModifiers.get(annotation.annotationType());
            if (fieldTypeModifier != null) {
              type = fieldTypeModifier.modify(type);
            }
          }
          String name = field.getName();
          // Needed because fields are usually private; the processor reads or writes through this
          // Field.
          field.setAccessible(true);
          processor.processField(field, type, name);
        } catch (ClassCastException exc) {
          throw new InternalException("cannot process field " + field.getName() + " of "
              + object.getClass(), exc);
        } catch (IllegalAccessException exc) {
          throw new InternalException("cannot process field " + field.getName() + " of "
              + object.getClass(), exc);
        }
      }
    }
  }

  /**
   * Returns true if any property was written. A field is written only when the entity lacks the
   * property or the decoded stored value differs from the field value. For example, an int field
   * of 5 against a stored 5L decodes to 5 and is left alone. Comparing decoded values also lets a
   * 600-character string stored as Text match the same String.
   */
  public boolean objectToEntity(Persistent object, Entity entity) {
    final Ref<Boolean> dirty = new Variable<Boolean>(false);
    iterateFields(object, entity, new FieldProcessor() {
      @Override
      public void processField(Field field, PersistableFieldType type, String name)
          throws IllegalArgumentException, IllegalAccessException {
        Object entityValue = getEntityValue(entity, name);
        Object newValue = field.get(object);
        if (entityValue == UNDEFINED || !safeEquals(type.fromGae(entityValue), newValue)) {
          // Indexing starts from the converter's default; @Index turns it on and @NoIndex is
          // checked after it, so a field with both ends up unindexed.
          boolean indexed = type.isIndexedByDefault();
          if (field.getAnnotation(Index.class) != null) {
            indexed = true;
          }
          if (field.getAnnotation(NoIndex.class) != null) {
            indexed = false;
          }
          if (indexed) {
            entity.setProperty(name, type.toGae(newValue));
          } else {
            entity.setUnindexedProperty(name, type.toGae(newValue));
          }
          dirty.setValue(true);
        }
      }
    });
    // Dynamic properties are compared and written raw, without any converter, and always indexed;
    // names no longer in the map are left on the entity as they are.
    if (object instanceof Dynamic) {
      Map<String, Object> dynamicProperties = ((Dynamic) object).getDynamicProperties();
      for (Map.Entry<String, Object> property : dynamicProperties.entrySet()) {
        String name = property.getKey();
        Object newValue = property.getValue();
        Object oldValue = getEntityValue(entity, name);
        if (oldValue == UNDEFINED || !safeEquals(oldValue, newValue)) {
          entity.setProperty(name, newValue);
          dirty.setValue(true);
        }
      }
    }
    return dirty.getValue();
  }

  /**
   * Returns the shared UNDEFINED marker, not null, when the property is absent, so a stored null
   * can be told apart from a missing property.
   */
  private Object getEntityValue(Entity entity, String name) {
    return entity.hasProperty(name) ? entity.getProperty(name) : UNDEFINED;
  }

  /**
   * Fields whose property is absent keep whatever value the object already had. Every field name
   * is recorded even when absent, so for a Dynamic object only properties that match no field are
   * copied, raw, into its dynamic map.
   */
  public void entityToObject(final Entity entity, final Persistent object) {
    final Set<String> processed = Sets.newHashSet();
    iterateFields(object, entity, new FieldProcessor() {
      @Override
      public void processField(Field field, PersistableFieldType type, String name)
          throws IllegalArgumentException, IllegalAccessException {
        Object entityValue = getEntityValue(entity, name);
        if (entityValue != UNDEFINED) {
          field.set(object, type.fromGae(entityValue));
        }
        processed.add(name);
      }
    });
    if (object instanceof Dynamic) {
      Map<String, Object> dynamicProperties = ((Dynamic) object).getDynamicProperties();
      for (String name : entity.getProperties().keySet()) {
        if (!processed.contains(name)) {
          dynamicProperties.put(name, entity.getProperty(name));
        }
      }
    }
  }

  /**
   * Two-way converter between a Java field value and the value held in an Entity property.
   * isIndexedByDefault picks setProperty or setUnindexedProperty unless the field is annotated.
   */
  interface PersistableFieldType {

    Object toGae(Object value);

    Object fromGae(Object gaeValue);

    boolean isIndexedByDefault();
  }

  /**
   * Resolver for a family of types; returns a converter for the given type, or null if the type is
   * not in its family.
   */
  interface ParameterizedPersistableFieldType {

    PersistableFieldType get(Type fieldType);
  }

  /**
   * Wraps a converter to change how values are stored; keyed in fieldTypeModifiers by the
   * annotation that requests it.
   */
  interface FieldTypeModifier {

    PersistableFieldType modify(PersistableFieldType fieldType);
  }

  /**
   * Callback that iterateFields invokes once per persistable field, after the field has been made
   * accessible.
   */
  interface FieldProcessor {

    void processField(Field field, PersistableFieldType type, String name)
        throws IllegalArgumentException, IllegalAccessException;
  }

  private boolean safeEquals(Object obj1, Object obj2) {
    return Safe.equals(obj1, obj2);
  }

  /**
   * Arrays of up to 500 bytes become a ShortBlob and longer ones a Blob, e.g. 500 bytes gives a
   * ShortBlob and 501 gives a Blob; null stays null.
   */
  private Object toGaeValue(byte[] bytes) {
    return bytes == null ? null : (bytes.length <= 500 ? new ShortBlob(bytes) : new Blob(bytes));
  }

  /**
   * Any value that is neither a ShortBlob nor a Blob, null included, yields null; FieldCompressor
   * relies on that to tell compressed values from plain ones.
   */
  private byte[] getBytesFromGaeValue(Object object) {
    return object instanceof ShortBlob ? ((ShortBlob) object).getBytes() : object instanceof Blob ? ((Blob) object)
        .getBytes() : null;
  }

  /**
   * Compresses only string values long enough that PersistableStringType produced a Text; shorter
   * ones are stored as before. On read, any blob value is decompressed before the wrapped
   * converter sees it, and any other value passes through unchanged, so both forms read back.
   * Unindexed by default.
   */
  class FieldCompressor implements FieldTypeModifier {

    public PersistableFieldType modify(final PersistableFieldType fieldType) {
      return new PersistableFieldType() {
        @Override
        public Object toGae(Object value) {
          Object gaeValue = fieldType.toGae(value);
          if (gaeValue instanceof Text) {
            gaeValue = toGaeValue(compressor.compress(((Text) gaeValue).getValue()));
          }
          return gaeValue;
        }

        @Override
        public Object fromGae(Object gaeValue) {
          byte[] bytes = getBytesFromGaeValue(gaeValue);
          Object decompressed = bytes != null ? compressor.decompress(bytes) : gaeValue;
          return fieldType.fromGae(decompressed);
        }

        @Override
        public boolean isIndexedByDefault() {
          return false;
        }
      };
    }
  }

  /**
   * Identity converter for types the datastore accepts directly; on read it only maps the
   * UNDEFINED marker to null. Many entries above subclass it and override one or both directions.
   */
  class SimplePersistableFieldType implements PersistableFieldType {

    @Override
    public Object toGae(Object value) {
      return value;
    }

    @Override
    public Object fromGae(Object gaeValue) {
      return gaeValue == UNDEFINED ? null : gaeValue;
    }

    @Override
    public boolean isIndexedByDefault() {
      return true;
    }
  }

  /**
   * Strings of 500 characters or more are stored as Text and shorter ones as a plain String, e.g.
   * 499 characters stays a String and 500 becomes Text. On read, Text is unwrapped and any other
   * value is turned into a string with toString.
   */
  class PersistableStringType extends SimplePersistableFieldType {

    @Override
    public Object fromGae(Object gaeValue) {
      return gaeValue == null ? null : gaeValue instanceof Text ? ((Text) gaeValue).getValue()
          : gaeValue.toString();
    }

    @Override
    public Object toGae(Object value) {
      Object result;
      if (value == null) {
        result = null;
      } else {
        String s = (String) value;
        result = s;
        if (s.length() >= 500) {
          result = new Text(s);
        }
      }
      return result;
    }
  }

  /**
   * Stores a ref as the Key of its GaeIdentity, or as null when GaeIdentity.of returns null.
   * Reading always builds a new injected ref and identity carrying the stored value cast to Key,
   * with no null check.
   */
  class RefType extends SimplePersistableFieldType {

    @Override
    public Object toGae(Object value) {
      GaeIdentity identity = GaeIdentity.of((PersistentRef<?>) value);
      return identity == null ? null : identity.getKey();
    }

    @Override
    public Object fromGae(Object gaeValue) {
      @SuppressWarnings("rawtypes")
      PersistentRef<?> ref = injector.getInstance(PersistentRef.class);
      GaeIdentity identity = injector.getInstance(GaeIdentity.class);
      identity.setKey((Key) gaeValue);
      ref.setIdentity(identity);
      return ref;
    }
  }

  /**
   * Converts List and Set fields item by item using an item converter, and writes always produce
   * an ArrayList. Reads build the collection from the provider, so a null stored value reads as an
   * empty collection. A single non-collection value reads as a one-item collection, e.g. a stored
   * 7L for List<Long> reads as [7].
   */
  class CollectionType implements PersistableFieldType {

    private final Provider<Collection<Object>> collectionProvider;
    private final PersistableFieldType itemType;

    public CollectionType(Provider<Collection<Object>> collectionProvider,
        PersistableFieldType itemType) {
      this.collectionProvider = collectionProvider;
      this.itemType = itemType;
    }

    @Override
    public Object fromGae(Object gaeValue) {
      Collection<Object> result = collectionProvider.get();
      if (gaeValue != null) {
        if (gaeValue instanceof Collection) {
          for (Object item : (Collection<?>) gaeValue) {
            result.add(itemType.fromGae(item));
          }
        } else {
          result.add(itemType.fromGae(gaeValue));
        }
      }
      return result;
    }

    @Override
    public Object toGae(Object value) {
      List<Object> result;
      if (value == null) {
        result = null;
      } else {
        result = Lists.newArrayList();
        for (Object item : (Collection<?>) value) {
          result.add(itemType.toGae(item));
        }
      }
      return result;
    }

    @Override
    public boolean isIndexedByDefault() {
      return true;
    }
  }

  /**
   * Stored as the array's JSON text through PersistableStringType, so long arrays become Text;
   * parse errors on read are rethrown as InternalException. Unindexed by default.
   */
  class JsonArrayType extends PersistableStringType {

    @Override
    public Object fromGae(Object gaeValue) {
      try {
        return gaeValue == null ? null : new JSONArray((String) super.fromGae(gaeValue));
      } catch (JSONException exc) {
        throw new InternalException("cannot decode JSON", exc);
      }
    }

    @Override
    public Object toGae(Object value) {
      return value == null ? null : super.toGae(value.toString());
    }

    @Override
    public boolean isIndexedByDefault() {
      return false;
    }
  }

  /**
   * A JSONObject is written through JsonHelpers.toString and any other value through plain
   * toString, then stored as a String or Text. It is read back by JsonHelpers.parse on the decoded
   * string. Unindexed by default.
   */
  class JsonObjectType extends PersistableStringType {

    @Override
    public Object fromGae(Object gaeValue) {
      return JsonHelpers.parse((String) super.fromGae(gaeValue));
    }

    @Override
    public Object toGae(Object value) {
      if (value instanceof JSONObject) {
        value = JsonHelpers.toString((JSONObject) value);
      }
      return value == null ? null : super.toGae(value.toString());
    }

    @Override
    public boolean isIndexedByDefault() {
      return false;
    }
  }
}
