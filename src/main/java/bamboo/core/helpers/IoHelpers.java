/*
 * Static helpers for streams, byte buffers, byte arrays and futures. The stream readers drain an
 * InputStream to its end and close it in a finally block whether reading succeeds or fails. MIME
 * header parsing pulls LF-terminated lines out of a ByteBuffer one at a time through readMimeLine,
 * and the int and long converters use big-endian order. The get methods turn interruption,
 * timeout, cancellation and computation failures of a Future into IOExceptions, which toJson can
 * describe.
 */
package bamboo.core.helpers;

import bamboo.core.attr.Composer;
import bamboo.core.util.Closeable;
import bamboo.core.util.Content;
import bamboo.web.GenericHttpException;
import bamboo.web.util.HttpIoException;

import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.io.CharStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** I/O and other misc. helper methods. */
public class IoHelpers {

  private static final byte CR = 13;
  private static final byte LF = 10;
  private static final Logger log = LoggerFactory.getLogger(IoHelpers.class);

  private IoHelpers() {}

  /**
   * The returned close catches an IOException from the wrapped object and only logs it.
   */
  public static Closeable asClosable(final java.io.Closeable ioObject) {
    return new Closeable() {
      @Override
      public void close() {
        try {
          ioObject.close();
        } catch (IOException e) {
          log.error("failed to closed " + String.valueOf(ioObject));
        }
      }
    };
  }

  public static byte[] readBytes(URL url, int maxBytes) throws IOException {
    return readBytes(url.openStream(), maxBytes);
  }

  /**
   * With Integer.MAX_VALUE as cap, chunk size is set only by available() or the 4096 default.
   */
  public static byte[] readBytes(InputStream in) throws IOException {
    return readBytes(in, Integer.MAX_VALUE);
  }

  /**
   * Reads to the end of the stream and always closes it. maxBytes caps each chunk, not the total;
   * 0 or less means no cap.
   */
  public static byte[] readBytes(InputStream in, int maxBytes) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      while (true) {
        // available() is just an estimate; when it reports nothing, a 4096-byte chunk is used and
        // read blocks until data or end of stream.
        int available = in.available();
        if (available <= 0) {
          available = 4096;
        }
        // Example: maxBytes 1024 with 5000 bytes available reads 1024 bytes per pass, looping
        // until read returns -1.
        if (maxBytes > 0 && available > maxBytes) {
          available = maxBytes;
        }
        byte[] bytes = new byte[available];
        int count = in.read(bytes);
        if (count < 0) {
          break;
        }
        out.write(bytes, 0, count);
      }
      return out.toByteArray();
    } finally {
      Safe.close(in);
    }
  }

  /**
   * Loads the whole body up front; the Content always claims UTF-8, has no content type and names
   * URL.getFile(), the path including any query.
   */
  public static Content read(final URL url, int maxBytes) throws IOException {
    final byte[] bytes = readBytes(url, maxBytes);
    return new Content() {
      @Override
      public byte[] getBytes() {
        return bytes;
      }

      @Override
      public String getCharsetName() {
        return "UTF-8";
      }

      @Override
      public String getContentType() {
        return null;
      }

      @Override
      public String getFilename() {
        return url.getFile();
      }
    };
  }

  /**
   * Decodes the whole stream as UTF-8 without skipping a byte order mark, unlike the two-argument
   * read.
   */
  public static String read(InputStream in) throws IOException {
    try {
      return CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
    } finally {
      Safe.close(in);
    }
  }

  /**
   * Read an input stream as UTF-8 until its end and close it. A leading
   * byte order mark of a read chunk is skipped.
   * 
   * @param inputStream - {@link InputStream}
   * @param maxBytes - currently not used
   * @return read string or empty if nothing remained to be read
   */
  public static String read(InputStream inputStream, int maxBytes) throws IOException {
    try {
      return readAvailable(inputStream, maxBytes);
    } finally {
      Safe.close(inputStream);
    }
  }

  private static String readAvailable(InputStream inputStream, int maxBytes)
      throws IOException {

    InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");

    StringBuilder sbuffer = new StringBuilder();
    char[] cbuffer = new char[2048];
    int read;

    while ((read = streamReader.read(cbuffer)) > 0) {
      // Only the first char of each 2048-char chunk is checked, so a U+FEFF elsewhere stays in the
      // text.
      if (cbuffer[0] == 0xFEFF) {
        sbuffer.append(cbuffer, 1, read - 1);
      } else {
        sbuffer.append(cbuffer, 0, read);
      }
    }

    return sbuffer.toString();
  }

  /**
   * Read MIME headers. MIME headers are used in HTTP1.1 and mail messages and
   * many more. Read until first empty line, split lines at ':'.
   * 
   * @param buffer - read lines from here
   * @param headers - add found headers here
   * @return true if headers seem ok.
   */
  public static boolean readMimeHeaders(ByteBuffer buffer, Map<String, String> headers) {
    boolean ok = false;
    while (true) {
      String line = readMimeLine(buffer);
      // The buffer ran out before a line feed: false is returned, keeping headers already stored.
      if (line == null) {
        log.warn("broken http header, continuing in good faith...");
        break;
      }
      if (line.length() == 0) {
        ok = true;
        break;
      }

      // Splits at the first colon, so "Host: a:80" gives key "host" and value "a:80"; a repeated
      // name replaces the earlier value.
      int index = line.indexOf(":");
      if (index > 0) {
        headers.put(line.substring(0, index).toLowerCase(), line.substring(index + 1).trim());
      } else {
        // A line without a colon, or starting with one, becomes a key as is, not lowercased.
        headers.put(line, "");
      }
    }
    return ok;
  }

  /**
   * Each byte maps to the char of the same value (Latin-1), and the buffer is left just past the
   * LF.
   */
  public static String readMimeLine(ByteBuffer buffer) {
    StringBuilder result = new StringBuilder();
    while (buffer.hasRemaining()) {
      byte b = buffer.get();
      switch (b) {
        // Every CR is dropped, not only one before LF: bytes a, CR, b, LF give "ab".
        case CR:
          break;
        case LF:
          return result.toString();
        default:
          result.append((char) (b & 0xff));
      }
    }
    // The partial line is lost, its bytes stay consumed.
    log.debug("broken line {}", result);
    return null;
  }

  /**
   * Cuts from the first "?;" on unless it starts the string, then collapses slash runs when the
   * string begins with "//": "//a//b?;x" becomes "/a/b".
   */
  public static URI parseURI(String uriString) throws URISyntaxException {
    // very loose crap-handling here
    int indexOfCrap = uriString.indexOf("?;");
    if (indexOfCrap > 0) {
      uriString = uriString.substring(0, indexOfCrap);
    }
    // A leading "//" would otherwise make URI read the first segment as a host.
    uriString = uriString.startsWith("//") ? uriString.replaceAll("/+", "/") : uriString;
    return new URI(uriString);
  }

  /**
   * Returns the text after the last dot: "a.tar.gz" gives "gz", "x." gives "", and a null name or
   * one without a dot gives null.
   */
  public static String getExtension(String filename) {
    if (filename != null) {
      int indexOfDot = filename.lastIndexOf('.');
      if (indexOfDot >= 0) {
        return filename.substring(indexOfDot + 1);
      }
    }
    return null;
  }

  /**
   * Big-endian over b[offset..offset+3]: 00 00 01 02 gives 258; a first byte of 0x80 or more gives
   * a negative int.
   */
  public static int bytesToInt(final byte[] b, int offset) {
    int result = (b[offset + 3] & 0xFF)
        + ((b[offset + 2] & 0xFF) << 8)
        + ((b[offset + 1] & 0xFF) << 16)
        + ((b[offset + 0] & 0xFF) << 24);
    return result;
  }

  /**
   * 0xFFL widens each byte unsigned to long before shifting, so shifts of 32 and more are kept.
   */
  public static long bytesToLong(final byte[] b) {
    long result = (b[7] & 0xFFL)
        + ((b[6] & 0xFFL) << 8)
        + ((b[5] & 0xFFL) << 16)
        + ((b[4] & 0xFFL) << 24)
        + ((b[3] & 0xFFL) << 32)
        + ((b[2] & 0xFFL) << 40)
        + ((b[1] & 0xFFL) << 48)
        + ((b[0] & 0xFFL) << 56);
    return result;
  }

  public static byte[] intToBytes(int n) {
    byte[] b = new byte[4];
    intToBytes(n, b, 0);
    return b;
  }

  /**
   * Writes n most significant byte first, so 258 becomes 00 00 01 02; each >>>= brings the next
   * byte down and the cast keeps its low 8 bits.
   */
  public static void intToBytes(int n, byte[] b, int offset) {
    b[offset + 3] = (byte) n;
    n >>>= 8;
    b[offset + 2] = (byte) n;
    n >>>= 8;
    b[offset + 1] = (byte) n;
    n >>>= 8;
    b[offset + 0] = (byte) n;
  }

  public static byte[] longToBytes(long l) {
    byte[] b = new byte[8];
    b[7] = (byte) l;
    l >>>= 8;
    b[6] = (byte) l;
    l >>>= 8;
    b[5] = (byte) l;
    l >>>= 8;
    b[4] = (byte) l;
    l >>>= 8;
    b[3] = (byte) l;
    l >>>= 8;
    b[2] = (byte) l;
    l >>>= 8;
    b[1] = (byte) l;
    l >>>= 8;
    b[0] = (byte) l;
    return b;
  }

  /**
   * responseCode is set only for an HttpIoException, type is null for a plain IOException, and
   * both cause fields are null without a cause.
   */
  public static JSONObject toJson(IOException exc) {
    Throwable cause = exc.getCause();
    Class<?> excClass = exc.getClass();
    Class<?> causeClass = (cause == null) ? null : cause.getClass();
    Integer responseCode = (exc instanceof HttpIoException) ? ((HttpIoException) exc).getStatusCode() : null;
    return Composer
        .json()

        .put("message", exc.getMessage())
        .put("responseCode", responseCode)
        .put("type", excClass.equals(IOException.class) ? null : excClass.getSimpleName())
        .put("cause", cause == null ? null : cause.getMessage())
        .put("causeType", (causeClass != null) ? causeClass.getSimpleName() : null)

        .get();
  }

  /**
   * Every path throws; the return type only lets callers write "throw propagate(exc)". A wrapped
   * InterruptedException is rethrown itself, otherwise a new one gets exc as cause.
   */
  public static InterruptedException propagate(InterruptedIOException exc) throws InterruptedException {
    Throwable cause = exc.getCause();
    if (cause instanceof InterruptedException) {
      throw (InterruptedException) cause;
    } else {
      InterruptedException result = new InterruptedException();
      result.initCause(exc);
      throw result;
    }
  }

  /**
   * Wrap {@link Future#get()} into {@link IOException}. A failure of the
   * computation that is not an {@link IOException} is rethrown as
   * {@link IOException} with "original" as {@link Throwable#getCause() cause}.
   *
   * @see {@link Future#get()}
   */
  public static <T> T get(Future<T> future) throws IOException {
    try {
      return future.get();
    } catch (InterruptedException e) {
      throw new InterruptedIOException();
    } catch (CancellationException e) {
      throw new IOException("cancelled");
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      Throwables.propagateIfInstanceOf(cause, IOException.class);
      throw new IOException("internal failure", cause);
    }
  }

  /**
   * Wrap {@link Future#get(long, TimeUnit)} into {@link IOException}. A failure
   * of the computation that is neither an {@link IOException} nor a
   * {@link GenericHttpException} is rethrown as {@link IOException} with
   * "original" as {@link Throwable#getCause() cause}.
   *
   * @see {@link Future#get(long, TimeUnit)}
   */
  public static <T> T get(Future<T> future, long timeoutMillis) throws IOException {
    try {
      return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      throw new InterruptedIOException();
    } catch (TimeoutException e) {
      throw new IOException("timeout");
    } catch (CancellationException e) {
      throw new IOException("cancelled");
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      Throwables.propagateIfInstanceOf(cause, IOException.class);
      Throwables.propagateIfInstanceOf(cause, GenericHttpException.class);
      throw new IOException("internal failure", cause);
    }
  }

}
