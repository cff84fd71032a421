// Part of the replacement server (see ReplacementServer): the house chat, one room per house for the
// members of its premises. Messages carry a seq (their order) and the room's revision of their last
// change, so polls with after=<revision> see edits, deletions and reactions too. A free service:
// it needs a resident with a place, not a paid one.
package org.velvebex.stub;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.velvebex.stub.ReplacementServer.Failure;
import org.velvebex.stub.ReplacementServer.Json;
import org.velvebex.stub.ReplacementServer.Reply;
import org.velvebex.stub.ReplacementServer.Request;

public final class Chat {
    static final int PAGE = 30;
    static final int PHOTO_BYTES = 3 * 1024 * 1024;
    static final long TYPING_MILLIS = 6000;
    static final List<String> EMOJIS = Arrays.asList("👍", "❤️", "😂", "🎉", "🙏");
    static final List<String> PHOTO_TYPES = Arrays.asList("image/jpeg", "image/png", "image/webp");

    public static final class Room {
        public final String id = ReplacementServer.uuid();
        public String houseId;
        long seq, revision;
        public final Map<String, Message> messages = new LinkedHashMap<>();
        /** Display names chosen in this room, by user id. */
        public final Map<String, String> names = new LinkedHashMap<>();
        /** When each user last said they were typing. */
        public final Map<String, Long> typing = new LinkedHashMap<>();
        /** The newest seq each user has read. */
        public final Map<String, Long> read = new LinkedHashMap<>();
        public final Map<String, Attachment> attachments = new LinkedHashMap<>();
        public final List<Report> reports = new ArrayList<>();
    }

    public static final class Message {
        public final String id = ReplacementServer.uuid();
        public String userId, text, replyId, attachmentId, clientId, createdAt;
        public long seq, revision;
        public int version = 1;
        public boolean deleted;
        /** Users per emoji. */
        public final Map<String, Set<String>> reactions = new LinkedHashMap<>();
    }

    public static final class Attachment {
        public final String id = ReplacementServer.uuid();
        public String userId, name, type;
        public byte[] bytes;
    }

    public static final class Report {
        public final String messageId, userId, reason;

        Report(String messageId, String userId, String reason) {
            this.messageId = messageId;
            this.userId = userId;
            this.reason = reason;
        }
    }

    /** Rooms by house id. */
    public final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Store store;

    Chat(ReplacementServer server) {
        store = server.store;
        server.route("GET", "/resident/chat/room", request -> Reply.ok(Json.object("room", room(request.resident(), null))));
        server.route("GET", "/resident/chat/messages", this::messages);
        server.route("POST", "/resident/chat/messages", this::send);
        server.route("PATCH", "/resident/chat/messages/([a-f0-9-]{36})", this::edit);
        server.route("DELETE", "/resident/chat/messages/([a-f0-9-]{36})", this::delete);
        server.route("POST", "/resident/chat/messages/([a-f0-9-]{36})/restore", this::restore);
        server.route("POST", "/resident/chat/messages/([a-f0-9-]{36})/reaction", this::reaction);
        server.route("POST", "/resident/chat/messages/([a-f0-9-]{36})/report", this::report);
        server.route("PATCH", "/resident/chat/identity", this::identity);
        server.route("POST", "/resident/chat/presence", this::presence);
        server.route("POST", "/resident/chat/attachments", this::upload);
        server.route("GET", "/resident/chat/attachments/([a-f0-9-]{36})", this::photo);
    }

    /** A neighbour writes: a message of this member in the room of his chosen house. */
    public Message write(Store.User author, String text) {
        synchronized (store) {
            return add(room(author), author, text, null, null, null);
        }
    }

    /** The room of the user's chosen house; 403 without one. */
    Room room(Store.User user) {
        Store.House house = store.activeHouse(user);
        if (house == null) throw new Failure(403, "resident_membership_required");
        return rooms.computeIfAbsent(house.id, key -> {
            Room room = new Room();
            room.houseId = key;
            return room;
        });
    }

    /** The room, which must be the one the screen has open when it names one. */
    private Room room(Request request, String roomId) {
        Room room = room(request.resident());
        if (!room.id.equals(roomId)) throw new Failure(409, "chat_room_changed");
        return room;
    }

    private JSONObject room(Store.User user, Room room) {
        synchronized (store) {
            if (room == null) room = room(user);
            Store.House house = store.houses.get(room.houseId);
            Set<String> members = new LinkedHashSet<>();
            for (Store.Membership membership : store.memberships.values()) {
                if ("active".equals(membership.status) && store.premises.get(membership.premiseId).houseId.equals(house.id)) {
                    members.add(membership.userId);
                }
            }
            JSONArray typing = new JSONArray();
            for (Map.Entry<String, Long> entry : room.typing.entrySet()) {
                if (!entry.getKey().equals(user.id) && store.now() - entry.getValue() < TYPING_MILLIS) {
                    typing.put(name(room, store.users.get(entry.getKey())));
                }
            }
            return Json.object("id", room.id, "building", house.address(), "members", members.size(),
                    "displayName", name(room, user), "typing", typing, "pinned", null);
        }
    }

    private static String name(Room room, Store.User user) {
        return room.names.getOrDefault(user.id, user.name);
    }

    /** A first page (with q), newer changes (after=<revision>) or an older page (before=<seq>, with q). */
    private Reply messages(Request request) {
        Store.User user = request.resident();
        synchronized (store) {
            Room room = room(request, request.query("roomId"));
            String query = fold(request.query("q").trim());
            List<Message> found = new ArrayList<>();
            boolean after = !request.query("after").isEmpty();
            long since = after ? Long.parseLong(request.query("after")) : 0;
            long before = request.query("before").isEmpty() ? Long.MAX_VALUE : Long.parseLong(request.query("before"));
            for (Message message : room.messages.values()) {
                if (after ? message.revision > since
                        : message.seq < before && (query.isEmpty() || !message.deleted && fold(message.text).contains(query))) {
                    found.add(message);
                }
            }
            long revision = room.revision;
            boolean more = found.size() > PAGE;
            if (after) {
                // The oldest changes first; the cursor stops at the last one sent while more wait.
                found.sort(Comparator.comparingLong(message -> message.revision));
                if (more) found = found.subList(0, PAGE);
                if (more) revision = found.get(PAGE - 1).revision;
            } else if (more) {
                found = found.subList(found.size() - PAGE, found.size());
            }
            JSONArray items = new JSONArray();
            for (Message message : found) items.put(json(room, message, user));
            return Reply.ok(Json.object("room", room(user, room), "messages", items, "revision", revision, "hasMore", more));
        }
    }

    private Reply send(Request request) {
        Store.User user = request.resident();
        JSONObject body = request.json();
        synchronized (store) {
            Room room = room(request, body.optString("roomId"));
            String text = text(body, "text"), replyId = text(body, "replyId"), attachmentId = text(body, "attachmentId");
            String clientId = text(body, "clientId");
            // A retry of a send that already arrived gets the same message back.
            for (Message sent : room.messages.values()) {
                if (!clientId.isEmpty() && clientId.equals(sent.clientId) && sent.userId.equals(user.id)) {
                    if (sent.text.equals(text) && same(sent.replyId, replyId) && same(sent.attachmentId, attachmentId)) {
                        return Reply.ok(Json.object("message", json(room, sent, user)));
                    }
                    throw new Failure(409, "chat_retry_conflict");
                }
            }
            if (clientId.isEmpty() || text.length() > 2000) throw new Failure(400, "chat_invalid_fields");
            if (text.isEmpty() && attachmentId.isEmpty()) throw new Failure(400, "chat_message_empty");
            if (!replyId.isEmpty()) {
                Message replied = room.messages.get(replyId);
                if (replied == null || replied.deleted) throw new Failure(409, "chat_reply_deleted");
            }
            if (!attachmentId.isEmpty()) {
                Attachment attachment = room.attachments.get(attachmentId);
                if (attachment == null || !attachment.userId.equals(user.id)) throw new Failure(404, "chat_photo_not_found");
                for (Message other : room.messages.values()) {
                    if (attachmentId.equals(other.attachmentId)) throw new Failure(404, "chat_photo_not_found");
                }
            }
            Message message = add(room, user, text, replyId, attachmentId, clientId);
            return Reply.ok(Json.object("message", json(room, message, user)));
        }
    }

    private Message add(Room room, Store.User author, String text, String replyId, String attachmentId, String clientId) {
        Message message = new Message();
        message.userId = author.id;
        message.text = text;
        message.replyId = replyId == null || replyId.isEmpty() ? null : replyId;
        message.attachmentId = attachmentId == null || attachmentId.isEmpty() ? null : attachmentId;
        message.clientId = clientId;
        message.createdAt = Instant.ofEpochMilli(store.now()).toString();
        message.seq = ++room.seq;
        message.revision = ++room.revision;
        room.messages.put(message.id, message);
        room.typing.remove(author.id);
        return message;
    }

    private Reply edit(Request request) {
        return change(request, (room, message, user, body) -> {
            String text = text(body, "text");
            if (text.length() > 2000) throw new Failure(400, "chat_invalid_fields");
            if (text.isEmpty() && message.attachmentId == null) throw new Failure(400, "chat_message_empty");
            message.text = text;
            message.version++;
        });
    }

    private Reply delete(Request request) {
        return change(request, (room, message, user, body) -> {
            message.deleted = true;
            message.version++;
        });
    }

    private Reply restore(Request request) {
        return change(request, (room, message, user, body) -> {
            message.deleted = false;
            message.version++;
        });
    }

    private Reply reaction(Request request) {
        return change(request, (room, message, user, body) -> {
            String emoji = body.optString("emoji");
            if (!EMOJIS.contains(emoji)) throw new Failure(400, "chat_invalid_fields");
            Set<String> users = message.reactions.computeIfAbsent(emoji, key -> new LinkedHashSet<>());
            if (body.optBoolean("active")) users.add(user.id);
            else users.remove(user.id);
            if (users.isEmpty()) message.reactions.remove(emoji);
        });
    }

    private interface Change { void apply(Room room, Message message, Store.User user, JSONObject body); }

    /**
     * A change of one message: edit, delete and restore are the author's and name the version they
     * saw; anyone may react to a live message. Each change moves the message to a new revision.
     */
    private Reply change(Request request, Change change) {
        Store.User user = request.resident();
        JSONObject body = request.json();
        synchronized (store) {
            Room room = room(request, body.optString("roomId"));
            Message message = room.messages.get(request.group(1));
            if (message == null) throw new Failure(404, "not_found");
            boolean restoring = request.path.endsWith("/restore"), reacting = request.path.endsWith("/reaction");
            if (!reacting) {
                if (!message.userId.equals(user.id)) throw new Failure(403, "chat_not_author");
                if (body.optInt("version", -1) != message.version) throw new Failure(409, "chat_version_conflict");
            }
            if (message.deleted != restoring) throw new Failure(409, "chat_message_deleted");
            change.apply(room, message, user, body);
            message.revision = ++room.revision;
            return Reply.ok(Json.object("message", json(room, message, user)));
        }
    }

    private Reply report(Request request) {
        Store.User user = request.resident();
        JSONObject body = request.json();
        String reason = text(body, "reason");
        if (reason.length() < 3 || reason.length() > 500) throw new Failure(400, "chat_invalid_fields");
        synchronized (store) {
            Room room = room(request, body.optString("roomId"));
            if (!room.messages.containsKey(request.group(1))) throw new Failure(404, "not_found");
            room.reports.add(new Report(request.group(1), user.id, reason));
            return Reply.ok(new JSONObject());
        }
    }

    /** The name neighbours see; the administration's own label is not to be taken. */
    private Reply identity(Request request) {
        Store.User user = request.resident();
        JSONObject body = request.json();
        String name = text(body, "displayName");
        if (name.isEmpty() || name.length() > 40) throw new Failure(400, "chat_invalid_fields");
        if (fold(name).equals("администрация")) throw new Failure(409, "chat_reserved_name");
        synchronized (store) {
            Room room = room(request, body.optString("roomId"));
            room.names.put(user.id, name);
            // The user's messages change their author line, so polls send them again.
            for (Message message : room.messages.values()) {
                if (message.userId.equals(user.id)) message.revision = ++room.revision;
            }
            return Reply.ok(Json.object("room", room(user, room)));
        }
    }

    private Reply presence(Request request) {
        Store.User user = request.resident();
        JSONObject body = request.json();
        synchronized (store) {
            Room room = room(request, body.optString("roomId"));
            if (body.optBoolean("typing")) room.typing.put(user.id, store.now());
            else room.typing.remove(user.id);
            long readSeq = Math.min(body.optLong("readSeq"), room.seq);
            if (readSeq > room.read.getOrDefault(user.id, 0L)) room.read.put(user.id, readSeq);
            return Reply.ok(new JSONObject());
        }
    }

    /** A photo for the next message, kept in memory until then. */
    private Reply upload(Request request) {
        Store.User user = request.resident();
        String type = request.header("Content-Type").toLowerCase(Locale.ROOT);
        if (!PHOTO_TYPES.contains(type)) throw new Failure(415, "chat_photo_type");
        if (request.body.length == 0 || request.body.length > PHOTO_BYTES) throw new Failure(413, "chat_photo_too_large");
        synchronized (store) {
            Room room = room(request, request.query("roomId"));
            Attachment attachment = new Attachment();
            attachment.userId = user.id;
            String name = request.query("name").trim();
            attachment.name = name.isEmpty() ? "photo.jpg" : name.substring(0, Math.min(120, name.length()));
            attachment.type = type;
            attachment.bytes = request.body;
            room.attachments.put(attachment.id, attachment);
            return Reply.ok(Json.object("attachment", Json.object("id", attachment.id, "name", attachment.name)));
        }
    }

    /** A photo of a live message, or one that its uploader has not sent yet. */
    private Reply photo(Request request) {
        Store.User user = request.resident();
        synchronized (store) {
            Room room = room(request, request.query("roomId"));
            Attachment attachment = room.attachments.get(request.group(1));
            boolean visible = attachment != null && attachment.userId.equals(user.id);
            for (Message message : room.messages.values()) {
                visible |= attachment != null && attachment.id.equals(message.attachmentId) && !message.deleted;
            }
            if (!visible) throw new Failure(404, "chat_photo_not_found");
            return new Reply(200, attachment.type, attachment.bytes);
        }
    }

    /** A message as this user sees it; a deleted one keeps no text, photo or reactions. */
    private JSONObject json(Room room, Message message, Store.User viewer) {
        Store.User author = store.users.get(message.userId);
        Message replied = message.replyId == null ? null : room.messages.get(message.replyId);
        Attachment attachment = message.attachmentId == null ? null : room.attachments.get(message.attachmentId);
        JSONArray reactions = new JSONArray();
        for (Map.Entry<String, Set<String>> entry : message.reactions.entrySet()) {
            reactions.put(Json.object("emoji", entry.getKey(), "count", entry.getValue().size(),
                    "own", entry.getValue().contains(viewer.id)));
        }
        boolean own = author.id.equals(viewer.id), deleted = message.deleted;
        return Json.object("id", message.id, "roomId", room.id, "seq", message.seq, "createdAt", message.createdAt,
                "own", own, "deleted", deleted, "canRestore", deleted && own,
                "admin", author.isAdmin, "authorName", name(room, author), "text", deleted ? "" : message.text,
                "reply", replied == null || deleted ? null : Json.object("authorName", name(room, store.users.get(replied.userId)),
                        "text", replied.deleted ? "" : replied.text),
                "attachment", attachment == null || deleted ? null : Json.object("id", attachment.id, "name", attachment.name),
                "reactions", deleted ? new JSONArray() : reactions, "version", message.version);
    }

    private static String text(JSONObject body, String key) {
        return body.isNull(key) ? "" : body.optString(key).trim();
    }

    private static boolean same(String stored, String sent) {
        return (stored == null ? "" : stored).equals(sent);
    }

    private static String fold(String value) {
        return value.toLowerCase(Locale.ROOT).replace('ё', 'е');
    }
}
