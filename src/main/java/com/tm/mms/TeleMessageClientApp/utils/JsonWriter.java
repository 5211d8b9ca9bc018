/*
 * Writes JSON tokens straight to a Writer. A stack of JsonScope values tracks the innermost
 * container and whether it is still empty, and that decides which comma and name beforeValue
 * writes ahead of each value or opening bracket. name only stores the key in deferredName; the
 * next value consumes it. close checks that exactly one complete top-level value was written.
 * value(InputStream) encodes the stream chunk by chunk and appends each chunk's Base64 inside one
 * quoted string.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Streaming JSON writer (compact, strict) that can also stream a file into the document as a
 * Base64 string. While a file is written, the progress listener gets (bytes written, total size)
 * and is asked whether to go on; when it says no, writing stops with an IOException.
 */
public class JsonWriter implements Closeable, Flushable {
    /**
     * 3 * 1024 is divisible by 3, so each full chunk encodes to exactly 4096 Base64 characters
     * with no '=' padding, and the pieces join into one valid Base64 text. Only the last, shorter
     * chunk can carry padding.
     */
    private static final int CHUNK = 3 * 1024;

    private final Writer out;
    private final IGsonWriterProgress progress;
    /**
     * Passed to the progress listener unchanged; the writer never compares it with the bytes
     * written.
     */
    private final int totalSize;
    /**
     * Starts as EMPTY_DOCUMENT; the last entry always describes the innermost open container.
     */
    private final List<JsonScope> stack = new ArrayList<>();
    /**
     * Non-null only between a name call and the value or opening bracket that consumes it.
     */
    private String deferredName;

    public JsonWriter(Writer out, IGsonWriterProgress progress, int totalSize) {
        if (out == null) {
            throw new NullPointerException("out == null");
        }
        this.out = out;
        this.progress = progress;
        this.totalSize = totalSize;
        stack.add(JsonScope.EMPTY_DOCUMENT);
    }

    public JsonWriter beginArray() throws IOException {
        return open(JsonScope.EMPTY_ARRAY, "[");
    }

    public JsonWriter endArray() throws IOException {
        return close(JsonScope.EMPTY_ARRAY, JsonScope.NONEMPTY_ARRAY, "]");
    }

    public JsonWriter beginObject() throws IOException {
        return open(JsonScope.EMPTY_OBJECT, "{");
    }

    public JsonWriter endObject() throws IOException {
        return close(JsonScope.EMPTY_OBJECT, JsonScope.NONEMPTY_OBJECT, "}");
    }

    public JsonWriter name(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException("name == null");
        }
        if (deferredName != null) {
            throw new IllegalStateException("name already given: " + deferredName);
        }
        // Names are accepted only directly inside an object; inside an array or at top level this
        // throws.
        JsonScope context = peek();
        if (context != JsonScope.EMPTY_OBJECT && context != JsonScope.NONEMPTY_OBJECT) {
            throw new IllegalStateException("name outside an object");
        }
        deferredName = name;
        return this;
    }

    /** A null value is written as JSON null. */
    public JsonWriter value(String value) throws IOException {
        if (value == null) {
            // beforeValue still runs, so a null member inside an object gets its comma and pending
            // name.
            beforeValue();
            out.write("null");
            return this;
        }
        beforeValue();
        string(value);
        return this;
    }

    public JsonWriter value(boolean value) throws IOException {
        beforeValue();
        out.write(value ? "true" : "false");
        return this;
    }

    public JsonWriter value(long value) throws IOException {
        beforeValue();
        out.write(Long.toString(value));
        return this;
    }

    /** Writes the stream's content as one Base64 string value, reporting progress per chunk. */
    public JsonWriter value(InputStream in) throws IOException {
        beforeValue();
        out.write('"');
        byte[] buffer = new byte[CHUNK];
        int written = 0;
        int filled;
        // Example: a 7000-byte stream gives chunks of 3072, 3072 and 856 bytes, with progress
        // reports of 3072, 6144 and 7000. A cancel is checked before each chunk, so the output
        // already holds an unterminated string when the IOException is thrown.
        while ((filled = fill(in, buffer)) > 0) {
            if (progress != null && !progress.toContinue()) {
                throw new IOException("writing cancelled");
            }
            out.write(android.util.Base64.encodeToString(buffer, 0, filled, android.util.Base64.NO_WRAP));
            written += filled;
            if (progress != null) {
                progress.updateUploadProgress(written, totalSize);
            }
        }
        out.write('"');
        return this;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // The underlying writer is closed before the completeness check, so an incomplete document
        // still closes the stream and then throws.
        out.close();
        int size = stack.size();
        // Example: after beginObject with no endObject the stack is [NONEMPTY_DOCUMENT,
        // EMPTY_OBJECT], which has size 2, so this throws. A writer that wrote nothing still holds
        // EMPTY_DOCUMENT and throws too, and so does a second close, which finds CLOSED on top.
        if (size > 1 || (size == 1 && peek() != JsonScope.NONEMPTY_DOCUMENT)) {
            throw new IOException("Incomplete document");
        }
        stack.clear();
        // Leaves CLOSED on top, so any later write reaches the default branch of beforeValue and
        // throws.
        stack.add(JsonScope.CLOSED);
    }

    /** Reads until buffer is full or the stream ends, so every chunk but the last is whole. */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            // A read may return fewer bytes than asked for; looping keeps every full chunk at
            // exactly CHUNK bytes however the stream splits its reads.
            int n = in.read(buffer, total, buffer.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    private JsonWriter open(JsonScope empty, String bracket) throws IOException {
        // beforeValue runs first, so a nested array or object written as an object member gets its
        // comma and name.
        beforeValue();
        stack.add(empty);
        out.write(bracket);
        return this;
    }

    private JsonWriter close(JsonScope empty, JsonScope nonempty, String bracket) throws IOException {
        JsonScope context = peek();
        // Both the empty and the non-empty scope may be closed, so "{}" and "[]" are allowed.
        // Closing an array while an object is on top throws.
        if (context != nonempty && context != empty) {
            throw new IllegalStateException("Nesting problem");
        }
        // Refuses to close with a pending name, which would otherwise be dropped without a value.
        if (deferredName != null) {
            throw new IllegalStateException("Dangling name: " + deferredName);
        }
        stack.remove(stack.size() - 1);
        out.write(bracket);
        return this;
    }

    private JsonScope peek() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("JsonWriter is closed.");
        }
        return stack.get(stack.size() - 1);
    }

    private void replaceTop(JsonScope scope) {
        stack.set(stack.size() - 1, scope);
    }

    /** Writes the separator (and a pending name) that must precede a value. */
    private void beforeValue() throws IOException {
        // Example: in [1,2] the first value turns EMPTY_ARRAY into NONEMPTY_ARRAY with no comma;
        // the second value finds NONEMPTY_ARRAY and writes ','.
        switch (peek()) {
            case EMPTY_DOCUMENT:
                replaceTop(JsonScope.NONEMPTY_DOCUMENT);
                break;
            case EMPTY_ARRAY:
                replaceTop(JsonScope.NONEMPTY_ARRAY);
                break;
            case NONEMPTY_ARRAY:
                out.write(',');
                break;
            case EMPTY_OBJECT:
            case NONEMPTY_OBJECT:
                if (deferredName == null) {
                    throw new IllegalStateException("value in an object needs a name");
                }
                // The top must be read for the comma before replaceTop marks it non-empty.
                if (peek() == JsonScope.NONEMPTY_OBJECT) {
                    out.write(',');
                }
                replaceTop(JsonScope.NONEMPTY_OBJECT);
                string(deferredName);
                out.write(':');
                deferredName = null;
                break;
            case NONEMPTY_DOCUMENT:
                // Only one top-level value is allowed, so each writer produces exactly one
                // document.
                throw new IllegalStateException("JSON must have only one top-level value.");
            default:
                throw new IllegalStateException("JsonWriter is closed.");
        }
    }

    private void string(String value) throws IOException {
        out.write('"');
        for (int i = 0, length = value.length(); i < length; i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                case '\\':
                    out.write('\\');
                    out.write(c);
                    break;
                case '\t':
                    out.write("\\t");
                    break;
                case '\b':
                    out.write("\\b");
                    break;
                case '\n':
                    out.write("\\n");
                    break;
                case '\r':
                    out.write("\\r");
                    break;
                case '\f':
                    out.write("\\f");
                    break;
                case '\u2028':
                case '\u2029':
                    out.write(String.format(Locale.US, "\\u%04x", (int) c));
                    break;
                default:
                    if (c <= 0x1F) {
                        out.write(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        out.write(c);
                    }
                    break;
            }
        }
        out.write('"');
    }
}
