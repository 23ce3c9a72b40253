/*
 * Reads a playlist by passing it to one of the M3U, XSPF or PLS handlers, which Guice supplies
 * through the three inject methods. Each inject method hands its handler to register, which adds
 * the handler's extensions and MIME types to shared lists that this class reports as its own.
 * readPlaylist chooses a handler first by the content's MIME type and then by its lower-cased file
 * extension, and throws UNKNOWN_FORMAT when neither matches. Writing a playlist is not offered
 * here.
 */
package bamboo.meta.imp;

import bamboo.core.helpers.IoHelpers;
import bamboo.core.util.Content;
import bamboo.core.util.InternalException;
import bamboo.meta.ConverterException;
import bamboo.meta.PlaylistHandler;
import bamboo.web.util.HttpContent;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class GenericPlaylistHandler implements PlaylistHandler {

	@Inject
	void inject(M3uPlaylistHandler m3uPlaylistHandler) {
		register(m3uPlaylistHandler);
	}

	@Inject
	void inject(XspfPlaylistHandler xspfPlaylistHandler) {
		register(xspfPlaylistHandler);
	}

	@Inject
	void inject(PlsPlaylistHandler plsPlaylistHandler) {
		register(plsPlaylistHandler);
	}

	/**
	 * The two lists are not deduplicated, so two handlers that share an extension put it in twice.
	 * The handler set holds each instance once.
	 */
	void register(PlaylistHandler handler) {
		handlers.add(handler);

		supportedExtensions.addAll(handler.getSupportedExtensions());
		supportedMimeTypes.addAll(handler.getSupportedMimeTypes());
	}

	/**
	 * HashSet iteration order is unspecified, so if two handlers claimed the same MIME type or
	 * extension, the one chosen is not fixed.
	 */
	private final Set<PlaylistHandler> handlers = new HashSet<>();
	private final List<String> supportedExtensions = new ArrayList<>();
	private final List<String> supportedMimeTypes = new ArrayList<>();

	@Override
	public List<String> getSupportedMimeTypes() {
		return supportedMimeTypes;
	}

	@Override
	public List<String> getSupportedExtensions() {
		return supportedExtensions;
	}

	@Override
	public JSONObject readPlaylist(HttpContent content) throws ConverterException {
		return getPlaylistHandler(content).readPlaylist(content);
	}

	@Override
	public HttpContent writePlaylist(JSONObject playlist) {
		// not supported
		throw new InternalException("not supported");
	}

	private PlaylistHandler getPlaylistHandler(Content content) throws ConverterException {
		// try to detect by mime type
		String contentType = content.getContentType();
		// A null content type goes straight to extension matching. Matching uses exact string
		// equality, so a type carrying parameters, such as "audio/x-mpegurl; charset=utf-8", finds
		// no handler here and falls through to the extension check.
		if (null != contentType) {
			for (PlaylistHandler handler : handlers) {
				if (handler.getSupportedMimeTypes().contains(contentType)) {
					return handler;
				}
			}
		}

		// try to detect by extension
		String filename = content.getFilename();
		String extension = IoHelpers.getExtension(filename);
		if (null != extension) {
			// The handlers list their extensions in lower case, so an extension of "M3U" becomes
			// "m3u" and then matches the M3U handler.
			extension = extension.toLowerCase();
			for (PlaylistHandler handler : handlers) {
				if (handler.getSupportedExtensions().contains(extension)) {
					return handler;
				}
			}
		}

		// reject
		throw new ConverterException(ConverterException.Type.UNKNOWN_FORMAT);
	}

}
