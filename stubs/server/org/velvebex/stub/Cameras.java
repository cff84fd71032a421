// Part of the replacement server (see ReplacementServer): the cameras of the chosen place (the
// cabinet's state part), their live streams (fragmented MP4 made as it is read, see Mp4) and the
// residents' own cameras. On the camera side it is a plain stand-in: it hands a push camera its
// address and key and checks a pull camera's RTSP link for its form and a public address, but no
// camera connects to it here, so own cameras stay without video.
package org.velvebex.stub;

import java.net.InetAddress;
import java.net.URI;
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

public final class Cameras {
    /** Own cameras per place. */
    public static final int OWN_LIMIT = 2;

    /** A camera that a resident connected to the place: "push" (RTMP to us) or "pull" (RTSP link). */
    public static final class OwnCamera {
        public final Store.Camera camera = new Store.Camera();
        public String premiseId, kind, link = "", username = "", password = "";
        public final String key = ReplacementServer.hex(16);
    }

    public final Map<String, OwnCamera> own = new LinkedHashMap<>();
    private final ReplacementServer server;
    private final Store store;
    private final String ingest;

    Cameras(ReplacementServer server) {
        this.server = server;
        store = server.store;
        ingest = "rtmp://" + URI.create(server.origin).getHost() + "/live";
        server.part("state", this::state);
        server.route("GET", "/resident/cameras/([a-f0-9]{16})/live/stream\\.mp4", this::live);
        server.route("GET", "/resident/own-cameras", this::ownCameras);
        server.route("POST", "/resident/own-cameras", this::connect);
        server.route("DELETE", "/resident/own-cameras/([a-f0-9]{16})", this::remove);
    }

    /** The cameras the place sees: its house's, then its own. Callers hold store. */
    List<Store.Camera> cameras(Store.Membership place) {
        List<Store.Camera> cameras = new ArrayList<>(store.houses.get(store.premises.get(place.premiseId).houseId).cameras);
        for (OwnCamera item : own.values()) if (item.premiseId.equals(place.premiseId)) cameras.add(item.camera);
        return cameras;
    }

    /** The camera with this id that the place sees, else 404. Callers hold store. */
    Store.Camera camera(Store.Membership place, String id) {
        for (Store.Camera camera : cameras(place)) if (camera.id.equals(id)) return camera;
        throw new Failure(404, "camera_unavailable");
    }

    private void state(Request request, JSONObject reply) {
        synchronized (store) {
            if (store.activeMembership(request.user) == null) return;
        }
        Store.Membership place = request.paidPlace();
        JSONArray cameras = new JSONArray();
        synchronized (store) {
            for (Store.Camera camera : cameras(place)) {
                boolean video = !own.containsKey(camera.id);
                String live = "/api/local/resident/cameras/" + camera.id + "/live/stream.mp4";
                JSONObject item = Json.object("id", camera.id, "name", camera.title(), "displayName", camera.displayName,
                        "kind", camera.kind, "status", video ? "live" : "offline",
                        "allowArchive", place.archive, "allowExport", place.export);
                if (video) {
                    Json.put(item, "realtimeMime", "video/mp4");
                    Json.put(item, "realtime", live);
                    Json.put(item, "realtimeWeb", live + "?profile=web");
                }
                cameras.put(item);
            }
        }
        Json.put(reply, "cameras", cameras);
    }

    /** One endless GET: fragments from the last key frame on, at the camera's frame rate. */
    private Reply live(Request request) {
        Store.Membership place = request.paidPlace();
        synchronized (store) {
            if (own.containsKey(camera(place, request.group(1)).id)) throw new Failure(404, "no_video_stream");
            if (!place.live) throw new Failure(403, "camera_access_denied");
        }
        return Reply.stream("video/mp4", output -> {
            output.write(Mp4.liveHeader());
            long now = store.now() * Mp4.FPS / 1000, first = now - now % Mp4.FPS, start = System.currentTimeMillis();
            // Ends when the client goes (the write fails) or the server is reset.
            for (long number = first; server.cameras == this; number++) {
                output.write(Mp4.fragment(number));
                output.flush();
                long wait = start + (number + 1 - now) * 1000 / Mp4.FPS - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
            }
        });
    }

    private Reply ownCameras(Request request) {
        Store.Membership place = request.paidPlace();
        synchronized (store) {
            JSONArray cameras = new JSONArray();
            int count = 0;
            for (OwnCamera item : own.values()) {
                if (item.premiseId.equals(place.premiseId)) { cameras.put(json(item)); count++; }
            }
            return Reply.ok(Json.object("canAdd", head(place) && count < OWN_LIMIT, "limit", OWN_LIMIT, "cameras", cameras));
        }
    }

    private JSONObject json(OwnCamera item) {
        JSONObject json = Json.object("id", item.camera.id, "name", item.camera.name, "kind", item.kind, "status", "offline");
        if (item.kind.equals("push")) Json.put(json, "push", Json.object("server", ingest, "key", item.key, "url", ingest + "/" + item.key));
        return json;
    }

    private Reply connect(Request request) {
        Store.Membership place = request.paidPlace();
        JSONObject body = request.json();
        OwnCamera item = new OwnCamera();
        item.kind = body.optString("kind");
        item.camera.name = body.optString("name").trim();
        item.camera.kind = "surveillance";
        if (!item.kind.equals("push") && !item.kind.equals("pull")) throw new Failure(400, "invalid_fields");
        if (item.camera.name.length() < 2 || item.camera.name.length() > 60) throw new Failure(400, "invalid_fields");
        if (item.kind.equals("pull")) {
            item.link = body.optString("link").trim();
            item.username = body.optString("username");
            item.password = body.optString("password");
            URI link;
            try {
                link = new URI(item.link);
            } catch (Exception malformed) {
                throw new Failure(400, "own_camera_link_invalid");
            }
            if (!"rtsp".equalsIgnoreCase(link.getScheme()) || link.getHost() == null) throw new Failure(400, "own_camera_link_invalid");
            if (privateHost(link.getHost())) throw new Failure(400, "own_camera_address_private");
        }
        synchronized (store) {
            if (!head(place)) throw new Failure(403, "own_camera_head_required");
            int count = 0;
            for (OwnCamera other : own.values()) if (other.premiseId.equals(place.premiseId)) count++;
            if (count >= OWN_LIMIT) throw new Failure(409, "own_camera_limit");
            item.premiseId = place.premiseId;
            item.camera.houseId = store.premises.get(place.premiseId).houseId;
            own.put(item.camera.id, item);
        }
        return Reply.ok(Json.object("camera", json(item)));
    }

    private Reply remove(Request request) {
        Store.Membership place = request.paidPlace();
        synchronized (store) {
            OwnCamera item = own.get(request.group(1));
            if (item == null || !item.premiseId.equals(place.premiseId)) throw new Failure(404, "camera_unavailable");
            if (!head(place)) throw new Failure(403, "own_camera_head_required");
            own.remove(item.camera.id);
        }
        return Reply.ok(Json.object("ok", true));
    }

    /** The one responsible for the address: approved by the operator, or made an admin of it. */
    private static boolean head(Store.Membership place) {
        return place.role.equals("resident") || place.admin;
    }

    /** Addresses inside a home or local network, which the server can't reach; names are not looked up. */
    static boolean privateHost(String host) {
        String name = host.replaceAll("^\\[|\\]$", "").toLowerCase();
        if (name.equals("localhost") || name.endsWith(".local")) return true;
        if (!name.matches("[0-9.]+|[0-9a-f:.]*:[0-9a-f:.]*")) return false;
        try {
            InetAddress address = InetAddress.getByName(name);
            return address.isSiteLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                    || address.isAnyLocalAddress() || (address.getAddress().length == 16 && (address.getAddress()[0] & 0xfe) == 0xfc);
        } catch (Exception malformed) {
            return true;
        }
    }
}
