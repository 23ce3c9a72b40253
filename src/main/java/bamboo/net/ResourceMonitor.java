/*
 * Registry of live Active objects with optional descriptive metadata, plus a JSON snapshot of what
 * is registered. Guice binds ResourceMonitorImp as the default implementation.
 */
package bamboo.net;

import bamboo.active.Active;

import com.google.common.base.Supplier;
import com.google.inject.ImplementedBy;

import java.util.Map;

import org.json.JSONObject;

@ImplementedBy(ResourceMonitorImp.class)
public interface ResourceMonitor {
    public void register(Active activeObject);

    public void register(Active activeObject,
            Supplier<Map<String, String>> metaDataSupplier);

    public void register(Active activeObject, Map<String, String> metaData);

    public JSONObject showResources();
}
