// Part of the replacement server (see ReplacementServer): residents' personal door codes and the
// operator's commissioning of a door panel. The panel itself is a device and is not rebuilt: a
// door's panel answers every command at once unless a test has put its door in `offline`; then
// the codes wait (and a write goes uncertain) until it answers again.
package org.velvebex.stub;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.velvebex.stub.ReplacementServer.Failure;
import org.velvebex.stub.ReplacementServer.Json;
import org.velvebex.stub.ReplacementServer.Reply;
import org.velvebex.stub.ReplacementServer.Request;

public final class DoorCodes {
    /** A write the panel has not answered in this time is uncertain. */
    static final long UNCERTAIN_MILLIS = 60_000L;
    /** A commissioning code is temporary: unconfirmed after this, the panel drops it. */
    static final long COMMISSIONING_MILLIS = 15L * 60 * 1000;

    /** A personal code on one door's panel; the PIN stays here and is never sent back. */
    public static final class Code {
        public final String id = ReplacementServer.uuid();
        public String userId, membershipId, premiseId, doorId, requestId, pin, evidence = "";
        public int panelCode;
        public boolean commissioning;
        /** pending_add, active, commissioning, pending_revoke, add_uncertain, revoked or not_installed. */
        public String status = "pending_add";
        /** When the last command for this code went to the panel. */
        long since;
    }

    public final Map<String, Code> codes = new LinkedHashMap<>();
    /** Doors whose panel an operator has checked on site: residents may make codes there. */
    public final Set<String> commissioned = new HashSet<>();
    /** Doors whose panel does not answer (a test's call). */
    public final Set<String> offline = new HashSet<>();
    private final Store store;

    DoorCodes(ReplacementServer server) {
        store = server.store;
        server.route("GET", "/(resident|operator)/door-codes", this::list);
        server.route("POST", "/resident/door-codes", request -> create(request, false));
        server.route("POST", "/operator/door-codes/commissioning", request -> create(request, true));
        server.route("DELETE", "/resident/door-codes/([a-f0-9-]{36})", this::revoke);
        server.route("POST", "/operator/door-codes/([a-f0-9-]{36})/confirm", this::confirm);
    }

    private static Store.User operator(Request request) {
        Store.User user = request.resident();
        if (!user.isAdmin) throw new Failure(403, "operator_access_required");
        return user;
    }

    static boolean terminal(String status) {
        return status.equals("revoked") || status.equals("not_installed");
    }

    /** Moves a code on as its panel answers, or fails to, by now. */
    private void tick(Code code) {
        long now = store.now();
        Store.Membership member = store.memberships.get(code.membershipId);
        boolean entitled = member != null && "active".equals(member.status) && member.openDoor;
        // Lost access, or a field check never confirmed, takes the code off the panel.
        if (!terminal(code.status) && !code.status.equals("pending_revoke")
                && (!entitled || code.status.equals("commissioning") && now - code.since > COMMISSIONING_MILLIS)) {
            code.status = "pending_revoke";
            code.since = now;
        }
        if (!offline.contains(code.doorId)) {
            switch (code.status) {
                case "pending_add": code.status = code.commissioning ? "commissioning" : "active"; break;
                case "pending_revoke": code.status = "revoked"; break;
                // The read-back finds no such code: the write never reached the panel.
                case "add_uncertain": code.status = "not_installed"; break;
                default: break;
            }
        } else if (code.status.equals("pending_add") && now - code.since > UNCERTAIN_MILLIS) {
            code.status = "add_uncertain";
        }
    }

    /** Whether a code of this membership still waits for its panel to remove it (after access ended). */
    boolean panelPending(String membershipId) {
        boolean pending = false;
        for (Code code : codes.values()) {
            if (!code.membershipId.equals(membershipId)) continue;
            tick(code);
            pending |= code.status.equals("pending_revoke");
        }
        return pending;
    }

    private static JSONObject item(Code code) {
        return Json.object("id", code.id, "doorId", code.doorId, "premiseId", code.premiseId,
                "status", code.status, "physicalRevoked", terminal(code.status));
    }

    /** The doors of each of the user's places with what the user may do there, and the user's codes. */
    private Reply list(Request request) {
        boolean operator = request.group(1).equals("operator");
        Store.User user = operator ? operator(request) : request.resident();
        synchronized (store) {
            JSONArray doors = new JSONArray(), items = new JSONArray();
            for (Store.Membership member : store.memberships.values()) {
                if (!member.userId.equals(user.id) || !"active".equals(member.status)) continue;
                Store.Premise premise = store.premises.get(member.premiseId);
                for (Store.Door door : store.houses.get(premise.houseId).doors) {
                    boolean checked = commissioned.contains(door.id);
                    doors.put(Json.object("premiseId", premise.id, "doorId", door.id, "name", door.name,
                            "membershipId", member.id, "eligible", member.openDoor && checked,
                            "commissioningEligible", operator && member.openDoor && !checked,
                            "reason", !member.openDoor ? "access_denied" : checked ? "" : "not_commissioned"));
                }
            }
            for (Code code : codes.values()) {
                if (!code.userId.equals(user.id)) continue;
                tick(code);
                items.put(item(code));
            }
            return Reply.ok(Json.object("doors", doors, "items", items));
        }
    }

    /** A new code of the chosen place: a paid service. Commissioning also needs the panel's apartment number. */
    private Reply create(Request request, boolean commissioning) {
        Store.User user = commissioning ? operator(request) : request.resident();
        Store.Membership place = request.paidPlace();
        JSONObject body = request.json();
        String doorId = body.optString("doorId"), pin = body.optString("pin"), requestId = body.optString("requestId");
        int panelCode = body.optInt("panelCode");
        if (requestId.isEmpty() || commissioning && (panelCode < 1 || panelCode > 9999)) {
            throw new Failure(400, "door_code_invalid_request");
        }
        if (!pin.matches("[1-9][0-9]{4}")) throw new Failure(400, "door_code_invalid_pin");
        synchronized (store) {
            for (Code code : codes.values()) {
                // The same request again (a retry after a lost reply) gets the code it made.
                if (code.userId.equals(user.id) && code.requestId.equals(requestId)) {
                    if (!code.doorId.equals(doorId)) throw new Failure(409, "door_code_request_conflict");
                    tick(code);
                    return Reply.ok(Json.object("item", item(code)));
                }
            }
            // The form belongs to another place than the chosen one.
            if (!place.id.equals(body.optString("membershipId"))) throw new Failure(409, "door_code_request_conflict");
            Store.Door door = null;
            for (Store.Door each : store.houses.get(store.premises.get(place.premiseId).houseId).doors) {
                if (each.id.equals(doorId)) door = each;
            }
            if (door == null) throw new Failure(404, "door_code_not_found");
            if (!place.openDoor) throw new Failure(403, "access_denied");
            if (commissioned.contains(door.id) == commissioning) {
                throw new Failure(409, commissioning ? "door_code_request_conflict" : "door_code_verification_required");
            }
            for (Code code : codes.values()) {
                tick(code);
                if (terminal(code.status) || !code.doorId.equals(door.id)) continue;
                if (code.membershipId.equals(place.id)) throw new Failure(409, "door_code_already_exists");
                // The keypad tells codes apart only by their digits.
                if (code.pin.equals(pin)) throw new Failure(409, "door_code_unavailable");
            }
            Code code = new Code();
            code.userId = user.id;
            code.membershipId = place.id;
            code.premiseId = place.premiseId;
            code.doorId = door.id;
            code.requestId = requestId;
            code.pin = pin;
            code.panelCode = panelCode;
            code.commissioning = commissioning;
            code.since = store.now();
            codes.put(code.id, code);
            tick(code);
            return Reply.ok(Json.object("item", item(code)));
        }
    }

    /** Takes one's own code off the panel; free, and open to former members too. */
    private Reply revoke(Request request) {
        Store.User user = request.resident();
        synchronized (store) {
            Code code = codes.get(request.group(1));
            if (code == null || !code.userId.equals(user.id)) throw new Failure(404, "door_code_not_found");
            tick(code);
            if (!terminal(code.status)) {
                code.status = "pending_revoke";
                code.since = store.now();
                tick(code);
            }
            return Reply.ok(Json.object("item", item(code)));
        }
    }

    /** The operator saw the commissioning code open the right door: the code stays and the door is checked. */
    private Reply confirm(Request request) {
        operator(request);
        JSONObject body = request.json();
        String evidence = body.optString("evidence").trim();
        if (!body.optBoolean("keypadOpenedCorrectDoor") || !body.optBoolean("exclusiveManagementConfirmed")
                || evidence.length() < 8) {
            throw new Failure(400, "door_code_invalid_request");
        }
        synchronized (store) {
            Code code = codes.get(request.group(1));
            if (code == null) throw new Failure(404, "door_code_not_found");
            tick(code);
            if (!code.status.equals("commissioning")) throw new Failure(409, "door_code_request_conflict");
            code.status = "active";
            code.evidence = evidence;
            commissioned.add(code.doorId);
            return Reply.ok(Json.object("item", item(code)));
        }
    }
}
