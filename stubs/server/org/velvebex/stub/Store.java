// Part of the replacement server (see ReplacementServer): the state that several areas share,
// kept in memory. Areas keep the rest of their state in their own classes.
package org.velvebex.stub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Store {
    public static final class User {
        public final String id = ReplacementServer.uuid();
        public String name;
        public String email;
        String password;
        public boolean emailVerified;
        /** An operator of the registry; the launcher or a test makes one. */
        public boolean isAdmin;
        /** The chosen place, and the last chosen one per space ("home", "work"). */
        public String activePremiseId;
        public final Map<String, String> lastPremises = new LinkedHashMap<>();
    }

    /** A house (or a workplace's building) of the registry, with its cameras and doors. */
    public static final class House {
        public final String id = ReplacementServer.uuid();
        public String city, street, number, name = "";
        /** "apartment" or "private". */
        public String homeType = "apartment";
        /** "home" or "work". */
        public String space = "home";
        /** "connected" or "planned". */
        public String status = "connected";
        public final List<Camera> cameras = new ArrayList<>();
        public final List<Door> doors = new ArrayList<>();

        public String address() { return city + ", " + street + ", " + number; }

        public Camera camera(String name, String kind) {
            Camera camera = new Camera();
            camera.houseId = id;
            camera.name = name;
            camera.kind = kind;
            cameras.add(camera);
            return camera;
        }

        public Door door(String name, Camera camera) {
            Door door = new Door();
            door.houseId = id;
            door.name = name;
            door.cameraId = camera == null ? "" : camera.id;
            doors.add(door);
            return door;
        }
    }

    public static final class Camera {
        /** 16 hex digits, as the app's media routes require. */
        public final String id = ReplacementServer.hex(8);
        public String houseId, name, displayName = "";
        /** "intercom" or "surveillance". */
        public String kind;
        public int version = 1;

        public String title() { return displayName.isEmpty() ? name : displayName; }
    }

    public static final class Door {
        public final String id = ReplacementServer.uuid();
        public String houseId, name, cameraId;
    }

    /** An apartment, a private house or an office: what a membership gives access to. */
    public static final class Premise {
        public final String id = ReplacementServer.uuid();
        public String houseId, entrance = "", number = "";
        /** The last paid day; null until a payment arrives. Unpaid, the service is paused. */
        public LocalDate paidUntil;
    }

    public static final class Membership {
        public final String id = ReplacementServer.uuid();
        public String premiseId, userId;
        /** "active" while it gives access; "revoked" once withdrawn. */
        public String status = "active";
        /** "resident" (approved by the operator), "tenant", "invited" or "other". */
        public String role = "resident";
        public boolean admin;
        public boolean live = true, archive = true, export = true, openDoor = true;
        public int version = 1;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, House> houses = new LinkedHashMap<>();
    public final Map<String, Premise> premises = new LinkedHashMap<>();
    public final Map<String, Membership> memberships = new LinkedHashMap<>();
    /** Added to the real clock, so a test can let time pass (token expiry, paid periods). */
    private volatile long offset;
    /** Session cookie value to user id. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();

    public long now() { return System.currentTimeMillis() + offset; }

    public void advance(java.time.Duration time) { offset += time.toMillis(); }

    public LocalDate today() { return Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault()).toLocalDate(); }

    synchronized User sessionUser(String cookie) {
        String id = cookie == null || cookie.isEmpty() ? null : sessions.get(cookie);
        return id == null ? null : users.get(id);
    }

    public synchronized User userByEmail(String email) {
        for (User user : users.values()) if (user.email.equalsIgnoreCase(email)) return user;
        return null;
    }

    /** The premise in this house with this entrance and number, made when there is none yet. */
    public synchronized Premise premise(House house, String entrance, String number) {
        for (Premise premise : premises.values()) {
            if (premise.houseId.equals(house.id) && premise.entrance.equals(entrance) && premise.number.equals(number)) return premise;
        }
        Premise premise = new Premise();
        premise.houseId = house.id;
        premise.entrance = entrance;
        premise.number = number;
        premises.put(premise.id, premise);
        return premise;
    }

    /** The user's active membership of this premise, or null. */
    public synchronized Membership membership(User user, String premiseId) {
        for (Membership membership : memberships.values()) {
            if (membership.userId.equals(user.id) && membership.premiseId.equals(premiseId)
                    && "active".equals(membership.status)) return membership;
        }
        return null;
    }

    /** The user's active membership of the chosen place, or null (no place yet). */
    public synchronized Membership activeMembership(User user) {
        return user.activePremiseId == null ? null : membership(user, user.activePremiseId);
    }

    /** The house of the chosen place, or null. */
    public synchronized House activeHouse(User user) {
        Membership membership = activeMembership(user);
        return membership == null ? null : houses.get(premises.get(membership.premiseId).houseId);
    }

    /**
     * Whether the service of the user's chosen place is paused for non-payment. Only a test's own
     * call (setting Premise.paidUntil) pays; nothing in the server does.
     */
    public synchronized boolean paused(User user) {
        Membership membership = activeMembership(user);
        if (membership == null) return false;
        LocalDate paidUntil = premises.get(membership.premiseId).paidUntil;
        return paidUntil == null || paidUntil.isBefore(today());
    }
}
