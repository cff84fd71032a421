// Part of the replacement server (see ReplacementServer): the registry of houses, residents'
// places and address requests, the choice of the active place, address suggestions from the
// server's own address data, and the operator's «Дома и заявки».
package org.velvebex.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.velvebex.stub.ReplacementServer.Failure;
import org.velvebex.stub.ReplacementServer.Json;
import org.velvebex.stub.ReplacementServer.Reply;
import org.velvebex.stub.ReplacementServer.Request;

public final class Places {
    /** Addresses the server knows besides its registry: city, street, house. */
    private static final String[][] ADDRESSES = {
        {"Москва", "Лесная улица", "5"}, {"Москва", "Лесная улица", "7"}, {"Москва", "Садовая улица", "12"},
        {"Москва", "Тверская улица", "8"}, {"Казань", "улица Баумана", "20"}, {"Казань", "Садовая улица", "3"},
        {"Тула", "Садовая улица", "15"}, {"Тула", "Советская улица", "44"},
    };
    private static final int PENDING_LIMIT = 5;

    /** An address request of a resident, decided by an operator. */
    public static final class HousingRequest {
        public final String id = ReplacementServer.uuid();
        public String userId, houseId, space, homeType, name = "", city, street, number;
        public String entrance = "", apartment = "", note = "";
        /** "pending", "approved" or "rejected". */
        public String status = "pending";
        public String reason = "";
    }

    public final Map<String, HousingRequest> requests = new LinkedHashMap<>();
    private final Store store;

    Places(ReplacementServer server) {
        store = server.store;
        server.part("housing", this::housing);
        server.route("POST", "/resident/housing/select", this::select);
        server.route("POST", "/resident/housing/requests", this::request);
        server.route("PATCH", "/resident/housing/requests/([a-f0-9-]{36})", this::request);
        server.route("GET", "/resident/address/suggest", this::suggest);
        server.route("GET", "/operator/housing", this::operatorHousing);
        server.route("POST", "/operator/housing/houses", this::houseForm);
        server.route("PATCH", "/operator/housing/houses/([a-f0-9-]{36})", this::houseForm);
        server.route("PATCH", "/operator/housing/houses/([a-f0-9-]{36})/cameras/([a-f0-9]{16})/name", this::cameraName);
        server.route("POST", "/operator/housing/requests/([a-f0-9-]{36})/decision", this::decision);
    }

    /** A connected house of the registry, in the home space. */
    public Store.House house(String city, String street, String number) {
        synchronized (store) {
            Store.House house = new Store.House();
            house.city = city;
            house.street = street;
            house.number = number;
            store.houses.put(house.id, house);
            return house;
        }
    }

    /** Gives the user an active membership of this premise and makes it the chosen place. */
    public Store.Membership join(Store.User user, Store.House house, String entrance, String number) {
        synchronized (store) {
            Store.Premise premise = store.premise(house, entrance, number);
            Store.Membership membership = new Store.Membership();
            membership.premiseId = premise.id;
            membership.userId = user.id;
            store.memberships.put(membership.id, membership);
            choose(user, premise.id);
            return membership;
        }
    }

    /** The membership as the screens read it: premise_id, and number meaning the apartment. */
    static JSONObject membership(Store store, Store.Membership membership) {
        Store.Premise premise = store.premises.get(membership.premiseId);
        Store.House house = store.houses.get(premise.houseId);
        return Json.object("premise_id", premise.id, "membershipId", membership.id, "houseId", house.id,
                "space", house.space, "status", membership.status, "homeType", house.homeType,
                "building", house.address(), "houseName", house.name, "entrance", premise.entrance,
                "number", premise.number);
    }

    static JSONObject house(Store.House house) {
        return Json.object("id", house.id, "space", house.space, "city", house.city, "street", house.street,
                "number", house.number, "name", house.name, "homeType", house.homeType, "status", house.status);
    }

    private void housing(Request request, JSONObject reply) {
        Store.User user = request.user;
        synchronized (store) {
            JSONArray memberships = new JSONArray(), houses = new JSONArray(), own = new JSONArray();
            for (Store.Membership membership : store.memberships.values()) {
                if (membership.userId.equals(user.id) && "active".equals(membership.status)) {
                    memberships.put(membership(store, membership));
                }
            }
            for (Store.House house : store.houses.values()) houses.put(house(house));
            for (HousingRequest item : requests.values()) if (item.userId.equals(user.id)) own.put(request(item));
            // A chosen place that is no longer active is no choice at all.
            Json.put(reply, "memberships", memberships);
            Json.put(reply, "requests", own);
            Json.put(reply, "houses", houses);
            Json.put(reply, "activePremiseId", store.activeMembership(user) == null ? null : user.activePremiseId);
            Json.put(reply, "lastPremises", new JSONObject(user.lastPremises));
        }
    }

    private Reply select(Request request) {
        Store.User user = request.resident();
        String premiseId = request.json().optString("premiseId");
        synchronized (store) {
            if (store.membership(user, premiseId) == null) throw new Failure(403, "resident_membership_required");
            choose(user, premiseId);
        }
        return Reply.ok(Json.object("activePremiseId", premiseId));
    }

    void choose(Store.User user, String premiseId) {
        user.activePremiseId = premiseId;
        user.lastPremises.put(store.houses.get(store.premises.get(premiseId).houseId).space, premiseId);
    }

    /** POST makes a request; PATCH edits one's own pending request. */
    private Reply request(Request request) {
        Store.User user = request.resident();
        JSONObject body = request.json();
        synchronized (store) {
            HousingRequest item;
            if (request.method.equals("PATCH")) {
                item = requests.get(request.group(1));
                if (item == null || !item.userId.equals(user.id)) throw new Failure(404, "not_found");
                if (!"pending".equals(item.status)) throw new Failure(409, "request_not_editable");
            } else {
                item = new HousingRequest();
                item.userId = user.id;
            }
            String space = body.optString("space"), homeType = body.optString("homeType");
            if (!space.equals("home") && !space.equals("work")) throw new Failure(400, "invalid_fields");
            if (!homeType.equals("apartment") && !homeType.equals("private")) throw new Failure(400, "invalid_home_type");
            String city = text(body, "city"), street = text(body, "street"), number = text(body, "number");
            String entrance = text(body, "entrance"), apartment = text(body, "apartment"), name = text(body, "name");
            if (city.isEmpty() || street.isEmpty() || number.isEmpty()) throw new Failure(400, "invalid_fields");
            if (homeType.equals("apartment") && (entrance.isEmpty() || apartment.isEmpty())) throw new Failure(400, "invalid_fields");
            if (space.equals("work") && (name.length() < 2 || name.length() > 120)) throw new Failure(400, "invalid_fields");
            Store.House house = body.isNull("houseId") ? null : store.houses.get(body.optString("houseId"));
            if (!body.isNull("houseId") && house == null) throw new Failure(404, "house_not_found");
            if (house != null && !house.homeType.equals(homeType)) throw new Failure(400, "home_type_mismatch");
            // A place the user already has needs no request.
            for (Store.Membership membership : store.memberships.values()) {
                if (!membership.userId.equals(user.id) || !"active".equals(membership.status)) continue;
                Store.Premise premise = store.premises.get(membership.premiseId);
                Store.House owned = store.houses.get(premise.houseId);
                if (owned.space.equals(space) && same(owned.city, city) && same(owned.street, street) && same(owned.number, number)
                        && (homeType.equals("private") || same(premise.entrance, entrance) && same(premise.number, apartment))) {
                    throw new Failure(409, "already_member");
                }
            }
            int pending = 0;
            for (HousingRequest other : requests.values()) {
                if (other == item || !other.userId.equals(user.id) || !"pending".equals(other.status)) continue;
                pending++;
                if (same(other.city, city) && same(other.street, street) && same(other.number, number)
                        && same(other.entrance, entrance) && same(other.apartment, apartment)) {
                    throw new Failure(409, "duplicate_request");
                }
            }
            if (pending >= PENDING_LIMIT) throw new Failure(409, "request_limit");
            item.houseId = house == null ? null : house.id;
            item.space = space;
            item.homeType = homeType;
            item.name = space.equals("work") ? name : "";
            item.city = city;
            item.street = street;
            item.number = number;
            item.entrance = homeType.equals("private") ? "" : entrance;
            item.apartment = homeType.equals("private") ? "" : apartment;
            item.note = text(body, "note");
            requests.put(item.id, item);
            return Reply.ok(Json.object("request", request(item)));
        }
    }

    /** As the screens read it: number is the house number here. */
    private static JSONObject request(HousingRequest item) {
        return Json.object("id", item.id, "houseId", item.houseId, "space", item.space, "status", item.status,
                "homeType", item.homeType, "name", item.name, "city", item.city, "street", item.street,
                "number", item.number, "entrance", item.entrance, "apartment", item.apartment,
                "note", item.note, "reason", item.reason);
    }

    /** Every word of the query must be in the address; registry houses of the space come first. */
    private Reply suggest(Request request) {
        request.resident();
        String space = request.query("space").equals("work") ? "work" : "home";
        List<String[]> found = new ArrayList<>();
        synchronized (store) {
            for (Store.House house : store.houses.values()) {
                if (house.space.equals(space)) found.add(new String[] {house.city, house.street, house.number});
            }
        }
        for (String[] address : ADDRESSES) {
            boolean known = false;
            for (String[] item : found) known |= same(item[0], address[0]) && same(item[1], address[1]) && same(item[2], address[2]);
            if (!known) found.add(address);
        }
        String[] words = request.query("q").toLowerCase(Locale.ROOT).replace(",", " ").trim().split("\\s+");
        JSONArray suggestions = new JSONArray();
        for (String[] address : found) {
            String text = (address[0] + " " + address[1] + " " + address[2]).toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String word : words) matches &= text.contains(word);
            if (!matches || suggestions.length() == 5) continue;
            suggestions.put(Json.object("title", address[1] + ", " + address[2], "subtitle", address[0],
                    "value", address[0] + ", " + address[1] + ", " + address[2],
                    "city", address[0], "street", address[1], "house", address[2]));
        }
        return Reply.ok(Json.object("available", true, "suggestions", suggestions));
    }

    private Store.User operator(Request request) {
        Store.User user = request.requireUser();
        if (!user.isAdmin) throw new Failure(403, "operator_access_required");
        return user;
    }

    private Reply operatorHousing(Request request) {
        operator(request);
        synchronized (store) {
            JSONArray houses = new JSONArray(), pending = new JSONArray();
            for (Store.House house : store.houses.values()) {
                JSONArray cameras = new JSONArray();
                for (Store.Camera camera : house.cameras) {
                    cameras.put(Json.object("id", camera.id, "name", camera.name, "displayName", camera.displayName, "version", camera.version));
                }
                houses.put(Json.put(house(house), "cameraSettings", cameras));
            }
            for (HousingRequest item : requests.values()) {
                Store.User resident = store.users.get(item.userId);
                pending.put(Json.put(request(item), "user", Json.object("name", resident.name,
                        "email", resident.email, "emailVerified", resident.emailVerified)));
            }
            return Reply.ok(Json.object("houses", houses, "requests", pending));
        }
    }

    /** POST adds a house to the registry; PATCH changes its name and status. */
    private Reply houseForm(Request request) {
        operator(request);
        JSONObject body = request.json();
        String status = body.optString("status");
        if (!status.equals("connected") && !status.equals("planned")) throw new Failure(400, "invalid_fields");
        synchronized (store) {
            Store.House house;
            if (request.method.equals("PATCH")) {
                house = store.houses.get(request.group(1));
                if (house == null) throw new Failure(404, "house_not_found");
            } else {
                String homeType = body.optString("homeType");
                if (!homeType.equals("apartment") && !homeType.equals("private")) throw new Failure(400, "invalid_home_type");
                house = house(text(body, "city"), text(body, "street"), text(body, "number"));
                if (house.city.isEmpty() || house.street.isEmpty() || house.number.isEmpty()) {
                    store.houses.remove(house.id);
                    throw new Failure(400, "invalid_fields");
                }
                house.homeType = homeType;
            }
            house.name = text(body, "name");
            house.status = status;
            return Reply.ok(Json.object("house", house(house)));
        }
    }

    private Reply cameraName(Request request) {
        operator(request);
        JSONObject body = request.json();
        String displayName = text(body, "displayName");
        if (displayName.isEmpty() || displayName.length() > 80) throw new Failure(400, "invalid_fields");
        synchronized (store) {
            Store.House house = store.houses.get(request.group(1));
            Store.Camera camera = null;
            if (house != null) for (Store.Camera item : house.cameras) if (item.id.equals(request.group(2))) camera = item;
            if (camera == null) throw new Failure(404, "not_found");
            if (body.optInt("version", -1) != camera.version) throw new Failure(409, "version_conflict");
            camera.displayName = displayName;
            camera.version++;
            return Reply.ok(Json.object("id", camera.id, "displayName", camera.displayName, "version", camera.version));
        }
    }

    private Reply decision(Request request) {
        operator(request);
        JSONObject body = request.json();
        String reason = text(body, "reason");
        if (reason.length() < 8) throw new Failure(400, "invalid_fields");
        synchronized (store) {
            HousingRequest item = requests.get(request.group(1));
            if (item == null) throw new Failure(404, "not_found");
            if (!"pending".equals(item.status)) throw new Failure(409, "invalid_transition");
            String status = body.optString("status");
            if (status.equals("rejected")) {
                item.status = "rejected";
                item.reason = reason;
                return Reply.ok(Json.object("request", request(item)));
            }
            if (!status.equals("approved") || !body.optBoolean("trustedEvidence")) throw new Failure(400, "invalid_fields");
            Store.House house = store.houses.get(body.optString("houseId"));
            if (house == null) throw new Failure(404, "house_not_found");
            if (!"connected".equals(house.status)) throw new Failure(409, "house_not_connected");
            Store.User resident = store.users.get(item.userId);
            if (!resident.emailVerified) throw new Failure(409, "resident_email_unverified");
            boolean privateHome = house.homeType.equals("private");
            Store.Premise premise = store.premise(house, privateHome ? "" : text(body, "entrance"), privateHome ? "" : text(body, "apartment"));
            if (store.membership(resident, premise.id) != null) throw new Failure(409, "already_member");
            JSONObject rights = body.optJSONObject("rights");
            Store.Membership membership = new Store.Membership();
            membership.premiseId = premise.id;
            membership.userId = resident.id;
            membership.live = rights != null && rights.optBoolean("live");
            membership.archive = rights != null && rights.optBoolean("archive");
            membership.export = rights != null && rights.optBoolean("export");
            membership.openDoor = rights != null && rights.optBoolean("openDoor");
            store.memberships.put(membership.id, membership);
            item.status = "approved";
            item.reason = reason;
            item.houseId = house.id;
            // A resident's first place becomes the chosen one.
            if (store.activeMembership(resident) == null) choose(resident, premise.id);
            return Reply.ok(Json.object("request", request(item), "membership", membership(store, membership)));
        }
    }

    private static String text(JSONObject body, String key) {
        return body.isNull(key) ? "" : body.optString(key).trim();
    }

    private static boolean same(String left, String right) {
        return left != null && right != null && left.trim().equalsIgnoreCase(right.trim());
    }
}
