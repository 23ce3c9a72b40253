/*
 * Reacts to system events from any source and installs the tag libraries once the JSF application
 * is constructed.
 */
package bamboo.web.jsf;

import javax.faces.event.PostConstructApplicationEvent;
import javax.faces.event.SystemEvent;

public class SystemEventListener implements javax.faces.event.SystemEventListener {

	public boolean isListenerForSource(Object object) {
		return true;
	}

	public void processEvent(SystemEvent event) {
		if (event instanceof PostConstructApplicationEvent) {
			JsfIntegration.installTagLibraries();
		}
	}
}
