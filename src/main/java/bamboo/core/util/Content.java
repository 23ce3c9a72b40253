package bamboo.core.util;

/**
 * Simple container of a content and type.
 */
public interface Content {

    public byte[] getBytes();

    public String getContentType();

    public String getCharsetName();

    public String getFilename();
}
