// Stand-in for the user's own sync/team server (not part of the app): a small JSON reader and writer, JDK only.
package standin.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects become LinkedHashMap (key order kept), arrays ArrayList, numbers BigDecimal (written back
 * as they were read), and null stays null. Anything malformed throws IllegalArgumentException.
 */
final class Json {
    private final String text;
    private int index;

    private Json(String text) { this.text = text; }

    static Object parse(String text) {
        Json reader = new Json(text);
        Object value = reader.value(0);
        reader.space();
        if (reader.index != text.length()) throw new IllegalArgumentException("Trailing data");
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) {
        if (!(value instanceof Map)) throw new IllegalArgumentException("Object expected");
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    static List<Object> array(Object value) {
        if (!(value instanceof List)) throw new IllegalArgumentException("Array expected");
        return (List<Object>) value;
    }

    /** Deep copy through the text form. */
    static Object copy(Object value) { return parse(write(value)); }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            quote((String) value, out);
        } else if (value instanceof Boolean || value instanceof BigDecimal
                || value instanceof Long || value instanceof Integer) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            Iterator<? extends Map.Entry<?, ?>> entries = ((Map<?, ?>) value).entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<?, ?> entry = entries.next();
                quote((String) entry.getKey(), out);
                out.append(':');
                write(entry.getValue(), out);
                if (entries.hasNext()) out.append(',');
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            List<?> items = (List<?>) value;
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) out.append(',');
                write(items.get(i), out);
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("Not a JSON value: " + value.getClass());
        }
    }

    private static void quote(String value, StringBuilder out) {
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
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    private Object value(int depth) {
        if (depth > 64) throw new IllegalArgumentException("Too deep");
        space();
        if (index >= text.length()) throw new IllegalArgumentException("Unexpected end");
        char c = text.charAt(index);
        if (c == '{') {
            index++;
            Map<String, Object> map = new LinkedHashMap<>();
            space();
            if (take('}')) return map;
            do {
                space();
                if (index >= text.length() || text.charAt(index) != '"') throw new IllegalArgumentException("Key expected");
                String key = string();
                space();
                if (!take(':')) throw new IllegalArgumentException("Colon expected");
                if (map.put(key, value(depth + 1)) != null || map.size() > 100_000) throw new IllegalArgumentException("Duplicate key");
                space();
            } while (take(','));
            if (!take('}')) throw new IllegalArgumentException("Brace expected");
            return map;
        }
        if (c == '[') {
            index++;
            List<Object> list = new ArrayList<>();
            space();
            if (take(']')) return list;
            do {
                list.add(value(depth + 1));
                space();
            } while (take(','));
            if (!take(']')) throw new IllegalArgumentException("Bracket expected");
            return list;
        }
        if (c == '"') return string();
        if (text.startsWith("true", index)) { index += 4; return Boolean.TRUE; }
        if (text.startsWith("false", index)) { index += 5; return Boolean.FALSE; }
        if (text.startsWith("null", index)) { index += 4; return null; }
        int start = index;
        while (index < text.length() && "+-0123456789.eE".indexOf(text.charAt(index)) >= 0) index++;
        String number = text.substring(start, index);
        if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) throw new IllegalArgumentException("Bad value");
        return new BigDecimal(number);
    }

    private String string() {
        index++;
        StringBuilder out = new StringBuilder();
        while (true) {
            if (index >= text.length()) throw new IllegalArgumentException("Unterminated string");
            char c = text.charAt(index++);
            if (c == '"') return out.toString();
            if (c < 0x20) throw new IllegalArgumentException("Control character");
            if (c != '\\') { out.append(c); continue; }
            if (index >= text.length()) throw new IllegalArgumentException("Bad escape");
            char e = text.charAt(index++);
            switch (e) {
                case '"': case '\\': case '/': out.append(e); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (index + 4 > text.length()) throw new IllegalArgumentException("Bad escape");
                    out.append((char) Integer.parseInt(text.substring(index, index + 4), 16));
                    index += 4;
                    break;
                default: throw new IllegalArgumentException("Bad escape");
            }
        }
    }

    private boolean take(char c) {
        if (index < text.length() && text.charAt(index) == c) { index++; return true; }
        return false;
    }

    private void space() {
        while (index < text.length() && " \t\r\n".indexOf(text.charAt(index)) >= 0) index++;
    }
}
