package bamboo.core.util;

import com.google.inject.ProvidedBy;
import com.google.inject.Provider;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Creates a CSV document.<br>
 * <ul>
 * <li>Every row is separated by a \r\n</li>
 * <li>We specify ; as our field separator.</li>
 * <li>If in any field a ;, a line break or a " occurs, the field value
 * is enclosed by ".</li>
 * <li>In any field a " is escaped by doubling it.</li>
 * </ul>
 */
public class CsvDocComposer implements Provider<CsvDocComposer.CsvDocument> {

    /**
     * Lets Guice inject CsvDocument directly. Each injection gets a new document backed by a
     * StringWriter.
     */
    @ProvidedBy(CsvDocComposer.class)
    public interface CsvDocument {

        CsvDocument put(Object object);

        CsvDocument newLine();

        Writer getWriter();
    }

    private class CsvDocumentImp implements CsvDocument {
        private final String fieldDelimiter = ";";
        private final String quote = "\"";
        private final String lineDelimiter = "\r\n";
        private final Writer writer;

        public CsvDocumentImp(Writer writer) {
            this.writer = writer;
        }

        @Override
        public Writer getWriter() {
            return writer;
        }

        @Override
        public CsvDocument put(Object object) {
            // Null is written as an empty field.
            append(object == null ? "" : object.toString());
            return this;
        }

        @Override
        public CsvDocument newLine() {
            rawWrite(lineDelimiter);
            return this;
        }

        private void append(String string) {
            // Example: a"b;c is written as "a""b;c".
            rawWrite(string.contains(fieldDelimiter) || string.contains("\r") || string.contains("\n") || string.contains(quote)
                    ? quote + string.replace(quote, quote + quote) + quote : string);
            // Every field, including the last in a row, is followed by ';', so each row ends with
            // ";\r\n".
            rawWrite(fieldDelimiter);
        }

        private void rawWrite(String string) {
            try {
                writer.append(string);
            } catch (IOException exc) {
                // Rethrown unchecked so that put and newLine can be chained.
                throw new InternalException("cannot write csv", exc);
            }
        }

        @Override
        public String toString() {
            // For a StringWriter, returns all text written so far.
            return writer instanceof StringWriter ? ((StringWriter) writer).getBuffer().toString() : writer.toString();
        }
    }

    public CsvDocument get(Writer writer) {
        return new CsvDocumentImp(writer);
    }

    @Override
    public CsvDocument get() {
        return new CsvDocumentImp(new StringWriter());
    }
}
