// Part of the replacement server (see ReplacementServer): the state that several areas share,
// kept in memory. Areas keep the rest of their state in their own classes.
package org.velvebex.stub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Store {
    public static final class User {
        public final String id = ReplacementServer.uuid();
        public String name;
        public String email;
        String password;
        public boolean emailVerified;
        public boolean isAdmin;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    /** Added to the real clock, so a test can let time pass (token expiry, paid periods). */
    private volatile long offset;
    /** Session cookie value to user id. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();

    public long now() { return System.currentTimeMillis() + offset; }

    public void advance(java.time.Duration time) { offset += time.toMillis(); }

    synchronized User sessionUser(String cookie) {
        String id = cookie == null || cookie.isEmpty() ? null : sessions.get(cookie);
        return id == null ? null : users.get(id);
    }

    public synchronized User userByEmail(String email) {
        for (User user : users.values()) if (user.email.equalsIgnoreCase(email)) return user;
        return null;
    }
}
