/*
 * Resolves EL names and properties read-only for templates. A top-level name is looked up in the
 * current page attributes supplied by JsfIntegration, and nested properties are read from
 * attribute sets, JSON objects and JSON arrays. Each value found passes through transformResult,
 * so templates get lists and unwrapped values instead of holders. When a base matches no branch,
 * the property stays unresolved and other resolvers in the EL chain can handle it.
 */
package bamboo.web.jsf;

import bamboo.core.attr.Decomposer;
import bamboo.core.attr.imp.BeanGetter;
import bamboo.core.helpers.JsonHelpers;
import bamboo.core.util.InternalException;
import bamboo.core.util.Ref;

import com.google.common.base.Supplier;
import com.google.inject.Provider;

import java.beans.FeatureDescriptor;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELResolver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomElResolver extends ELResolver {

    private final static Logger log = LoggerFactory.getLogger(CustomElResolver.class);

    public CustomElResolver() {
        log.info("Custom EL resolver installed");
    }

    @Override
    public Object getValue(ELContext elContext, Object base, Object property) {
        Object result = null;
        if (property != null) {
            // The root flag is kept before base is replaced, because the Map and bean fallbacks
            // apply only to top-level names.
            boolean root = (base == null);
            if (root) {
                base = JsfIntegration.getCurrentPageAttributes();
            }
            // If there are no page attributes, base is still null here, so nothing is resolved and
            // null is returned.
            if (property != null && base != null) {
                if (base instanceof Decomposer.Attributes) {
                    elContext.setPropertyResolved(true);
                    result = transformResult(((Decomposer.Attributes) base).get(property.toString()));
                } else if (base instanceof JSONObject) {
                    elContext.setPropertyResolved(true);
                    result = transformResult(((JSONObject) base).opt(property.toString()));
                } else if (base instanceof JSONArray && property instanceof Long) {
                    elContext.setPropertyResolved(true);
                    result = transformResult(((JSONArray) base).opt(((Long) property).intValue()));
                } else if (root && base instanceof Map) {
                    // a map at the context root gives access to arbitrary values
                    elContext.setPropertyResolved(true);
                    result = transformResult(((Map) base).get(property));
                } else if (root) {
                    elContext.setPropertyResolved(true);
                    // Any other root object is read as a bean through BeanGetter, using the
                    // property's string form as the attribute name.
                    result = transformResult(Decomposer.attributes(base, new BeanGetter()).get(property.toString()));
                }
            }
        }
        return result;
    }

    public Class<?> getType(ELContext elContext, Object base, Object property) {
        throw new InternalException("this should never be called");
    }

    public boolean isReadOnly(ELContext elContext, Object base, Object property) {
        return true;
    }

    /**
     * Writes are silently dropped, matching isReadOnly returning true.
     */
    public void setValue(ELContext elContext, Object base, Object property, Object value) {
    }

    public Class<?> getCommonPropertyType(ELContext elContext, Object base) {
        return Object.class;
    }

    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext elContext, Object base) {
        return Collections.EMPTY_LIST.iterator();
    }

    /**
     * Only one level is unwrapped: a Ref holding a JSONArray returns the JSONArray itself, not a
     * list.
     */
    private Object transformResult(Object o) {
        if (o != null && o instanceof JSONArray) {
            o = JsonHelpers.asList((JSONArray) o);
        } else if (o != null && o instanceof Ref) {
            o = ((Ref) o).getValue();
        } else if (o != null && o instanceof Supplier) {
            o = ((Supplier) o).get();
        } else if (o != null && o instanceof Provider) {
            o = ((Provider) o).get();
        }
        return o;
    }
}
