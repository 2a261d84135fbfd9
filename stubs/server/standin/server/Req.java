// Stand-in for the app's backend: one request's form fields (multipart, url-encoded or query).
package standin.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class Req {

    final String path;
    final Map<String, String> fields = new LinkedHashMap<>();
    /** The authenticated passenger, or the one named by tel on getCode / login. */
    State.Passenger passenger;

    Req(String path, String rawQuery, String contentType, byte[] body) {
        this.path = path;
        if (rawQuery != null) {
            parseUrlEncoded(rawQuery);
        }
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(boundary(contentType), body);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** The field's value, trimmed, or "" when it was not sent. */
    String get(String name) {
        String value = fields.get(name);
        return value == null ? "" : value.trim();
    }

    boolean has(String name) {
        return fields.containsKey(name);
    }

    int getInt(String name, int fallback) {
        try {
            return (int) Double.parseDouble(get(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void parseUrlEncoded(String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(decode(name), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String boundary(String contentType) {
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String b = param.substring("boundary=".length());
                if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) {
                    b = b.substring(1, b.length() - 1);
                }
                return b;
            }
        }
        return null;
    }

    /** One text part per field: headers, a blank line, the UTF-8 value, CRLF, the next delimiter. */
    private void parseMultipart(String boundary, byte[] body) {
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd >= 0 && headersEnd <= end) {
                String name = partName(new String(body, start, headersEnd - start, StandardCharsets.UTF_8));
                int valueStart = Math.min(headersEnd + headerEnd.length, end);
                if (name != null) {
                    fields.put(name, new String(body, valueStart, end - valueStart, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String partName(String headers) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                continue;
            }
            int at = line.indexOf("name=\"");
            if (at < 0) {
                return null;
            }
            int from = at + "name=\"".length();
            int to = line.indexOf('"', from);
            return to < 0 ? null : line.substring(from, to);
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
