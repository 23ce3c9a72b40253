/*
 * Converts a raw value, fetched by the subclass's key lookup, into whatever class the caller asks
 * for, bending types rather than failing. The typed get calls the abstract get(target, key) and
 * then picks one conversion. Lists and JSON arrays become lists or object arrays, and matching
 * instances pass through unchanged. Any value becomes a String through toString, other strings are
 * parsed by parse, and numbers are narrowed or widened. A value that fits none of these cases
 * comes back as null.
 */
package bamboo.core.attr.imp;

import bamboo.core.helpers.JsonHelpers;
import bamboo.core.helpers.Safe;
import bamboo.time.Timestamp;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TolerantGetter<T> implements AttributeGetter<T> {
  @Override
  public <V> V get(T target, String key, Class<V> valueClass) {
    Object result = null;
    Object value = get(target, key);
    // An Iterable request gets the list built by list(), so a single value comes back wrapped in a
    // one-element list.
    if (valueClass.equals(Iterable.class)) {
      result = valueClass.cast(list(value));
    }
    else {
      if (valueClass.isArray()) {
        Class<Object> componentType = (Class<Object>) valueClass.getComponentType();
        if (!componentType.isPrimitive()) {
          // Elements that are not instances of the component type are dropped, so a List holding
          // "a" and 3 read as String[] yields an array with just "a". Primitive component types
          // skip this step and fall through to the branches below.
          return valueClass.cast(Iterables.toArray(Iterables.filter(list(value), componentType), componentType));
        }
      }
      if (List.class.equals(valueClass)) {
        result = valueClass.cast(list(value));
      }
      else if (value == null) {
        // do nothing
      }
      else if (valueClass.isAssignableFrom(value.getClass())) {
        result = valueClass.cast(value);
      }
      else if (valueClass.equals(String.class)) {
        result = valueClass.cast(value.toString());
      }
      else if (value instanceof String) {
        // A string that parse cannot read, or a target class that parse does not handle, yields
        // null.
        result = valueClass.cast(parse((String) value, valueClass));
      }
      else {
        if (valueClass.equals(Timestamp.class)) {
        }
        else if (value instanceof Number) {
          // Conversion uses the Number accessors, so a Double 3.7 read as Integer becomes 3, and a
          // Long beyond int range wraps around.
          Number number = (Number) value;
          if (valueClass.equals(Long.class)) {
            result = valueClass.cast(number.longValue());
          }
          else if (valueClass.equals(Integer.class)) {
            result = valueClass.cast(number.intValue());
          }
          else if (valueClass.equals(Double.class)) {
            result = valueClass.cast(number.doubleValue());
          }
          else if (valueClass.equals(Float.class)) {
            result = valueClass.cast(number.floatValue());
          }
        }
      }
    }
    
    return (V) result;
  }

  /**
   * Lists pass through as they are, and JSON arrays are copied element by element with opt. Any
   * other value, null included, becomes a one-element list.
   */
  private List<?> list(Object value) {
    if (value != null) {
      if (value instanceof List<?>) {
        return (List) value;
      }
      else if (value instanceof JSONArray) {
        JSONArray array = (JSONArray) value;
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
          result.add(array.opt(i));
        }
        return result;
      }
    }
    return Collections.singletonList(value);
  }

  private Object parse(String value, Class<?> valueClass) {
    Object result = null;
    if (valueClass.equals(Boolean.class)) {
      // Any text other than "true" in some letter case, such as "yes" or "1", gives false.
      result = "true".equalsIgnoreCase(value);
    }
    else if (valueClass.equals(Integer.class)) {
      if (value instanceof String) {
        try {
          result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
          //do nothing;
        }
      }
    }
    else if (valueClass.equals(Long.class)) {
      try {
        result = Long.parseLong(value);
      } catch (NumberFormatException e) {
        //do nothing;
      }
    }
    else if (valueClass.equals(Double.class)) {
      try {
        result = Double.parseDouble(value);
      } catch (NumberFormatException e) {
        //do nothing;
      }
    }
    else if (valueClass.equals(Timestamp.class)) {
      result = new Timestamp(value);
    }
    else if (valueClass.equals(JSONObject.class)) {
      result = JsonHelpers.parse(value);
    }
    else if (Enum.class.isAssignableFrom(valueClass)) {
      // Enum constants are looked up by name through Safe.valueOf.
      result = Safe.valueOf(value, (Class) valueClass);
    }
    return result;
  }

  protected abstract Object get(T target, String key);
}
