// Part of the replacement server (see ReplacementServer): accounts and sessions under /auth.
package org.velvebex.stub;

import org.json.JSONObject;
import org.velvebex.stub.ReplacementServer.Json;
import org.velvebex.stub.ReplacementServer.Reply;
import org.velvebex.stub.ReplacementServer.Request;

public final class Accounts {
    private final ReplacementServer server;

    Accounts(ReplacementServer server) {
        this.server = server;
        server.route("GET", "/auth/session", this::session);
    }

    /** Signed out is a 200 with "user": null, which the app reads as the sign-in form. */
    private Reply session(Request request) {
        return Reply.ok(Json.object("user", request.user == null ? null : user(request.user)));
    }

    static JSONObject user(Store.User user) {
        return Json.object("id", user.id, "name", user.name, "email", user.email,
                "emailVerified", user.emailVerified, "isAdmin", user.isAdmin);
    }
}
