/*
 * Small static utilities that share no state apart from a logger. They include null checks that
 * throw with a readable message, array-to-collection conversion, reflective invocation, and
 * helpers that unwrap or retype throwables before rethrowing them. There are also a compound hash,
 * parsing of enum sets from text, a pause, and shortcuts for first and last elements.
 */
package bamboo.core.helpers;

import bamboo.core.util.InternalException;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General helper methods for common tasks (that don't fit elsewhere)
 */

public class LittleHelpers {
    private static final Logger log = LoggerFactory.getLogger(LittleHelpers.class);
    
    private LittleHelpers() { }
    
    public static <T> T safe(T object, String... optionalNameAndAction) {
        // Returns the object unchanged when it is non-null. Otherwise the optional strings name
        // the object and the action; e.g. safe(null, "user", "save") throws InternalException
        // "cannot save: user is null", and with no strings the message is "object is null".
        if (object == null) {
            String what = "object";
            if (optionalNameAndAction.length >= 1)
                what = optionalNameAndAction[0];
            String action = optionalNameAndAction.length >= 2 ? "cannot " + optionalNameAndAction[1] + ": " : "";
            throw new InternalException(action + what + " is null");
        } else
            return object;
    }
    
    public static int compare(int int1, int int2) {
        // Returns exactly -1, 0 or 1, unlike a subtraction, which can overflow for values far
        // apart.
        return int1 == int2 ? 0 : int1 < int2 ? -1 : 1;
    }
    
    public static <T> Set<T> setOf(T[] array) {
        // Duplicates collapse into one entry and the array order is lost.
        Set<T> set = new HashSet<T>();
        for (T element : array)
            set.add(element);
        return set;
    }
    
    public static <T> List<T> listOf(T[] array) {
        if (array == null)
            return null;
        else {
            // Returns a modifiable list; later changes to the array do not affect it.
            List<T> list = new ArrayList<T>();
            for (T element : array)
                list.add(element);
            return list;
        }
    }
    
    public static Object cleanInvoke(Method method, Object object, Object... args) {
        try {
            // Unwraps InvocationTargetException, so runtime exceptions and errors thrown by the
            // invoked method propagate unchanged. Checked exceptions from the method, and
            // reflection failures such as bad arguments or no access, become InternalException.
            return method.invoke(object, args);

        } catch (IllegalArgumentException exc) {
            throw new InternalException("method invocation failed", exc);
        } catch (IllegalAccessException exc) {
            throw new InternalException("method invocation failed", exc);
        } catch (InvocationTargetException exc) {
            Throwable t = exc.getCause();
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            throw new InternalException("method invocation failed", t);
        }
    }
    
    public static void throwUnqualified(Throwable t) {
        // Never returns normally. Unchecked throwables are rethrown as they are. A checked
        // exception or any other throwable becomes the cause of a ClassCastException, whose
        // message tells which of those two cases applied.
        if (t instanceof RuntimeException)
            throw (RuntimeException) t;
        if (t instanceof Error)
            throw (Error) t;
        ClassCastException result = new ClassCastException(t instanceof Exception ? "qualified exception" : "unknown type of throwable");
        result.initCause(t);
        throw result;
    }
    
    public static <E extends Exception> void throwQualified(Throwable t, Class<E> qualifiedExceptionClass) throws E {
        // The isAssignableFrom test is what makes the unchecked cast to E correct. Otherwise it
        // defers to throwUnqualified, so it never returns normally.
        if (qualifiedExceptionClass.isAssignableFrom(t.getClass()))
            throw (E) t;
        else
            throwUnqualified(t);
    }
    
    public static <E1 extends Exception,E2 extends Exception> void throwQualified(Throwable t, Class<E1> qualifiedExceptionClass1, Class<E2> qualifiedExceptionClass2) throws E1,E2 {
        // Same as the one-class form, with the first class tested before the second.
        if (qualifiedExceptionClass1.isAssignableFrom(t.getClass()))
            throw (E1) t;
        if (qualifiedExceptionClass2.isAssignableFrom(t.getClass()))
            throw (E2) t;
        throwUnqualified(t);
    }
    
    public static <T> T singleArg(Class<T> singleArgClass, Object... args) {
        int nArgs = args == null ? 0 : args.length;
        // Succeeds only for exactly one non-null argument of the given type or a subtype; e.g.
        // singleArg(String.class, "x") returns "x". A null args array is reported as zero
        // arguments.
        if (nArgs == 1 && args[0] != null && singleArgClass.isAssignableFrom(args[0].getClass()))
            return (T) args[0];
        else
            throw new InternalException("expected 1 argument of " + singleArgClass + ", but found " + nArgs + " arguments: " + StringHelpers.safeToString(args));
    }
    
    public static <T> T[] reverse(T[] array) {
        if (array == null)
            return null;
        else {
            int n = array.length;
            // Building the array from the input's runtime component type keeps that type, so
            // reversing a String[] yields a real String[] and not an Object[].
            T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), n);
            for (int i = 0; i < n; i++)
                result[n - i - 1] = array[i];
            return result;
        }
    }
    
    private static int _compoundHash(Object[] objects) {
        int result = 17;
        int nKeys = objects.length;

        for (int i = 0; i < nKeys; i++) {
            Object key = objects[i];
            // Combines hashes with the 17/37 scheme, so order matters: compoundHash(1, 2) is
            // 37*(37*17+1)+2 = 23312. Nulls count as 0, and nested Object[] elements are hashed by
            // content through recursion rather than by array identity.
            result = 37 * result + (key == null ? 0 : key instanceof Object[] ? compoundHash((Object[]) key) : key.hashCode());
        }
        
        return result;
    }
    
    public static int compoundHash(Object... objects) {
        return _compoundHash(objects);
    }
    
    public static <E extends Enum<E>> EnumSet<E> toEnumSet(Class<E> enumClass, String string) {
        return toEnumSet(enumClass, string, false);
    }
    
    public static <E extends Enum<E>> EnumSet<E> safeToEnumSet(Class<E> enumClass, String string) {
        return toEnumSet(enumClass, string, true);
    }

    private static <E extends Enum<E>> EnumSet<E> toEnumSet(Class<E> enumClass, String string, boolean safe) {
        if (string == null)
            return null;
        else {
            EnumSet<E> result = EnumSet.noneOf(enumClass);
            // Splits the text with StringHelpers.split and the separator argument "[],; ", then
            // upper-cases each name before Enum.valueOf, so lower-case names match upper-case
            // constants. In strict mode the first unknown name throws IllegalArgumentException; in
            // safe mode it is logged and skipped. A null string returns null, not an empty set.
            for(String name : StringHelpers.split(string, "[],; ")) {
                try {
                    result.add(Enum.valueOf(enumClass, name.toUpperCase()));
                } catch (IllegalArgumentException exc) {
                    if (!safe)
                        throw exc;
                    else
                        log.warn("invalid enum value for " + enumClass.getSimpleName() + ": " + name, exc);
                }
            }
            return result;
        }
    }
    
    public static void wait(int timeMillis) {
        try {
            // Pauses the calling thread for up to timeMillis on a private monitor that nothing
            // else can notify. An interruption ends the wait early and restores the interrupt flag
            // so callers can still see it.
            Object o = new Object();
            synchronized (o) {
                o.wait(timeMillis);
            }
        } catch (InterruptedException exc) {
            Thread.currentThread().interrupt();
        }
    }
    
    public static <T> T firstOf(Iterator<T> iterator) {
        // Returns null for an empty iterator, which a caller cannot tell apart from a null first
        // element.
        return iterator.hasNext() ? iterator.next() : null;
    }
    
    public static <T> T lastOf(List<T> list) {
        return Safe.get(list, list.size() - 1);
    }
    
    public static <T> T firstOf(Iterable<T> iterable) {
        return firstOf(iterable.iterator());
    }
    
    public static double roundTwoDigits(double d) {
        // Rounds half up to two decimals through a scaled Math.round; e.g. 1.236 becomes 124 /
        // 100. = 1.24. The result is still a binary double.
        return Math.round(d * 100.) / 100.;
    }
}
