package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A small HTTP/1.1 layer: request parsing (request line, headers, Content-Length or chunked body),
 * keep-alive, and responses with a fixed length.
 *
 * Why not com.sun.net.httpserver: the app's interceptor (RetrofitClient) decodes the filter's
 * percent-escapes and OkHttp then sends `{`, `}`, `[`, `]` raw in the request line. The JDK server
 * parses the request target with java.net.URI, which rejects those characters, and answers
 * "400 URISyntaxException thrown" before any handler runs. This layer takes the request target as
 * raw text instead.
 */
final class Http {
    private Http() {}

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** An error that becomes {"error":{"statusCode":..,"name":..,"message":..}}. */
    static final class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static ApiError error(int status, String message) {
        return new ApiError(status, message);
    }

    static final class Request {
        String method;
        String target;          // raw request target, e.g. /api/blocks?filter={"where":..}
        String path;            // decoded path, without the query
        String rawQuery;        // raw query text ("" when absent)
        final Map<String, String> headers = new LinkedHashMap<>();   // lower-case names
        byte[] body = new byte[0];
        Map<String, String> query;
        JsonElement json;

        String header(String name) {
            String v = headers.get(name.toLowerCase(Locale.ROOT));
            return v == null ? "" : v;
        }

        String host() {
            String h = header("host");
            int c = h.lastIndexOf(':');
            if (c > 0 && h.indexOf(']') < c) h = h.substring(0, c);
            return h.toLowerCase(Locale.ROOT);
        }

        String param(String name) {
            if (query == null) query = parseQuery(rawQuery);
            return query.get(name);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as JSON; an absent or empty body is an empty object. */
        JsonObject jsonBody() {
            if (json == null) {
                String text = bodyText().trim();
                if (text.isEmpty()) {
                    json = new JsonObject();
                } else {
                    try {
                        json = JsonParser.parseString(text);
                    } catch (RuntimeException e) {
                        throw error(400, "El cuerpo de la petici\u00f3n no es JSON v\u00e1lido");
                    }
                }
            }
            if (json == null || json instanceof JsonNull) return new JsonObject();
            if (!json.isJsonObject()) throw error(400, "Se esperaba un objeto JSON");
            return json.getAsJsonObject();
        }

        /** The {"data":{...}} envelope most bodies use; a body without it is taken as is. */
        JsonObject data() {
            JsonObject b = jsonBody();
            if (b.has("data") && b.get("data").isJsonObject()) return b.getAsJsonObject("data");
            return b;
        }
    }

    static final class Response {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Response json(int status, Object value) {
            Response r = new Response();
            r.status = status;
            String text = value instanceof JsonElement ? GSON.toJson((JsonElement) value) : GSON.toJson(value);
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Response json(Object value) {
            return json(200, value);
        }

        static Response bytes(String contentType, byte[] body) {
            Response r = new Response();
            r.contentType = contentType;
            r.body = body;
            return r;
        }

        static Response text(int status, String contentType, String body) {
            Response r = new Response();
            r.status = status;
            r.contentType = contentType;
            r.body = body.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Response redirect(String location) {
            Response r = text(302, "text/html; charset=utf-8",
                    "<html><body><a href=\"" + location + "\">" + location + "</a></body></html>");
            r.headers.put("Location", location);
            return r;
        }

        static Response error(int status, String message) {
            JsonObject err = new JsonObject();
            err.addProperty("statusCode", status);
            err.addProperty("name", status == 401 ? "UnauthorizedError" : status == 404 ? "NotFoundError" : "Error");
            err.addProperty("message", message);
            JsonObject o = new JsonObject();
            o.add("error", err);
            return json(status, o);
        }
    }

    // ------------------------------------------------------------------ query strings

    /**
     * Splits the raw query on '&' and each pair on its first '='; percent-escapes are decoded,
     * '+' stays a plus (the app never sends '+' for a space), and a '%' that does not start a
     * valid escape is kept as it is. Raw spaces, quotes and braces pass through untouched.
     */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            out.put(percentDecode(k), percentDecode(v));
        }
        return out;
    }

    static String percentDecode(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] raw = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < raw.length; i++) {
            byte b = raw[i];
            if (b == '%' && i + 2 < raw.length && hex(raw[i + 1]) >= 0 && hex(raw[i + 2]) >= 0) {
                buf.write(hex(raw[i + 1]) * 16 + hex(raw[i + 2]));
                i += 2;
            } else {
                buf.write(b);
            }
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(byte c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    // ------------------------------------------------------------------ wire format

    /** Reads one request; null at a clean end of the stream. */
    static Request read(InputStream in) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) line = readLine(in);   // tolerate stray CRLFs
        if (line == null) return null;
        String[] parts = line.split(" ");
        if (parts.length < 2) throw new IOException("bad request line: " + line);
        Request r = new Request();
        r.method = parts[0].toUpperCase(Locale.ROOT);
        // The target may itself hold spaces (a client that did not escape them): take everything
        // between the method and the trailing protocol name.
        String target;
        if (parts.length >= 3 && parts[parts.length - 1].startsWith("HTTP/")) {
            target = line.substring(parts[0].length() + 1, line.length() - parts[parts.length - 1].length() - 1);
        } else {
            target = line.substring(parts[0].length() + 1);
        }
        r.target = target;
        // An absolute-form target (proxy style) is cut down to its path.
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        String rawPath = q < 0 ? target : target.substring(0, q);
        r.rawQuery = q < 0 ? "" : target.substring(q + 1);
        int hash = r.rawQuery.indexOf('#');
        if (hash >= 0) r.rawQuery = r.rawQuery.substring(0, hash);
        r.path = percentDecode(rawPath);

        String h;
        while ((h = readLine(in)) != null && !h.isEmpty()) {
            int c = h.indexOf(':');
            if (c <= 0) continue;
            String name = h.substring(0, c).trim().toLowerCase(Locale.ROOT);
            String value = h.substring(c + 1).trim();
            r.headers.merge(name, value, (a, b) -> a + ", " + b);
        }
        String te = r.header("transfer-encoding").toLowerCase(Locale.ROOT);
        if (te.contains("chunked")) {
            r.body = readChunked(in);
        } else {
            String cl = r.header("content-length");
            if (!cl.isEmpty()) {
                int n = Integer.parseInt(cl.trim());
                r.body = in.readNBytes(n);
                if (r.body.length < n) throw new IOException("short body");
            }
        }
        return r;
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = readLine(in);
            if (sizeLine == null) throw new IOException("eof in chunked body");
            int semi = sizeLine.indexOf(';');
            if (semi >= 0) sizeLine = sizeLine.substring(0, semi);
            // Only the hexadecimal size before any ';' is used; chunk extensions are cut off
            // unread, and a size line that is not hex makes parseInt throw a NumberFormatException
            // rather than an IOException.
            int size = Integer.parseInt(sizeLine.trim(), 16);
            if (size == 0) {
                String t;
                // Trailer fields after the last chunk are read and discarded, so unlike a full
                // HTTP/1.1 server none of them reach the request headers.
                while ((t = readLine(in)) != null && !t.isEmpty()) { /* trailers */ }
                return out.toByteArray();
            }
            out.write(in.readNBytes(size));
            readLine(in);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        boolean any = false;
        while ((c = in.read()) != -1) {
            any = true;
            // A bare LF ends a line and every CR is dropped wherever it appears, which is looser
            // than the CRLF line ending HTTP/1.1 asks for.
            if (c == '\n') break;
            if (c != '\r') buf.write(c);
            if (buf.size() > 65536) throw new IOException("line too long");
        }
        if (!any) return null;
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    static void write(OutputStream out, Response r, boolean head, boolean keepAlive) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
        sb.append("Content-Type: ").append(r.contentType).append("\r\n");
        sb.append("Content-Length: ").append(r.body.length).append("\r\n");
        for (Map.Entry<String, String> e : r.headers.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        sb.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n");
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        if (!head) out.write(r.body);
        out.flush();
    }

    static String reason(int status) {
        // Only these codes get their standard reason phrase; any other status of 500 or more gets
        // "Server Error" (so 503 is not sent as "Service Unavailable"), and any other code below
        // 500 gets the word "Status".
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 422: return "Unprocessable Entity";
            default: return status >= 500 ? "Server Error" : "Status";
        }
    }

    static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }
}
