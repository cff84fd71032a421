// Stand-in for the product's server (https://homeportal.example/api/local/...): a small working
// replacement on this machine, HTTPS on 127.0.0.1 with a self-signed certificate, all state in
// memory. Each area of the API installs its routes from its own class (see reset()).
package org.velvebex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ReplacementServer {
    static final String PASSWORD = "changeit";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One handled request: the path's groups, the query, the body and the signed-in user. */
    public static final class Request {
        final String method;
        final String path;
        final String[] groups;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, List<String>> headers;
        final byte[] body;
        /** The session cookie's value, or "". */
        String session;
        Store store;
        Store.User user;

        Request(HttpExchange exchange, String path, String[] groups, byte[] body) {
            method = exchange.getRequestMethod();
            this.path = path;
            this.groups = groups;
            headers = exchange.getRequestHeaders();
            this.body = body;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int split = pair.indexOf('=');
                String name = split < 0 ? pair : pair.substring(0, split);
                query.put(decode(name), split < 0 ? "" : decode(pair.substring(split + 1)));
            }
        }

        String group(int index) { return groups[index]; }

        String query(String name) { return query.getOrDefault(name, ""); }

        String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? "" : values.get(0);
        }

        JSONObject json() {
            try {
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (Exception malformed) {
                throw new Failure(400, "invalid_request");
            }
        }

        /** A signed-in user with a confirmed e-mail, as every /resident route needs. */
        Store.User resident() {
            Store.User resident = requireUser();
            if (!resident.emailVerified) throw new Failure(403, "resident_email_verification_required");
            return resident;
        }

        /**
         * The resident's chosen place, for the paid services (intercom, doors, new door codes,
         * cameras): 403 without a place, 402 payment_required with its objectId while paused.
         */
        Store.Membership paidPlace() {
            Store.User resident = resident();
            synchronized (store) {
                Store.Membership place = store.activeMembership(resident);
                if (place == null) throw new Failure(403, "resident_membership_required");
                if (store.paused(resident)) throw new Failure(402, "payment_required").with("objectId", place.premiseId);
                return place;
            }
        }

        /** The signed-in user, or a 401 that the client treats as the end of the session. */
        Store.User requireUser() {
            if (user == null) throw new Failure(401, "unauthorized");
            return user;
        }

        private static String decode(String value) {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        }
    }

    /** A reply: JSON or bytes, with extra headers. */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JSONObject value) {
            return new Reply(status, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply ok(JSONObject value) { return json(200, value); }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /** A 200 whose body is written as it is made, until the client goes (live media). */
        static Reply stream(String contentType, Stream stream) {
            Reply reply = new Reply(200, contentType, new byte[0]);
            reply.stream = stream;
            return reply;
        }

        Stream stream;
    }

    public interface Stream { void write(OutputStream output) throws Exception; }

    /** An error reply {"error": code}, thrown from a route. */
    public static final class Failure extends RuntimeException {
        final int status;
        final JSONObject body;
        long retryAfter;

        Failure(int status, String code) {
            super(code);
            this.status = status;
            body = Json.object("error", code);
        }

        /** Sent as Retry-After, in seconds. */
        Failure retryAfter(long seconds) {
            retryAfter = seconds;
            return this;
        }

        Failure with(String key, Object value) {
            Json.put(body, key, value);
            return this;
        }
    }

    public interface Route { Reply handle(Request request) throws Exception; }

    /** Fills its keys into the reply of one cabinet part, GET /resident/<part>. */
    public interface Part { void fill(Request request, JSONObject reply) throws Exception; }

    private static final class Entry {
        final String method;
        final Pattern path;
        final Route route;

        Entry(String method, Pattern path, Route route) {
            this.method = method;
            this.path = path;
            this.route = route;
        }
    }

    public volatile Store store;
    public volatile Accounts accounts;
    public volatile Places places;
    public volatile DoorCodes doorCodes;
    public volatile Household household;
    public volatile Releases releases;
    public volatile Profiles profiles;
    public volatile Chat chat;
    public volatile Cameras cameras;
    public volatile Archive archive;
    public volatile Services services;
    public volatile Intercom intercom;
    public volatile Doors doors;
    private volatile List<Entry> routes;
    private volatile Map<String, List<Part>> parts;
    private final Map<HttpExchange, Long> inFlight = new ConcurrentHashMap<>();
    private volatile long lastActivity;
    private final HttpsServer server;
    private final SSLContext ssl;
    public final String origin;

    public ReplacementServer() throws Exception {
        File keys = certificate();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keys)) {
            store.load(input, PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "replacement-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
        origin = "https://127.0.0.1:" + server.getAddress().getPort();
        reset();
        server.start();
    }

    /** Forgets all state: a fresh store, and each area of the API with its routes and its own state. */
    public synchronized void reset() {
        routes = new ArrayList<>();
        parts = new LinkedHashMap<>();
        store = new Store();
        route("GET", "/resident/(housing|state|workspace|account|access|customization)", this::cabinetPart);
        accounts = new Accounts(this);
        new Residents(this);
        places = new Places(this);
        doorCodes = new DoorCodes(this);
        household = new Household(this);
        releases = new Releases(this);
        profiles = new Profiles(this);
        chat = new Chat(this);
        new Billing(this);
        cameras = new Cameras(this);
        archive = new Archive(this);
        services = new Services(this);
        intercom = new Intercom(this);
        doors = new Doors(this);
    }

    /** Trusts only this server's certificate, for HttpsURLConnection and OkHttp alike. */
    public SSLContext clientContext() { return ssl; }

    /** The self-signed certificate's store, for javax.net.ssl.trustStore. */
    public static File certificate() throws Exception {
        File keys = new File(System.getProperty("java.io.tmpdir"), "velvebex-replacement-server.p12");
        if (keys.isFile()) return keys;
        File fresh = File.createTempFile("velvebex-replacement-server", ".p12");
        fresh.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", fresh.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        byte[] output = keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + new String(output, StandardCharsets.UTF_8));
        // Another JVM may have made one meanwhile; either is fine, as each stays whole.
        Files.move(fresh.toPath(), keys.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return keys;
    }

    /** Adds a route; the path is a regular expression over the path after /api/local. */
    public void route(String method, String path, Route route) {
        routes.add(new Entry(method, Pattern.compile(path), route));
    }

    /** Adds a filler of a cabinet part; later fillers may replace what earlier ones put. */
    public void part(String name, Part part) {
        parts.computeIfAbsent(name, key -> new ArrayList<>()).add(part);
    }

    private Reply cabinetPart(Request request) throws Exception {
        request.resident();
        JSONObject reply = new JSONObject();
        for (Part part : parts.getOrDefault(request.group(1), List.of())) part.fill(request, reply);
        return Reply.ok(reply);
    }

    public void stop() { server.stop(0); }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte item : value) text.append(String.format("%02x", item));
        return text.toString();
    }

    static String uuid() { return UUID.randomUUID().toString(); }

    /**
     * Whether a request is being answered (an endless stream counts only for its first 3 s) or one
     * ended within the last quietMillis: the app's screen may still change.
     */
    public boolean busy(long quietMillis) {
        long now = System.currentTimeMillis();
        if (now - lastActivity < quietMillis) return true;
        for (long started : inFlight.values()) if (now - started < 3000) return true;
        return false;
    }

    private void serve(HttpExchange exchange) throws IOException {
        inFlight.put(exchange, lastActivity = System.currentTimeMillis());
        try {
            answer(exchange);
        } finally {
            inFlight.remove(exchange);
            lastActivity = System.currentTimeMillis();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = dispatch(exchange, body);
        } catch (Failure failure) {
            reply = Reply.json(failure.status, failure.body);
            if (failure.retryAfter > 0) reply.header("Retry-After", String.valueOf(failure.retryAfter));
        } catch (Exception broken) {
            broken.printStackTrace();
            reply = Reply.json(500, Json.object("error", "server_error"));
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        if (reply.stream != null) {
            exchange.sendResponseHeaders(reply.status, 0);
            try (OutputStream output = exchange.getResponseBody()) {
                reply.stream.write(output);
            } catch (Exception gone) {
                // The client went away: the endless body ends here.
            }
            exchange.close();
            return;
        }
        boolean empty = reply.body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(reply.body);
            } catch (IOException gone) {
                // The client went away mid-reply.
            }
        }
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange, byte[] body) throws Exception {
        String full = exchange.getRequestURI().getRawPath();
        String path = full.startsWith("/api/local/") ? full.substring("/api/local".length()) : full;
        boolean pathKnown = false;
        for (Entry entry : routes) {
            Matcher match = entry.path.matcher(path);
            if (!match.matches()) continue;
            pathKnown = true;
            if (!entry.method.equals(exchange.getRequestMethod())) continue;
            String[] groups = new String[match.groupCount() + 1];
            for (int index = 0; index <= match.groupCount(); index++) groups[index] = match.group(index);
            Request request = new Request(exchange, path, groups, body);
            request.store = store;
            request.session = cookie(exchange);
            request.user = store.sessionUser(request.session);
            return entry.route.handle(request);
        }
        throw new Failure(pathKnown ? 405 : 404, pathKnown ? "method_not_allowed" : "not_found");
    }

    private static String cookie(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) return "";
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("velvebex_account")) return pair[1];
            }
        }
        return "";
    }

    /** Small org.json helpers that throw no checked exceptions. */
    static final class Json {
        private Json() {}

        static JSONObject object(Object... pairs) {
            JSONObject value = new JSONObject();
            for (int index = 0; index < pairs.length; index += 2) put(value, (String) pairs[index], pairs[index + 1]);
            return value;
        }

        static JSONObject put(JSONObject target, String key, Object value) {
            try {
                target.put(key, value == null ? JSONObject.NULL : value);
            } catch (Exception invalid) {
                throw new IllegalArgumentException(invalid);
            }
            return target;
        }

        static JSONArray array(Iterable<?> items) {
            JSONArray array = new JSONArray();
            for (Object item : items) array.put(item);
            return array;
        }
    }
}
