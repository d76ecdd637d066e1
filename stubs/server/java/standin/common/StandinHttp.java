/*
 * Stand-in support, not part of the app: a small loopback HTTP server base shared by the stand-ins
 * (standin.backend, standin.mapquest, standin.graphql) for servers that cannot be had here. It binds
 * to 127.0.0.1 only, parses requests, writes JSON/text/bytes, and can be told to fail.
 */
package standin.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public abstract class StandinHttp {

    /** One-line JSON, no HTML escaping, nulls written. */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean failing;
    private final List<String> requestLog = new CopyOnWriteArrayList<>();

    /** A parsed request. Query values are URL-decoded ('+' becomes a space). */
    public static final class Request {
        public final String method;
        public final String path;
        public final String rawQuery;
        public final Map<String, String> query;
        public final String body;
        private final HttpExchange exchange;

        Request(HttpExchange ex, String body) {
            this.exchange = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getRawPath();
            this.rawQuery = ex.getRequestURI().getRawQuery();
            this.query = parseForm(rawQuery);
            this.body = body;
        }

        public String param(String name) {
            return query.get(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    protected abstract Response handle(Request request) throws Exception;

    /** Starts listening on 127.0.0.1:port (0 = a free port). */
    protected final void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    /** e.g. "http://127.0.0.1:41234", without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** While true every request gets 500 with the error JSON. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** "METHOD path?query" of every request so far, oldest first. */
    public List<String> requestLog() {
        return Collections.unmodifiableList(new ArrayList<>(requestLog));
    }

    private void serve(HttpExchange ex) throws IOException {
        Response response;
        try (InputStream in = ex.getRequestBody()) {
            Request request = new Request(ex, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            requestLog.add(request.method + " " + request.path + (request.rawQuery == null ? "" : "?" + request.rawQuery));
            response = failing ? error(500, "Der Server ist vorübergehend nicht erreichbar.") : handle(request);
        } catch (Exception e) {
            response = error(500, "Interner Fehler: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", response.contentType);
        ex.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(response.body);
        }
    }

    // ---- helpers for subclasses ----

    public static Response json(int status, Object value) {
        return new Response(status, "application/json; charset=UTF-8",
                GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    public static Response json(Object value) {
        return json(200, value);
    }

    public static Response text(String text) {
        return new Response(200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** The app's error body: {"message": ..., "statusCode": ...}. */
    public static Response error(int status, String message) {
        return json(status, obj("message", message, "statusCode", status));
    }

    /** An ordered JSON object from alternating keys and values. */
    public static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A JSON resource from the test class path, e.g. "/standin/backend/network.json". */
    public static JsonElement resource(String path) {
        InputStream in = StandinHttp.class.getResourceAsStream(path);
        if (in == null) {
            throw new IllegalStateException("stand-in data not on the class path: " + path);
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A solid-colour PNG drawn here. */
    public static byte[] png(int rgb, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Serves "/img/RRGGBB_WxH.png" (the URLs the stand-ins hand out) as a solid PNG, else null. */
    public static Response image(String path) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("/img/([0-9A-Fa-f]{6})_(\\d{1,4})x(\\d{1,4})\\.png").matcher(path);
        if (!m.matches()) {
            return null;
        }
        int w = Math.max(1, Math.min(2000, Integer.parseInt(m.group(2))));
        int h = Math.max(1, Math.min(2000, Integer.parseInt(m.group(3))));
        return new Response(200, "image/png", png(Integer.parseInt(m.group(1), 16), w, h));
    }

    /** Path of a solid PNG for the given "#RRGGBB" colour. */
    public static String imagePath(String hexColor, int width, int height) {
        return "/img/" + hexColor.replace("#", "").toUpperCase() + "_" + width + "x" + height + ".png";
    }
}
