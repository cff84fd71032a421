/*
 * Runs one process-wide intercom engine that leases SIP credentials from the resident API,
 * registers them over a WebSocket, rings on an incoming INVITE, answers it through the media
 * component and publishes call state to listeners. NativeIntercom instances are thin handles:
 * their public methods mostly post onto the engine's single work thread, where most state changes
 * happen, and listeners get copies of the status and call on the main thread. A generation
 * counter, raised by each new connection and by closeRegistration, lets late socket and lease
 * callbacks discard themselves. Door opening is a two-request exchange that can be tied to the
 * ringing call, and the static helpers keep bounded call diagnostics and crash traces in private
 * shared preferences.
 */
package org.velvebex.resident;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persistent signaling/WebRTC engine for the native VelveBex intercom service. */
public final class NativeIntercom {
    /**
     * Optional hook for the background payment check; checkPaymentReminder does nothing while it
     * is null and otherwise runs it at most once per six hours.
     */
    static volatile BackgroundCheck backgroundCheck;
    public static final String ACTION_CALL = "org.velvebex.resident.INTERCOM_CALL";
    /** The intercom's WebSocket, read in this one place; the JVM property velvebex.intercom points it elsewhere. */
    static final String SOCKET_URL = System.getProperty("velvebex.intercom", "wss://velvebex.org/intercom/ws");
    /**
     * The one shared Engine, created lazily under the class lock by obtain or obtainForRestore;
     * every wrapper points at it, so stopping or suspending through any wrapper affects all of
     * them.
     */
    private static Engine instance;
    private final Engine engine;
    /**
     * This wrapper's own listener; it is added in the constructor and removed by detach, so it
     * must be detached when its owner goes away.
     */
    private final Listener listener;

    /**
     * Receives the application context and the engine's current API object each time the six-hour
     * payment check fires.
     */
    interface BackgroundCheck { void run(Context context, NativeApi api); }


    /**
     * Called on the main thread with the status string and a private copy of the call object,
     * which is null when no call exists.
     */
    public interface Listener { void onChanged(String status, JSONObject snapshot); }

    /**
     * Publishing right after registration hands a new listener the current state at once instead
     * of waiting for the next change.
     */
    public NativeIntercom(Context context, NativeApi api, Listener listener) {
        engine = obtain(context, api);
        this.listener = listener;
        if (listener != null) { engine.listeners.add(listener); engine.publish(); }
    }

    /**
     * The first caller builds the engine on the application context; later callers keep the engine
     * and queue replaceApi on the work thread, so the API swap is ordered with the engine's other
     * work.
     */
    static synchronized Engine obtain(Context context, NativeApi api) {
        if (instance == null) instance = new Engine(context.getApplicationContext(), api);
        else instance.work.post(() -> instance.replaceApi(api));
        return instance;
    }

    /**
     * Returns null until some caller has created the engine.
     */
    static synchronized Engine existing() { return instance; }

    /**
     * Restoring from the service builds the engine with foreground false, since no UI is attached;
     * if an engine already exists it keeps its own API and the passed one is closed.
     */
    static synchronized Engine obtainForRestore(Context context, NativeApi api) {
        if (instance == null) {
            instance = new Engine(context.getApplicationContext(), api);
            instance.foreground = false;
        } else api.close();
        return instance;
    }

    public void start() { engine.work.post(engine::start); }
    public void setPremise(String premiseId) {
        // A different premise drops the current registration; a null premise is stored as empty.
        // A new or restored engine has none yet and keeps what it holds for the first one.
        engine.work.post(() -> { if (!engine.premise.equals(premiseId)) { if (!engine.premise.isEmpty()) engine.closeRegistration("access"); engine.premise = premiseId == null ? "" : premiseId; if (engine.enabled && (engine.foreground || engine.background)) engine.tick(); } });
    }
    /**
     * The opt-out is cleared in memory and saved before posting, so a service restore that reads
     * the preference already sees false; the posted part disables the engine and closes the
     * registration with reason hangup, which also ends any live call.
     */
    public void stop() {
        engine.background = false;
        SharedPreferences.Editor editor = engine.context.getSharedPreferences("velvebex-native-calls", Context.MODE_PRIVATE).edit();
        editor.putBoolean("background", false).apply();
        engine.work.post(() -> { engine.enabled = false; engine.closeRegistration("hangup"); engine.stopService(); });
    }
    public void suspendForPayment() { engine.work.post(engine::suspendForPayment); }
    /**
     * Lets code without a wrapper suspend the engine for payment; it does nothing when no engine
     * has been created.
     */
    static void suspendExistingForPayment() {
        Engine existing = existing(); if (existing != null) existing.work.post(existing::suspendForPayment);
    }

    public void detach() { if (listener != null) engine.listeners.remove(listener); }
    /**
     * The flag is written at once so other work-thread checks see it; becoming active re-leases
     * only when enabled, and going inactive drops the registration only if background mode is off
     * and no call is ringing or running.
     */
    public void onForeground(boolean active) {
        engine.foreground = active;
        engine.work.post(() -> { if (active && engine.enabled) engine.tick(); else if (!active && !engine.background && !engine.hasLiveCall()) engine.closeRegistration("hangup"); });
    }
    public boolean isBackgroundEnabled() { return engine.background; }
    /**
     * When background mode is asked for but notifications are not allowed, it is forced off and
     * saved, status becomes notifications_disabled, the service is stopped unless a call is live
     * and the registration closes unless the app is in front.
     */
    public void setBackgroundEnabled(boolean enabled) {
        if (enabled && !NativeIntercomService.backgroundNotificationsAllowed(engine.context)) {
            engine.background = false;
            engine.context.getSharedPreferences("velvebex-native-calls", Context.MODE_PRIVATE).edit().putBoolean("background", false).apply();
            engine.work.post(() -> {
                engine.status = "notifications_disabled";
                if (!engine.hasLiveCall()) engine.stopService();
                if (!engine.foreground && !engine.hasLiveCall()) engine.closeRegistration("hangup");
                engine.publish();
            });
            return;
        }
        // Otherwise the choice is saved, and enabling also sets enabled, clears retryAt so an
        // earlier backoff cannot delay the tick, and starts the service, turning background off
        // again if the start fails.
        engine.background = enabled;
        engine.context.getSharedPreferences("velvebex-native-calls", Context.MODE_PRIVATE).edit().putBoolean("background", enabled).apply();
        engine.work.post(() -> {
            if (enabled) {
                engine.enabled = true;
                engine.retryAt = 0;
                if (!engine.ensureService(false)) engine.background = false;
                engine.tick();
            } else {
                if (!engine.hasLiveCall()) engine.stopService();
                if (!engine.foreground && !engine.hasLiveCall()) engine.closeRegistration("hangup");
                engine.publish();
            }
        });
    }

    /**
     * With no call the empty key reaches the posted check, which returns because there is nothing
     * ringing.
     */
    public void answer() {
        JSONObject current = getCall();
        answer(current == null ? "" : current.optString("key"));
    }
    /**
     * Only a ringing call with this key is acted on; the answer itself is left to the service
     * started with ACTION_ANSWER, and ensureService starts nothing when the app is not in front or
     * the microphone permission is missing.
     */
    public void answer(String key) {
        engine.work.post(() -> {
            if (engine.call == null || !key.equals(engine.call.optString("key")) || !"ringing".equals(engine.call.optString("state"))) return;
            callStage(engine.context, "answer.request");
            engine.ensureService(true);
        });
    }
    public void decline() {
        JSONObject current = getCall();
        decline(current == null ? "" : current.optString("key"));
    }
    public void decline(String key) {
        engine.work.post(() -> { engine.decline(key); });
    }
    public void hangup() {
        JSONObject current = getCall();
        hangup(current == null ? "" : current.optString("key"));
    }
    public void hangup(String key) {
        engine.work.post(() -> { engine.hangup(key); });
    }
    /**
     * The call is read on the work thread; engine.mute does nothing unless the call is connected
     * and a media object exists.
     */
    public void toggleMute() { engine.work.post(() -> engine.mute(engine.call != null && !engine.call.optBoolean("muted"))); }
    public void mute(boolean muted) { engine.work.post(() -> engine.mute(muted)); }

    /**
     * Returns a copy, so edits by the caller never reach the engine's call object.
     */
    public JSONObject getCall() { return copy(engine.call); }
    public String getStatus() { return engine.status; }

    /** Redeems a door command authorization for either a ringing call or standalone access. */
    public void openDoor(JSONObject door, NativeApi.Callback callback) {
        // The door id must be exactly 36 lowercase hex or dash characters and canOpen must be
        // true; otherwise the callback fails with access_denied and status 403 before any request
        // is sent.
        String doorId = door == null ? "" : door.optString("id");
        if (!doorId.matches("[a-f0-9-]{36}") || !door.optBoolean("canOpen")) { callback.failure(new NativeApi.ApiError("access_denied", 403, 0)); return; }
        JSONObject current = getCall();
        String key = current == null ? "" : current.optString("key");
        String callId = current == null ? "" : current.optString("callId");
        // Decided before the first request: the press counts as part of the call only if the door
        // is the ringing call's door and the call id has the 36-character shape.
        boolean fromLiveCall = current != null && doorId.equals(current.optString("doorId"))
                && "ringing".equals(current.optString("state")) && callId.matches("[a-f0-9-]{36}");
        // First asks the server for a command authorization, then sends the validated copy of it
        // to the open endpoint; any failure of either request goes straight to the caller's
        // callback.
        engine.api.post("/resident/doors/" + doorId + "/command", json(), new NativeApi.Callback() {
            @Override public void success(JSONObject command) {
                JSONObject fingerprint = doorCommand(command);
                if (fingerprint == null) { callback.failure(new NativeApi.ApiError("command_authorization_invalid", 409, 0)); return; }
                JSONObject latest = getCall();
                // The call is read again after the first reply, because it may have ended or
                // changed while the request was out; only the same ringing call gets
                // intercomCallId added, otherwise the door opens as standalone access.
                if (fromLiveCall && latest != null && key.equals(latest.optString("key")) && "ringing".equals(latest.optString("state"))) {
                    try { fingerprint.put("intercomCallId", callId); }
                    catch (JSONException ignored) { callback.failure(new NativeApi.ApiError("command_authorization_invalid", 409, 0)); return; }
                }
                engine.api.post("/resident/doors/" + doorId + "/open", fingerprint, new NativeApi.Callback() {
                    @Override public void success(JSONObject open) {
                        // Anything other than an acknowledged status is reported as
                        // door_command_unconfirmed with status 409.
                        if (!"acknowledged".equals(open.optString("status"))) {
                            callback.failure(new NativeApi.ApiError("door_command_unconfirmed", 409, 0)); return;
                        }
                        JSONObject end = open.optJSONObject("intercomEnd");
                        // When the server says the intercom session ended and the reply is not a
                        // replay, the local call is hung up on the work thread, after checking
                        // again that the same call is still ringing.
                        if (fromLiveCall && !open.optBoolean("replay") && end != null && end.optBoolean("ended")) engine.work.post(() -> {
                            JSONObject fresh = engine.call;
                            if (fresh != null && key.equals(fresh.optString("key")) && "ringing".equals(fresh.optString("state"))) engine.hangup(key);
                        });
                        callback.success(open);
                    }
                    @Override public void failure(NativeApi.ApiError error) { callback.failure(error); }
                });
            }
            @Override public void failure(NativeApi.ApiError error) { callback.failure(error); }
        });
    }

    /** Validates and copies only the server-issued command fields. */
    static JSONObject doorCommand(JSONObject command) {
        // Each field must really be a JSON string; optString would turn a number or boolean into
        // text, so the type is checked first.
        if (command == null || !(command.opt("commandId") instanceof String)
                || !(command.opt("issuedAt") instanceof String)
                || !(command.opt("authorization") instanceof String)) return null;
        String commandId = command.optString("commandId"), issuedAt = command.optString("issuedAt"),
                authorization = command.optString("authorization");
        // commandId must be a lowercase version-4 UUID whose variant digit is 8, 9, a or b, and
        // authorization must be exactly 64 lowercase hex characters.
        if (!commandId.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                || !authorization.matches("[a-f0-9]{64}")) return null;
        // issuedAt must parse as an ISO-8601 instant; a parse failure rejects the whole command.
        try { Instant.parse(issuedAt); } catch (DateTimeParseException unused) { return null; }
        // Only these three fields are copied, so any other field in the server reply is never sent
        // on to the open request.
        return json("commandId", commandId, "issuedAt", issuedAt, "authorization", authorization);
    }

    /** Builds an object from alternating key/value arguments; a trailing odd value is ignored. */
    static JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        try {
            // Keys go through String.valueOf, so json("a", 1, "b") gives {"a":1}; a JSONException,
            // such as from a non-finite number, becomes IllegalArgumentException.
            for (int i = 0; i + 1 < values.length; i += 2) object.put(String.valueOf(values[i]), values[i + 1]);
        } catch (JSONException error) { throw new IllegalArgumentException("Invalid native call data"); }
        return object;
    }

    /**
     * Makes a deep copy by serializing and parsing again; null gives null, and a parse failure
     * also gives null.
     */
    static JSONObject copy(JSONObject source) {
        if (source == null) return null;
        try { return new JSONObject(source.toString()); } catch (JSONException error) { return null; }
    }

    /**
     * Holds all intercom state; the work handler runs signalling, lease and call changes on one
     * thread, and the main handler runs listener callbacks, ringing and service stops.
     */
    static final class Engine {
        final Context context; volatile NativeApi api; final Handler main = new Handler(Looper.getMainLooper()); final Handler work;
        final Set<Listener> listeners = new CopyOnWriteArraySet<>();
        /**
         * A read timeout of zero keeps the long-lived socket open without a read deadline, and a
         * ping every 25 seconds keeps the link active and lets a dead one be detected.
         */
        final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS).pingInterval(25, TimeUnit.SECONDS).build();
        /**
         * foreground starts true because the usual creator is the app UI; obtainForRestore sets it
         * false for a service restore.
         */
        volatile boolean enabled, background, foreground = true, paymentBlocked;
        private long paymentCheckedAt;
        /**
         * status is one of off, connecting, ready, unavailable, not_permitted,
         * notifications_disabled or payment_required; call is always replaced, never changed in
         * place, so published copies stay consistent.
         */
        volatile String status = "off"; volatile JSONObject call; private Ringtone ringtone;
        /**
         * lease is the last accepted credential reply and routes its allowed door routes; socket
         * is null whenever no usable connection exists.
         */
        private JSONObject lease; private JSONArray routes = new JSONArray(); private WebSocket socket;
        /**
         * invite is the INVITE of the current call and decides which requests match the dialog;
         * digest holds the last authentication challenge for REGISTER.
         */
        private NativeIntercomRtc rtc; private NativeIntercomSip.Message invite; private NativeIntercomSip.Digest digest;
        /**
         * answerResponse is the 200 OK sent when the call was answered; it is resent for a
         * retransmitted INVITE, and a null value means the call was not answered yet.
         */
        private String answerResponse, localTag = "", clientId = "", registerId = "", registrationFromTag = "", premise = "";
        private String localHost = "", contact = "";
        /**
         * registerCseq identifies the latest REGISTER so only its response is handled; cseq is
         * shared by REGISTER and BYE; generation is captured by callbacks and compared when they
         * run.
         */
        private int registerCseq, challenges, cseq = 1, generation;
        /**
         * busy marks a lease request in flight so ticks do not overlap it; retryAt is the earliest
         * time the next tick may run.
         */
        private boolean acknowledged, mediaConnected, busy; private long lastRegister, retryAt;

        /**
         * Each engine runs its own handler thread, and the background opt-in is restored from
         * preferences at creation.
         */
        Engine(Context context, NativeApi api) {
            this.context = context; this.api = api; HandlerThread thread = new HandlerThread("velvebex-native-intercom");
            thread.start(); work = new Handler(thread.getLooper());
            background = context.getSharedPreferences("velvebex-native-calls", Context.MODE_PRIVATE).getBoolean("background", false);
        }
        /**
         * Ticks and checks payment every 15 seconds; once enabled is false the loop stops posting
         * itself again.
         */
        private final Runnable heartbeat = new Runnable() {
            @Override public void run() { tick(); checkPaymentReminder(); if (enabled) work.postDelayed(this, 15000); }
        };

        void checkPaymentReminder() {
            BackgroundCheck check = backgroundCheck; if (check == null || !background) return;
            // Skips while blocked or disabled, and runs only when the API object is exactly
            // NativeApi and not a subclass.
            if (paymentBlocked || !enabled || api.getClass() != NativeApi.class) return;
            long now = System.currentTimeMillis();
            // Runs the background payment check at most once every six hours.
            if (paymentCheckedAt != 0 && now - paymentCheckedAt < 6 * 60 * 60 * 1000L) return;
            // The time is stored before the hook runs, so a failing check is not repeated until
            // six hours have passed.
            paymentCheckedAt = now;
            check.run(context, api);
        }

        /**
         * The same object is ignored; if both objects give the same intercom cookie header the
         * registration is kept, otherwise it is closed with reason access, the new API is
         * installed, the old one retired and a fresh lease is requested when there is a reason to
         * be registered.
         */
        void replaceApi(NativeApi next) {
            if (api == next) return; NativeApi previous = api;
            boolean reusable=api.peekCookieHeader("/resident/intercom").equals(next.peekCookieHeader("/resident/intercom"));
            if(!reusable) closeRegistration("access"); api = next; previous.retire();
            if(!reusable&&enabled&&(foreground||background)) tick();
        }

        void start() { start(true); }
        void startFromRestoredService() { start(false); }
        /**
         * A restored service passes false because the service is already running, so it is not
         * started a second time.
         */
        private void start(boolean repairBrokenOptIn) {
            // Starting after a payment block clears it and reloads the saved background choice,
            // since suspendForPayment turned background off only in memory.
            if (paymentBlocked) { paymentBlocked = false; background = context.getSharedPreferences("velvebex-native-calls", Context.MODE_PRIVATE).getBoolean("background", false); }
            enabled = true;
            if (background && !NativeIntercomService.backgroundNotificationsAllowed(context)) {
                background = false;
                context.getSharedPreferences("velvebex-native-calls", Context.MODE_PRIVATE).edit().putBoolean("background", false).apply();
                status = "notifications_disabled"; publish();
            }
            if (background && repairBrokenOptIn) { if (!ensureService(false)) background = false; }
            // Removing the heartbeat first means repeated starts still leave just one 15-second
            // loop running.
            work.removeCallbacks(heartbeat); tick(); work.postDelayed(heartbeat, 15000);
        }

        /**
         * Status and call are captured on the calling thread; each listener gets its own copy on
         * the main thread, and the notification is updated with the same snapshot right away.
         */
        void publish() {
            String nextStatus = status; JSONObject nextCall = copy(call);
            main.post(() -> { for (Listener it : listeners) it.onChanged(nextStatus, copy(nextCall)); });
            NativeIntercomService.showCall(context, nextCall);
        }
        /**
         * Connecting counts as active, so a call whose media is still being set up is already
         * treated as answered.
         */
        boolean activeCall() { return call != null && ("connecting".equals(call.optString("state")) || "connected".equals(call.optString("state"))); }

        /**
         * Ringing or active; an ended call still held for its last display does not count.
         */
        boolean hasLiveCall() { return call != null && ("ringing".equals(call.optString("state")) || activeCall()); }

        /**
         * Background is cleared only in memory, not in preferences, so a later start brings the
         * user's choice back.
         */
        void suspendForPayment() {
            paymentBlocked = true; enabled = false; background = false; work.removeCallbacks(heartbeat);
            closeRegistration("access"); status = "payment_required"; publish(); stopService();
        }

        /**
         * Stops early when blocked, disabled, with no reason to stay registered, while a lease
         * request is pending, or before the backoff time.
         */
        void tick() {
            if (paymentBlocked || !enabled || (!foreground && !background && !hasLiveCall()) || busy || System.currentTimeMillis() < retryAt) return;
            // With a lease still before its renewAfter time and an open socket, only REGISTER is
            // refreshed, and only after 40 seconds; with expiry 90, a register at time t is
            // repeated by the first heartbeat after t plus 40 seconds.
            if (lease != null && socket != null && System.currentTimeMillis() < lease.optLong("renewAfter")) {
                if (System.currentTimeMillis() - lastRegister > 40000) register(90);
                return;
            }
            // The client id is reused for every renewal until closeRegistration clears it, so the
            // server sees one client across renewals.
            busy = true; int current = generation; if (clientId.isEmpty()) clientId = "android-" + NativeIntercomSip.token();
            final String requestClientId = clientId;
            // Only status depends on the socket check; publish runs either way.
            if (socket == null) status = "connecting"; publish();
            api.post("/resident/intercom/lease", json("clientId", requestClientId), new NativeApi.Callback() {
                @Override public void success(JSONObject data) { work.post(() -> {
                    // A reply that comes after the generation changed, after disabling, or when
                    // nothing keeps the registration alive is returned to the server by releasing
                    // that client id.
                    if (current != generation || !enabled || (!foreground && !background && !hasLiveCall())) { release(requestClientId); return; }
                    busy = false; if (!validLease(data)) { unavailable("invalid_response"); return; }
                    // The same username on an open socket means a renewal: the socket stays and
                    // REGISTER is refreshed only after 40 seconds; any other lease opens a new
                    // connection.
                    retryAt = 0; boolean renewOnly = lease != null && lease.optString("username").equals(data.optString("username")) && socket != null;
                    lease = data; routes = data.optJSONArray("routes") == null ? new JSONArray() : data.optJSONArray("routes");
                    if (renewOnly) { if (System.currentTimeMillis() - lastRegister > 40000) register(90); } else connect();
                }); }
                @Override public void failure(NativeApi.ApiError error) { work.post(() -> {
                    if (current != generation) return; busy = false;
                    // A payment error suspends the whole engine instead of retrying.
                    if (error.paymentRequired()) { suspendForPayment(); return; }
                    // Status 401, access denied or not configured drops the registration and waits
                    // 60 seconds; 401 also disables the engine, saves background as off and stops
                    // the service, so only a new start re-enables it.
                    if (error.status == 401 || "intercom_access_denied".equals(error.code) || "intercom_not_configured".equals(error.code)) {
                        closeRegistration("access");
                        status = "intercom_access_denied".equals(error.code) ? "not_permitted" : "off";
                        retryAt = System.currentTimeMillis() + 60000;
                        if (error.status == 401) { enabled = false; background = false; context.getSharedPreferences("velvebex-native-calls", Context.MODE_PRIVATE).edit().putBoolean("background", false).apply(); stopService(); }
                        publish(); return;
                    }
                    // Any other failure marks the intercom unavailable with a 10-second backoff.
                    unavailable(error.code); }); }
            });
        }

        private boolean validLease(JSONObject data) {
            // The socket URL must equal SOCKET_URL exactly, the username, password and domain must
            // match their fixed patterns, the lease must not be expired and at least one route
            // must be present.
            return SOCKET_URL.equals(data.optString("wsUrl"))
                    && data.optString("username").matches("md-web-[a-f0-9]{32}")
                    && data.optString("password").matches("[a-f0-9]{64}")
                    && data.optString("sipDomain").matches("[a-zA-Z0-9.-]{1,200}")
                    && data.optLong("expiresAt") > System.currentTimeMillis()
                    && data.optJSONArray("routes") != null && data.optJSONArray("routes").length() > 0;
        }

        private void connect() {
            // A new registration replaces the dialog, so a call that has not ended is signalled
            // off and ended with reason access first.
            if (call != null && !"ended".equals(call.optString("state"))) { terminateSignal(); end("access"); }
            if (socket != null) socket.cancel();
            // Raising the generation makes every callback of the previous socket ignore itself;
            // digest and the challenge count start over for the new registration.
            final int current = ++generation; digest = null; challenges = 0;
            // A fresh REGISTER Call-ID, From tag and random .invalid host are made per connection;
            // the host is used in Via and Contact.
            registerId = NativeIntercomSip.token() + "@native.invalid"; registrationFromTag = NativeIntercomSip.token(); localHost = NativeIntercomSip.token() + ".invalid";
            contact = "<sip:" + lease.optString("username") + "@" + localHost + ";transport=ws>";
            // The Origin header is built from the configured socket URL's authority, and the sip
            // subprotocol is requested.
            Request request = new Request.Builder().url(lease.optString("wsUrl")).header("Origin", "https://" + java.net.URI.create(SOCKET_URL).getRawAuthority())
                    .header("Sec-WebSocket-Protocol", "sip").build();
            socket = client.newWebSocket(request, new WebSocketListener() {
                @Override public void onOpen(WebSocket ws, Response response) { work.post(() -> {
                    if (current != generation || !enabled) { ws.cancel(); return; }
                    // The server must confirm the sip subprotocol; otherwise the socket is dropped
                    // and the intercom marked unavailable.
                    if (!"sip".equalsIgnoreCase(response.header("Sec-WebSocket-Protocol", ""))) { ws.cancel(); unavailable("protocol"); return; }
                    socket = ws; register(90); }); }
                @Override public void onMessage(WebSocket ws, String text) { work.post(() -> { if (current == generation) incoming(text); }); }
                @Override public void onMessage(WebSocket ws, ByteString bytes) {
                    // Binary frames over 131072 bytes close the socket with code 1009; smaller
                    // ones are decoded as UTF-8 and handled like text frames.
                    if (bytes.size() > 131072) { ws.close(1009, "Message too large"); return; }
                    onMessage(ws, bytes.utf8());
                }
                @Override public void onFailure(WebSocket ws, Throwable error, Response response) { work.post(() -> { if (current == generation) lost(); }); }
                @Override public void onClosed(WebSocket ws, int code, String reason) { work.post(() -> { if (current == generation) lost(); }); }
                // Answering the peer's close with the same code lets the close finish, after which
                // onClosed reports the loss.
                @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(code, null); }
            });
        }

        /**
         * Expiry 90 registers and 0 removes the registration; each REGISTER takes a new CSeq from
         * the shared counter and remembers it in registerCseq.
         */
        private void register(int expires) {
            if (socket == null || lease == null) return; String domain = lease.optString("sipDomain"),
                    target = "sip:" + domain; registerCseq = cseq++;
            String text = "REGISTER " + target + " SIP/2.0\r\nVia: SIP/2.0/WSS " + localHost + ";branch=z9hG4bK" + NativeIntercomSip.token() + ";rport\r\n"
                    + "Max-Forwards: 70\r\nFrom: <sip:" + lease.optString("username") + "@" + domain + ">;tag=" + registrationFromTag + "\r\n"
                    + "To: <sip:" + lease.optString("username") + "@" + domain + ">\r\nCall-ID: " + registerId + "\r\nCSeq: " + registerCseq + " REGISTER\r\n"
                    + "Contact: " + contact + ";expires=" + expires + "\r\nExpires: " + expires + "\r\n"
                    + "Supported: outbound\r\nUser-Agent: VelveBexNative/2.0\r\n";
            // After a challenge every later REGISTER carries the digest answer, using
            // Proxy-Authorization for a 407 challenge and Authorization for a 401.
            if (digest != null) text += (digest.proxy ? "Proxy-Authorization: " : "Authorization: ") + digest.authorization(lease.optString("username"), lease.optString("password"), "REGISTER", target) + "\r\n";
            send(text + "Content-Length: 0\r\n\r\n"); lastRegister = System.currentTimeMillis();
        }

        private void incoming(String text) {
            // A text over 131072 characters cancels the socket and is handled as a lost
            // connection.
            if (text.length() > 131072) { if (socket != null) socket.cancel(); lost(); return; }
            // A blank message of exactly two CRLFs is a keepalive ping and gets one CRLF back;
            // other blank messages and unparsable text are ignored.
            if (text.trim().isEmpty()) { if ("\r\n\r\n".equals(text)) send("\r\n"); return; }
            NativeIntercomSip.Message message; try { message = new NativeIntercomSip.Message(text); }
            catch (IllegalArgumentException error) { return; }
            // Responses matter only for the latest REGISTER, matched by Call-ID and CSeq; all
            // other responses are dropped.
            if (message.status() > 0) {
                if ("REGISTER".equals(message.method()) && registerId.equals(message.header("call-id")) && message.cseq() == registerCseq) {
                    if (message.status() == 401 || message.status() == 407) {
                        // More than three challenges without a success marks registration
                        // unavailable; a 200 resets the count, provisional replies are ignored and
                        // any other code from 300 up fails.
                        if (++challenges > 3) { unavailable("registration"); return; }
                        try { digest = new NativeIntercomSip.Digest(message.header(message.status() == 407 ? "proxy-authenticate" : "www-authenticate"), message.status() == 407); register(90); }
                        catch (IllegalArgumentException error) { unavailable("registration"); }
                    } else if (message.status() == 200) { challenges = 0; status = "ready"; publish(); }
                    else if (message.status() >= 300) unavailable("registration");
                }
                return;
            }
            switch (message.method()) {
                case "OPTIONS": send(NativeIntercomSip.response(message, 200, "OK", null, null, contact)); break;
                case "INVITE": invitation(message); break;
                // ACK counts only after a 200 OK was sent; the call becomes connected when media
                // has connected too.
                case "ACK": if (matches(message) && answerResponse != null) { acknowledged = true; connected(); } break;
                case "BYE":
                    // A BYE for another dialog gets 481; a matching one gets 200 and ends the call
                    // as remote.
                    send(NativeIntercomSip.response(message, matches(message) ? 200 : 481, matches(message) ? "OK" : "Call/Transaction Does Not Exist", null, null, null));
                    if (matches(message)) end("remote");
                    break;
                // The CANCEL itself always gets 200; a matching one for an unanswered call also
                // sends 487 to the INVITE and ends it, as elsewhere when the Reason header has
                // cause 200 and as cancelled otherwise.
                case "CANCEL":
                    send(NativeIntercomSip.response(message, 200, "OK", null, null, null));
                    if (matches(message) && !activeCall()) {
                        send(NativeIntercomSip.response(invite, 487, "Request Terminated", localTag, null, null));
                        end(message.header("reason").matches("(?is).*cause\\s*=\\s*200.*") ? "elsewhere" : "cancelled"); break;
                    }
                    // A call already connecting but whose 200 OK is not yet sent can still be
                    // cancelled the same way.
                    if (matches(message) && answerResponse == null) {
                        send(NativeIntercomSip.response(invite, 487, "Request Terminated", localTag, null, null)); end("cancelled");
                    }
                    break;
                default: send(NativeIntercomSip.response(message, 405, "Method Not Allowed", null, null, null));
            }
        }

        /**
         * Dialog matching uses only the Call-ID of the current INVITE, so nothing matches once end
         * has cleared invite.
         */
        private boolean matches(NativeIntercomSip.Message message) { return invite != null && invite.header("call-id").equals(message.header("call-id")); }
        private void invitation(NativeIntercomSip.Message message) {
            if (matches(message)) {
                // A second INVITE in the dialog with another CSeq is refused with 488; a
                // retransmission gets the last 180 Ringing or the stored 200 OK again.
                if (message.cseq() != invite.cseq()) { send(NativeIntercomSip.response(message, 488, "Not Acceptable Here", localTag, null, null)); return; }
                send(answerResponse == null ? NativeIntercomSip.response(message, 180, "Ringing", localTag, null, contact) : answerResponse); return;
            }
            // While another call has not ended, a new INVITE gets 486; an ended call kept only for
            // display does not block.
            if (call != null && !"ended".equals(call.optString("state"))) { send(NativeIntercomSip.response(message, 486, "Busy Here", NativeIntercomSip.token(), null, null)); return; }
            // The route id header must name a route from the current lease, and the INVITE must
            // carry a non-empty SDP body; otherwise it is refused with 403.
            String id = message.header("x-velvebex-route"); JSONObject route = null;
            for (int i = 0; i < routes.length(); i++) { JSONObject current = routes.optJSONObject(i); if (current != null && current.optString("id").equals(id)) route = current; }
            if (route == null || message.body.isEmpty() || !message.header("content-type").toLowerCase(Locale.US).startsWith("application/sdp")) {
                send(NativeIntercomSip.response(message, 403, "Forbidden", NativeIntercomSip.token(), null, null)); return; }
            AudioManager probe = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // When the audio mode is not normal, for example during another call, the INVITE gets
            // 486.
            if (probe.getMode() != AudioManager.MODE_NORMAL) { send(NativeIntercomSip.response(message, 486, "Busy Here", NativeIntercomSip.token(), null, null)); return; }
            // Per-call dialog state is reset before the new call is recorded.
            invite = message; localTag = NativeIntercomSip.token(); answerResponse = null; acknowledged = false; mediaConnected = false;
            // The call keeps a random local key used by all later actions; the title falls back to
            // a fixed default when the route has no name.
            call = json("key", NativeIntercomSip.token(), "state", "ringing", "callId", message.header("x-velvebex-call"), "routeId", id, "cameraId", route.optString("cameraId"),
                    "doorId", route.optString("doorId"), "title", route.optString("name", "Домофон"), "startedAt", System.currentTimeMillis(), "connectedAt", 0, "endReason", "", "muted", false);
            // The service is started only when the app is in front or background mode is on.
            if (foreground || background) ensureService(false);
            // 100 Trying is sent first, then 180 Ringing with the local tag and contact, then
            // ringing starts and the call is published.
            send(NativeIntercomSip.response(message, 100, "Trying", null, null, null));
            send(NativeIntercomSip.response(invite, 180, "Ringing", localTag, null, contact)); ring(true); publish();
            final String key = call.optString("key");
            // A call still ringing with the same key after 150000 ms, that is 150 seconds, is
            // declined automatically.
            work.postDelayed(() -> { if (call != null && key.equals(call.optString("key")) && "ringing".equals(call.optString("state"))) decline(key); }, 150000);
        }

        /**
         * Answering needs the same key, a ringing call, microphone permission and the app in
         * front; missing permission or background use only puts an error on the call, which keeps
         * ringing.
         */
        void answerFromService(String key) {
            if (call == null || !key.equals(call.optString("key")) || !"ringing".equals(call.optString("state"))) return;
            if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                putCall("error", "Разрешите микрофон, чтобы ответить"); publish(); return;
            }
            if (!foreground) { putCall("error", "Откройте приложение, чтобы ответить"); publish(); return; }
            callStage(context, "answer.service_ready");
            try {
                // The call is moved to connecting and ringing stopped before media setup, and each
                // step is written as a diagnostic stage.
                putCall("state", "connecting"); callStage(context, "answer.state_connecting"); ring(false); callStage(context, "answer.ring_stop_queued"); publish(); callStage(context, "answer.connecting_published");
                rtc = new NativeIntercomRtc(context, new NativeIntercomRtc.Listener() {
                    // The 200 OK with the local SDP is sent only if the same call is still
                    // connecting, and it is stored so retransmitted INVITEs get the same answer.
                    @Override public void answer(String sdp) { work.post(() -> { if (call != null && key.equals(call.optString("key")) && "connecting".equals(call.optString("state")) && invite != null) { answerResponse = NativeIntercomSip.response(invite, 200, "OK", localTag, sdp, contact); send(answerResponse); } }); }
                    // Media success alone is not enough; the call becomes connected only once the
                    // ACK has also arrived.
                    @Override public void connected() { work.post(() -> { if (call != null && key.equals(call.optString("key"))) { mediaConnected = true; Engine.this.connected(); } }); }
                    @Override public void failed(String reason) { work.post(() -> { if (call != null && key.equals(call.optString("key"))) { terminateSignal(); end(reason); } }); }
                });
                callStage(context, "answer.rtc_constructed");
                // ICE servers come from the lease, or null when no lease is held.
                rtc.answer(context, invite.body, lease == null ? null : lease.optJSONArray("iceServers")); callStage(context, "answer.rtc_dispatched");
                // A call that has not reached connected within 30 seconds is signalled off and
                // ended as media_network.
                work.postDelayed(() -> { if (call != null && key.equals(call.optString("key")) && "connecting".equals(call.optString("state"))) { terminateSignal(); end("media_network"); } }, 30000);
            } catch (RuntimeException | LinkageError startupFailure) {
                callDetailedFailure(context, "startupFailure", "answer.startup_failed", startupFailure);
                try { terminateSignal(); } catch (RuntimeException | LinkageError cleanupFailure) {
                    callDetailedFailure(context, "cleanupFailure", "answer.signal_cleanup_failed", cleanupFailure);
                }
                end("media_failed");
            }
        }

        /**
         * Only puts an error on the ringing call with this key; the call keeps ringing so
         * answering can be tried again.
         */
        void answerUnavailable(String key) {
            if (call == null || key == null || !key.equals(call.optString("key")) || !"ringing".equals(call.optString("state"))) return;
            putCall("error", "Android не разрешил включить микрофон службы звонков. Откройте приложение и попробуйте ответить снова.");
            publish();
        }

        private void connected() {
            // Requires both the ACK and connected media, in either order, and records the
            // connection time.
            if (acknowledged && mediaConnected && call != null && "connecting".equals(call.optString("state"))) { putCall("state", "connected"); putCall("connectedAt", System.currentTimeMillis()); publish(); }
        }
        /**
         * A null key matches any call; an answered call is hung up with BYE instead, otherwise 486
         * is sent to the INVITE and the call ends as declined.
         */
        void decline(String key) { if (call != null && (key == null || key.equals(call.optString("key"))) && !"ended".equals(call.optString("state"))) { if (answerResponse != null) { hangup(key); return; } if (invite != null) send(NativeIntercomSip.response(invite, 486, "Busy Here", localTag, null, null)); end("declined"); } }
        void hangup(String key) { if (call != null && (key == null || key.equals(call.optString("key"))) && !"ended".equals(call.optString("state"))) { terminateSignal(); end("hangup"); } }
        private void terminateSignal() {
            // Before a 200 OK the only way to refuse is a 486 final response; after it, a BYE is
            // needed.
            if (invite == null) return; if (answerResponse == null) { send(NativeIntercomSip.response(invite, 486, "Busy Here", localTag, null, null)); return; }
            try {
                // The BYE is built from the INVITE: the request URI from its Contact, From as its
                // To with the local tag, To as its From, and Routes from its Record-Route headers;
                // if the address cannot be parsed no BYE is sent.
                String text = "BYE " + NativeIntercomSip.address(invite.header("contact")) + " SIP/2.0\r\nVia: SIP/2.0/WSS " + localHost + ";branch=z9hG4bK"
                        + NativeIntercomSip.token() + ";rport\r\nMax-Forwards: 70\r\nFrom: " + NativeIntercomSip.tagged(invite.header("to"), localTag) + "\r\nTo: "
                        + invite.header("from") + "\r\nCall-ID: " + invite.header("call-id") + "\r\nCSeq: " + cseq++ + " BYE\r\n";
                for (String route : invite.values("record-route")) text += "Route: " + route + "\r\n";
                send(text + "Content-Length: 0\r\n\r\n");
            } catch (IllegalArgumentException ignored) {}
        }

        /**
         * Muting is applied only while connected, and the new state is published.
         */
        void mute(boolean muted) { if (call != null && rtc != null && "connected".equals(call.optString("state"))) { rtc.mute(muted); putCall("muted", muted); publish(); } }
        /**
         * Replacing call with a changed copy keeps objects already handed out or copied unchanged;
         * it does nothing when there is no call.
         */
        private void putCall(String name, Object value) { if (call == null) return; JSONObject next = copy(call); try { next.put(name, value); } catch (JSONException ignored) {} call = next; }
        private void end(String reason) {
            // The ended call is kept with its reason and end time so listeners can still show it.
            if (call != null) { putCall("state", "ended"); putCall("endReason", reason); putCall("endedAt", System.currentTimeMillis()); }
            // Clearing invite and answerResponse first means later retransmissions or BYEs no
            // longer match the dialog.
            NativeIntercomRtc activeRtc = rtc; rtc = null; invite = null; answerResponse = null;
            // Each cleanup step is guarded on its own, so a failing media close still stops
            // ringing, publishes and stops the service.
            if (activeRtc != null) {
                try { activeRtc.close(); } catch (RuntimeException | LinkageError cleanupFailure) {
                    callDetailedFailure(context, "cleanupFailure", "answer.rtc_cleanup_failed", cleanupFailure);
                }
            }
            ring(false);
            try { publish(); } catch (RuntimeException | LinkageError cleanupFailure) {
                callDetailedFailure(context, "cleanupFailure", "answer.notification_cleanup_failed", cleanupFailure);
            }
            // With background mode on, the service is kept for the next call.
            if (!background) {
                try { stopService(); } catch (RuntimeException | LinkageError cleanupFailure) {
                    callDetailedFailure(context, "cleanupFailure", "answer.service_cleanup_failed", cleanupFailure);
                }
            }
            final String key = call == null ? "" : call.optString("key");
            // After 4 seconds the same ended call is cleared and published, and the registration
            // is closed if neither foreground nor background still needs it.
            work.postDelayed(() -> { if (call != null && key.equals(call.optString("key")) && "ended".equals(call.optString("state"))) { call = null; publish(); if (!foreground && !background) closeRegistration("hangup"); } }, 4000);
        }

        /**
         * The lease is dropped with the socket so the next tick asks for a fresh one; an ongoing
         * call ends as network and a tick is scheduled after the 3-second backoff.
         */
        private void lost() { socket = null; if (call != null && !"ended".equals(call.optString("state"))) end("network"); status = "unavailable"; lease = null; retryAt = System.currentTimeMillis() + 3000; publish(); work.postDelayed(this::tick, 3000); }
        /**
         * Keeps the socket and lease and only sets a 10-second backoff.
         */
        private void unavailable(String error) { status = "unavailable"; retryAt = System.currentTimeMillis() + 10000; publish(); }
        /**
         * Reads the socket once; without a socket the message is dropped.
         */
        private void send(String text) { WebSocket current = socket; if (current != null) current.send(text); }
        /**
         * Fire-and-forget release; an empty client id is skipped and the result is ignored.
         */
        private void release(String clientId) { if (clientId.isEmpty()) return; api.post("/resident/intercom/release", json("clientId", clientId), new NativeApi.Callback() { @Override public void success(JSONObject data) {} @Override public void failure(NativeApi.ApiError error) {} }); }
        /**
         * Raising the generation voids in-flight callbacks; a live call is ended, REGISTER with
         * expiry 0 is sent before the socket closes, the lease is released and the client id reset
         * so the next tick starts over.
         */
        void closeRegistration(String reason) { generation++; busy = false; retryAt = 0; if (call != null && !"ended".equals(call.optString("state"))) { terminateSignal(); end(reason); } if (socket != null && lease != null) register(0); if (socket != null) socket.close(1000, "Registration stopped"); socket = null; lease = null; digest = null; release(clientId); clientId = ""; lastRegister = 0; status = "off"; publish(); }

        boolean ensureService(boolean answer) {
            // Starting for an answer requires the app in front and microphone permission, and
            // returns false otherwise without starting anything.
            if (answer && (!foreground || context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) return false;
            Intent intent = new Intent(context, NativeIntercomService.class).setAction(answer ? NativeIntercomService.ACTION_ANSWER : "org.velvebex.resident.INTERCOM_START");
            if (answer && call != null) intent.putExtra("callKey", call.optString("key"));
            // When the platform refuses the start, status becomes unavailable, a ringing call gets
            // an error message and false is returned.
            try { context.startForegroundService(intent); return true; }
            catch (RuntimeException error) {
                status = "unavailable";
                if (call != null) putCall("error", "Android не разрешил службу звонков. Откройте приложение и попробуйте снова.");
                publish();
                return false;
            }
        }
        /**
         * The condition is checked again when the main thread runs it, so an opt-in or call that
         * arrived in between keeps the service.
         */
        void stopService() { main.post(() -> { if (!background && !hasLiveCall()) NativeIntercomService.requestIdleStop(); }); }

        /**
         * Runs on the main thread, so ringtone is only read and written there.
         */
        @SuppressWarnings("deprecation") private void ring(boolean ring) {
            main.post(() -> {
                if (!ring) {
                    // The ringtone is detached before stopping so a new ring cannot be stopped by
                    // this one.
                    Ringtone currentRing = ringtone; ringtone = null;
                    stopCallAlerts(context, () -> { if (currentRing != null) currentRing.stop(); }, () -> {
                        Vibrator current = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        if (current != null) current.cancel();
                    });
                    return;
                }
                try {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                    if (ringtone != null) {
                        // Looping is only set from API 28 on, since that method does not exist
                        // earlier.
                        if (android.os.Build.VERSION.SDK_INT >= 28) ringtone.setLooping(true);
                        ringtone.play();
                    }
                    // Repeat index 0 replays the whole pattern: wait 0, buzz 600, pause 450, buzz
                    // 600, pause 1800, a 3450 ms cycle until cancelled.
                    if (vibrator != null) vibrator.vibrate(android.os.VibrationEffect.createWaveform(new long[]{0, 600, 450, 600, 1800}, 0));
                } catch (RuntimeException ignored) {}
            });
        }
    }

    /**
     * Each step is caught on its own, so a ringtone failure still lets vibration be cancelled;
     * stage marks are written before, between and after.
     */
    static void stopCallAlerts(Context context, Runnable stopSystemAlert,
                               Runnable cancelVibration) {
        callStage(context, "answer.ringtone_stop");
        try { stopSystemAlert.run(); } catch (RuntimeException | LinkageError alertFailure) {
            callDetailedFailure(context, "alertToneFailure", "answer.ringtone_stop_failed", alertFailure);
        }
        callStage(context, "answer.vibration_cancel");
        try { cancelVibration.run(); } catch (RuntimeException | LinkageError alertFailure) {
            callDetailedFailure(context, "alertVibrationFailure", "answer.vibration_cancel_failed", alertFailure);
        }
        callStage(context, "answer.ring_stopped");
    }

    /**
     * Set once by installCallCrashDiagnostics so the handler is not chained twice.
     */
    private static Thread.UncaughtExceptionHandler crashHandler;

    /**
     * Records only the first crash it sees, then always hands the failure on to the prior handler.
     */
    static final class CallCrashHandler implements Thread.UncaughtExceptionHandler {
        private final Context context;
        private final Thread.UncaughtExceptionHandler prior;
        private final AtomicBoolean recording = new AtomicBoolean();
        CallCrashHandler(Context context, Thread.UncaughtExceptionHandler prior) {
            this.context = context; this.prior = prior;
        }
        @Override public void uncaughtException(Thread thread, Throwable failure) {
            try {
                if (recording.compareAndSet(false, true)) {
                    // commit writes synchronously, which matters because the process is about to
                    // end and an async write could be lost.
                    context.getSharedPreferences("velvebex-call-diagnostics", Context.MODE_PRIVATE).edit()
                            .putString("javaCrash", privateCrashTrace(failure)).putString("javaCrashVersion", "1.4.9")
                            .putLong("javaCrashAt", System.currentTimeMillis()).commit();
                }
            } catch (Throwable ignored) {} finally {
                // The finally block passes the failure on even if writing failed; without a prior
                // handler the process is killed directly.
                if (prior != null) prior.uncaughtException(thread, failure);
                else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
            }
        }
    }

    /**
     * Only the first call installs; the previous default handler is kept as the one to chain to.
     */
    public static synchronized void installCallCrashDiagnostics(Context context) {
        if (crashHandler != null) return;
        try {
            Thread.UncaughtExceptionHandler prior = Thread.getDefaultUncaughtExceptionHandler();
            CallCrashHandler handler = new CallCrashHandler(context.getApplicationContext(), prior);
            Thread.setDefaultUncaughtExceptionHandler(handler);
            crashHandler = handler;
        } catch (RuntimeException ignored) {}
    }

    /**
     * Walks at most four throwables of the cause chain, stopping at a repeated one, with at most
     * six frames each and 18 in total; a five-level chain of 10-frame stacks gives three
     * throwables with six frames and a fourth with only its header.
     */
    static String privateCrashTrace(Throwable failure) {
        StringBuilder text = new StringBuilder();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        Throwable current = failure; int causes = 0, frames = 0;
        while (current != null && causes < 4 && seen.add(current)) {
            text.append(causes == 0 ? "Exception: " : "Cause: ").append(crashToken(current.getClass().getName(), 160)).append('\n');
            StackTraceElement[] stack = current.getStackTrace();
            for (int index = 0; index < Math.min(stack.length, 6) && frames < 18; index++, frames++) {
                StackTraceElement frame = stack[index]; String file = frame.getFileName();
                // Only the file name after the last slash or backslash is kept.
                if (file != null) file = file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1);
                // Keep only bounded identifiers and source coordinates, never variable values.
                text.append("at ").append(crashToken(frame.getClassName(), 140)).append('.')
                        .append(crashToken(frame.getMethodName(), 80)).append('(')
                        .append(file == null ? "UnknownSource" : crashToken(file, 80))
                        .append(':').append(frame.getLineNumber()).append(")\n");
            }
            current = current.getCause(); causes++;
        }
        // The whole trace is cut at 6000 characters.
        int end = Math.min(text.length(), 6000);
        return text.substring(0, end);
    }

    /**
     * Cuts the value to the limit, then turns every character outside the allowed set into an
     * underscore.
     */
    private static String crashToken(String value, int limit) {
        String token = value.substring(0, Math.min(value.length(), limit));
        // Keep Java identifiers, .java locations, and Dalvik inner/array/lambda markers readable.
        return token.replaceAll("[^A-Za-z0-9_.$<>:-]", "_");
    }

    /**
     * Keeps the last 11 stored stages plus the new one, 12 at most, each prefixed by its
     * millisecond time; synchronized so two writers in this process do not lose each other's rows.
     */
    static synchronized void callStage(Context context, String stage) {
        try {
            android.content.SharedPreferences diagnostics = context.getSharedPreferences("velvebex-call-diagnostics", Context.MODE_PRIVATE);
            String safe = stage.replaceAll("[^A-Za-z0-9_.:-]", "_"), next = System.currentTimeMillis() + " " + safe;
            String[] rows = diagnostics.getString("stages", "").split("\n"); StringBuilder stages = new StringBuilder();
            // Empty rows are skipped, which also drops the single empty row that split returns for
            // an empty store.
            for (int i = Math.max(0, rows.length - 11); i < rows.length; i++) if (!rows[i].isEmpty()) stages.append(rows[i]).append('\n');
            stages.append(next);
            // commit is synchronous so a stage survives a crash right after it.
            diagnostics.edit().putString("stages", stages.toString()).commit();
        } catch (RuntimeException ignored) {
            // Diagnostics are best effort.
        }
    }

    static void callFailure(Context context, String prefix, Throwable failure) {
        // Adds the simple exception class name to the stage, such as
        // answer.startup_failed.IllegalStateException.
        callStage(context, prefix + "." + failure.getClass().getSimpleName());
    }

    /** Records a handled failure stage and its bounded trace under the given key. */
    static void callDetailedFailure(Context context, String key, String stage, Throwable failure) {
        callFailure(context, stage, failure);
        try {
            android.content.SharedPreferences diagnostics = context.getSharedPreferences(
                    "velvebex-call-diagnostics", Context.MODE_PRIVATE);
            // Each key keeps only its latest failure: a header line with the fixed version label,
            // time and stage, then the bounded trace.
            String text = "Handled · 1.4.9 · "
                    + System.currentTimeMillis() + " · " + stage + "\n" + privateCrashTrace(failure);
            diagnostics.edit().putString(key, text).commit();
        } catch (RuntimeException ignored) {}
    }

    static void callMediaSnapshot(Context context, String snapshot, boolean replace) {
        try {
            SharedPreferences diagnostics = context.getSharedPreferences(
                    "velvebex-call-diagnostics", Context.MODE_PRIVATE);
            // Replacing starts empty; otherwise the last three stored lines are kept and the new
            // one added, so at most four remain.
            String[] existing = replace ? new String[0] : diagnostics.getString("media", "").split("\n");
            StringBuilder value = new StringBuilder();
            for (int i = Math.max(0, existing.length - 3); i < existing.length; i++) {
                if (!existing[i].isEmpty()) value.append(existing[i]).append('\n');
            }
            // Each line carries the version label and time, and the snapshot is cut to 1200
            // characters; apply writes asynchronously.
            value.append("1.4.9").append(' ')
                    .append(System.currentTimeMillis()).append(' ')
                    .append(snapshot, 0, Math.min(snapshot.length(), 1200));
            diagnostics.edit().putString("media", value.toString()).apply();
        } catch (RuntimeException ignored) {
            // Diagnostics are best effort.
        }
    }

    /**
     * Builds a text report from the stored stages, media lines, camera note, last Java crash and
     * handled failures, then on API 30 and up adds at most three crash or ANR exits from the last
     * ten the system kept.
     */
    public static String callDiagnostics(Context context) {
        StringBuilder result = new StringBuilder("Доступ 1.4.9 · Android ")
                .append(android.os.Build.VERSION.SDK_INT).append("\nABI: ")
                .append(android.os.Build.SUPPORTED_ABIS.length == 0 ? "unknown" : android.os.Build.SUPPORTED_ABIS[0])
                .append('\n');
        android.content.SharedPreferences diagnostics = context.getSharedPreferences("velvebex-call-diagnostics", Context.MODE_PRIVATE);
        result.append(diagnostics.getString("stages", "Стадий ответа пока нет.")).append('\n');
        String media = diagnostics.getString("media", "");
        if (!media.isEmpty()) result.append("Media counters (local only):\n").append(media).append('\n');
        android.content.SharedPreferences cameraStore = context.getSharedPreferences(
                "velvebex-camera-diagnostics", Context.MODE_PRIVATE);
        String camera = cameraStore.getString("last", "");
        if (!camera.isEmpty()) result.append("Video (local only):\n").append(camera).append('\n');
        String javaCrash = diagnostics.getString("javaCrash", "");
        if (!javaCrash.isEmpty()) result.append("JAVA trace · ")
                .append(diagnostics.getString("javaCrashVersion", "unknown")).append(" · ")
                .append(diagnostics.getLong("javaCrashAt", 0)).append('\n').append(javaCrash).append('\n');
        for (String key : new String[] { "startupFailure", "cleanupFailure",
                "notificationFailure", "alertToneFailure", "alertVibrationFailure" }) {
            String failure = diagnostics.getString(key, "");
            if (!failure.isEmpty()) result.append(failure).append('\n');
        }
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            try {
                android.app.ActivityManager activityManager = (android.app.ActivityManager)
                        context.getSystemService(Context.ACTIVITY_SERVICE);
                // Without an activity manager the report ends here with an unavailable note.
                if (activityManager == null) { result.append("OS exit: unavailable\n"); return result.toString(); }
                java.util.List<android.app.ApplicationExitInfo> exits = activityManager.getHistoricalProcessExitReasons(
                        context.getPackageName(), 0, 10);
                int appended = 0;
                for (android.app.ApplicationExitInfo exit : exits) {
                    int reason = exit.getReason();
                    if (reason == android.app.ApplicationExitInfo.REASON_CRASH
                            || reason == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE
                            || reason == android.app.ApplicationExitInfo.REASON_ANR) {
                        String kind = reason == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE
                                ? "NATIVE_CRASH" : reason == android.app.ApplicationExitInfo.REASON_ANR
                                ? "ANR" : "JAVA_CRASH";
                        result.append("OS exit: ").append(exit.getTimestamp()).append(" ").append(kind)
                                .append(" reason=").append(reason).append(" status=")
                                .append(exit.getStatus()).append('\n');
                        // Only crashes, native crashes and ANRs are listed, stopping after three.
                        if (++appended >= 3) break;
                    }
                }
                // When none of the ten exits qualifies, a fixed note says so.
                if (appended == 0) result.append("OS: в последних 10 завершениях crash/ANR не найден.\n");
            } catch (RuntimeException ignored) { result.append("OS exit: unavailable\n"); }
        }
        return result.toString();
    }
}
