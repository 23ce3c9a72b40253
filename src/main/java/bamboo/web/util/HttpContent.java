/*
 * Holds a body as bytes along with its charset, content type, download filename and expiry, and
 * moves it between HTTP and the rest of the program. It is filled from strings, raw bytes, an
 * HttpURLConnection, or an HttpRequestService connection whose headers HttpHeaders parses. Error
 * statuses become exceptions before any body is read. write() copies the fields and body onto a
 * servlet response, and asString() or as() decode the bytes through ContentTransformers.
 */
package bamboo.web.util;

import bamboo.core.helpers.Safe;
import bamboo.core.helpers.StringHelpers;
import bamboo.core.util.Content;
import bamboo.core.util.InternalException;
import bamboo.web.HttpHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class HttpContent implements Serializable,
        Content {

    private static final long serialVersionUID = 3283928392898298L;

    private byte[] bytes;
    private String charsetName;
    private String contentType;
    private String filename;
    private Date validUntil;
    private boolean connectionClose;

    public byte[] getBytes() {
        return bytes;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFilename() {
        return filename;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(final Date validUntil) {
        this.validUntil = validUntil;
    }

    public HttpContent(byte[] bytes, String charsetName, String contentType,
                       String filename) {
        this.bytes = bytes;
        // A null charset becomes UTF-8, so content built from headers with no charset parameter is
        // treated as UTF-8.
        this.charsetName = charsetName == null ? "UTF-8" : charsetName;
        this.contentType = contentType;
        this.filename = filename;
    }

    public HttpContent(String string, String contentType, String filename) {

        // Every Java platform must support UTF-8, so the wrapped exception is not expected. A null
        // string fails with NullPointerException.
        try {
            this.charsetName = "UTF-8";
            this.bytes = string.getBytes(charsetName);
            this.contentType = contentType;
            this.filename = filename;
        } catch (UnsupportedEncodingException exc) {
            throw new InternalException(exc.getMessage(), exc);
        }

    }

    public HttpContent(HttpURLConnection httpConnection) throws IOException {
        this(httpConnection, null);
    }

    /**
     * Connects and rejects error statuses before the body is touched. A 404 raises
     * FileNotFoundException, any other code of 400 or more raises HttpIoException carrying that
     * code, and codes below 400 pass. The message reads like "HTTP 500" followed by the server's
     * reason phrase.
     */
    private static HttpURLConnection check(HttpURLConnection httpConnection) throws IOException {

        httpConnection.connect();
        int responseCode = httpConnection.getResponseCode();
        String message = "HTTP " + responseCode + " " + httpConnection.getResponseMessage();

        if (responseCode == 404) {
            throw new FileNotFoundException(message);
        } else if (responseCode >= 400) {
            throw new HttpIoException(message, responseCode);
        }

        return httpConnection;
    }

    /**
     * Applies the same status rule as check, but the message holds only the code, such as "HTTP
     * 503". On success the body stream is read fully and closed; closing the connection itself is
     * left to the caller.
     */
    public static HttpContent create(HttpRequestService.Connection connection) throws IOException {
        int responseCode = connection.getResponseCode();
        String message = "HTTP " + responseCode;
        if (responseCode == 404) {
            throw new FileNotFoundException(message);
        } else if (responseCode >= 400) {
            throw new HttpIoException(message, responseCode);
        }
        return create(connection.getResponseHeaders(), connection.getInputStream());
    }

    public static HttpContent create(Map<String, String> headers, InputStream inputStream) throws IOException {
        return create(headers, readBytes(inputStream));
    }

    /**
     * Example: a Content-Type of "text/html; charset=ISO-8859-1" gives type "text/html" and
     * charset "ISO-8859-1". The filename comes from the filename parameter of Content-Disposition.
     * The type here keeps its case, unlike the connection constructor, which lowercases it.
     */
    public static HttpContent create(Map<String, String> headers, byte[] bytes) throws IOException {
        HttpHeaders httpHeaders = new HttpHeaders(headers);
        String contentType = httpHeaders.getContentType(null);
        String encoding = httpHeaders.getCharset();
        String filename = httpHeaders.getFilename();
        return new HttpContent(bytes, encoding, contentType, filename);
    }

    /**
     * A missing Content-Type header yields a null charset, which the delegated constructor turns
     * into UTF-8.
     */
    public HttpContent(HttpURLConnection httpConnection, String filename) throws IOException {

        // Arguments are evaluated left to right, so check verifies the status before the charset
        // and type are read from the Content-Type header.
        this(readBytes(check(httpConnection).getInputStream()),
                new HttpHeaders(Collections.singletonMap(HttpHeaders.KEY_CONTENT_TYPE, httpConnection.getContentType())).getCharset(),
                normalizeContentType(httpConnection.getContentType()),
                filename);

    }

    /**
     * Copies the stream in 2048-byte chunks until read returns -1, so an empty stream gives an
     * empty array. The stream is closed in finally, even when a read fails.
     */
    public static byte[] readBytes(InputStream in) throws IOException {

        final byte[] buffer = new byte[2048];
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            while (true) {
                final int n = in.read(buffer);
                if (n < 0) {
                    break;
                } else {
                    out.write(buffer, 0, n);
                }
            }
            return out.toByteArray();
        } finally {
            Safe.close(in);
        }

    }

    private static String normalizeContentType(String contentType) {
        // Keeps only the part before the first ';', lowercased, so "Text/HTML; charset=utf-8"
        // becomes "text/html".
        return contentType == null ? null : StringHelpers.split(contentType, ";")[0].toLowerCase();
    }

    public Reader getReader() throws UnsupportedEncodingException {
        // Reachable only after setCharsetName(null), since every constructor stores a charset.
        if (charsetName == null) {
            throw new UnsupportedEncodingException("unknown encoding");
        } else {
            return new InputStreamReader(getInputStream(), charsetName);
        }
    }

    public InputStream getInputStream() {
        // Each call returns a fresh stream over the same bytes, so separate readers never share a
        // position.
        return new ByteArrayInputStream(getBytes());
    }

    public boolean isConnectionClose() {
        return connectionClose;
    }

    public void setConnectionClose(boolean connectionClose) {
        this.connectionClose = connectionClose;
    }

    public void write(HttpServletResponse httpResponse) throws IOException {

        final String charsetName = this.getCharsetName();
        final String fileName = getFilename();

        // The encoding is set before the content type. The body is written last, after every
        // header, because writing it can commit the response.
        if (charsetName != null) {
            httpResponse.setCharacterEncoding(charsetName);
        }

        httpResponse.setContentType(getContentType());

        if (fileName != null) {
            // Marks the body as a download under this name, for example attachment;
            // filename="report.csv".
            httpResponse.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }

        if (connectionClose) {
            httpResponse.setHeader("Connection", "close");
        }

        if (validUntil != null) {
            HttpHelpers.setExpires(httpResponse, validUntil);
        }

        httpResponse.getOutputStream().write(getBytes());
    }

    public String asString() {
        return ContentTransformers.asString(this);
    }

    public <T> T as(ContentTransformer<T> transformer) {
        return transformer.transform(this);
    }

    @Override
    public String toString() {

        final StringBuilder result = new StringBuilder();

        if (contentType != null) {
            result.append(contentType + " ");
        }

        if (filename != null) {
            result.append("(" + filename + ") ");
        }

        result.append('"');
        // Renders like text/plain (a.txt) "hello", decoding the whole body.
        result.append(asString());
        result.append('"');

        return result.toString();
    }

}
