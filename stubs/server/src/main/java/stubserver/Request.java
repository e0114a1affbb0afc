package stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request as a handler sees it: the form fields as a tree, the uploaded files, the path
 * segments after the matched prefix, the token and its session and user.
 *
 * Field names in brackets nest, as loopj's RequestParams writes them: "data[user][method]=x" gives
 * fields {data: {user: {method: x}}}; "x[]=a&x[]=b", "x[0]=a&x[1]=b" and a repeated "x=a&x=b" all
 * give the list [a, b]. A "data" field holding a JSON object string is parsed too. Read a field by
 * the same name, brackets and all: str("data[user][method]").
 */
public class Request {

    /** An uploaded file of a multipart body. */
    public static class UploadedFile {
        public final String field;
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        public UploadedFile(String field, String filename, String contentType, byte[] bytes) {
            this.field = field;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public final String method;
    /** The whole endpoint, without the leading slash: "users/view/3". */
    public final String endpoint;
    /** The registered prefix that matched: "users/view". */
    public String prefix = "";
    /** The segments after the prefix: ["3"]. */
    public List<String> path = new ArrayList<>();
    /** The fields as a tree: String, List or Map values. */
    public final Map<String, Object> fields = new LinkedHashMap<>();
    /** Uploaded files by their field name, in the order sent. */
    public final Map<String, UploadedFile> files = new LinkedHashMap<>();
    /** The token sent ("" when none). */
    public String token = "";
    /** The token's session, or null when the token is unknown. */
    public Store.Session session;
    /** The member the token belongs to, or null for a guest. */
    public Store.User user;
    Store store;

    Request(String method, String endpoint) {
        this.method = method;
        this.endpoint = endpoint;
    }

    public Store store() {
        return store;
    }

    public boolean isGuest() {
        return user == null;
    }

    /** Path segment i after the prefix, or null. */
    public String seg(int i) {
        return i < path.size() ? path.get(i) : null;
    }

    public int segInt(int i, int def) {
        return toInt(seg(i), def);
    }

    /** The raw value of a field (String, List or Map), or null. */
    public Object get(String name) {
        Object node = fields;
        for (String key : splitName(name)) {
            if (node instanceof Map) {
                node = ((Map<?, ?>) node).get(key);
            } else if (node instanceof List) {
                int i = toInt(key, -1);
                List<?> list = (List<?>) node;
                node = i >= 0 && i < list.size() ? list.get(i) : null;
            } else {
                return null;
            }
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    public boolean has(String name) {
        return get(name) != null;
    }

    /** A field as text (the first one of a list), or null. */
    public String str(String name) {
        Object v = get(name);
        if (v instanceof List) {
            v = ((List<?>) v).isEmpty() ? null : ((List<?>) v).get(0);
        }
        return v instanceof String ? (String) v : null;
    }

    public String str(String name, String def) {
        String v = str(name);
        return v == null ? def : v;
    }

    /** A field as a whole number ("3" and "3.0" give 3), or def. */
    public int integer(String name, int def) {
        return toInt(str(name), def);
    }

    public double number(String name, double def) {
        String v = str(name);
        if (v == null) {
            return def;
        }
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** "1", "true", "on" and "yes" are true. */
    public boolean bool(String name) {
        String v = str(name, "").trim().toLowerCase();
        return v.equals("1") || v.equals("true") || v.equals("on") || v.equals("yes");
    }

    /** A field as a list of texts: a list's items, a map's values, or a single text. */
    public List<String> strings(String name) {
        return asStrings(get(name));
    }

    /** A field value (String, List or Map) as a list of texts. */
    public static List<String> asStrings(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                if (o instanceof String) {
                    out.add((String) o);
                }
            }
        } else if (v instanceof Map) {
            for (Object o : ((Map<?, ?>) v).values()) {
                if (o instanceof String) {
                    out.add((String) o);
                }
            }
        } else if (v instanceof String) {
            out.add((String) v);
        }
        return out;
    }

    /** A nested field as a map, or an empty map. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> map(String name) {
        Object v = get(name);
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<String, Object>();
    }

    /** The uploaded file of a field, or the first file when name is null; null when none. */
    public UploadedFile file(String name) {
        if (name == null) {
            return files.isEmpty() ? null : files.values().iterator().next();
        }
        return files.get(name);
    }

    static int toInt(String v, int def) {
        if (v == null) {
            return def;
        }
        try {
            return (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ---- parsing ----

    /** "a[b][]" gives [a, b, ""]; a name without brackets is one key. */
    static List<String> splitName(String name) {
        List<String> keys = new ArrayList<>();
        int open = name.indexOf('[');
        if (open <= 0 || !name.endsWith("]")) {
            keys.add(name);
            return keys;
        }
        keys.add(name.substring(0, open));
        int i = open;
        while (i < name.length() && name.charAt(i) == '[') {
            int close = name.indexOf(']', i);
            if (close < 0) {
                break;
            }
            keys.add(name.substring(i + 1, close));
            i = close + 1;
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    void addField(String name, String value) {
        List<String> keys = splitName(name);
        Map<String, Object> node = fields;
        for (int i = 0; i < keys.size() - 1; i++) {
            String key = keys.get(i);
            if (key.isEmpty()) {
                key = String.valueOf(node.size());
            }
            Object child = node.get(key);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                node.put(key, child);
            }
            node = (Map<String, Object>) child;
        }
        String last = keys.get(keys.size() - 1);
        if (last.isEmpty()) {
            last = String.valueOf(node.size());
        }
        Object old = node.get(last);
        if (old == null) {
            node.put(last, value);
        } else if (old instanceof List) {
            ((List<Object>) old).add(value);
        } else {
            List<Object> list = new ArrayList<>();
            list.add(old);
            list.add(value);
            node.put(last, list);
        }
    }

    /** Maps keyed 0..n-1 become lists; a JSON string in "data" becomes a tree. */
    void finishFields() {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            e.setValue(listify(e.getValue()));
        }
        Object data = fields.get("data");
        if (data instanceof String) {
            String s = ((String) data).trim();
            if (s.startsWith("{")) {
                try {
                    Map<String, Object> tree = new Gson().fromJson(s, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
                    fields.put("data", jsonToFields(tree));
                } catch (RuntimeException ignored) {
                    // not JSON after all: the text stays
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object listify(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            for (Map.Entry<String, Object> e : m.entrySet()) {
                e.setValue(listify(e.getValue()));
            }
            if (m.isEmpty()) {
                return m;
            }
            for (int i = 0; i < m.size(); i++) {
                if (!m.containsKey(String.valueOf(i))) {
                    return m;
                }
            }
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < m.size(); i++) {
                list.add(m.get(String.valueOf(i)));
            }
            return list;
        }
        return v;
    }

    /** JSON numbers and booleans become the texts a form would carry ("3", "true"). */
    @SuppressWarnings("unchecked")
    static Object jsonToFields(Object v) {
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                out.put(e.getKey(), jsonToFields(e.getValue()));
            }
            return out;
        } else if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) v) {
                out.add(jsonToFields(o));
            }
            return out;
        } else if (v instanceof Double) {
            double d = (Double) v;
            return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        return v == null ? null : String.valueOf(v);
    }

    void parseUrlEncoded(String body) {
        if (body == null || body.isEmpty()) {
            return;
        }
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            addField(decode(name), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    @SuppressWarnings("unchecked")
    void parseJsonBody(String body) {
        try {
            Map<String, Object> tree = new Gson().fromJson(body, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
            if (tree != null) {
                fields.putAll((Map<String, Object>) jsonToFields(tree));
            }
        } catch (RuntimeException ignored) {
            // not a JSON object: no fields
        }
    }

    void parseMultipart(byte[] body, String contentType) {
        String boundary = headerParam(contentType, "boundary");
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            readPart(body, start, end);
            pos = next;
        }
    }

    private void readPart(byte[] body, int start, int end) {
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int headerEnd = indexOf(body, crlf2, start);
        int contentStart;
        if (headerEnd < 0 || headerEnd > end) {
            headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > end) {
                return;
            }
            contentStart = headerEnd + 2;
        } else {
            contentStart = headerEnd + 4;
        }
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = null;
        String filename = null;
        String type = "application/octet-stream";
        for (String line : headers.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String key = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            if (key.equals("content-disposition")) {
                name = headerParam(value, "name");
                filename = headerParam(value, "filename");
            } else if (key.equals("content-type")) {
                type = value;
            }
        }
        if (name == null) {
            return;
        }
        int length = Math.max(0, end - contentStart);
        if (filename != null) {
            byte[] bytes = new byte[length];
            System.arraycopy(body, contentStart, bytes, 0, length);
            files.put(name, new UploadedFile(name, filename, type, bytes));
        } else {
            addField(name, new String(body, contentStart, length, StandardCharsets.UTF_8));
        }
    }

    /** The value of param in a header like `form-data; name="x"; filename="y"`. */
    static String headerParam(String header, String param) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(param)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') {
            i++;
        }
        if (i < b.length && b[i] == '\n') {
            i++;
        }
        return i;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The fields with files summarised, for the request log. */
    String describe() {
        Map<String, Object> m = new LinkedHashMap<>(fields);
        if (m.containsKey("password")) {
            m.put("password", "***");
        }
        for (UploadedFile f : files.values()) {
            m.put(f.field, f.filename + " (" + f.contentType + ", " + f.bytes.length + " bytes)");
        }
        return Collections.unmodifiableMap(m).toString();
    }
}
