package stub.server;

// Stands for the sports centre's booking server (old API under ruta_generica, REST /api/..., the member
// portal at url_base). A stand-in for tests and local runs only: HTTPS on localhost:8443, and the portal on
// port 443 of url_base's host (stubs/hosts points that name at this machine), with the keystore made by
// keytool at build time (system property stub.keystore, password changeit). Its answers come from the
// in-memory data world of Data, made anew by reset().

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public final class StubServer {

    public static final int PORT = 8443;
    public static final String HOST = "localhost:" + PORT;

    private static StubServer instance;
    private static Data data;

    /** The app's own settings (src/main/res/values/config.xml). */
    public final String secretKey;
    public final String apiPath;
    public final String portalPath;
    /** https:// and url_base: the portal's address. */
    public final String portal;

    private final HttpsServer https;
    private final HttpsServer portalHttps;
    private final List<Route> routes = new ArrayList<>();
    private final List<Route> portalRoutes = new ArrayList<>();

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("stub server could not start", e);
            }
        }
        return instance;
    }

    /** Makes the data world anew. */
    public static synchronized void reset() {
        try {
            data = new Data();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The data world the server now holds. */
    public static synchronized Data data() {
        if (data == null) reset();
        return data;
    }

    public static StubServer get() {
        return start();
    }

    /** Serves until the process is stopped. */
    public static void main(String[] args) {
        start();
        System.out.println("stub server on https://" + HOST);
    }

    private StubServer() throws Exception {
        Map<String, String> settings = readSettings(new File("src/main/res/values/config.xml"));
        secretKey = settings.get("SECRET_KEY");
        apiPath = settings.get("ruta_generica");
        String base = settings.get("url_base");
        portalPath = base.contains("/") ? base.substring(base.indexOf('/')) : "";
        portal = "https://" + base;

        register(new CentreHandler());
        register(new PersonHandler());
        register(new ReservationHandler());
        register(new PaymentHandler());
        register(new AccessHandler());
        register(new GroupClassHandler());
        register(new InstallationHandler());
        register(new PortalHandler());

        String keystore = System.getProperty("stub.keystore", "target/stub-keystore.p12");
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> serve(ex, routes));
        portalHttps = HttpsServer.create(new InetSocketAddress(base.split("/")[0], 443), 0);
        portalHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        portalHttps.createContext("/", ex -> serve(ex, portalRoutes));
        for (HttpsServer server : new HttpsServer[]{https, portalHttps}) {
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    private void register(Handler handler) {
        handler.server = this;
        handler.register();
    }

    private static Map<String, String> readSettings(File file) throws Exception {
        Map<String, String> values = new HashMap<>();
        NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getElementsByTagName("string");
        for (int i = 0; i < strings.getLength(); i++) {
            Element e = (Element) strings.item(i);
            values.put(e.getAttribute("name"), e.getTextContent());
        }
        return values;
    }

    // ---------------------------------------------------------------- secret key

    public static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key the app sends: of SECRET_KEY alone, or of SECRET_KEY followed by the centre id. */
    public String key(Integer installationId) {
        return sha256Hex(installationId == null ? secretKey : secretKey + installationId);
    }

    private boolean keyAccepted(Call c) {
        String sent = c.param("secretKey");
        if (sent == null) sent = c.param("sha");
        if (sent == null) return false;
        if (sent.equals(key(null))) return true;
        for (String name : new String[]{"idInstalacion", "installationid", "idInstallation"}) {
            String id = c.param(name);
            if (id != null && sent.equals(sha256Hex(secretKey + id.trim()))) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- routing

    interface Action {
        Reply run(Call c) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final boolean keyed;
        final Action action;

        Route(String method, String path, boolean keyed, Action action) {
            this.method = method;
            this.keyed = keyed;
            this.action = action;
            // {name} stands for one path segment, {*name} for the rest of the path.
            Matcher m = Pattern.compile("\\{(\\*?)(\\w+)}").matcher(path);
            StringBuilder regex = new StringBuilder();
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(path.substring(last, m.start()))).append(m.group(1).isEmpty() ? "([^/]+)" : "(.*)");
                names.add(m.group(2));
                last = m.end();
            }
            regex.append(Pattern.quote(path.substring(last)));
            // Routes of the old API, like ASP.NET's, ignore case; a trailing slash is optional.
            this.pattern = Pattern.compile(regex + "/?", Pattern.CASE_INSENSITIVE);
        }
    }

    /** Adds a route; path may hold {name} segments and a final {*rest}. Keyed routes need the secret key. */
    void route(String method, String path, boolean keyed, Action action) {
        routes.add(new Route(method, path, keyed, action));
    }

    private void serve(HttpExchange ex, List<Route> routes) throws IOException {
        Reply reply;
        try {
            Call c = new Call(ex);
            reply = dispatch(c, routes);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, "Error: " + e);
        }
        byte[] body = reply.body;
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply dispatch(Call c, List<Route> routes) throws Exception {
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(c.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!r.method.equalsIgnoreCase(c.method)) continue;
            for (int i = 0; i < r.names.size(); i++) c.pathVars.put(r.names.get(i), m.group(i + 1));
            if (r.keyed && !keyAccepted(c)) return Reply.status(403, "Forbidden: secret key refused");
            synchronized (StubServer.class) {
                return r.action.run(c);
            }
        }
        return pathKnown ? Reply.status(405, "Method not allowed") : Reply.status(404, "Not found: " + c.path);
    }

    // ---------------------------------------------------------------- request and reply

    /** One request: method, path, query and form parameters, body. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> form = new LinkedHashMap<>();
        public final Map<String, String> pathVars = new HashMap<>();
        public final String body;
        public final HttpExchange exchange;

        Call(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            parse(ex.getRequestURI().getRawQuery(), query);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(buffer);
            body = buffer.toString(StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                parse(body, form);
            }
        }

        private static void parse(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                into.putIfAbsent(name, value);
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        /** A query or form parameter, its name matched without case; null when absent. */
        public String param(String name) {
            for (Map<String, String> source : List.of(query, form)) {
                for (Map.Entry<String, String> e : source.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
                }
            }
            return null;
        }

        public int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (Exception e) {
                return fallback;
            }
        }

        public int pathInt(String name) {
            try {
                return Integer.parseInt(pathVars.get(name));
            } catch (Exception e) {
                return -1;
            }
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    /** One answer. */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        /** A JSON object or array, or any value (a bare string is sent quoted, as a JSON string). */
        public static Reply json(Object value) {
            String text;
            if (value instanceof JSONObject || value instanceof JSONArray) text = value.toString();
            else if (value instanceof String) text = JSONObject.quote((String) value);
            else text = String.valueOf(value);
            return new Reply(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(String type, String text) {
            return new Reply(200, type, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(String type, byte[] body) {
            return new Reply(200, type, body);
        }

        public static Reply status(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    // ---------------------------------------------------------------- handler base

    /** One area of the server; its register() adds its routes. */
    abstract static class Handler {
        StubServer server;

        abstract void register();

        /** GET/PUT/POST under the old API path (ruta_generica), secret key checked. */
        void api(String method, String path, Action action) {
            server.route(method, server.apiPath + path, true, action);
        }

        /** The same without a key check (the app sends none there). */
        void apiOpen(String method, String path, Action action) {
            server.route(method, server.apiPath + path, false, action);
        }

        /** REST and other paths from the host's root; no key. */
        void rest(String method, String path, Action action) {
            server.route(method, path, false, action);
        }

        /** A page of the portal, under url_base's path. */
        void portal(String method, String path, Action action) {
            server.portalRoutes.add(new Route(method, server.portalPath + path, false, action));
        }

        Data data() {
            return StubServer.data();
        }
    }

    // ---------------------------------------------------------------- placeholder images

    private static final Map<String, String> imageCache = new HashMap<>();

    /** Base64 of the project's placeholder res/drawable/NAME.png. */
    public static synchronized String drawableBase64(String name) {
        return imageCache.computeIfAbsent(name, n -> {
            try {
                return Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("src/main/res/drawable", n + ".png")));
            } catch (IOException e) {
                return null;
            }
        });
    }
}
