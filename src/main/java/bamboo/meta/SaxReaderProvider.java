/*
 * A Guice provider that builds a new SAXReader on every get, so no reader is shared between
 * callers.
 */
package bamboo.meta;

import com.google.inject.Provider;

import org.dom4j.io.SAXReader;

/**
 * A fresh non-validating SAXReader for the playlist and OPML readers.
 */
public class SaxReaderProvider implements Provider<SAXReader> {

	@Override
	public SAXReader get() {
		return new SAXReader();
	}
}
