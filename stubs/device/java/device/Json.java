/*
 * Stand-in for the storage router's services: the small JSON reader and writer of its API.
 * The reader is lenient the way the app's request bodies need: trailing and stray commas, and a
 * quote inside a string value that nobody escaped (it only ends the string when a separator
 * follows). Objects become Maps, arrays Lists, and every other value its text (null for null).
 */
package device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.skip(false);
        if (p.i < text.length()) {
            throw p.error("trailing text");
        }
        return v;
    }

    /** Builds an object from key, value, key, value, ... */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) {
            m.put((String) kv[k], kv[k + 1]);
        }
        return m;
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                quote(b, e.getKey().toString());
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof Collection) {
            b.append('[');
            String sep = "";
            for (Object o : (Collection<?>) v) {
                b.append(sep);
                write(b, o);
                sep = ",";
            }
            b.append(']');
        } else if (v == null || v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else {
            quote(b, v.toString());
        }
    }

    private static void quote(StringBuilder b, String str) {
        b.append('"');
        for (int k = 0; k < str.length(); k++) {
            char c = str.charAt(k);
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        b.append('"');
    }

    private Object value() {
        skip(false);
        if (i >= s.length()) {
            throw error("value expected");
        }
        char c = s.charAt(i);
        if (c == '{') {
            i++;
            Map<String, Object> m = new LinkedHashMap<>();
            while (true) {
                // Commas are only skipped here, never required, so members with no comma between
                // them are read too, as in {"a":"1" "b":"2"}, which standard JSON rejects.
                skip(true);
                if (peek() == '}') {
                    i++;
                    return m;
                }
                String key = string();
                skip(false);
                if (peek() != ':') {
                    throw error("':' expected");
                }
                i++;
                m.put(key, value());
            }
        }
        if (c == '[') {
            i++;
            List<Object> list = new ArrayList<>();
            while (true) {
                skip(true);
                if (peek() == ']') {
                    i++;
                    return list;
                }
                list.add(value());
            }
        }
        if (c == '"') {
            return string();
        }
        int start = i;
        // Any bare run of characters up to a separator is kept as its text, so 12 and true come
        // back as strings and an unquoted word such as abc is accepted, unlike standard JSON.
        while (i < s.length() && ",:{}[] \t\r\n".indexOf(s.charAt(i)) < 0) {
            i++;
        }
        String word = s.substring(start, i);
        if (word.isEmpty()) {
            throw error("value expected");
        }
        return word.equals("null") ? null : word;
    }

    private String string() {
        if (peek() != '"') {
            throw error("string expected");
        }
        i++;
        StringBuilder b = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '"') {
                int j = i;
                while (j < s.length() && Character.isWhitespace(s.charAt(j))) {
                    j++;
                }
                if (j >= s.length() || ",:}]".indexOf(s.charAt(j)) >= 0) {
                    return b.toString();
                }
                b.append(c);
            } else if (c == '\\' && i < s.length()) {
                char e = s.charAt(i++);
                int at = "bfnrt".indexOf(e);
                if (at >= 0) {
                    b.append("\b\f\n\r\t".charAt(at));
                } else if (e == 'u' && i + 4 <= s.length() && s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) {
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else if (e == '"' || e == '\\' || e == '/') {
                    b.append(e);
                } else {
                    // An unknown escape such as \x is kept with its backslash, where standard JSON
                    // rejects it.
                    b.append('\\').append(e);
                }
            } else {
                b.append(c);
            }
        }
        throw error("unterminated string");
    }

    /** Skips white space, and commas too where a member or element may follow. */
    private void skip(boolean commas) {
        while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || (commas && s.charAt(i) == ','))) {
            i++;
        }
    }

    private char peek() {
        if (i >= s.length()) {
            throw error("unexpected end");
        }
        return s.charAt(i);
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " at " + i);
    }
}
