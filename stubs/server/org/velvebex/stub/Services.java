// Part of the replacement server (see ReplacementServer): the «Сервисы» of a place. Meters, their
// readings and photos (the account part), the house market with moderation, cases with the
// administration's replies and the house's notices with read marks (the workspace part).
package org.velvebex.stub;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.velvebex.stub.ReplacementServer.Failure;
import org.velvebex.stub.ReplacementServer.Json;
import org.velvebex.stub.ReplacementServer.Reply;
import org.velvebex.stub.ReplacementServer.Request;

public final class Services {
    private static final List<String> METER_TYPES = Arrays.asList("cold_water", "hot_water", "electricity", "heat", "gas");
    private static final String[] UNITS = {"м³", "м³", "кВт·ч", "Гкал", "м³"};
    private static final int METER_LIMIT = 12;
    private static final int PHOTO_BYTES = 5 * 1024 * 1024;
    private static final int OPEN_CASES = 10;
    private static final int CASE_MESSAGES = 100;

    public static final class Meter {
        public final String id = ReplacementServer.uuid();
        public String userId, premiseId, type, label, serial, sealNumber, unit;
    }

    public static final class Reading {
        public final String id = ReplacementServer.uuid();
        public String userId, meterId, period, value, photoId, clientId, submittedAt;
    }

    /** A photo of a meter, uploaded for one meter and period before its reading is sent. */
    public static final class Photo {
        public final String id = ReplacementServer.uuid();
        public String userId, meterId, period, name, type;
        public byte[] bytes;
    }

    /** A neighbour's offer: "pending" until moderated, then "active" or "rejected"; "closed" by its owner. */
    public static final class Listing {
        public final String id = ReplacementServer.uuid();
        public String userId, houseId, category, title, description, price, contact;
        public String status = "pending";
        public int version = 1;
    }

    public static final class Case {
        public final String id = ReplacementServer.uuid();
        public String userId, premiseId, type, title, description, cameraId, from, to, updatedAt;
        /** "new", "in_progress" once the administration answers, "resolved" or "closed". */
        public String status = "new";
        public final List<JSONObject> messages = new ArrayList<>();
    }

    /** A notice of the house's administration to its residents. */
    public static final class Notice {
        public final String id = ReplacementServer.uuid();
        public String houseId, title, text, createdAt;
        public final Set<String> readBy = new HashSet<>();
    }

    public final Map<String, Meter> meters = new LinkedHashMap<>();
    public final List<Reading> readings = new ArrayList<>();
    public final Map<String, Photo> photos = new LinkedHashMap<>();
    public final Map<String, Listing> listings = new LinkedHashMap<>();
    public final Map<String, Case> cases = new LinkedHashMap<>();
    public final Map<String, Notice> notices = new LinkedHashMap<>();
    private final Store store;

    Services(ReplacementServer server) {
        store = server.store;
        server.part("account", this::account);
        server.part("workspace", this::workspace);
        server.route("POST", "/resident/meters", this::addMeter);
        server.route("POST", "/resident/readings", this::submitReading);
        server.route("POST", "/resident/reading-photos", this::uploadPhoto);
        server.route("GET", "/resident/reading-photos/([a-f0-9-]{36})", this::photo);
        server.route("GET", "/resident/market", this::market);
        server.route("POST", "/resident/market", this::offer);
        server.route("PATCH", "/resident/market/([a-f0-9-]{36})", this::closeListing);
        server.route("POST", "/resident/cases", this::openCase);
        server.route("POST", "/resident/cases/([a-f0-9-]{36})/comments", this::comment);
        server.route("POST", "/resident/notices/([a-f0-9-]{36})/read", this::read);
    }

    /** The administration posts a notice to the residents of a house. */
    public Notice notice(Store.House house, String title, String text) {
        synchronized (store) {
            Notice notice = new Notice();
            notice.houseId = house.id;
            notice.title = title;
            notice.text = text;
            notice.createdAt = now();
            notices.put(notice.id, notice);
            return notice;
        }
    }

    /** The administration answers a case, which is then in progress. */
    public void answer(Case item, String text) {
        synchronized (store) {
            item.messages.add(message("admin", text));
            if ("new".equals(item.status)) item.status = "in_progress";
            item.updatedAt = now();
        }
    }

    /** The moderator's decision on a pending offer: published, or sent back to its owner. */
    public void moderate(Listing listing, boolean approved) {
        synchronized (store) {
            if (!"pending".equals(listing.status)) throw new IllegalStateException(listing.status);
            listing.status = approved ? "active" : "rejected";
            listing.version++;
        }
    }

    private void account(Request request, JSONObject reply) {
        Store.User user = request.user;
        synchronized (store) {
            Store.Membership place = store.activeMembership(user);
            if (place == null) return;
            JSONArray own = new JSONArray(), history = new JSONArray();
            for (Meter meter : meters.values()) {
                if (meter.userId.equals(user.id) && meter.premiseId.equals(place.premiseId)) {
                    own.put(Json.object("id", meter.id, "type", meter.type, "label", meter.label,
                            "serial", meter.serial, "unit", meter.unit, "sealNumber", meter.sealNumber));
                }
            }
            // Newest first, as the history shows them.
            for (int index = readings.size() - 1; index >= 0; index--) {
                Reading reading = readings.get(index);
                Meter meter = meters.get(reading.meterId);
                if (!reading.userId.equals(user.id) || !meter.premiseId.equals(place.premiseId)) continue;
                Photo photo = reading.photoId == null ? null : photos.get(reading.photoId);
                history.put(Json.object("id", reading.id, "meterId", meter.id, "value", reading.value,
                        "unit", meter.unit, "period", reading.period, "serial", meter.serial,
                        "submittedAt", reading.submittedAt,
                        "photo", photo == null ? null : Json.object("id", photo.id, "name", photo.name)));
            }
            Json.put(reply, "meters", own);
            Json.put(reply, "readings", history);
            Json.put(reply, "meterLocation", meterLocation(place));
        }
    }

    /** Where new meters go: the chosen place, as the app echoes it back in locationKey. */
    private JSONObject meterLocation(Store.Membership place) {
        Store.Premise premise = store.premises.get(place.premiseId);
        return Json.object("premiseId", premise.id, "address", store.houses.get(premise.houseId).address(),
                "apartment", premise.number);
    }

    private Reply addMeter(Request request) {
        Store.User user = request.resident();
        JSONObject body = request.json();
        synchronized (store) {
            Store.Membership place = place(user);
            JSONObject location = meterLocation(place);
            String expected = new JSONArray().put(location.optString("premiseId"))
                    .put(location.optString("address")).put(location.optString("apartment")).toString();
            String sent;
            try {
                sent = new JSONArray(body.optString("locationKey")).toString();
            } catch (Exception malformed) {
                sent = "";
            }
            // The form was filled for another place than the chosen one.
            if (!expected.equals(sent)) throw new Failure(409, "meter_location_changed");
            int type = METER_TYPES.indexOf(body.optString("type"));
            String label = text(body, "label"), serial = text(body, "serial"), seal = text(body, "sealNumber");
            if (type < 0 || label.isEmpty() || label.length() > 80) throw new Failure(400, "invalid_fields");
            if (serial.isEmpty() || serial.length() > 60) throw new Failure(400, "invalid_meter_serial");
            if (seal.length() > 60) throw new Failure(400, "invalid_seal_number");
            int count = 0;
            for (Meter meter : meters.values()) {
                if (!meter.userId.equals(user.id) || !meter.premiseId.equals(place.premiseId)) continue;
                count++;
                if (meter.type.equals(METER_TYPES.get(type)) && meter.serial.equalsIgnoreCase(serial)) {
                    throw new Failure(409, "meter_duplicate");
                }
            }
            if (count >= METER_LIMIT) throw new Failure(409, "meter_limit");
            Meter meter = new Meter();
            meter.userId = user.id;
            meter.premiseId = place.premiseId;
            meter.type = METER_TYPES.get(type);
            meter.label = label;
            meter.serial = serial;
            meter.sealNumber = seal;
            meter.unit = UNITS[type];
            meters.put(meter.id, meter);
            return Reply.ok(Json.object("meter", Json.object("id", meter.id, "label", meter.label, "serial", meter.serial,
                    "unit", meter.unit, "sealNumber", meter.sealNumber)));
        }
    }

    private Reply submitReading(Request request) {
        Store.User user = request.resident();
        JSONObject body = request.json();
        String period = text(body, "period"), value = text(body, "value"), clientId = text(body, "clientId");
        String photoId = text(body, "photoId");
        synchronized (store) {
            Meter meter = meter(user, text(body, "meterId"));
            // A retry of a send that was saved answers with what was saved, if it is the same send.
            for (Reading reading : readings) {
                if (!reading.userId.equals(user.id) || !reading.clientId.equals(clientId)) continue;
                if (reading.meterId.equals(meter.id) && reading.period.equals(period) && value.matches("\\d{1,9}(\\.\\d{1,3})?")
                        && new BigDecimal(reading.value).compareTo(new BigDecimal(value)) == 0
                        && String.valueOf(reading.photoId).equals(photoId.isEmpty() ? "null" : photoId)) {
                    return Reply.ok(Json.object("reading", Json.object("id", reading.id, "period", reading.period, "value", reading.value)));
                }
                throw new Failure(409, "reading_retry_conflict");
            }
            if (clientId.isEmpty() || !period.matches("\\d{4}-(0[1-9]|1[0-2])") || !value.matches("\\d{1,9}(\\.\\d{1,3})?")
                    || YearMonth.parse(period).isAfter(YearMonth.from(store.today()))) {
                throw new Failure(400, "invalid_reading");
            }
            BigDecimal amount = new BigDecimal(value);
            for (Reading reading : readings) {
                if (!reading.meterId.equals(meter.id)) continue;
                if (reading.period.equals(period)) throw new Failure(409, "reading_duplicate");
                // A meter only counts up: an earlier month may not show more, a later one not less.
                int order = reading.period.compareTo(period), compared = new BigDecimal(reading.value).compareTo(amount);
                if (order < 0 && compared > 0 || order > 0 && compared < 0) throw new Failure(422, "reading_decreased");
            }
            Photo photo = null;
            if (!photoId.isEmpty()) {
                photo = photos.get(photoId);
                boolean used = false;
                for (Reading reading : readings) used |= photoId.equals(reading.photoId);
                if (photo == null || used || !photo.userId.equals(user.id) || !photo.meterId.equals(meter.id) || !photo.period.equals(period)) {
                    throw new Failure(404, "reading_photo_not_found");
                }
            }
            Reading reading = new Reading();
            reading.userId = user.id;
            reading.meterId = meter.id;
            reading.period = period;
            reading.value = amount.toPlainString();
            reading.photoId = photo == null ? null : photo.id;
            reading.clientId = clientId;
            reading.submittedAt = now();
            readings.add(reading);
            return Reply.ok(Json.object("reading", Json.object("id", reading.id, "period", reading.period, "value", reading.value)));
        }
    }

    /** The raw image is the body; its meter, period and file name come in the query. */
    private Reply uploadPhoto(Request request) {
        Store.User user = request.resident();
        String type = request.header("Content-Type").split(";")[0].trim().toLowerCase();
        byte[] bytes = request.body;
        String extension = type.equals("image/jpeg") ? "jpg" : type.equals("image/png") ? "png" : type.equals("image/webp") ? "webp" : "";
        boolean signed = extension.equals("jpg") ? starts(bytes, 0, (byte) 0xff, (byte) 0xd8, (byte) 0xff)
                : extension.equals("png") ? starts(bytes, 0, (byte) 0x89, (byte) 'P', (byte) 'N', (byte) 'G')
                : extension.equals("webp") && starts(bytes, 0, "RIFF".getBytes(StandardCharsets.US_ASCII))
                        && starts(bytes, 8, "WEBP".getBytes(StandardCharsets.US_ASCII));
        if (!signed) throw new Failure(415, "reading_photo_type");
        if (bytes.length > PHOTO_BYTES) throw new Failure(413, "reading_photo_too_large");
        String period = request.query("period");
        if (!period.matches("\\d{4}-(0[1-9]|1[0-2])")) throw new Failure(400, "invalid_reading");
        synchronized (store) {
            Meter meter = meter(user, request.query("meterId"));
            Photo photo = new Photo();
            photo.userId = user.id;
            photo.meterId = meter.id;
            photo.period = period;
            photo.type = type;
            photo.bytes = bytes;
            // The name's extension must tell the saved file's type, as the app checks on saving.
            String name = request.query("name").replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
            String lower = name.toLowerCase();
            boolean fits = extension.equals("jpg") ? lower.endsWith(".jpg") || lower.endsWith(".jpeg") : lower.endsWith("." + extension);
            photo.name = fits && name.length() <= 100 ? name : "reading." + extension;
            photos.put(photo.id, photo);
            return Reply.ok(Json.object("photo", Json.object("id", photo.id, "name", photo.name)));
        }
    }

    private Reply photo(Request request) {
        Store.User user = request.resident();
        synchronized (store) {
            Photo photo = photos.get(request.group(1));
            if (photo == null || !photo.userId.equals(user.id)) throw new Failure(404, "reading_photo_not_found");
            return new Reply(200, photo.type, photo.bytes);
        }
    }

    /** The house's published offers, and one's own in every state. */
    private Reply market(Request request) {
        Store.User user = request.resident();
        synchronized (store) {
            Store.House house = store.houses.get(store.premises.get(place(user).premiseId).houseId);
            List<Listing> all = new ArrayList<>(listings.values());
            JSONArray shown = new JSONArray();
            for (int index = all.size() - 1; index >= 0; index--) {
                Listing listing = all.get(index);
                boolean own = listing.userId.equals(user.id);
                if (listing.houseId.equals(house.id) && (own || "active".equals(listing.status))) shown.put(listing(listing, own));
            }
            return Reply.ok(Json.object("listings", shown));
        }
    }

    private static JSONObject listing(Listing listing, boolean own) {
        return Json.object("id", listing.id, "title", listing.title, "category", listing.category, "price", listing.price,
                "description", listing.description, "contact", listing.contact, "own", own,
                "status", listing.status, "version", listing.version);
    }

    private Reply offer(Request request) {
        Store.User user = request.resident();
        JSONObject body = request.json();
        String category = body.optString("category"), title = text(body, "title"), description = text(body, "description");
        String contact = text(body, "contact"), price = category.equals("give") ? "0" : text(body, "price");
        if (!Arrays.asList("sale", "give", "service").contains(category) || title.length() < 3 || title.length() > 80
                || description.length() > 1000 || contact.length() < 3 || contact.length() > 120
                || !price.matches("\\d{1,9}(\\.\\d{1,2})?")) {
            throw new Failure(400, "invalid_fields");
        }
        // The contact is shown to neighbours only with the owner's consent.
        if (!body.optBoolean("contactConsent")) throw new Failure(400, "consent_required");
        synchronized (store) {
            Listing listing = new Listing();
            listing.userId = user.id;
            listing.houseId = store.premises.get(place(user).premiseId).houseId;
            listing.category = category;
            listing.title = title;
            listing.description = description;
            listing.price = price;
            listing.contact = contact;
            listings.put(listing.id, listing);
            return Reply.ok(Json.object("listing", listing(listing, true)));
        }
    }

    /** The owner closes a listing, as it was when they saw it. */
    private Reply closeListing(Request request) {
        Store.User user = request.resident();
        JSONObject body = request.json();
        synchronized (store) {
            Listing listing = listings.get(request.group(1));
            if (listing == null || !listing.userId.equals(user.id)) throw new Failure(404, "not_found");
            if (!"closed".equals(body.optString("status")) || "closed".equals(listing.status)) throw new Failure(409, "invalid_transition");
            if (body.optInt("version", -1) != listing.version) throw new Failure(409, "version_conflict");
            listing.status = "closed";
            listing.version++;
            return Reply.ok(Json.object("listing", listing(listing, true)));
        }
    }

    private void workspace(Request request, JSONObject reply) {
        Store.User user = request.user;
        synchronized (store) {
            Store.Membership place = store.activeMembership(user);
            if (place == null) return;
            String houseId = store.premises.get(place.premiseId).houseId;
            List<Notice> all = new ArrayList<>(notices.values());
            JSONArray shown = new JSONArray(), own = new JSONArray();
            for (int index = all.size() - 1; index >= 0; index--) {
                Notice notice = all.get(index);
                if (notice.houseId.equals(houseId)) shown.put(notice(notice, user));
            }
            List<Case> recent = new ArrayList<>();
            for (Case item : cases.values()) if (item.userId.equals(user.id) && item.premiseId.equals(place.premiseId)) recent.add(item);
            recent.sort((left, right) -> right.updatedAt.compareTo(left.updatedAt));
            for (Case item : recent) own.put(caseJson(item));
            Json.put(reply, "notices", shown);
            Json.put(reply, "cases", own);
        }
    }

    private static JSONObject notice(Notice notice, Store.User user) {
        return Json.object("id", notice.id, "title", notice.title, "text", notice.text, "createdAt", notice.createdAt,
                "read", notice.readBy.contains(user.id));
    }

    private static JSONObject caseJson(Case item) {
        return Json.object("id", item.id, "type", item.type, "title", item.title, "description", item.description,
                "status", item.status, "updatedAt", item.updatedAt, "cameraId", item.cameraId, "from", item.from,
                "to", item.to, "messages", Json.array(item.messages));
    }

    private Reply openCase(Request request) {
        Store.User user = request.resident();
        JSONObject body = request.json();
        String type = body.optString("type"), title = text(body, "title"), description = text(body, "description");
        if (!Arrays.asList("service", "incident", "video_request").contains(type) || title.length() < 3 || title.length() > 120
                || description.length() > 2000) {
            throw new Failure(400, "invalid_fields");
        }
        synchronized (store) {
            Store.Membership place = place(user);
            Case item = new Case();
            if (!body.isNull("cameraId")) {
                // A case about a recording names a camera of this house and a real interval.
                Store.House house = store.houses.get(store.premises.get(place.premiseId).houseId);
                boolean known = false;
                for (Store.Camera camera : house.cameras) known |= camera.id.equals(body.optString("cameraId"));
                try {
                    if (!known || !Instant.parse(body.optString("from")).isBefore(Instant.parse(body.optString("to")))) {
                        throw new Failure(400, "invalid_interval");
                    }
                } catch (java.time.format.DateTimeParseException malformed) {
                    throw new Failure(400, "invalid_interval");
                }
                item.cameraId = body.optString("cameraId");
                item.from = body.optString("from");
                item.to = body.optString("to");
            }
            int open = 0;
            for (Case other : cases.values()) {
                if (other.userId.equals(user.id) && ("new".equals(other.status) || "in_progress".equals(other.status))) open++;
            }
            if (open >= OPEN_CASES) throw new Failure(409, "case_limit");
            item.userId = user.id;
            item.premiseId = place.premiseId;
            item.type = type;
            item.title = title;
            item.description = description;
            item.updatedAt = now();
            cases.put(item.id, item);
            return Reply.ok(Json.object("case", caseJson(item)));
        }
    }

    private Reply comment(Request request) {
        Store.User user = request.resident();
        String text = text(request.json(), "text");
        if (text.isEmpty() || text.length() > 2000) throw new Failure(400, "invalid_fields");
        synchronized (store) {
            Case item = cases.get(request.group(1));
            if (item == null || !item.userId.equals(user.id)) throw new Failure(404, "not_found");
            if ("closed".equals(item.status)) throw new Failure(409, "invalid_transition");
            if (item.messages.size() >= CASE_MESSAGES) throw new Failure(409, "case_limit");
            item.messages.add(message("resident", text));
            item.updatedAt = now();
            return Reply.ok(Json.object("case", caseJson(item)));
        }
    }

    private Reply read(Request request) {
        Store.User user = request.resident();
        synchronized (store) {
            Notice notice = notices.get(request.group(1));
            Store.House house = store.activeHouse(user);
            if (notice == null || house == null || !notice.houseId.equals(house.id)) throw new Failure(404, "not_found");
            notice.readBy.add(user.id);
            return Reply.ok(Json.object("notice", notice(notice, user)));
        }
    }

    private JSONObject message(String role, String text) {
        return Json.object("role", role, "system", false, "text", text, "at", now());
    }

    /** The chosen place: meters, market and cases belong to it. */
    private Store.Membership place(Store.User user) {
        Store.Membership place = store.activeMembership(user);
        if (place == null) throw new Failure(403, "resident_membership_required");
        return place;
    }

    /** One of the user's meters at the chosen place. */
    private Meter meter(Store.User user, String id) {
        Store.Membership place = place(user);
        Meter meter = meters.get(id);
        if (meter == null || !meter.userId.equals(user.id) || !meter.premiseId.equals(place.premiseId)) {
            throw new Failure(404, "not_found");
        }
        return meter;
    }

    private String now() {
        return Instant.ofEpochMilli(store.now()).toString();
    }

    private static boolean starts(byte[] bytes, int offset, byte... prefix) {
        if (bytes.length < offset + prefix.length) return false;
        for (int index = 0; index < prefix.length; index++) if (bytes[offset + index] != prefix[index]) return false;
        return true;
    }

    private static String text(JSONObject body, String key) {
        return body.isNull(key) ? "" : body.optString(key).trim();
    }
}
