/*
 * Resource bundle filled at run time: put appends key/value pairs, which getContents hands to
 * ListResourceBundle as the two-column array that class reads.
 */
package bamboo.core.i18n.imp;

import java.util.ArrayList;
import java.util.ListResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AppendableResourceBundle extends ListResourceBundle {
	private static final Logger log = LoggerFactory.getLogger(AppendableResourceBundle.class);
	
	private ArrayList<Object[]> contents = new ArrayList<Object[]>();
	
	public AppendableResourceBundle() {
		super();
	}
	
	public void put(String key, Object value) {
		// Null keys or values are logged and skipped.
		if ((key==null)||(value==null)) {
			log.error("key or value null: "+key+"/"+value);
		} else {
			contents.add(new Object[] {key, value});
		}		
	}

	@Override
	protected Object[][] getContents() {
		return contents.toArray(new Object[0][]);
	}
	
}
