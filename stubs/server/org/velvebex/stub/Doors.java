// Part of the replacement server (see ReplacementServer): the doors of the chosen place's house
// with the member's right to open them, one-time door commands (a short expiry, a used one
// refused, the authorization an HMAC bound to the command, its door and user), the intercom's
// readiness, and the history of the calls that the intercom has had.
package org.velvebex.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;
import org.velvebex.stub.ReplacementServer.Failure;
import org.velvebex.stub.ReplacementServer.Json;
import org.velvebex.stub.ReplacementServer.Reply;
import org.velvebex.stub.ReplacementServer.Request;

public final class Doors {
    /** How long a door command may wait for its open request. */
    public static final long COMMAND_LIFETIME = 60_000;

    private static final class Command {
        String doorId, userId, issuedAt, authorization;
        long issuedAtMs;
        boolean used;
    }

    /** The doors opened, in order: door id, and the intercom call that opened it or "". */
    public final List<String[]> openings = new CopyOnWriteArrayList<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final byte[] key = ReplacementServer.hex(32).getBytes(StandardCharsets.US_ASCII);
    private final ReplacementServer server;
    private final Store store;

    Doors(ReplacementServer server) {
        this.server = server;
        store = server.store;
        server.part("access", this::access);
        server.route("POST", "/resident/doors/([a-f0-9-]{36})/command", this::command);
        server.route("POST", "/resident/doors/([a-f0-9-]{36})/open", this::open);
        server.route("GET", "/resident/intercom", this::readiness);
        server.route("GET", "/resident/intercom/history", this::history);
    }

    /** The doors of the chosen place's house; a user with no place keeps the empty list. */
    private void access(Request request, JSONObject reply) {
        synchronized (store) {
            if (store.activeMembership(request.user) == null) return;
        }
        Store.Membership place = request.paidPlace();
        JSONArray doors = new JSONArray();
        synchronized (store) {
            for (Store.Door door : house(place).doors) {
                doors.put(Json.object("id", door.id, "name", door.name, "canOpen", place.openDoor, "cameraId", door.cameraId));
            }
        }
        Json.put(reply, "doors", doors);
    }

    private Reply command(Request request) {
        Store.Membership place = request.paidPlace();
        Store.Door door = door(place, request.group(1));
        Command command = new Command();
        command.doorId = door.id;
        command.userId = request.user.id;
        command.issuedAtMs = store.now();
        command.issuedAt = Instant.ofEpochMilli(command.issuedAtMs).toString();
        String id = ReplacementServer.uuid();
        command.authorization = authorization(id, command);
        commands.put(id, command);
        return Reply.ok(Json.object("commandId", id, "issuedAt", command.issuedAt, "authorization", command.authorization));
    }

    private Reply open(Request request) {
        Store.Membership place = request.paidPlace();
        Store.Door door = door(place, request.group(1));
        JSONObject body = request.json();
        String id = body.optString("commandId");
        Command command = commands.get(id);
        if (command == null || !command.doorId.equals(door.id) || !command.userId.equals(request.user.id)
                || !command.issuedAt.equals(body.optString("issuedAt"))
                || !MessageDigest.isEqual(authorization(id, command).getBytes(StandardCharsets.US_ASCII),
                        body.optString("authorization").getBytes(StandardCharsets.US_ASCII))) {
            throw new Failure(409, "command_authorization_invalid");
        }
        synchronized (command) {
            // One command opens once, and only while it is fresh.
            if (command.used || store.now() - command.issuedAtMs > COMMAND_LIFETIME) throw new Failure(409, "command_expired");
            command.used = true;
        }
        String callId = body.optString("intercomCallId");
        // Opening from a ringing call of this door ends that call at the panel.
        boolean ended = !callId.isEmpty() && server.intercom.openedFromCall(callId, door.id);
        openings.add(new String[] {door.id, ended ? callId : ""});
        return Reply.ok(Json.object("status", "acknowledged", "replay", false, "doorId", door.id,
                "intercomEnd", Json.object("ended", ended)));
    }

    /** Whether calls can reach this house now: its intercom's settings, routes and panel. */
    private Reply readiness(Request request) {
        Store.Membership place = request.paidPlace();
        Store.House house;
        synchronized (store) {
            house = house(place);
        }
        Intercom.Config config = server.intercom.config(house.id);
        JSONArray routes = server.intercom.routes(house);
        JSONObject first = routes.optJSONObject(0);
        return Reply.ok(Json.object("enabled", config.enabled, "available", config.available,
                "panelReady", config.panelReady, "routes", routes,
                "cameraId", first == null || first.optString("cameraId").isEmpty() ? null : first.optString("cameraId")));
    }

    /** The calls to the chosen place, newest first. */
    private Reply history(Request request) {
        Store.Membership place = request.paidPlace();
        JSONArray calls = new JSONArray();
        List<Intercom.Call> all = server.intercom.calls;
        for (int index = all.size() - 1; index >= 0; index--) {
            Intercom.Call call = all.get(index);
            if (!call.premiseId.equals(place.premiseId)) continue;
            calls.put(Json.object("id", call.id, "name", call.name, "createdAt", call.createdAt, "state", call.historyState(),
                    "cameraId", call.cameraId, "archive", Json.object("allowed", place.archive && !call.cameraId.isEmpty(),
                            "from", Instant.ofEpochMilli(call.createdAt).toString())));
        }
        return Reply.ok(Json.object("calls", calls));
    }

    private Store.House house(Store.Membership place) {
        return store.houses.get(store.premises.get(place.premiseId).houseId);
    }

    /** A door of the chosen place's house that the member may open. */
    private Store.Door door(Store.Membership place, String id) {
        synchronized (store) {
            for (Store.Door door : house(place).doors) {
                if (!door.id.equals(id)) continue;
                if (!place.openDoor) throw new Failure(403, "access_denied");
                return door;
            }
        }
        throw new Failure(404, "door_not_found");
    }

    private String authorization(String commandId, Command command) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            String signed = commandId + "\n" + command.doorId + "\n" + command.userId + "\n" + command.issuedAt;
            StringBuilder hex = new StringBuilder();
            for (byte item : mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", item));
            return hex.toString();
        } catch (Exception broken) {
            throw new IllegalStateException(broken);
        }
    }
}
