/*
 * Converts strings to and from zlib-deflated bytes, with the text encoded as UTF-8. compress
 * deflates at the highest compression level and then frees its Deflater. decompress inflates the
 * input one byte at a time into a buffer and decodes the result, and it returns null for null
 * input. main compresses a repeated paragraph, checks the round trip, and prints the timings and
 * the size ratio.
 */
package bamboo.core.util;

import com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Compresses and decompresses strings.
 */
public class Compressor {

    public static final Charset charset = Charsets.UTF_8;

    public byte[] compress(String text) {
        try {
            final byte[] input = text.getBytes(charset);
            final Deflater deflater = new Deflater();
            deflater.setLevel(Deflater.BEST_COMPRESSION);
            // The input length is only a starting capacity; the buffer grows if the compressed
            // form is larger, as it can be for very short text.
            final ByteArrayOutputStream result = new ByteArrayOutputStream(input.length);
            final DeflaterOutputStream dout = new DeflaterOutputStream(result, deflater);
            dout.write(input);
            // close finishes the deflater and writes the last compressed bytes, so reading the
            // buffer before this would give incomplete data.
            dout.close();
            // The stream's close does not end a Deflater that was passed in, so end is called here
            // to free its native memory.
            deflater.end();
            return result.toByteArray();
        } catch (IOException exc) {
            throw new InternalException("compression failed", exc);
        }
    }

    public String decompress(byte[] data) {
        // Null input returns null instead of throwing.
        if (data != null) {
            try {
                final InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
                ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
                while (true) {
                    int b = in.read();
                    // read returns -1 once the end of the inflated data is reached.
                    if (b == -1) {
                        break;
                        }
                    bout.write(b);

                }
                in.close();
                bout.close();
                // The bytes are decoded as UTF-8, the same charset compress used to encode them.
                return new String(bout.toByteArray(), charset);
            } catch (IOException exc) {
                // Corrupt input raises a ZipException, which is an IOException, so it comes out as
                // an InternalException.
                throw new InternalException("compression failed", exc);
            }
        }
        return null;
    }

    public static void main(String[] args) {
        final Compressor compressor = new Compressor();
        String text = "We don't actually have to explicitly pass in a Deflater to " +
                "the constructor of DeflaterOutputStream: if we just pass in the stream, then a default deflater " +
                "will be constructed for us. However, we'll see in a moment that we may wish to pass certain " +
                "parameters to the Deflater when constructing it.";
        // Eighteen copies give the deflater long repeated runs to compress.
        text = text + text + text + text + text + text + text + text + text + text
                + text + text + text + text + text + text + text + text;

        final long startTime = System.currentTimeMillis();
        final byte[] data = compressor.compress(text);
        final long stopTime1 = System.currentTimeMillis();
        final String result = compressor.decompress(data);
        final long stopTime2 = System.currentTimeMillis();

        System.out.println("success: " + result.equals(text));
        System.out.println("compressing: " + (stopTime1 - startTime));
        System.out.println("decompressing: " + (stopTime2 - stopTime1));
        // The compressed byte count is divided by the character count; for this ASCII text that
        // equals the byte count.
        System.out.println("ratio: " + ((double) data.length / text.length()));
    }
}
