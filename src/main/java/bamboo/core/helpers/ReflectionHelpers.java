/*
 * Reads and writes JavaBean properties by dotted path through their getters and setters.
 * PropertyDescriptors from Introspector are cached per class in propertiesByClass, and each
 * resolved path is cached as a NestedProperty in nestedPropertiesByClass, keyed by the class where
 * the path starts. getValue and setValue resolve the path from the object's runtime class, and
 * each later segment is looked up on the declared property type of the segment before it. Failures
 * surface as the unchecked ReflectException tagged with a Type, while runtime exceptions thrown by
 * getters pass through unchanged. Two further helpers collect declared fields and methods along
 * the superclass chain.
 */
package bamboo.core.helpers;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for reflection in most cases to avoid repetitive code (e.g. in foreach loops).
 * Property descriptors and nested property paths are cached per class.
 */
public class ReflectionHelpers {

    private static final Logger log = LoggerFactory.getLogger(ReflectionHelpers.class);

    /**
     * Reused as the empty argument array for every getter call.
     */
    private static final Object[] NO_ARGS = new Object[] {};

    /**
     * Per-class property maps filled by getPropertyDescriptors. getProperties hands out views of
     * these maps, so the maps must not be modified through them.
     */
    private static Map<Class<?>, Map<String, PropertyDescriptor>> propertiesByClass = new ConcurrentHashMap<Class<?>, Map<String, PropertyDescriptor>>();

    /**
     * Outer map per starting class, inner map per dotted path. Both levels are ConcurrentHashMaps,
     * so concurrent lookups and inserts do not corrupt them.
     */
    private static Map<Class<?>, Map<String, NestedProperty>> nestedPropertiesByClass = new ConcurrentHashMap<Class<?>, Map<String, NestedProperty>>();

    private static void addClassAndInterfaces(Class clazz, List<Class> classes) {
        // Adds the class, then its interfaces and their superinterfaces depth-first. Superclasses
        // are not walked here because Introspector.getBeanInfo already includes properties
        // inherited from superclasses, but not those of superinterfaces. An interface reached
        // twice is listed twice, which the containsKey check makes harmless.
        classes.add(clazz);
        for(Class interfaze : clazz.getInterfaces()) {
            addClassAndInterfaces(interfaze, classes);
        }
    }

    /**
     * The map is cached only after it is fully built. Interfaces come after the class, so a class
     * descriptor is kept over an interface descriptor of the same name. Two threads may build it
     * at once; both produce the same content.
     */
    private static Map<String, PropertyDescriptor> getPropertyDescriptors(Class clazz) throws ReflectException {
        Map<String, PropertyDescriptor> properties = propertiesByClass.get(clazz);
        if (properties == null) {
            try {
                properties = new HashMap<String, PropertyDescriptor>();
                List<Class> theClassAndItsInterfaces = new ArrayList<Class>();
                addClassAndInterfaces(clazz, theClassAndItsInterfaces);
                for(Class c : theClassAndItsInterfaces) {
                    for(PropertyDescriptor property : Introspector.getBeanInfo(c).getPropertyDescriptors()) {
                        if (!properties.containsKey(property.getName())) {
                            properties.put(property.getName(), property);
                        }
                    }
                }
                propertiesByClass.put(clazz, properties);
            } catch (IntrospectionException exc) {
                throw new ReflectException(ReflectException.Type.GENERAL, "cannot introspect class " + clazz.getName(), exc);
            }
        }
        return properties;
    }

    private static PropertyDescriptor getProperty(Class clazz, String name) throws ReflectException {
        Map<String, PropertyDescriptor> properties = getPropertyDescriptors(clazz);
        // An unknown name and a null name both give ILLEGAL_PROPERTY.
        PropertyDescriptor result = name == null ? null : properties.get(name);
        if (result == null)
            throw new ReflectException(ReflectException.Type.ILLEGAL_PROPERTY, "cannot find '" + name + "' property in class " + clazz.getName());
        else
            return result;
    }

    /**
     * Gets a NestedProperty object for the specified property path and class.
     * @param clazz
     * @param propertyPath
     */
    private static NestedProperty getNestedProperty(Class clazz, String propertyPath) throws ReflectException {
        Map<String, NestedProperty> nestedProperties = nestedPropertiesByClass.get(clazz);
        if (nestedProperties == null) {
            nestedProperties = new ConcurrentHashMap<String, NestedProperty>();
            nestedPropertiesByClass.put(clazz, nestedProperties);
        }
        NestedProperty result = nestedProperties.get(propertyPath);
        if (result == null) {
            // The message name is built before the loop because clazz is reassigned to each
            // segment's type inside it.
            String name = "'" + propertyPath + "' property in class " + clazz.getName();
            StringTokenizer tokenizer = new StringTokenizer(propertyPath, ".");
            List<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
            while(tokenizer.hasMoreTokens()) {
                String propertyName = tokenizer.nextToken();
                PropertyDescriptor property = getProperty(clazz, propertyName);
                properties.add(property);
                // The next segment is resolved on the declared type of this property, not on the
                // runtime type of its value, so "a.b" fails if b exists only on a subclass of a's
                // declared type.
                clazz = property.getPropertyType();
            }

            result = new NestedProperty(name, properties.toArray(new PropertyDescriptor[] {}));
            // Cached under the path as given. StringTokenizer skips empty tokens, so "a..b"
            // resolves like "a.b" but is cached as a separate entry.
            nestedProperties.put(propertyPath, result);
            return result;
        } else {
            return result;
        }
    }

    /**
     * Gets the value of the property for the given object.
     * @param object
     * @param property
     */
    private static Object get(Object object, PropertyDescriptor property) throws ReflectException {
        // A null object anywhere in the chain gives NULL_OBJECT, naming the property that could
        // not be read.
        if (object == null)
            throw new ReflectException(ReflectException.Type.NULL_OBJECT, "cannot access '" + property.getName()
                    + "' property in null object");

        Method method = property.getReadMethod();
        try {
            // A property with no getter leaves method null. The resulting NullPointerException is
            // caught below and reported as ILLEGAL_PROPERTY.
            return method.invoke(object, NO_ARGS);
        } catch (InvocationTargetException exc) {
            Throwable targetException = exc.getTargetException();
            // Runtime exceptions thrown by the getter itself are rethrown unwrapped; checked ones
            // are wrapped.
            if (targetException instanceof RuntimeException) {
                throw (RuntimeException) targetException;
            } else {
                throw new ReflectException(ReflectException.Type.ILLEGAL_PROPERTY, "cannot access '" + property.getName()
                        + "' property in " + object.getClass(), exc);
            }
        } catch (Exception exc) {
            throw new ReflectException(ReflectException.Type.ILLEGAL_PROPERTY, "cannot access '" + property.getName()
                    + "' property in " + object.getClass(), exc);
        }
    }

    /**
     * Sets (i.e. changes) the property of the given object to the specified value.
     * @param object
     * @param property
     * @param newValue
     */
    private static void set(Object object, PropertyDescriptor property, Object newValue) throws ReflectException {
        String propertyName = property.getName();
        if (object == null)
            throw new ReflectException(ReflectException.Type.NULL_OBJECT, "cannot update '" + propertyName
                    + "' property in null object");

        try {
            Method method = property.getWriteMethod();
            // Unlike get, every failure here is wrapped as GENERAL, including a runtime exception
            // thrown by the setter, which arrives inside an InvocationTargetException.
            method.invoke(object, newValue);
            return;
        } catch (Exception exc) {
            throw new ReflectException(ReflectException.Type.GENERAL, "cannot update '" + propertyName + "' property in class "
                    + object.getClass().getName(), exc);
        }
    }

    public static Collection<String> getProperties(Class<?> clazz) throws ReflectException {
        // Returns a view of the cached map's keys. It covers every property of the class and of
        // its interfaces, including the read-only class property that getBeanInfo reports for
        // getClass.
        return getPropertyDescriptors(clazz).keySet();
    }

    /**
     * Gets the property value of an object using reflection.
     * @param object
     */
    public static Object getValue(Object object, String propertyPath) throws ReflectException {
        // Resolves the path from the object's runtime class and reads strictly: a null value
        // midway throws NULL_OBJECT instead of returning null.
        return getNestedProperty(object.getClass(), propertyPath).get(object, false);
    }

    /**
     * Sets the value of a property using reflection.
     * @param object The object on which the property will be changed.
     * @param propertyPath An (optionally nested using ".") property path.
     * @param newValue The new property value.
     */
    public static void setValue(Object object, String propertyPath, Object newValue) throws ReflectException {
        // Reads every segment but the last, then calls the last segment's setter. Read-only
        // targets are rejected before any getter runs.
        getNestedProperty(object.getClass(), propertyPath).set(object, newValue);
    }

    /**
     * Gets the type of the property (using reflection).
     */
    public static Class<? extends Object> getPropertyType(Class clazz, String propertyPath) throws ReflectException {
        // Returns the declared type of the last segment and needs no instance.
        return getNestedProperty(clazz, propertyPath).getPropertyType();
    }

    /**
     * Returns all declared &amp; inherited (i.e. from superclass) fields for a given class.
     * @param clazz
     */
    public static Collection<Field> getDeclaredAndInheritedFields(Class<?> clazz) {
        Collection<Field> result;
        // Recursion stops at Object, whose own fields are not included. Superclass fields come
        // before subclass fields.
        if (clazz.equals(Object.class))
            result = new ArrayList<Field>();
        else {
            result = getDeclaredAndInheritedFields(clazz.getSuperclass());
            for(Field field : clazz.getDeclaredFields())
                result.add(field);
        }
        return result;
    }

    /**
     * Returns all declared &amp; inherited (i.e. from superclass) methods for a given class.
     * @param clazz
     */
    public static Collection<Method> getDeclaredAndInheritedMethods(Class<?> clazz) {
        Collection<Method> result;
        // Uses the same walk as for fields, so methods declared on Object are left out, and an
        // overridden method appears once for each class that declares it.
        if (clazz.equals(Object.class))
            result = new ArrayList<Method>();
        else {
            result = getDeclaredAndInheritedMethods(clazz.getSuperclass());
            for(Method method : clazz.getDeclaredMethods())
                result.add(method);
        }
        return result;
    }

    /**
     * Wrapper for nested properties, as used in <tt>{@link ReflectionHelpers}</tt>.
     */
    private static class NestedProperty {

        private final PropertyDescriptor[] path;

        private final String name;

        private final boolean readOnly;

        private final Class<? extends Object> propertyType;

        public NestedProperty(String name, PropertyDescriptor[] path) {
            super();
            this.path = path;
            this.name = name;
            // Read-only status and type come from the last segment alone; intermediate segments
            // only need getters.
            this.readOnly = path[path.length - 1].getWriteMethod() == null;
            this.propertyType = path[path.length - 1].getPropertyType();
        }

        public String getName() {
            return this.name;
        }

        public Class<? extends Object> getPropertyType() {
            return this.propertyType;
        }

        public Object get(Object object, boolean handleNullGracefully) throws ReflectException {
            for(PropertyDescriptor property : this.path) {

                // In graceful mode, a null anywhere along the path ends the walk with null.
                if (handleNullGracefully && object == null) {
                    object = null;
                    break;
                }
                object = ReflectionHelpers.get(object, property);
            }
            return object;
        }

        public void set(Object object, Object newValue) throws ReflectException {
            if (this.readOnly) {
                throw new ReflectException(ReflectException.Type.ILLEGAL_PROPERTY, "cannot access write method for " + this.name);
            }
            for(int i = 0; i < this.path.length - 1; i++) {
                object = ReflectionHelpers.get(object, this.path[i]);
            }
            ReflectionHelpers.set(object, this.path[this.path.length - 1], newValue);
        }

    }

    public static class ReflectException extends RuntimeException {

        private final Type type;

        /**
         * Lets callers tell missing properties, null objects and other failures apart without
         * parsing messages.
         */
        public static enum Type {
            GENERAL, ILLEGAL_PROPERTY, ILLEGAL_VALUE, NULL_OBJECT
        }

        public ReflectException(Type type, String msg) {
            super(msg);
            this.type = type;
        }

        public ReflectException(Type type, String msg, Exception cause) {
            this(type, msg);
            // initCause is used because this(type, msg) already called the
            // RuntimeException(String) constructor.
            initCause(cause);
        }

        public Type getType() {
            return this.type;
        }

    }

}
