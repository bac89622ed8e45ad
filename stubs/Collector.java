/*
 * Stand-in for the analytics collector server, which can't be had here. Start it with
 * `java stubs/Collector.java PORT`. It takes the plug-in's POSTs to /in (one event as form fields)
 * and /packet (form fields base and packet, URL-encoded JSON), also when reached as an http proxy,
 * prints one line per received event and answers 200; a body it cannot decode gets 400.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Collector {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", Collector::handle);
        server.start();
        System.out.println("collector listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<String> lines = new ArrayList<>();
        int status = 200;
        try {
            Map<String, String> fields = new LinkedHashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
            if (path.equals("/packet")) {
                Object base = new Json(fields.get("base")).parse();
                for (Object event : (List<?>) new Json(fields.get("packet")).parse())
                    lines.add(path + " event " + event + " base " + base);
            } else {
                lines.add(path + " event " + fields);
            }
        } catch (RuntimeException e) {
            status = 400;
            lines = List.of(path + " rejected: " + e);
        }
        lines.forEach(System.out::println);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** Reads JSON text: objects as maps, arrays as lists, every other value as its text. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object parse() {
            Object value = value();
            skipSpace();
            if (at != text.length())
                throw new IllegalArgumentException("text after JSON at " + at);
            return value;
        }

        private Object value() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                if (!take('}')) {
                    do {
                        skipSpace();
                        String key = string();
                        expect(':');
                        object.put(key, value());
                    } while (take(','));
                    expect('}');
                }
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                if (!take(']')) {
                    do {
                        array.add(value());
                    } while (take(','));
                    expect(']');
                }
                return array;
            }
            if (c == '"')
                return string();
            int start = at;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0)
                at++;
            if (start == at)
                throw new IllegalArgumentException("no value at " + at);
            return text.substring(start, at);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            char c;
            while ((c = text.charAt(at++)) != '"') {
                if (c == '\\') {
                    c = text.charAt(at++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                        at += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        private boolean take(char c) {
            skipSpace();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c))
                throw new IllegalArgumentException("expected " + c + " at " + at);
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at)))
                at++;
        }
    }
}
