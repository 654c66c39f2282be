/*
 * Collector: a stand-in for the remote analytics collector that the library uploads to
 * (Configuration.baseUrl), for local runs and the README example. It is not the real service.
 *
 * Run: java stubs/Collector.java <port> <maxBatch>   (port 0 picks a free one; the port in use is printed)
 *
 * It listens on 127.0.0.1 and takes the POSTs that ServerClient sends, on any path:
 * a JSON body {"key": ..., "writeKey": ..., "data": [event, ...]}, gzipped when Content-Encoding says so.
 * For each event it prints "event <name> key=<key>" and answers 200 with {"received": <count>}.
 * It answers 413 when data holds more than maxBatch events, 400 for a body it can't read, 405 for non-POST.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class Collector {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/Collector.java <port> <maxBatch>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        int maxBatch = Integer.parseInt(args[1]);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, maxBatch);
            } catch (Exception e) {
                System.err.println("collector: " + e);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("collector listening on 127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    /** Answers one request; a Reject carries the error status and message. */
    static void handle(HttpExchange exchange, int maxBatch) throws IOException {
        try {
            int count = collect(exchange, maxBatch);
            respond(exchange, 200, "{\"received\": " + count + "}");
        } catch (Reject r) {
            respond(exchange, r.status, "{\"error\": \"" + r.getMessage().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        }
    }

    static int collect(HttpExchange exchange, int maxBatch) throws IOException, Reject {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Allow", "POST");
            throw new Reject(405, "only POST is accepted");
        }
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        Object body;
        try {
            if (encoding != null && encoding.trim().equalsIgnoreCase("gzip")) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                    bytes = in.readAllBytes();
                }
            }
            body = new Json(new String(bytes, StandardCharsets.UTF_8)).parseDocument();
        } catch (IOException | IllegalArgumentException e) {
            throw new Reject(400, "unreadable body: " + e.getMessage());
        }

        // The library sends "writeKey": null when it has none, so only its presence is checked.
        Map<?, ?> batch = body instanceof Map ? (Map<?, ?>) body : Map.of();
        if (!(batch.get("key") instanceof String) || !batch.containsKey("writeKey") || !(batch.get("data") instanceof List)) {
            throw new Reject(400, "body needs to be an object with key, writeKey and data (an array)");
        }
        String key = (String) batch.get("key");
        List<?> data = (List<?>) batch.get("data");
        if (data.size() > maxBatch) {
            throw new Reject(413, "batch of " + data.size() + " events is over the limit of " + maxBatch);
        }
        List<String> names = new ArrayList<>();
        for (Object event : data) {
            Object name = event instanceof Map ? ((Map<?, ?>) event).get("name") : null;
            if (!(name instanceof String)) throw new Reject(400, "every event needs a name");
            names.add((String) name);
        }

        synchronized (System.out) {
            for (String name : names) System.out.println("event " + name + " key=" + key);
            System.out.flush();
        }
        return names.size();
    }

    static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static class Reject extends Exception {
        final int status;

        Reject(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A minimal JSON reader: objects become Maps, arrays Lists, numbers Doubles. Throws IllegalArgumentException. */
    static class Json {
        private final String s;
        private int i = 0;

        Json(String s) {
            this.s = s;
        }

        Object parseDocument() {
            Object value = parseValue();
            if (skipSpace() != s.length()) throw error("trailing characters");
            return value;
        }

        private Object parseValue() {
            char c = peek();
            if (c == '{' || c == '[') return parseContainer(c == '{');
            if (c == '"') return parseString();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            try {
                return Double.valueOf(s.substring(start, i));
            } catch (NumberFormatException e) {
                throw error("unexpected character");
            }
        }

        /** An object (as a Map) or an array (as a List), with i on its opening bracket. */
        private Object parseContainer(boolean object) {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            char close = object ? '}' : ']';
            i++;
            if (peek() == close) {
                i++;
            } else {
                while (true) {
                    if (object) {
                        if (peek() != '"') throw error("expected a name");
                        String name = parseString();
                        if (peek() != ':') throw error("expected :");
                        i++;
                        map.put(name, parseValue());
                    } else {
                        list.add(parseValue());
                    }
                    char c = peek();
                    i++;
                    if (c == close) break;
                    if (c != ',') throw error("expected , or " + close);
                }
            }
            return object ? map : list;
        }

        private String parseString() {
            StringBuilder out = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = i < s.length() ? s.charAt(i++) : ' ';
                int simple = "\"\\/bfnrt".indexOf(e);
                if (simple >= 0) {
                    out.append("\"\\/\b\f\n\r\t".charAt(simple));
                } else if (e == 'u' && i + 4 <= s.length()) {
                    try {
                        out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("bad unicode escape");
                    }
                    i += 4;
                } else {
                    throw error("bad escape");
                }
            }
        }

        private char peek() {
            if (skipSpace() >= s.length()) throw error("unexpected end");
            return s.charAt(i);
        }

        private int skipSpace() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
            return i;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at " + i);
        }
    }
}
