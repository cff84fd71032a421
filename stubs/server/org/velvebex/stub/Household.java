// Part of the replacement server (see ReplacementServer): «Люди и доступ», the people of a place.
// Its members are the active memberships of the premise; the approved resident ("resident" role)
// heads it, may name trusted persons (the admin flag), and both may invite others within their own
// rights and term. Accepting an invitation gives the invitee a membership with the rights given.
package org.velvebex.stub;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.velvebex.stub.ReplacementServer.Failure;
import org.velvebex.stub.ReplacementServer.Json;
import org.velvebex.stub.ReplacementServer.Reply;
import org.velvebex.stub.ReplacementServer.Request;

/**
 * Serves the household routes on both the resident and the operator paths: listing members and
 * pending invitations, inviting by e-mail, accepting by token, revoking memberships or
 * invitations, and switching a member's admin flag. Each handler first settles who the caller is
 * (an operator from the path prefix, otherwise a resident's own membership), then works inside
 * synchronized(store) on the store's memberships and on its own invitations and terms maps. A
 * resident inviter cannot give rights or a term beyond their own, and active members plus live
 * invitations per premise are held to MEMBER_LIMIT and PENDING_LIMIT. Revoking needs the caller's
 * expectedVersion to match.
 */
public final class Household {
    static final int MEMBER_LIMIT = 10;
    static final int PENDING_LIMIT = 5;
    private static final long INVITATION_MILLIS = 7L * 24 * 60 * 60 * 1000;
    private static final long TERM_MILLIS = 366L * 24 * 60 * 60 * 1000;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    public static final class Invitation {
        public final String id = ReplacementServer.uuid();
        /** 64 hex digits: the code in the shared link. */
        public final String token = ReplacementServer.hex(32);
        public String premiseId, email, role;
        public boolean live, archive, openDoor;
        /** The end of the invitee's access, or null for no term. */
        public Long residencyExpiresAt;
        /** Until when it may be accepted. */
        public long expiresAt;
        /** "pending", "accepted" or "revoked". */
        public String status = "pending";
        public int version = 1;
    }

    public final Map<String, Invitation> invitations = new LinkedHashMap<>();
    /** The access terms of memberships given by invitation: membership id to its end. */
    public final Map<String, Long> terms = new HashMap<>();
    private final Store store;
    private final Places places;
    private final DoorCodes doorCodes;

    Household(ReplacementServer server) {
        store = server.store;
        places = server.places;
        doorCodes = server.doorCodes;
        for (String side : new String[] {"resident", "operator"}) {
            server.route("GET", "/" + side + "/household", this::list);
            server.route("POST", "/" + side + "/household/invitations", this::invite);
            server.route("POST", "/" + side + "/household/(memberships|invitations)/([a-f0-9-]{36})/revoke", this::revoke);
        }
        server.route("POST", "/resident/household/accept", this::accept);
        server.route("POST", "/resident/household/admins", this::admins);
    }

    /** The operator routes need a registry operator; the resident ones a confirmed resident. */
    private static boolean operator(Request request) {
        if (!request.path.startsWith("/operator/")) {
            request.resident();
            return false;
        }
        if (!request.requireUser().isAdmin) throw new Failure(403, "operator_access_required");
        return true;
    }

    private static boolean head(Store.Membership membership) {
        return membership != null && "resident".equals(membership.role);
    }

    private boolean pending(Invitation invitation) {
        return "pending".equals(invitation.status) && invitation.expiresAt > store.now();
    }

    /** The caller's own membership of the premise (null for an operator), if it may give access there. */
    private Store.Membership manager(Request request, boolean operator, String premiseId) {
        if (!store.premises.containsKey(premiseId)) throw new Failure(404, "household_item_not_found");
        if (operator) return null;
        Store.Membership own = store.membership(request.user, premiseId);
        if (own == null) throw new Failure(403, "resident_membership_required");
        if (!head(own) && !own.admin) throw new Failure(403, "household_management_required");
        return own;
    }

    private Reply list(Request request) {
        boolean operator = operator(request);
        synchronized (store) {
            Store.Membership own = operator ? null : store.activeMembership(request.user);
            String premiseId = operator ? request.query("premiseId") : own == null ? "" : own.premiseId;
            if (operator && !store.premises.containsKey(premiseId)) throw new Failure(404, "household_item_not_found");
            boolean appoint = operator || head(own), manage = appoint || own != null && own.admin;
            JSONArray members = new JSONArray(), pending = new JSONArray();
            // Only those who give access see who has it.
            if (manage) {
                for (Store.Membership membership : store.memberships.values()) {
                    if (membership.premiseId.equals(premiseId) && "active".equals(membership.status)) {
                        members.put(member(membership, request.user, appoint, operator));
                    }
                }
                for (Invitation invitation : invitations.values()) {
                    if (invitation.premiseId.equals(premiseId) && "pending".equals(invitation.status)) pending.put(invitation(invitation));
                }
            }
            return Reply.ok(Json.object("premiseId", premiseId, "delegated", manage && !appoint, "canManage", manage,
                    "canAppoint", appoint, "limits", Json.object("members", MEMBER_LIMIT, "pending", PENDING_LIMIT),
                    "rightsCeiling", Json.object("live", operator || own != null && own.live,
                            "archive", operator || own != null && own.archive, "openDoor", operator || own != null && own.openDoor),
                    "members", members, "invitations", pending));
        }
    }

    private JSONObject member(Store.Membership membership, Store.User viewer, boolean appoint, boolean operator) {
        Store.User user = store.users.get(membership.userId);
        Long term = terms.get(membership.id);
        boolean self = membership.userId.equals(viewer.id);
        return Json.object("id", membership.id, "membershipId", membership.id, "name", user.name, "email", user.email,
                "role", membership.role, "admin", membership.admin, "status", membership.status,
                "effectiveStatus", term != null && term <= store.now() ? "expired" : membership.status,
                "authorizationExpiresAt", term == null ? null : Instant.ofEpochMilli(term).toString(),
                "canEdit", appoint && !self && !head(membership),
                // A trusted person may not take access from the head or from another trusted person.
                "canRevoke", !self && (operator || !head(membership) && (appoint || !membership.admin)),
                "version", membership.version);
    }

    private JSONObject invitation(Invitation invitation) {
        return Json.object("id", invitation.id, "email", invitation.email, "role", invitation.role,
                "status", invitation.status, "effectiveStatus", pending(invitation) ? "pending" : "pending".equals(invitation.status) ? "expired" : invitation.status,
                "expiresAt", Instant.ofEpochMilli(invitation.expiresAt).toString(),
                "canRevoke", "pending".equals(invitation.status), "version", invitation.version);
    }

    private Reply invite(Request request) {
        boolean operator = operator(request);
        JSONObject body = request.json();
        JSONObject rights = body.optJSONObject("rights");
        String email = body.optString("email").trim(), role = body.optString("role");
        if (!EMAIL.matcher(email).matches()) throw new Failure(400, "invalid_email");
        if (rights == null || !role.equals("invited") && !role.equals("tenant")) throw new Failure(400, "invalid_request");
        Long until;
        try {
            until = body.isNull("residencyExpiresAt") ? null : Instant.parse(body.optString("residencyExpiresAt")).toEpochMilli();
        } catch (Exception malformed) {
            throw new Failure(400, "invalid_expiry");
        }
        synchronized (store) {
            Store.Membership own = manager(request, operator, body.optString("premiseId"));
            // No one gives more than they have: rights, and the term of their own access.
            if (own != null && (rights.optBoolean("live") && !own.live || rights.optBoolean("archive") && !own.archive
                    || rights.optBoolean("openDoor") && !own.openDoor) || rights.optBoolean("export")) {
                throw new Failure(403, "household_rights_ceiling");
            }
            Long sponsor = own == null ? null : terms.get(own.id);
            if (until == null && role.equals("tenant")) throw new Failure(400, "residency_expiry_required");
            if (until != null && (until <= store.now() || until > store.now() + TERM_MILLIS)) throw new Failure(400, "invalid_expiry");
            if (sponsor != null && (until == null || until > sponsor)) throw new Failure(400, "residency_exceeds_sponsor");
            String premiseId = body.optString("premiseId");
            Store.User invitee = store.userByEmail(email);
            int members = 0, waiting = 0;
            for (Store.Membership membership : store.memberships.values()) {
                if (!membership.premiseId.equals(premiseId) || !"active".equals(membership.status)) continue;
                members++;
                if (invitee != null && membership.userId.equals(invitee.id)) throw new Failure(409, "household_membership_exists");
            }
            for (Invitation other : invitations.values()) {
                if (!other.premiseId.equals(premiseId) || !pending(other)) continue;
                waiting++;
                if (other.email.equalsIgnoreCase(email)) throw new Failure(409, "household_invitation_exists");
            }
            if (waiting >= PENDING_LIMIT) throw new Failure(409, "household_invitation_limit");
            if (members + waiting >= MEMBER_LIMIT) throw new Failure(409, "household_member_limit");
            Invitation invitation = new Invitation();
            invitation.premiseId = premiseId;
            invitation.email = email;
            invitation.role = role;
            invitation.live = rights.optBoolean("live");
            invitation.archive = rights.optBoolean("archive");
            invitation.openDoor = rights.optBoolean("openDoor");
            invitation.residencyExpiresAt = until;
            invitation.expiresAt = store.now() + INVITATION_MILLIS;
            invitations.put(invitation.id, invitation);
            return Reply.ok(Json.object("token", invitation.token, "invitation", invitation(invitation)));
        }
    }

    /** Only the invited e-mail's account may accept, once, before the invitation expires. */
    private Reply accept(Request request) {
        Store.User user = request.resident();
        String token = request.json().optString("token");
        synchronized (store) {
            Invitation found = null;
            for (Invitation invitation : invitations.values()) if (invitation.token.equals(token)) found = invitation;
            if (found == null || !pending(found) || !found.email.equalsIgnoreCase(user.email)) {
                throw new Failure(404, "invalid_or_expired_invitation");
            }
            if (store.membership(user, found.premiseId) != null) throw new Failure(409, "household_membership_exists");
            int members = 0;
            for (Store.Membership membership : store.memberships.values()) {
                if (membership.premiseId.equals(found.premiseId) && "active".equals(membership.status)) members++;
            }
            if (members >= MEMBER_LIMIT) throw new Failure(409, "household_member_limit");
            Store.Membership membership = new Store.Membership();
            membership.premiseId = found.premiseId;
            membership.userId = user.id;
            membership.role = found.role;
            membership.live = found.live;
            membership.archive = found.archive;
            membership.export = false;
            membership.openDoor = found.openDoor;
            store.memberships.put(membership.id, membership);
            if (found.residencyExpiresAt != null) terms.put(membership.id, found.residencyExpiresAt);
            found.status = "accepted";
            found.version++;
            // A first place becomes the chosen one.
            if (store.activeMembership(user) == null) places.choose(user, membership.premiseId);
            return Reply.ok(Json.object("membership", Places.membership(store, membership)));
        }
    }

    /** Takes access away, or cancels an invitation, if it is still as the caller saw it. */
    private Reply revoke(Request request) {
        boolean operator = operator(request);
        long expected = request.json().optLong("expectedVersion", -1);
        synchronized (store) {
            if (request.group(1).equals("memberships")) {
                Store.Membership membership = store.memberships.get(request.group(2));
                if (membership == null) throw new Failure(404, "household_item_not_found");
                Store.Membership own = manager(request, operator, membership.premiseId);
                if (membership.userId.equals(request.user.id)
                        || !operator && (head(membership) || !head(own) && membership.admin)) throw new Failure(403, "household_head_required");
                if (!"active".equals(membership.status)) throw new Failure(409, "household_membership_inactive");
                if (membership.version != expected) throw new Failure(409, "household_conflict");
                membership.status = "revoked";
                membership.version++;
                // The member's door codes leave their panels now, or wait for a panel that is silent.
                if (doorCodes.panelPending(membership.id)) return Reply.ok(Json.object("physicalRevocation", "pending"));
            } else {
                Invitation invitation = invitations.get(request.group(2));
                if (invitation == null) throw new Failure(404, "household_item_not_found");
                manager(request, operator, invitation.premiseId);
                if (!"pending".equals(invitation.status)) throw new Failure(409, "household_invitation_inactive");
                if (invitation.version != expected) throw new Failure(409, "household_conflict");
                invitation.status = "revoked";
                invitation.version++;
            }
            return Reply.ok(Json.object("physicalRevocation", "none"));
        }
    }

    /** The head (or an operator) makes a member a trusted person, or takes it back. */
    private Reply admins(Request request) {
        Store.User user = request.resident();
        JSONObject body = request.json();
        synchronized (store) {
            Store.Membership membership = store.memberships.get(body.optString("membershipId"));
            if (membership == null) throw new Failure(404, "household_item_not_found");
            if (!user.isAdmin && !head(store.membership(user, membership.premiseId))
                    || head(membership) || membership.userId.equals(user.id)) throw new Failure(403, "household_head_required");
            if (!"active".equals(membership.status)) throw new Failure(409, "household_membership_inactive");
            membership.admin = body.optBoolean("enabled");
            membership.version++;
            return Reply.ok(Json.object("membershipId", membership.id, "admin", membership.admin, "version", membership.version));
        }
    }
}
