/*
 * Parses vCard text in two passes. unfold first joins folded and soft-broken lines into logical
 * lines. parse then walks them, tracking one open record, and sends each line inside a record to
 * parseProperty. For every property the builder gets the same sequence: startProperty, an optional
 * group, the name, type/value pairs for the parameters, the values, then endProperty. The whole
 * run is framed by start and end.
 */
package com.tm.mms.TeleMessageClientApp.data.vcard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A small vCard 2.1 / 3.0 parser: unfolds continuation lines, splits each property into group,
 * name, parameters and value, decodes QUOTED-PRINTABLE values (in the CHARSET given), and reports
 * everything to a VBuilder.
 */
public class VCardParser {

    /**
     * @return false when the text holds no complete vCard object
     */
    public boolean parse(String data, String charset, VBuilder builder) throws VCardException, IOException {
        // Null input returns false before the builder is called at all.
        if (data == null) {
            return false;
        }
        List<String> lines = unfold(data);
        builder.start();
        boolean inRecord = false;
        int records = 0;
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String upper = line.trim().toUpperCase(Locale.US);
            if (upper.startsWith("BEGIN:")) {
                // Only one level of records is accepted; a BEGIN inside an open record throws.
                if (inRecord) {
                    throw new VCardException("Nested BEGIN: " + line);
                }
                // Drops the six characters of "BEGIN:", so "BEGIN:VCARD" reports the record type
                // "VCARD".
                builder.startRecord(line.trim().substring(6).trim());
                inRecord = true;
            } else if (upper.startsWith("END:")) {
                if (!inRecord) {
                    throw new VCardException("END without BEGIN: " + line);
                }
                builder.endRecord();
                inRecord = false;
                records++;
            } else if (inRecord) {
                parseProperty(line, charset, builder);
            }
        }
        builder.end();
        // The builder has already seen every record closed so far; e.g. a complete card followed
        // by an unclosed BEGIN returns false after one startRecord/endRecord pair.
        return records > 0 && !inRecord;
    }

    /** Joins folded lines: RFC 2425 leading whitespace, and quoted-printable soft breaks ("=" at the end). */
    private static List<String> unfold(String data) throws IOException {
        List<String> result = new ArrayList<String>();
        CustomBufferedReader reader = new CustomBufferedReader(new StringReader(data));
        StringBuilder current = null;
        boolean softBreak = false;
        String line;
        while ((line = reader.readLine()) != null) {
            // A folded line loses only its first space or tab; after a soft break the whole next
            // line is appended as it is.
            if (current != null && (softBreak || line.startsWith(" ") || line.startsWith("\t"))) {
                current.append(softBreak ? line : line.substring(1));
            } else {
                if (current != null) {
                    result.add(current.toString());
                }
                current = new StringBuilder(line);
            }
            // A trailing '=' counts as a soft break only when the logical line so far mentions
            // QUOTED-PRINTABLE in any case; e.g. "NOTE;ENCODING=QUOTED-PRINTABLE:ab=" followed by
            // "cd" joins into "...:abcd".
            softBreak = current.length() > 0 && current.charAt(current.length() - 1) == '='
                    && current.toString().toUpperCase(Locale.US).contains("QUOTED-PRINTABLE");
            if (softBreak) {
                // The '=' is removed so the decoder does not read it as the start of a hex pair.
                current.setLength(current.length() - 1);
            }
        }
        if (current != null) {
            result.add(current.toString());
        }
        reader.close();
        return result;
    }

    private static void parseProperty(String line, String charset, VBuilder builder) throws VCardException {
        // The value starts at the first colon outside double quotes, so a quoted parameter value
        // that contains ':' stays in the head.
        int colon = indexOfUnquoted(line, ':');
        if (colon < 0) {
            throw new VCardException("Property without value: " + line);
        }
        String head = line.substring(0, colon);
        String value = line.substring(colon + 1);
        String[] parts = head.split(";");
        String name = parts[0].trim();

        builder.startProperty();
        int dot = name.indexOf('.');
        // Only a dot after the first character marks a group, e.g. "item1.TEL" gives group "item1"
        // and name "TEL".
        if (dot > 0) {
            builder.propertyGroup(name.substring(0, dot));
            name = name.substring(dot + 1);
        }
        name = name.toUpperCase(Locale.US);
        builder.propertyName(name);

        String encoding = null;
        String valueCharset = charset;
        for (int i = 1; i < parts.length; i++) {
            String param = parts[i].trim();
            if (param.isEmpty()) {
                continue;
            }
            int eq = param.indexOf('=');
            if (eq < 0) {
                // vCard 2.1 bare parameter: a TYPE value, or an ENCODING value such as QUOTED-PRINTABLE
                String upper = param.toUpperCase(Locale.US);
                if (upper.equals("QUOTED-PRINTABLE") || upper.equals("BASE64") || upper.equals("B")) {
                    encoding = upper;
                }
                // A bare parameter is reported as TYPE even when it is an encoding, so
                // "TEL;CELL;VOICE" reports TYPE twice.
                builder.propertyParamType("TYPE");
                builder.propertyParamValue(param);
                continue;
            }
            String paramName = param.substring(0, eq).trim().toUpperCase(Locale.US);
            String paramValue = param.substring(eq + 1).trim();
            if (paramValue.length() > 1 && paramValue.startsWith("\"") && paramValue.endsWith("\"")) {
                paramValue = paramValue.substring(1, paramValue.length() - 1);
            }
            if (paramName.equals("ENCODING")) {
                encoding = paramValue.toUpperCase(Locale.US);
            } else if (paramName.equals("CHARSET")) {
                valueCharset = paramValue;
            }
            builder.propertyParamType(paramName);
            if (paramName.equals("TYPE")) {
                // A comma list reports one value per entry, e.g. TYPE=work,voice gives "work" and
                // "voice" after a single TYPE call.
                for (String type : paramValue.split(",")) {
                    builder.propertyParamValue(type.trim());
                }
            } else {
                builder.propertyParamValue(paramValue);
            }
        }

        if ("QUOTED-PRINTABLE".equals(encoding)) {
            // Decoding comes before the structured split, so an encoded ';' (=3B) in N, ADR or ORG
            // separates fields just like a literal one.
            value = decodeQuotedPrintable(value, valueCharset);
        }

        List<String> values = new ArrayList<String>();
        if (name.equals("N") || name.equals("ADR") || name.equals("ORG")) {
            for (String field : splitStructured(value)) {
                values.add(unescape(field));
            }
        } else if ("BASE64".equals(encoding) || "B".equals(encoding)) {
            // Base64 data is only trimmed, not unescaped or decoded.
            values.add(value.trim());
        } else {
            values.add(unescape(value));
        }
        // The list always has at least one entry, even for an empty value.
        builder.propertyValues(values);
        builder.endProperty();
    }

    /**
     * Each '"' toggles the quoted state; returns -1 when c appears only inside quotes or not at
     * all.
     */
    private static int indexOfUnquoted(String s, char c) {
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
            } else if (ch == c && !quoted) {
                return i;
            }
        }
        return -1;
    }

    /** Splits on ';' that is not escaped as "\;". */
    private static List<String> splitStructured(String value) {
        // Empty fields are kept, trailing ones included, so "Doe;John;;;" gives five fields: Doe,
        // John and three empty strings.
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\\' && i + 1 < value.length() && value.charAt(i + 1) == ';') {
                field.append(';');
                i++;
            } else if (ch == ';') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(ch);
            }
        }
        fields.add(field.toString());
        return fields;
    }

    /**
     * A backslash before n or N becomes a newline, and one before a comma, a semicolon or a
     * backslash yields that character. Any other backslash is kept, including a final one, so a
     * backslash before t stays two characters.
     */
    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\\' && i + 1 < value.length()) {
                char next = value.charAt(i + 1);
                if (next == 'n' || next == 'N') {
                    sb.append('\n');
                    i++;
                    continue;
                }
                if (next == ',' || next == ';' || next == '\\') {
                    sb.append(next);
                    i++;
                    continue;
                }
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    private static String decodeQuotedPrintable(String value, String charset) throws VCardException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // A hex pair needs two characters after the '=', and an '=' nearer the end is written
            // literally. E.g. "a=3Db" decodes to "a=b", while a non-hex pair such as "=ZZ" throws
            // VCardException.
            if (ch == '=' && i + 2 < value.length()) {
                try {
                    out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                    throw new VCardException("Bad quoted-printable value: " + value);
                }
            }
            // Other characters are written as their low byte, which leaves ASCII text unchanged.
            out.write((byte) ch);
        }
        Charset cs;
        try {
            // A null charset means UTF-8, and an unknown or illegal name also falls back to UTF-8.
            cs = Charset.forName(charset == null ? "UTF-8" : charset);
        } catch (Exception e) {
            cs = Charset.forName("UTF-8");
        }
        return new String(out.toByteArray(), cs);
    }
}
