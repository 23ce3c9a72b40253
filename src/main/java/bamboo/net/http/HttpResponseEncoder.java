/*
 * Turns an HttpResponse into bytes: its head alone, or its head followed by its body. The
 * response's prepareHeader runs first. writeHeader then emits a status line, one "Name: value"
 * line for each header with a non-null value, and a blank line.
 */
package bamboo.net.http;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseEncoder {
    private static final byte CR    = '\r';
    private static final byte LF    = '\n';
    private static final byte SLASH = '/';
    private static final byte COLON = ':';
    private static final byte SPACE = ' ';

    private static final Logger log = LoggerFactory.getLogger(HttpResponseEncoder.class);

    public byte[] encodeHeader(HttpResponse response) throws IOException {
        // prepareHeader runs before any bytes are written, so any header changes it makes appear
        // in the output.
        response.prepareHeader();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeHeader(response, out);
        return out.toByteArray();
    }

    public byte[] encodeAll(HttpResponse response) throws IOException {
        response.prepareHeader();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeHeader(response, out);
        byte[] body = response.getBody();
        if (body != null) {
            out.write(body);
        }
        return out.toByteArray();
    }

    private void writeHeader(HttpResponse response, OutputStream out) throws IOException {
        // writeBytes emits only the low eight bits of each char and applies no charset encoding.
        DataOutputStream dataOut = new DataOutputStream(out);
        // write status line
        dataOut.writeBytes(response.getProtocol());
        dataOut.write(SLASH);
        dataOut.writeBytes(response.getVersion());
        dataOut.write(SPACE);
        dataOut.writeBytes(Integer.toString(response.getStatusCode()));
        dataOut.write(SPACE);
        // Protocol "HTTP", version "1.1" and status 200 give "HTTP/1.1 200 OK"; every other status
        // code gets the reason phrase ERROR.
        dataOut.writeBytes(response.getStatusCode() == 200 ? "OK" : "ERROR");
        dataOut.write(CR);
        dataOut.write(LF);

        // write headers
        for (String headerName : response.getHeaders().keySet()) {
            String header = response.getHeaders().get(headerName);
            // A header whose value is null is left out of the output.
            if (header != null) {
                dataOut.writeBytes(headerName);
                dataOut.write(COLON);
                dataOut.write(SPACE);
                dataOut.writeBytes(response.getHeaders().get(headerName));
                dataOut.write(CR);
                dataOut.write(LF);
            }
        }

        // The blank line ends the head; encodeAll appends the body right after it.
        dataOut.write(CR);
        dataOut.write(LF);
    }
}
