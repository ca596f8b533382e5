/*
 * Serves launch data over HTTP on the loopback address, reading a JSON file again on every
 * request. /images/NAME returns a file from the image folder, or 404 when the normalized path
 * leaves that folder or isn't a regular file. A path ending in /launch/ID/ returns the matching
 * launch, or a JSON 404. /launches returns the launches whose status abbrev is not Success,
 * Failure or Partial Failure, sorted by net, with an X-Fetched-At header truncated to the second.
 * The nested Json reader and writer keep key order through LinkedHashMap, and any RuntimeException
 * becomes a 500 carrying its text.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN, not part of the app: replaces the servers the app calls and that can't be had here,
 * the shared upcoming feed (LaunchWatch.SHARED_UPCOMING_URL), the launch API
 * (LaunchWatch.LAUNCH_URL + id + "/?mode=list") and the launches' image URLs. A run reaches it by
 * routing those hosts to 127.0.0.1 in its own set-up.
 *
 * Run: java stubs/LaunchStub.java LAUNCHES_FILE PORT [IMAGE_DIR]
 * The launches file, a JSON array of {id, name, net (ISO, ending in Z), status {abbrev}, image},
 * is read again on every request, so a run may change a launch between two fetches:
 *   GET /launches          {"results": [...]}: the launches that haven't finished, in NET order,
 *                          with the time of the answer in an X-Fetched-At header
 *   GET .../launch/ID/     that one launch, or 404
 *   GET /images/NAME       that file from IMAGE_DIR (default: images/ beside the launches file)
 */
public final class LaunchStub {
    private static final Pattern LAUNCH = Pattern.compile(".*/launch/([^/]+)/?");
    private static final List<String> FINISHED = List.of("Success", "Failure", "Partial Failure");

    /** Prints each request with its answer; the tests leave it off. */
    private static boolean log;

    private LaunchStub() {}

    public static void main(String[] args) throws IOException {
        Path launches = Path.of(args[0]);
        log = true;
        HttpServer server = start(launches, Integer.parseInt(args[1]),
                args.length > 2 ? Path.of(args[2]) : launches.resolveSibling("images"));
        System.out.println("stand-in serving " + launches + " on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves on 127.0.0.1 at that port (0: any free one). */
    public static HttpServer start(Path launches, int port, Path images) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, launches, images);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    @SuppressWarnings("unchecked")
    private static void answer(HttpExchange exchange, Path launches, Path images) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            Path file = images.resolve(path.substring("/images/".length())).normalize();
            if (file.startsWith(images) && Files.isRegularFile(file))
                send(exchange, 200, "image/png", Files.readAllBytes(file));
            else send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        List<Object> all = (List<Object>) new Json(Files.readString(launches)).value();
        Matcher launch = LAUNCH.matcher(path);
        if (launch.matches()) {
            for (Object o : all)
                if (launch.group(1).equals(((Map<String, Object>) o).get("id"))) {
                    send(exchange, 200, "application/json", Json.write(o).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            send(exchange, 404, "application/json", "{\"detail\":\"Not found.\"}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/launches")) {
            List<Map<String, Object>> open = new ArrayList<>();
            for (Object o : all) {
                Map<String, Object> l = (Map<String, Object>) o;
                Object status = l.get("status") instanceof Map ? ((Map<String, Object>) l.get("status")).get("abbrev") : null;
                if (!FINISHED.contains(status)) open.add(l);
            }
            open.sort(Comparator.comparing(l -> Instant.parse((String) l.get("net"))));
            Map<String, Object> feed = new LinkedHashMap<>();
            feed.put("results", open);
            exchange.getResponseHeaders().set("X-Fetched-At", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            send(exchange, 200, "application/json", Json.write(feed).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (log) System.out.println(code + " " + exchange.getRequestURI());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    /** Just enough JSON for the launches file: objects, arrays, strings, numbers, true/false/null. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                while (!next('}')) {
                    skip();
                    String key = (String) value();
                    next(':');
                    m.put(key, value());
                    next(',');
                }
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                while (!next(']')) {
                    l.add(value());
                    next(',');
                }
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        if (d == 'u') { d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                        else if (d == 'n') d = '\n';
                        else if (d == 't') d = '\t';
                    }
                    b.append(d);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("null")) return null;
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            return word.contains(".") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
        }

        private boolean next(char c) {
            skip();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        @SuppressWarnings("unchecked")
        static String write(Object v) {
            if (v instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
                    b.append(b.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
                return b.append('}').toString();
            }
            if (v instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object o : (List<Object>) v) b.append(b.length() > 1 ? "," : "").append(write(o));
                return b.append(']').toString();
            }
            if (v instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) v).toCharArray())
                    b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                return b.append('"').toString();
            }
            return String.valueOf(v);
        }
    }
}
