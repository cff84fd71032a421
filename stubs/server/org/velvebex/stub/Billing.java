// Part of the replacement server (see ReplacementServer), a stand-in for the billing service:
// GET /resident/billing tells whether the chosen place is paid. It answers unpaid: a place is
// paused until a test's own call marks it paid (Premise.paidUntil); nothing here pays.
package org.velvebex.stub;

import org.velvebex.stub.ReplacementServer.Json;
import org.velvebex.stub.ReplacementServer.Reply;
import org.velvebex.stub.ReplacementServer.Request;

final class Billing {
    private final Store store;

    Billing(ReplacementServer server) {
        store = server.store;
        server.route("GET", "/resident/billing", this::billing);
    }

    /** The chosen place: its id, a name the resident knows it by, and its paid period. */
    private Reply billing(Request request) {
        Store.User user = request.resident();
        synchronized (store) {
            Store.Membership place = store.activeMembership(user);
            // No place, nothing to pay for: not blocked and no paid period.
            if (place == null) return Reply.ok(Json.object("objectId", "", "name", "", "space", "home", "blocked", false, "paidUntil", null));
            Store.Premise premise = store.premises.get(place.premiseId);
            Store.House house = store.houses.get(premise.houseId);
            String name = !house.name.isEmpty() ? house.name
                    : house.address() + (premise.number.isEmpty() ? "" : ", кв. " + premise.number);
            return Reply.ok(Json.object("objectId", premise.id, "name", name, "space", house.space,
                    "blocked", store.paused(user), "paidUntil", premise.paidUntil == null ? null : premise.paidUntil.toString()));
        }
    }
}
