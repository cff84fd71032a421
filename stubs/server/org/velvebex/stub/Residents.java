// Part of the replacement server (see ReplacementServer): the cabinet's parts in the shape the
// screens read, as they are for a resident with no place yet. Other areas fill in their own keys.
package org.velvebex.stub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.velvebex.stub.ReplacementServer.Json;
import org.velvebex.stub.ReplacementServer.Reply;

final class Residents {
    Residents(ReplacementServer server) {
        server.part("state", (request, reply) -> Json.put(reply, "cameras", new JSONArray()));
        server.part("workspace", (request, reply) -> {
            Json.put(reply, "notices", new JSONArray());
            Json.put(reply, "cases", new JSONArray());
            Json.put(reply, "exports", new JSONArray());
        });
        server.part("account", (request, reply) -> {
            Store.User user = request.user;
            Json.put(reply, "profile", Json.object("name", user.name, "phone", "", "address", "",
                    "apartment", "", "consent", false, "version", 0));
            Json.put(reply, "family", new JSONArray());
            Json.put(reply, "documents", new JSONArray());
            Json.put(reply, "meters", new JSONArray());
            Json.put(reply, "readings", new JSONArray());
            Json.put(reply, "meterLocation", null);
        });
        server.part("access", (request, reply) -> Json.put(reply, "doors", new JSONArray()));
        server.part("customization", (request, reply) -> {
            Json.put(reply, "houseId", null);
            Json.put(reply, "homeArtId", null);
            Json.put(reply, "version", 0);
            Json.put(reply, "availableHomeArts", new JSONArray());
        });
        // No place, nothing to pay for: not blocked and no paid period.
        server.route("GET", "/resident/billing", request -> {
            request.resident();
            return Reply.ok(Json.object("objectId", "", "name", "", "space", "home", "blocked", false, "paidUntil", null));
        });
    }
}
