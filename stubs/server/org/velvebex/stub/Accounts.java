// Part of the replacement server (see ReplacementServer): accounts and sessions under /auth.
// Mail is not sent: each letter goes to the outbox, where the launcher and the tests read it.
package org.velvebex.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.velvebex.stub.ReplacementServer.Failure;
import org.velvebex.stub.ReplacementServer.Json;
import org.velvebex.stub.ReplacementServer.Reply;
import org.velvebex.stub.ReplacementServer.Request;

public final class Accounts {
    /** Links in letters open the resident portal, which the app accepts as its own links. */
    public static final String PORTAL = "https://resident-portal.example/resident";
    static final long SESSION_SECONDS = 7L * 24 * 60 * 60;
    private static final long VERIFY_MILLIS = 24L * 60 * 60 * 1000;
    private static final long RESET_MILLIS = 60L * 60 * 1000;
    private static final long RESEND_MILLIS = 60_000L;
    private static final int LOGIN_ATTEMPTS = 5;
    private static final long LOGIN_LOCK_MILLIS = 60_000L;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** A letter: to whom, what about, and the link in it (may be empty). */
    public static final class Mail {
        public final String to;
        public final String subject;
        public final String link;

        Mail(String to, String subject, String link) {
            this.to = to;
            this.subject = subject;
            this.link = link;
        }

        @Override public String toString() { return to + " · " + subject + " · " + link; }
    }

    private static final class Token {
        final String userId;
        final String kind;
        final long expiresAt;
        boolean used;

        Token(String userId, String kind, long expiresAt) {
            this.userId = userId;
            this.kind = kind;
            this.expiresAt = expiresAt;
        }
    }

    public final List<Mail> outbox = new ArrayList<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Long> resentAt = new HashMap<>();
    private final Map<String, int[]> failures = new HashMap<>();
    private final Map<String, Long> lockedUntil = new HashMap<>();
    private final Store store;

    Accounts(ReplacementServer server) {
        store = server.store;
        server.route("GET", "/auth/session", this::session);
        server.route("POST", "/auth/register", this::register);
        server.route("POST", "/auth/login", this::login);
        server.route("POST", "/auth/logout", this::logout);
        server.route("POST", "/auth/email/verify", this::verify);
        server.route("POST", "/auth/email/resend", this::resend);
        server.route("POST", "/auth/password/forgot", this::forgot);
        server.route("POST", "/auth/password/reset", this::reset);
    }

    /** Adds a confirmed account directly, as if it had registered and opened its letter. */
    public Store.User add(String name, String email, String password) {
        synchronized (store) {
            Store.User user = new Store.User();
            user.name = name;
            user.email = email;
            user.password = hash(user.id, password);
            user.emailVerified = true;
            store.users.put(user.id, user);
            return user;
        }
    }

    /** The newest letter to this address, or null. */
    public synchronized Mail lastMail(String to) {
        for (int index = outbox.size() - 1; index >= 0; index--) if (outbox.get(index).to.equalsIgnoreCase(to)) return outbox.get(index);
        return null;
    }

    /** Signed out is a 200 with "user": null, which the app reads as the sign-in form. */
    private Reply session(Request request) {
        return Reply.ok(Json.object("user", request.user == null ? null : user(request.user)));
    }

    private Reply register(Request request) {
        JSONObject body = request.json();
        String name = body.optString("name").trim(), email = body.optString("email").trim();
        String password = body.optString("password");
        if (name.length() < 2 || name.length() > 100) throw new Failure(400, "invalid_name");
        checkEmail(email);
        checkPassword(password);
        if (!body.optBoolean("consent")) throw new Failure(400, "consent_required");
        synchronized (store) {
            Store.User existing = store.userByEmail(email);
            if (existing != null) {
                // The reply is the same as for a new account, so nobody learns which addresses
                // have one; the owner gets a letter instead.
                mail(email, "У вас уже есть аккаунт", PORTAL + "?reset=" + token(existing, "reset", RESET_MILLIS));
                return Reply.ok(new JSONObject());
            }
            Store.User user = new Store.User();
            user.name = name;
            user.email = email;
            user.password = hash(user.id, password);
            store.users.put(user.id, user);
            sendVerification(user);
        }
        return Reply.ok(new JSONObject());
    }

    private Reply login(Request request) {
        JSONObject body = request.json();
        String email = body.optString("email").trim().toLowerCase();
        synchronized (store) {
            long now = store.now();
            Long locked = lockedUntil.get(email);
            if (locked != null && locked > now) {
                throw new Failure(429, "auth_rate_limited").retryAfter((locked - now + 999) / 1000);
            }
            Store.User user = store.userByEmail(email);
            if (user == null || !user.password.equals(hash(user.id, body.optString("password")))) {
                int[] count = failures.computeIfAbsent(email, key -> new int[1]);
                if (++count[0] >= LOGIN_ATTEMPTS) {
                    count[0] = 0;
                    lockedUntil.put(email, now + LOGIN_LOCK_MILLIS);
                }
                // 400, not 401: the JVM's HttpURLConnection drops the body of a 401 to a POST.
                throw new Failure(400, "invalid_credentials");
            }
            failures.remove(email);
            String cookie = ReplacementServer.hex(32);
            store.sessions.put(cookie, user.id);
            return Reply.ok(Json.object("user", user(user))).header("Set-Cookie", "velvebex_account=" + cookie
                    + "; Max-Age=" + SESSION_SECONDS + "; Path=/api/local; Secure; HttpOnly; SameSite=Lax");
        }
    }

    private Reply logout(Request request) {
        store.sessions.remove(request.session);
        return Reply.ok(new JSONObject()).header("Set-Cookie",
                "velvebex_account=; Max-Age=0; Path=/api/local; Secure; HttpOnly; SameSite=Lax");
    }

    private Reply verify(Request request) {
        Token token = use(request.json().optString("token"), "verify");
        synchronized (store) {
            store.users.get(token.userId).emailVerified = true;
        }
        return Reply.ok(new JSONObject());
    }

    private Reply resend(Request request) {
        Store.User user = request.requireUser();
        if (user.emailVerified) return Reply.ok(Json.object("verificationSent", false));
        synchronized (this) {
            long now = store.now();
            Long last = resentAt.get(user.id);
            if (last != null && now - last < RESEND_MILLIS) {
                throw new Failure(429, "auth_rate_limited").retryAfter((RESEND_MILLIS - (now - last) + 999) / 1000);
            }
            resentAt.put(user.id, now);
        }
        sendVerification(user);
        return Reply.ok(Json.object("verificationSent", true));
    }

    private Reply forgot(Request request) {
        String email = request.json().optString("email").trim();
        checkEmail(email);
        Store.User user = store.userByEmail(email);
        // Unknown addresses get the same reply and no letter.
        if (user != null) mail(user.email, "Восстановление доступа", PORTAL + "?reset=" + token(user, "reset", RESET_MILLIS));
        return Reply.ok(new JSONObject());
    }

    private Reply reset(Request request) {
        JSONObject body = request.json();
        String password = body.optString("password");
        checkPassword(password);
        Token token = use(body.optString("token"), "reset");
        synchronized (store) {
            Store.User user = store.users.get(token.userId);
            user.password = hash(user.id, password);
            // A letter proves the address too, and every old session ends with the old password.
            user.emailVerified = true;
            store.sessions.values().removeIf(id -> id.equals(user.id));
        }
        return Reply.ok(new JSONObject());
    }

    static JSONObject user(Store.User user) {
        return Json.object("id", user.id, "name", user.name, "email", user.email,
                "emailVerified", user.emailVerified, "isAdmin", user.isAdmin);
    }

    private void sendVerification(Store.User user) {
        mail(user.email, "Подтвердите почту", PORTAL + "?verify=" + token(user, "verify", VERIFY_MILLIS));
    }

    private synchronized String token(Store.User user, String kind, long lifetime) {
        String value = ReplacementServer.hex(32);
        tokens.put(value, new Token(user.id, kind, store.now() + lifetime));
        return value;
    }

    /** A token works once, for its own purpose, until it expires. */
    private synchronized Token use(String value, String kind) {
        Token token = tokens.get(value);
        if (token == null || token.used || !token.kind.equals(kind) || token.expiresAt < store.now()) {
            throw new Failure(400, "invalid_or_expired_token");
        }
        token.used = true;
        return token;
    }

    private synchronized void mail(String to, String subject, String link) {
        outbox.add(new Mail(to, subject, link));
    }

    private static void checkEmail(String email) {
        if (email.length() > 254 || !EMAIL.matcher(email).matches()) throw new Failure(400, "invalid_email");
    }

    private static void checkPassword(String password) {
        if (password.length() < 8 || password.length() > 128) throw new Failure(400, "invalid_password");
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            for (byte item : digest) text.append(String.format("%02x", item));
            return text.toString();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
