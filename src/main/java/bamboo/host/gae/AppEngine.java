/*
 * Reads App Engine system properties to detect the development server and to report the
 * application id and version.
 */
package bamboo.host.gae;

import com.google.appengine.api.utils.SystemProperty;

public class AppEngine {
    
    public boolean isLocal() {
        try {
            return SystemProperty.Environment.Value.Development.equals(SystemProperty.environment.value());
        } catch (NullPointerException e) {
            return true;
        }
    }
    
    public String getAppId() {
        return SystemProperty.applicationId.get();
    }

    public String getAppVersion() {
        return SystemProperty.applicationVersion.get();
    }

}
