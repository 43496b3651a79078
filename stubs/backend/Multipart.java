/*
 * Stand-in for the app's REST backend (can't be had here): the multipart/form-data reader the
 * upload endpoint uses. It splits a body on its boundary and reads each part's name, file name,
 * content type and bytes.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Multipart {

    static final class Part {
        String name = "", fileName, contentType;
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private Multipart() {}

    static List<Part> parse(byte[] data, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            // "--" after a delimiter closes the body.
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter line
            int next = indexOf(data, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) break;
            Part part = new Part();
            String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (key.equals("content-type")) part.contentType = value;
                if (key.equals("content-disposition")) {
                    part.name = param(value, "name");
                    part.fileName = param(value, "filename");
                }
            }
            int bodyStart = headerEnd + 4;
            int bodyEnd = next - 2; // the CRLF before the next delimiter
            part.body = new byte[Math.max(0, bodyEnd - bodyStart)];
            System.arraycopy(data, bodyStart, part.body, 0, part.body.length);
            parts.add(part);
            at = next;
        }
        return parts;
    }

    /** A parameter of a Content-Disposition value, e.g. name="file"; null when absent. */
    private static String param(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            if (p.startsWith(key + "=")) {
                String v = p.substring(key.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return key.equals("name") ? "" : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
