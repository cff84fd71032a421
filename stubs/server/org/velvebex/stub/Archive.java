// Part of the replacement server (see ReplacementServer): the cameras' archive and clips. Each
// house camera records without a break in one-minute segments kept for RETENTION_DAYS, made as
// MP4 when read (see Mp4); own cameras send nothing, so they have no records. Clips (exports)
// are cut from the archive by a queue that moves on with the store's clock; archive bundles (a
// ZIP of segments over several days) are prepared by the administration, see bundle().
package org.velvebex.stub;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.velvebex.stub.ReplacementServer.Failure;
import org.velvebex.stub.ReplacementServer.Json;
import org.velvebex.stub.ReplacementServer.Reply;
import org.velvebex.stub.ReplacementServer.Request;

public final class Archive {
    public static final int SEGMENT_SECONDS = 60, RETENTION_DAYS = 7;
    /** How long a clip waits in the queue, then how long it is prepared. */
    static final long QUEUED_MS = 120_000, PROCESSING_MS = 120_000;
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);

    /** A clip or an archive bundle of a resident, with its file once ready. */
    public static final class Export {
        public final String id = ReplacementServer.uuid();
        public String userId, membershipId, cameraId, title, format = "mp4", error = "";
        public Instant from, to;
        public long createdAt;
        /** "queued", "processing", "ready" or "failed". */
        public String status = "queued";
        byte[] file;
        long sourceBytes;
        final List<String> sources = new ArrayList<>();
    }

    public final Map<String, Export> exports = new LinkedHashMap<>();
    private final ReplacementServer server;
    private final Store store;

    Archive(ReplacementServer server) {
        this.server = server;
        store = server.store;
        server.route("GET", "/resident/cameras/([a-f0-9]{16})/timeline", this::timeline);
        server.route("GET", "/resident/cameras/([a-f0-9]{16})/archive/([0-9]{8}-[0-9]{6})\\.mp4", this::segment);
        server.route("POST", "/resident/exports", this::export);
        server.route("GET", "/resident/exports/([a-f0-9-]{36})/video", this::video);
        server.route("GET", "/resident/exports/([a-f0-9-]{36})/manifest", this::manifest);
        server.part("workspace", (request, reply) -> {
            JSONArray list = new JSONArray();
            synchronized (store) {
                for (Export item : exports.values()) if (item.userId.equals(request.user.id)) list.put(json(advance(item)));
            }
            Json.put(reply, "exports", list);
        });
    }

    /** An archive bundle that the administration prepared for the user: every segment from … to. */
    public Export bundle(Store.User user, Store.Camera camera, Instant from, Instant to, String title) {
        synchronized (store) {
            Export item = new Export();
            item.userId = user.id;
            item.cameraId = camera.id;
            item.format = "archive_bundle";
            item.title = title;
            item.from = from;
            item.to = to;
            item.createdAt = store.now();
            exports.put(item.id, item);
            return item;
        }
    }

    /** The segment starts the camera has recorded and indexed in [from, to). */
    private List<Instant> recorded(Store.Camera camera, Instant from, Instant to) {
        List<Instant> starts = new ArrayList<>();
        if (server.cameras.own.containsKey(camera.id)) return starts;
        long now = store.now() / 1000, oldest = now - RETENTION_DAYS * 86_400L, last = now - now % SEGMENT_SECONDS;
        long first = Math.max(from.getEpochSecond(), oldest);
        first += (SEGMENT_SECONDS - first % SEGMENT_SECONDS) % SEGMENT_SECONDS;
        for (long start = first; start < to.getEpochSecond() && start + SEGMENT_SECONDS <= last; start += SEGMENT_SECONDS) {
            starts.add(Instant.ofEpochSecond(start));
        }
        return starts;
    }

    /** The camera, for a place with the archive right (and the export right when asked). */
    private Store.Camera camera(Store.Membership place, String id, boolean export) {
        synchronized (store) {
            Store.Camera camera = server.cameras.camera(place, id);
            if (!place.archive || export && !place.export) throw new Failure(403, "camera_access_denied");
            return camera;
        }
    }

    private static Instant instant(String value) {
        try {
            return Instant.parse(value);
        } catch (Exception invalid) {
            throw new Failure(400, "invalid_interval");
        }
    }

    private Reply timeline(Request request) {
        Store.Camera camera = camera(request.paidPlace(), request.group(1), false);
        Instant from = instant(request.query("from")), to = instant(request.query("to"));
        if (!from.isBefore(to) || Duration.between(from, to).toDays() > 2) throw new Failure(400, "invalid_interval");
        JSONArray segments = new JSONArray();
        for (Instant start : recorded(camera, from, to)) {
            segments.put(Json.object("name", NAME.format(start) + ".mp4", "startAt", start.toString(),
                    "endAt", start.plusSeconds(SEGMENT_SECONDS).toString(), "duration", SEGMENT_SECONDS));
        }
        return Reply.ok(Json.object("segments", segments, "recordedSeconds", segments.length() * SEGMENT_SECONDS,
                "indexing", to.toEpochMilli() > store.now(), "clockNote", "Время записей сверено с часами сервера."));
    }

    private Reply segment(Request request) {
        Store.Camera camera = camera(request.paidPlace(), request.group(1), false);
        Instant start = Instant.from(NAME.parse(request.group(2)));
        if (!recorded(camera, start, start.plusSeconds(1)).contains(start)) throw new Failure(404, "not_found");
        return ranged(request, "video/mp4", file(start));
    }

    private static byte[] file(Instant start) {
        return Mp4.file(start.getEpochSecond() * Mp4.FPS, SEGMENT_SECONDS * Mp4.FPS);
    }

    private Reply export(Request request) {
        Store.Membership place = request.paidPlace();
        JSONObject body = request.json();
        Store.Camera camera = camera(place, body.optString("cameraId"), true);
        Instant from = instant(body.optString("from")), to = instant(body.optString("to"));
        long seconds = Duration.between(from, to).getSeconds();
        if (seconds < 1 || seconds > 900) throw new Failure(400, "invalid_interval");
        String title = body.optString("title").trim();
        if (title.isEmpty() || title.length() > 100) throw new Failure(400, "invalid_fields");
        List<Instant> starts = recorded(camera, from.minusSeconds(SEGMENT_SECONDS - 1), to);
        if (starts.isEmpty() || starts.get(0).isAfter(from)) throw new Failure(409, "archive_has_gaps");
        if (starts.get(starts.size() - 1).plusSeconds(SEGMENT_SECONDS).isBefore(to)) throw new Failure(409, "archive_indexing");
        synchronized (store) {
            Export item = new Export();
            item.userId = request.user.id;
            item.membershipId = place.id;
            item.cameraId = camera.id;
            item.title = title;
            item.from = from;
            item.to = to;
            item.createdAt = store.now();
            exports.put(item.id, item);
            return Reply.ok(Json.object("export", json(item)));
        }
    }

    /**
     * Moves a job on with the clock: out of the queue a clip is checked against the export right
     * of its place (withdrawn meanwhile, it fails), then it is cut. Callers hold store.
     */
    private Export advance(Export item) {
        long age = store.now() - item.createdAt;
        if (item.status.equals("queued") && age >= QUEUED_MS) {
            Store.Membership place = item.membershipId == null ? null : store.memberships.get(item.membershipId);
            boolean allowed = item.membershipId == null || place.status.equals("active") && place.export;
            item.status = allowed ? "processing" : "failed";
            if (!allowed) item.error = "camera_access_denied";
        }
        if (item.status.equals("processing") && age >= QUEUED_MS + PROCESSING_MS) {
            if (item.format.equals("archive_bundle")) {
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    for (Instant start : recorded(cameraOf(item), item.from, item.to)) {
                        byte[] segment = file(start);
                        item.sources.add(NAME.format(start) + ".mp4");
                        item.sourceBytes += segment.length;
                        out.putNextEntry(new ZipEntry(NAME.format(start) + ".mp4"));
                        out.write(segment);
                    }
                } catch (Exception broken) {
                    throw new IllegalStateException(broken);
                }
                item.file = zip.toByteArray();
            } else {
                item.file = Mp4.file(item.from.getEpochSecond() * Mp4.FPS, (int) Duration.between(item.from, item.to).getSeconds() * Mp4.FPS);
            }
            item.status = "ready";
        }
        return item;
    }

    private Store.Camera cameraOf(Export item) {
        for (Store.House house : store.houses.values()) for (Store.Camera camera : house.cameras) if (camera.id.equals(item.cameraId)) return camera;
        return server.cameras.own.get(item.cameraId).camera;
    }

    private JSONObject json(Export item) {
        boolean ready = item.file != null;
        return Json.object("id", item.id, "title", item.title, "status", item.status, "from", item.from.toString(),
                "to", item.to.toString(), "format", item.format, "bytes", ready ? item.file.length : 0,
                "downloadBytes", ready ? item.file.length : 0, "sourceBytes", item.sourceBytes, "sourceCount", item.sources.size(),
                "duration", Duration.between(item.from, item.to).getSeconds(), "error", item.error);
    }

    /** The user's ready job; camera media, so paused places get 402. */
    private Export ready(Request request) {
        request.paidPlace();
        synchronized (store) {
            Export item = exports.get(request.group(1));
            if (item == null || !item.userId.equals(request.user.id)) throw new Failure(404, "not_found");
            if (!advance(item).status.equals("ready")) throw new Failure(409, "export_not_ready");
            return item;
        }
    }

    private Reply video(Request request) {
        Export item = ready(request);
        return ranged(request, item.format.equals("archive_bundle") ? "application/zip" : "video/mp4", item.file);
    }

    /** What the file holds and its checksums; for admins only. */
    private Reply manifest(Request request) throws Exception {
        Export item = ready(request);
        if (!request.user.isAdmin) throw new Failure(403, "access_denied");
        JSONArray files = new JSONArray();
        for (String name : item.sources) files.put(Json.object("name", name));
        return Reply.ok(Json.object("id", item.id, "title", item.title, "cameraId", item.cameraId, "format", item.format,
                "from", item.from.toString(), "to", item.to.toString(), "bytes", item.file.length,
                "sha256", java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(item.file)), "files", files));
    }

    /** The bytes, or the part a Range header asks for (206), as the player reads media. */
    static Reply ranged(Request request, String type, byte[] body) {
        java.util.regex.Matcher range = java.util.regex.Pattern.compile("bytes=([0-9]+)-([0-9]*)").matcher(request.header("Range"));
        if (!range.matches()) return new Reply(200, type, body).header("Accept-Ranges", "bytes");
        int first = (int) Math.min(Long.parseLong(range.group(1)), body.length);
        int last = range.group(2).isEmpty() ? body.length - 1 : (int) Math.min(Long.parseLong(range.group(2)), body.length - 1);
        if (first >= body.length || last < first) {
            return new Reply(416, "application/json", "{\"error\":\"invalid_range\"}".getBytes()).header("Content-Range", "bytes */" + body.length);
        }
        return new Reply(206, type, java.util.Arrays.copyOfRange(body, first, last + 1))
                .header("Content-Range", "bytes " + first + "-" + last + "/" + body.length).header("Accept-Ranges", "bytes");
    }
}
