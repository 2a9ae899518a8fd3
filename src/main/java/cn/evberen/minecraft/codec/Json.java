/*
 * A Json instance is a one-shot parser over one text that moves pos forward; parseObject creates
 * it, checks that the first non-space character is an opening brace, reads one value recursively
 * and rejects any text after it. Writing is static: write dispatches on the value's type and
 * recurses into maps and collections, with writeString escaping quotes, backslashes and control
 * characters. Errors in both directions are IllegalArgumentException, and parser errors name the
 * position reached.
 */
package cn.evberen.minecraft.codec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compact JSON for the payloads the plug-in stores, hashes and sends. Maps are written in their
 * iteration order, so the same map always gives the same text. Whole numbers are read back as
 * Long, other numbers as BigDecimal, arrays as List and objects as LinkedHashMap.
 */
public final class Json {
    private final String text;
    /**
     * Index of the next unread character; each read method advances it past what it consumed.
     */
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    /**
     * Writes maps, collections, strings, booleans, numbers and null.
     *
     * @throws IllegalArgumentException for any other value
     */
    public static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    /**
     * Parses a JSON text whose top level is an object.
     *
     * @throws IllegalArgumentException when the text is not such a JSON text
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) {
        if (text == null) {
            throw new IllegalArgumentException("JSON text is null");
        }
        Json parser = new Json(text);
        parser.skipSpace();
        // Only an object is accepted at the top level, so "[]" or "5" fail before any value is
        // read.
        if (parser.peek() != '{') {
            throw parser.error("expected an object");
        }
        Object value = parser.readValue();
        parser.skipSpace();
        // After the value and trailing spaces pos must be at the end, so "{} x" fails.
        if (parser.pos != text.length()) {
            throw parser.error("unexpected trailing text");
        }
        // The cast holds because the first character was an opening brace, so readValue returned a
        // map.
        return (Map<String, Object>) value;
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            writeString(out, (String) value);
        } else if (value instanceof Boolean) {
            out.append(value.toString());
        } else if (value instanceof BigDecimal) {
            // toPlainString avoids exponent form, e.g. 1E+3 is written as 1000.
            out.append(((BigDecimal) value).toPlainString());
        } else if (value instanceof Number) {
            // NaN and infinities have no JSON form and are rejected; other doubles use toString,
            // e.g. 1.0E10, which is still valid JSON.
            if ((value instanceof Double || value instanceof Float) && !Double.isFinite(((Number) value).doubleValue())) {
                throw new IllegalArgumentException("JSON cannot hold " + value);
            }
            out.append(value.toString());
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                // Keys are turned into text with String.valueOf, so a null key is written as the
                // string "null".
                writeString(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(out, item);
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("Unsupported JSON value: " + value.getClass().getName());
        }
    }

    private static void writeString(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    // Other characters below 0x20 become a backslash, u and four lower-case hex
                    // digits, e.g. char 1 gives 0001 after the u; everything from 0x20 up,
                    // non-ASCII included, is written as it is.
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    /**
     * Dispatches on the first non-space character: objects and arrays recurse, a quote reads a
     * string, true, false and null are matched as prefixes, and anything else is tried as a
     * number.
     */
    private Object readValue() {
        skipSpace();
        char c = peek();
        if (c == '{') {
            pos++;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            skipSpace();
            // An empty object ends here; otherwise each pass needs a quoted key, a colon and a
            // value, then a closing brace or a comma.
            if (peek() == '}') {
                pos++;
                return map;
            }
            while (true) {
                skipSpace();
                if (peek() != '"') {
                    throw error("expected a key");
                }
                String key = readString();
                skipSpace();
                expect(':');
                // A repeated key replaces the earlier value but keeps the first key's place in the
                // LinkedHashMap.
                map.put(key, readValue());
                skipSpace();
                if (peek() == '}') {
                    pos++;
                    return map;
                }
                // After a comma the loop needs a quoted key, so {"a":1,} fails.
                expect(',');
            }
        }
        if (c == '[') {
            pos++;
            List<Object> list = new ArrayList<Object>();
            skipSpace();
            if (peek() == ']') {
                pos++;
                return list;
            }
            // After a comma readValue runs again, so [1,] fails in readNumber with "unexpected
            // value".
            while (true) {
                list.add(readValue());
                skipSpace();
                if (peek() == ']') {
                    pos++;
                    return list;
                }
                expect(',');
            }
        }
        if (c == '"') {
            return readString();
        }
        if (text.startsWith("true", pos)) {
            pos += 4;
            return Boolean.TRUE;
        }
        if (text.startsWith("false", pos)) {
            pos += 5;
            return Boolean.FALSE;
        }
        if (text.startsWith("null", pos)) {
            pos += 4;
            return null;
        }
        return readNumber();
    }

    private String readString() {
        // Skips the opening quote, which every caller has already seen.
        pos++;
        StringBuilder out = new StringBuilder();
        while (true) {
            // peek throws at the end of the text, so an unterminated string fails here.
            char c = peek();
            pos++;
            if (c == '"') {
                return out.toString();
            }
            // JSON needs control characters escaped, so a raw newline inside a string fails.
            if (c < 0x20) {
                throw error("unescaped control character in string");
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char escape = peek();
            pos++;
            switch (escape) {
                case '"': case '\\': case '/': out.append(escape); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    // Exactly four hex digits must follow; each escape gives one UTF-16 unit, so a
                    // surrogate pair arrives as two escapes that join in the builder.
                    if (pos + 4 > text.length() || !text.substring(pos, pos + 4).matches("[0-9A-Fa-f]{4}")) {
                        throw error("invalid unicode escape");
                    }
                    out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                default: throw error("invalid escape");
            }
        }
    }

    private Object readNumber() {
        int start = pos;
        // Takes the longest run of number characters first, then validates it against the JSON
        // number grammar below.
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        String number = text.substring(start, pos);
        // Rejects forms such as 01, 1., .5 and +1; pos goes back so the error points at the start
        // of the value.
        if (!number.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
            pos = start;
            throw error("unexpected value");
        }
        // A whole number goes to Long.valueOf, where one outside the long range throws
        // NumberFormatException, itself an IllegalArgumentException; e.g. -5 gives Long, while 1.5
        // and 1e3 give BigDecimal.
        if (number.matches("-?\\d+")) {
            return Long.valueOf(number);
        }
        return new BigDecimal(number);
    }

    private void skipSpace() {
        while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
    }

    /** The current character, or an error at the end of the text. */
    private char peek() {
        if (pos >= text.length()) {
            throw error("unexpected end of text");
        }
        return text.charAt(pos);
    }

    private void expect(char c) {
        if (peek() != c) {
            throw error("expected '" + c + "'");
        }
        pos++;
    }

    private IllegalArgumentException error(String message) {
        // The message names the character index at which parsing stopped.
        return new IllegalArgumentException("Invalid JSON at " + pos + ": " + message);
    }
}
