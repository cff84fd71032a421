// Part of the replacement server (see ReplacementServer): the resident's profile, family contacts
// and documents (their bytes kept in memory), the concierge number of each house, and each
// resident's choice of home art per house.
package org.velvebex.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.velvebex.stub.ReplacementServer.Failure;
import org.velvebex.stub.ReplacementServer.Json;
import org.velvebex.stub.ReplacementServer.Reply;
import org.velvebex.stub.ReplacementServer.Request;

public final class Profiles {
    /** The arts the server offers; a house is offered those of its own type. */
    private static final String[] ARTS = {
        "apartment-courtyard", "apartment-city", "apartment-sunrise", "apartment-modern", "apartment-warm",
        "apartment-riverside", "private-garden", "private-modern", "private-cozy", "private-steppe",
        "private-evening", "private-cottage",
    };
    private static final int FAMILY_LIMIT = 5, DOCUMENT_LIMIT = 3, DOCUMENT_BYTES = 5 * 1024 * 1024;

    public static final class Profile {
        /** Null until saved: the account's name stands for it. */
        public String name;
        public String phone = "", address = "", apartment = "";
        public boolean consent;
        public int version;
        public final List<Relative> family = new ArrayList<>();
        public final List<Document> documents = new ArrayList<>();
    }

    public static final class Relative {
        public final String id = ReplacementServer.uuid();
        public String name, phone, relationship;
    }

    public static final class Document {
        public final String id = ReplacementServer.uuid();
        public String title, contentType;
        public byte[] bytes;
        public long createdAt;
    }

    /** A resident's home art in one house; the version goes up with each change. */
    public static final class Customization {
        public String homeArtId;
        public int version;
    }

    public final Map<String, Profile> profiles = new LinkedHashMap<>();
    /** House id to the concierge's number (E.164). */
    public final Map<String, String> concierge = new LinkedHashMap<>();
    private final Map<String, Customization> customizations = new LinkedHashMap<>();
    private final Store store;

    Profiles(ReplacementServer server) {
        store = server.store;
        server.part("account", this::account);
        server.part("customization", this::customization);
        server.route("PATCH", "/resident/account", this::saveProfile);
        server.route("POST", "/resident/family", this::addRelative);
        server.route("DELETE", "/resident/family/([a-f0-9-]{36})", this::removeRelative);
        server.route("POST", "/resident/documents", this::upload);
        server.route("GET", "/resident/documents/([a-f0-9-]{36})", this::document);
        server.route("DELETE", "/resident/documents/([a-f0-9-]{36})", this::removeDocument);
        server.route("GET", "/resident/concierge", this::concierge);
        server.route("PUT", "/operator/concierge", this::saveConcierge);
        server.route("PATCH", "/resident/customization", this::choose);
    }

    public Profile profile(Store.User user) {
        synchronized (store) {
            return profiles.computeIfAbsent(user.id, key -> new Profile());
        }
    }

    /** The user's choice in this house, made empty when there is none yet. */
    public Customization customization(Store.User user, Store.House house) {
        synchronized (store) {
            return customizations.computeIfAbsent(user.id + "/" + house.id, key -> new Customization());
        }
    }

    /**
     * Keeps a document of the resident: a PDF, JPEG or PNG by its first bytes, which must agree
     * with the type sent; at most three of them, 5 MiB each.
     */
    public Document add(Store.User user, String name, String contentType, byte[] bytes) {
        String title = name.replaceAll("[\\\\/\\p{Cntrl}]", "").trim();
        if (title.isEmpty() || title.length() > 120) throw new Failure(400, "invalid_fields");
        if (bytes.length > DOCUMENT_BYTES) throw new Failure(413, "document_too_large");
        String type = sniff(bytes);
        String sent = contentType.split(";", 2)[0].trim().toLowerCase(java.util.Locale.ROOT);
        if (type == null || !sent.equals(type) && !sent.equals("application/octet-stream")) throw new Failure(415, "document_type");
        synchronized (store) {
            Profile profile = profile(user);
            if (profile.documents.size() >= DOCUMENT_LIMIT) throw new Failure(409, "document_limit");
            Document document = new Document();
            document.title = title;
            document.contentType = type;
            document.bytes = bytes;
            document.createdAt = store.now();
            profile.documents.add(document);
            return document;
        }
    }

    private static String sniff(byte[] bytes) {
        if (bytes.length >= 5 && new String(bytes, 0, 5, java.nio.charset.StandardCharsets.ISO_8859_1).equals("%PDF-")) return "application/pdf";
        if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 && (bytes[2] & 0xff) == 0xff) return "image/jpeg";
        if (bytes.length >= 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') return "image/png";
        return null;
    }

    private void account(Request request, JSONObject reply) {
        Store.User user = request.user;
        synchronized (store) {
            Profile profile = profile(user);
            JSONArray family = new JSONArray(), documents = new JSONArray();
            for (Relative relative : profile.family) {
                family.put(Json.object("id", relative.id, "name", relative.name, "phone", relative.phone,
                        "relationship", relative.relationship));
            }
            for (Document document : profile.documents) documents.put(document(document));
            Json.put(reply, "profile", profile(user, profile));
            Json.put(reply, "family", family);
            Json.put(reply, "documents", documents);
        }
    }

    private static JSONObject profile(Store.User user, Profile profile) {
        return Json.object("name", profile.name == null ? user.name : profile.name, "phone", profile.phone,
                "address", profile.address, "apartment", profile.apartment, "consent", profile.consent,
                "version", profile.version);
    }

    private static JSONObject document(Document document) {
        return Json.object("id", document.id, "title", document.title, "bytes", document.bytes.length,
                "contentType", document.contentType, "createdAt", java.time.Instant.ofEpochMilli(document.createdAt).toString());
    }

    /** Saves the whole profile; the version sent must be the one the resident saw. */
    private Reply saveProfile(Request request) {
        Store.User user = request.resident();
        JSONObject body = request.json();
        if (!body.optBoolean("consent")) throw new Failure(400, "profile_consent_required");
        String name = text(body, "name"), phone = text(body, "phone");
        String address = text(body, "address"), apartment = text(body, "apartment");
        if (name.length() < 2 || name.length() > 100) throw new Failure(400, "invalid_name");
        if (!phone.isEmpty() && !phone(phone)) throw new Failure(400, "invalid_phone");
        if (address.length() > 200 || apartment.length() > 20) throw new Failure(400, "invalid_fields");
        synchronized (store) {
            Profile profile = profile(user);
            if (body.optInt("version", -1) != profile.version) throw new Failure(409, "version_conflict");
            profile.name = name;
            profile.phone = phone;
            profile.address = address;
            profile.apartment = apartment;
            profile.consent = true;
            profile.version++;
            return Reply.ok(Json.object("profile", profile(user, profile)));
        }
    }

    private Reply addRelative(Request request) {
        Store.User user = request.resident();
        JSONObject body = request.json();
        String name = text(body, "name"), phone = text(body, "phone"), relationship = text(body, "relationship");
        if (name.length() < 2 || name.length() > 100) throw new Failure(400, "invalid_name");
        if (!phone(phone)) throw new Failure(400, "invalid_phone");
        if (relationship.length() > 60) throw new Failure(400, "invalid_fields");
        synchronized (store) {
            Profile profile = profile(user);
            for (Relative other : profile.family) {
                if (digits(other.phone).equals(digits(phone))) throw new Failure(409, "family_phone_duplicate");
            }
            if (profile.family.size() >= FAMILY_LIMIT) throw new Failure(409, "family_limit");
            Relative relative = new Relative();
            relative.name = name;
            relative.phone = phone;
            relative.relationship = relationship;
            profile.family.add(relative);
            return Reply.ok(Json.object("id", relative.id, "name", name, "phone", phone, "relationship", relationship));
        }
    }

    private Reply removeRelative(Request request) {
        Store.User user = request.resident();
        synchronized (store) {
            if (!profile(user).family.removeIf(relative -> relative.id.equals(request.group(1)))) throw new Failure(404, "not_found");
        }
        return Reply.ok(Json.object("id", request.group(1)));
    }

    private Reply upload(Request request) {
        Store.User user = request.resident();
        return Reply.ok(Json.object("document", document(add(user, request.query("name"), request.header("Content-Type"), request.body))));
    }

    private Document owned(Request request) {
        Store.User user = request.resident();
        synchronized (store) {
            for (Document document : profile(user).documents) if (document.id.equals(request.group(1))) return document;
        }
        throw new Failure(404, "not_found");
    }

    private Reply document(Request request) {
        Document document = owned(request);
        return new Reply(200, document.contentType, document.bytes);
    }

    private Reply removeDocument(Request request) {
        Document document = owned(request);
        synchronized (store) {
            profile(request.user).documents.remove(document);
        }
        return Reply.ok(Json.object("id", document.id));
    }

    /** The concierge of the chosen place's house; operators may set it. */
    private Reply concierge(Request request) {
        Store.User user = request.resident();
        synchronized (store) {
            Store.House house = store.activeHouse(user);
            if (house == null) throw new Failure(403, "resident_membership_required");
            return Reply.ok(concierge(house, user));
        }
    }

    private JSONObject concierge(Store.House house, Store.User user) {
        String phone = concierge.getOrDefault(house.id, "");
        return Json.object("houseId", house.id, "phone", phone, "configured", !phone.isEmpty(), "canManage", user.isAdmin);
    }

    /** An empty phone clears the number. */
    private Reply saveConcierge(Request request) {
        Store.User user = request.requireUser();
        if (!user.isAdmin) throw new Failure(403, "operator_access_required");
        JSONObject body = request.json();
        String phone = text(body, "phone");
        if (!phone.isEmpty() && !phone.matches("\\+[1-9][0-9]{6,14}")) throw new Failure(400, "invalid_phone");
        synchronized (store) {
            Store.House house = store.houses.get(body.optString("houseId"));
            if (house == null) throw new Failure(404, "house_not_found");
            if (phone.isEmpty()) concierge.remove(house.id);
            else concierge.put(house.id, phone);
            return Reply.ok(concierge(house, user));
        }
    }

    private void customization(Request request, JSONObject reply) {
        synchronized (store) {
            Store.House house = store.activeHouse(request.user);
            if (house != null) customization(request.user, house, reply);
        }
    }

    private JSONObject customization(Store.User user, Store.House house, JSONObject reply) {
        Customization choice = customization(user, house);
        Json.put(reply, "houseId", house.id);
        Json.put(reply, "homeArtId", choice.homeArtId);
        Json.put(reply, "version", choice.version);
        JSONArray arts = new JSONArray();
        for (String art : arts(house)) arts.put(Json.object("id", art));
        return Json.put(reply, "availableHomeArts", arts);
    }

    private static List<String> arts(Store.House house) {
        List<String> arts = new ArrayList<>();
        for (String art : ARTS) if (art.startsWith(house.homeType + "-")) arts.add(art);
        return arts;
    }

    /** Sets the art of the chosen place's house; a stale version is a customization_conflict. */
    private Reply choose(Request request) {
        Store.User user = request.resident();
        JSONObject body = request.json();
        synchronized (store) {
            Store.House house = store.activeHouse(user);
            if (house == null || !house.id.equals(body.optString("houseId"))) throw new Failure(409, "resident_premise_changed");
            String art = body.optString("homeArtId");
            if (!arts(house).contains(art)) throw new Failure(400, "invalid_fields");
            Customization choice = customization(user, house);
            if (body.optInt("version", -1) != choice.version) throw new Failure(409, "customization_conflict");
            choice.homeArtId = art;
            choice.version++;
            return Reply.ok(customization(user, house, new JSONObject()));
        }
    }

    /** 10 to 15 digits, with a leading + and spaces, brackets or dashes between them. */
    private static boolean phone(String value) {
        return value.matches("\\+?[0-9 ()-]+") && digits(value).length() >= 10 && digits(value).length() <= 15;
    }

    private static String digits(String value) {
        return value.replaceAll("[^0-9]", "");
    }

    private static String text(JSONObject body, String key) {
        return body.isNull(key) ? "" : body.optString(key).trim();
    }
}
