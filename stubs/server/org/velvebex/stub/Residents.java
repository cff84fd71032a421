// Part of the replacement server (see ReplacementServer): the cabinet's parts in the shape the
// screens read, as they are for a resident with no place yet. Other areas fill in their own keys.
// Cameras (state) and doors (access) are paid: while the chosen place is paused they answer 402.
package org.velvebex.stub;

import org.json.JSONArray;
import org.velvebex.stub.ReplacementServer.Json;

final class Residents {
    Residents(ReplacementServer server) {
        server.part("state", (request, reply) -> {
            paid(server, request);
            Json.put(reply, "cameras", new JSONArray());
        });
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
        server.part("access", (request, reply) -> {
            paid(server, request);
            Json.put(reply, "doors", new JSONArray());
        });
        server.part("customization", (request, reply) -> {
            Json.put(reply, "houseId", null);
            Json.put(reply, "homeArtId", null);
            Json.put(reply, "version", 0);
            Json.put(reply, "availableHomeArts", new JSONArray());
        });
    }

    /** Cameras and doors are paid: 402 while the chosen place is paused; without a place the lists stay empty. */
    private static void paid(ReplacementServer server, ReplacementServer.Request request) {
        if (server.store.activeMembership(request.user) != null) request.paidPlace();
    }
}
