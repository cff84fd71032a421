// Part of the replacement server (see ReplacementServer): the intercom. A resident's app leases
// SIP credentials over HTTPS (POST /resident/intercom/lease, /release) and registers them on the
// intercom's SIP-over-WebSocket endpoint (wss on this machine with the server's certificate,
// subprotocol sip, RFC 7118), which checks the REGISTER's digest against the lease. The door panel
// is a device: a test's own call plays it (ring), sending INVITE, CANCEL and BYE through the
// endpoint and reading what the app answered. The calls are kept for the history (see Doors).
package org.velvebex.stub;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.velvebex.stub.ReplacementServer.Failure;
import org.velvebex.stub.ReplacementServer.Json;
import org.velvebex.stub.ReplacementServer.Reply;
import org.velvebex.stub.ReplacementServer.Request;

/**
 * Leases SIP credentials per app clientId over HTTP and runs one JVM-wide WebSocket endpoint whose
 * dispatcher hands each upgrade to the newest Intercom; building a new Intercom closes the sockets
 * of the previous one. Each connection is a Session that parses its text frames as Sip messages
 * and answers REGISTER with an MD5 digest challenge, checked against an unexpired lease; once
 * registered, the Session holds that lease and the app's contact. ring() sends an INVITE with an
 * audio offer to the first registered Session in the door's house and returns a Call. The app's
 * replies move that Call to connected (ACKed on 200) or ended.
 */
public final class Intercom {
    public static final long LEASE_LIFETIME = 10 * 60_000, REGISTRATION_LIFETIME = 90;
    /** The endpoint lives as long as the JVM, like the HTTPS server, so the app's setting holds. */
    private static MockWebServer endpoint;
    private static volatile Intercom current;
    private static final Set<WebSocket> SOCKETS = ConcurrentHashMap.newKeySet();

    /** The intercom of a house: calls switched on, the service up, the panel on line. */
    public static final class Config {
        public volatile boolean enabled = true, available = true;
        public volatile Boolean panelReady = true;
    }

    /** SIP credentials leased to one app installation (its clientId) for the chosen place. */
    public static final class Lease {
        public final String clientId, userId, premiseId, houseId;
        public final String username = "md-web-" + ReplacementServer.hex(16), password = ReplacementServer.hex(32);
        volatile long expiresAt;

        Lease(String clientId, String userId, String premiseId, String houseId) {
            this.clientId = clientId;
            this.userId = userId;
            this.premiseId = premiseId;
            this.houseId = houseId;
        }
    }

    /** A call from a door panel to an app, as the panel sees it. */
    public final class Call {
        public final String id = ReplacementServer.uuid(), routeId, doorId, cameraId, name, premiseId;
        public final long createdAt = store.now();
        /** "ringing", "connected" (answered and acknowledged) or "ended". */
        public volatile String state = "ringing";
        /** Why it ended: the app's status code ("486"), "hangup" (the app's BYE), "panel" or "door". */
        public volatile String endReason = "";
        /** The status codes the app answered the INVITE with, in order. */
        public final List<Integer> answers = new CopyOnWriteArrayList<>();
        public volatile String answerSdp = "";
        volatile boolean talked;
        final Session session;
        final String sipCallId = ReplacementServer.hex(12) + "@" + host(), fromTag = ReplacementServer.hex(8);
        final String branch = "z9hG4bK" + ReplacementServer.hex(10), to;
        volatile String toTag = "", target = "";
        private int cseq = 1;

        Call(JSONObject route, Session session) {
            routeId = route.optString("id");
            doorId = route.optString("doorId");
            cameraId = route.optString("cameraId");
            name = route.optString("name");
            premiseId = session.lease.premiseId;
            this.session = session;
            to = "<sip:" + session.lease.username + "@" + host() + ">";
        }

        /** The panel hangs up: CANCEL while ringing, BYE once answered. */
        public synchronized void hangUp() {
            if ("ringing".equals(state)) {
                session.send("CANCEL " + session.contact + " SIP/2.0\r\nVia: SIP/2.0/WSS " + host() + ";branch=" + branch
                        + "\r\nMax-Forwards: 70\r\nFrom: <sip:panel@" + host() + ">;tag=" + fromTag + "\r\nTo: " + to
                        + "\r\nCall-ID: " + sipCallId + "\r\nCSeq: 1 CANCEL\r\nReason: SIP;cause=487;text=\"Visitor left\"\r\nContent-Length: 0\r\n\r\n");
            } else if ("connected".equals(state)) {
                session.send("BYE " + target + " SIP/2.0\r\n" + dialog("BYE", ++cseq) + "Content-Length: 0\r\n\r\n");
            } else return;
            end("panel");
        }

        synchronized void end(String reason) {
            if ("ended".equals(state)) return;
            state = "ended";
            endReason = reason;
        }

        private String dialog(String method, int number) {
            return "Via: SIP/2.0/WSS " + host() + ";branch=z9hG4bK" + ReplacementServer.hex(10) + "\r\nMax-Forwards: 70\r\nFrom: <sip:panel@"
                    + host() + ">;tag=" + fromTag + "\r\nTo: " + to + ";tag=" + toTag + "\r\nCall-ID: " + sipCallId
                    + "\r\nCSeq: " + number + " " + method + "\r\n";
        }

        /** The app's answer to the INVITE; a 200 gets its ACK at once. */
        synchronized void answered(int status, Sip reply) {
            answers.add(status);
            String tag = param(reply.header("to"), "tag");
            if (!tag.isEmpty()) toTag = tag;
            if (status == 200 && "ringing".equals(state)) {
                answerSdp = reply.body;
                target = address(reply.header("contact"));
                session.send("ACK " + target + " SIP/2.0\r\n" + dialog("ACK", 1) + "Content-Length: 0\r\n\r\n");
                state = "connected";
                talked = true;
            } else if (status >= 300) {
                end(String.valueOf(status));
            }
        }

        /** The state the history shows: an answered call stays a conversation. */
        public String historyState() {
            return talked ? "connected" : state;
        }
    }

    public final Map<String, Lease> leases = new ConcurrentHashMap<>();
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    /** The app connections on the endpoint; a registered one has its lease and contact. */
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Map<String, Config> configs = new ConcurrentHashMap<>();
    private final Store store;
    public final String url;

    Intercom(ReplacementServer server) {
        store = server.store;
        synchronized (Intercom.class) {
            if (endpoint == null) {
                endpoint = new MockWebServer();
                endpoint.useHttps(server.clientContext().getSocketFactory(), false);
                endpoint.setDispatcher(new Dispatcher() {
                    @Override public MockResponse dispatch(RecordedRequest request) { return current.upgrade(request); }
                });
                try {
                    endpoint.start(java.net.InetAddress.getLoopbackAddress(), 0);
                } catch (java.io.IOException failure) {
                    throw new java.io.UncheckedIOException(failure);
                }
            }
            // A fresh server state drops the apps connected to the one before.
            for (WebSocket socket : SOCKETS) socket.close(1001, "Server reset");
            SOCKETS.clear();
            current = this;
        }
        url = "wss://127.0.0.1:" + endpoint.getPort() + "/intercom/ws";
        server.route("POST", "/resident/intercom/lease", this::lease);
        server.route("POST", "/resident/intercom/release", this::release);
    }

    /** The intercom settings of a house, made with everything on. */
    public Config config(String houseId) {
        return configs.computeIfAbsent(houseId, id -> new Config());
    }

    /** One route per door of the house: the panel at that door, with its camera. */
    JSONArray routes(Store.House house) {
        JSONArray routes = new JSONArray();
        synchronized (store) {
            for (Store.Door door : house.doors) {
                String name = door.name;
                for (Store.Camera camera : house.cameras) if (camera.id.equals(door.cameraId)) name = camera.title();
                routes.put(Json.object("id", door.id, "doorId", door.id, "cameraId", door.cameraId, "name", name));
            }
        }
        return routes;
    }

    private Reply lease(Request request) {
        Store.Membership place = request.paidPlace();
        String clientId = request.json().optString("clientId");
        if (!clientId.matches("android-[a-f0-9]{24}")) throw new Failure(400, "invalid_request");
        Store.House house;
        synchronized (store) {
            house = store.houses.get(store.premises.get(place.premiseId).houseId);
        }
        Config config = config(house.id);
        JSONArray routes = routes(house);
        if (!config.enabled || routes.length() == 0) throw new Failure(409, "intercom_not_configured");
        if (!config.available) throw new Failure(503, "intercom_unavailable").retryAfter(10);
        Lease lease = leases.get(clientId);
        // The same installation renews its credentials while it keeps its user and place.
        if (lease == null || !lease.userId.equals(request.user.id) || !lease.premiseId.equals(place.premiseId)) {
            lease = new Lease(clientId, request.user.id, place.premiseId, house.id);
            leases.put(clientId, lease);
        }
        lease.expiresAt = store.now() + LEASE_LIFETIME;
        return Reply.ok(Json.object("wsUrl", url, "username", lease.username, "password", lease.password,
                "sipDomain", host(), "expiresAt", lease.expiresAt, "renewAfter", store.now() + LEASE_LIFETIME / 2,
                "routes", routes, "iceServers", new JSONArray()));
    }

    /** The clientId names the lease; the app releases it after signing out as well. */
    private Reply release(Request request) {
        Lease lease = leases.get(request.json().optString("clientId"));
        if (lease != null) {
            leases.remove(lease.clientId);
            for (Session session : sessions) if (session.lease == lease) session.lease = null;
        }
        return Reply.ok(Json.object("released", lease != null));
    }

    /** The registered app of this user, or null. */
    public Lease registered(Store.User user) {
        for (Session session : sessions) if (session.lease != null && session.lease.userId.equals(user.id)) return session.lease;
        return null;
    }

    /**
     * The door panel at this door calls the first app registered in its house, offering audio,
     * and returns the call as the panel sees it.
     */
    public Call ring(Store.Door door) {
        Session to = null;
        for (Session session : sessions) if (session.lease != null && session.lease.houseId.equals(door.houseId)) { to = session; break; }
        if (to == null) throw new IllegalStateException("No app is registered in this house");
        JSONObject route = null;
        Store.House house;
        synchronized (store) {
            house = store.houses.get(door.houseId);
        }
        JSONArray routes = routes(house);
        for (int index = 0; index < routes.length(); index++) if (routes.optJSONObject(index).optString("id").equals(door.id)) route = routes.optJSONObject(index);
        Call call = new Call(route, to);
        calls.add(call);
        String sdp = "v=0\r\no=panel " + System.nanoTime() + " 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "a=group:BUNDLE 0\r\nm=audio 40000 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=msid:panel panel-audio\r\n"
                + "a=rtcp-mux\r\na=rtpmap:111 opus/48000/2\r\na=ice-ufrag:" + ReplacementServer.hex(4) + "\r\na=ice-pwd:"
                + ReplacementServer.hex(12) + "\r\na=fingerprint:sha-256 " + ReplacementServer.hex(32).replaceAll("(..)(?!$)", "$1:").toUpperCase(Locale.ROOT)
                + "\r\na=setup:actpass\r\na=candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host\r\n";
        to.send("INVITE " + to.contact + " SIP/2.0\r\nVia: SIP/2.0/WSS " + host() + ";branch=" + call.branch
                + "\r\nMax-Forwards: 70\r\nFrom: <sip:panel@" + host() + ">;tag=" + call.fromTag + "\r\nTo: " + call.to
                + "\r\nCall-ID: " + call.sipCallId + "\r\nCSeq: 1 INVITE\r\nContact: <sip:panel@" + host() + ";transport=ws>"
                + "\r\nRecord-Route: <sip:" + host() + ";transport=ws;lr>\r\nX-VelveBex-Route: " + call.routeId
                + "\r\nX-VelveBex-Call: " + call.id + "\r\nContent-Type: application/sdp\r\nContent-Length: "
                + sdp.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + sdp);
        return call;
    }

    /** The door of a ringing call was opened: the panel ends the call. */
    boolean openedFromCall(String callId, String doorId) {
        for (Call call : calls) {
            if (call.id.equals(callId) && call.doorId.equals(doorId) && "ringing".equals(call.state)) {
                call.end("door");
                return true;
            }
        }
        return false;
    }

    private String host() {
        return URI.create(url).getHost();
    }

    /** Upgrades the app's request when it comes from the app's origin and asks for SIP. */
    private MockResponse upgrade(RecordedRequest request) {
        boolean sip = false;
        for (String protocol : request.getHeader("Sec-WebSocket-Protocol") == null ? new String[0] : request.getHeader("Sec-WebSocket-Protocol").split(","))
            sip |= protocol.trim().equals("sip");
        if (!"/intercom/ws".equals(request.getPath()) || !sip
                || !("https://" + URI.create(url).getRawAuthority()).equals(request.getHeader("Origin"))) {
            return new MockResponse().setResponseCode(403);
        }
        return new MockResponse().setHeader("Sec-WebSocket-Protocol", "sip").withWebSocketUpgrade(new Session());
    }

    /** One app connection: the digest challenge it was given and, once registered, its lease. */
    final class Session extends WebSocketListener {
        volatile WebSocket socket;
        volatile Lease lease;
        volatile String contact = "", nonce = "";

        void send(String text) {
            if (socket != null) socket.send(text);
        }

        @Override public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            SOCKETS.add(webSocket);
            sessions.add(this);
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            if (text.trim().isEmpty()) return;
            Sip message;
            try {
                message = new Sip(text);
            } catch (RuntimeException malformed) {
                return;
            }
            synchronized (Intercom.this) {
                handle(message);
            }
        }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }

        @Override public void onClosed(WebSocket webSocket, int code, String reason) {
            gone();
        }

        @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
            gone();
        }

        private void gone() {
            sessions.remove(this);
            SOCKETS.remove(socket);
            for (Call call : calls) if (call.session == this) call.end("network");
        }

        private void handle(Sip message) {
            if (message.status > 0) {
                Call call = call(message.header("call-id"));
                if (call != null && message.header("cseq").endsWith("INVITE")) call.answered(message.status, message);
                return;
            }
            switch (message.method) {
                case "REGISTER": register(message); break;
                case "BYE": {
                    Call call = call(message.header("call-id"));
                    send(message.reply(call == null ? 481 : 200, call == null ? "Call/Transaction Does Not Exist" : "OK", ""));
                    if (call != null) call.end("hangup");
                    break;
                }
                case "ACK": break;
                case "OPTIONS": send(message.reply(200, "OK", "")); break;
                default: send(message.reply(405, "Method Not Allowed", ""));
            }
        }

        private Call call(String sipCallId) {
            for (Call call : calls) if (call.session == this && call.sipCallId.equals(sipCallId)) return call;
            return null;
        }

        /** REGISTER: challenged with a fresh nonce until its digest answers for a held lease. */
        private void register(Sip message) {
            String username = address(message.header("from")).replaceFirst("^sips?:", "").split("@")[0];
            Lease held = null;
            for (Lease candidate : leases.values()) if (candidate.username.equals(username)) held = candidate;
            if (held == null || store.now() > held.expiresAt) {
                send(message.reply(403, "Forbidden", ""));
                return;
            }
            if (!authorized(message.header("authorization"), held)) {
                nonce = ReplacementServer.hex(16);
                send(message.reply(401, "Unauthorized", "WWW-Authenticate: Digest realm=\"" + host() + "\", nonce=\"" + nonce
                        + "\", qop=\"auth\", algorithm=MD5\r\n"));
                return;
            }
            String expires = message.header("expires");
            if ("0".equals(expires)) {
                lease = null;
                send(message.reply(200, "OK", "Expires: 0\r\n"));
                return;
            }
            lease = held;
            contact = address(message.header("contact"));
            send(message.reply(200, "OK", "Contact: <" + contact + ">;expires=" + REGISTRATION_LIFETIME + "\r\nExpires: "
                    + REGISTRATION_LIFETIME + "\r\n"));
        }

        private boolean authorized(String header, Lease held) {
            if (!header.startsWith("Digest ") || nonce.isEmpty()) return false;
            Map<String, String> fields = new LinkedHashMap<>();
            Matcher field = Pattern.compile("([a-zA-Z]+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header.substring(7));
            while (field.find()) fields.put(field.group(1).toLowerCase(Locale.ROOT), field.group(2) != null ? field.group(2) : field.group(3));
            if (!held.username.equals(fields.get("username")) || !host().equals(fields.get("realm"))
                    || !nonce.equals(fields.get("nonce")) || fields.get("response") == null) return false;
            String first = md5(held.username + ":" + host() + ":" + held.password), second = md5("REGISTER:" + fields.get("uri"));
            String expected = "auth".equals(fields.get("qop"))
                    ? md5(first + ":" + nonce + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":auth:" + second)
                    : md5(first + ":" + nonce + ":" + second);
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), fields.get("response").getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** A SIP message as it arrives on the WebSocket: start line, headers by lower-case name, body. */
    static final class Sip {
        final String method, body;
        final int status;
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        Sip(String text) {
            int end = text.indexOf("\r\n\r\n");
            String[] lines = text.substring(0, end).split("\r\n");
            String[] start = lines[0].split(" ");
            status = start[0].equals("SIP/2.0") ? Integer.parseInt(start[1]) : 0;
            method = status > 0 ? "" : start[0];
            for (int index = 1; index < lines.length; index++) {
                int colon = lines[index].indexOf(':');
                headers.computeIfAbsent(lines[index].substring(0, colon).trim().toLowerCase(Locale.ROOT), key -> new ArrayList<>())
                        .add(lines[index].substring(colon + 1).trim());
            }
            body = text.substring(end + 4);
        }

        String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? "" : values.get(0);
        }

        /** A reply to this request, with extra header lines. */
        String reply(int code, String reason, String extra) {
            StringBuilder text = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
            for (String via : headers.getOrDefault("via", List.of())) text.append("Via: ").append(via).append("\r\n");
            String to = header("to");
            if (param(to, "tag").isEmpty() && code > 100) to += ";tag=" + ReplacementServer.hex(6);
            return text.append("From: ").append(header("from")).append("\r\nTo: ").append(to).append("\r\nCall-ID: ")
                    .append(header("call-id")).append("\r\nCSeq: ").append(header("cseq")).append("\r\n").append(extra)
                    .append("Content-Length: 0\r\n\r\n").toString();
        }
    }

    /** The URI of a name-addr such as "<sip:a@b>;tag=1". */
    static String address(String value) {
        int begin = value.indexOf('<'), end = value.indexOf('>');
        return begin >= 0 && end > begin ? value.substring(begin + 1, end) : value.split(";", 2)[0];
    }

    static String param(String value, String name) {
        Matcher match = Pattern.compile(";\\s*" + name + "=([^;>\\s]+)").matcher(value.substring(Math.max(0, value.lastIndexOf('>'))));
        return match.find() ? match.group(1) : "";
    }

    private static String md5(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte item : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", item));
            return hex.toString();
        } catch (Exception broken) {
            throw new IllegalStateException(broken);
        }
    }
}
