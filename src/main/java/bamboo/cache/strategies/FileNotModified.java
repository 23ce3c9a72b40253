/*
 * Ties validity to a file's last-modified time, looking at the file at most once per refresh
 * period. The constructor fails at once if the file is absent. Each validator records the file's
 * time when set valid. Later it compares it again only after the period has passed since the last
 * check. A change found makes it invalid until setValid is called again.
 */
package bamboo.cache.strategies;

import bamboo.cache.ValidationStrategy;
import bamboo.cache.Validator;

import java.io.File;
import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileNotModified implements ValidationStrategy {

	private final static long MAGIC_UNKNOWN = -12345;
	private static final Logger log = LoggerFactory.getLogger(FileNotModified.class);
	private File file;
	private long refreshPeriodMillis;

	public FileNotModified(String fileName, long refreshPeriodMillis) throws FileNotFoundException {
		file = new File(fileName);
		if (!file.exists())
			throw new FileNotFoundException(fileName);
		this.refreshPeriodMillis = refreshPeriodMillis;
		log.info("watching modifications of "+file.getName());
	}

	@Override
	public Validator createValidator() {

		return new Validator() {

			private long lastChecked = MAGIC_UNKNOWN;
			private long lastModified = MAGIC_UNKNOWN;

			@Override
			public boolean isValid() {
				long now = System.currentTimeMillis();
				// With a period of 1000 and a check at 0, a read at 500 skips the disk, while a
				// read at 1500 reads the file time again.
				if (now - lastChecked > refreshPeriodMillis) {
					// An unchanged time only moves the check time forward, so the next disk read
					// waits another full period.
					if (getLastModified() == lastModified)
						lastChecked = now;
					else {
						if (log.isDebugEnabled())
							log.debug("detected modification of "+file.getName());
						return false;
					}
				}
				return true;
			}

			@Override
			public void setValid(boolean b) {
				// Clearing puts both fields at the sentinel, so the next isValid finds the period
				// passed and reads the file time again.
				lastModified = b ? getLastModified() : MAGIC_UNKNOWN;
				lastChecked = b ? System.currentTimeMillis() : MAGIC_UNKNOWN;
			}

		};

	}

	private long getLastModified() {
		long result = file.lastModified();
		if (log.isDebugEnabled())
			log.debug("checking last modified of "+file.getName()+": "+result);
		return result;
	}

}
