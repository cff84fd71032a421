package org.velvebex.resident;

import android.app.Dialog;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;

/**
 * Screen controller for the resident app. Every request callback checks the captured epoch, and
 * where one exists a generation counter, before touching state, so replies from a superseded load
 * or a cancelled refresh are dropped.
 */
public final class NativeScreens {
    /**
     * Screens whose content stops while payment is blocked. enterPaymentBlock also re-renders
     * "home" and "door-codes", which are not in this list.
     */
    private static final List<String> PAYMENT_PAUSED = Arrays.asList("cameras", "camera", "archive", "clips", "calls");

    private final MainActivity host;
    private final NativeApi api;
    private NativeCameraView player;
    private NativeCameraView callPlayer;
    private final List<NativeApi.Call> requests = new ArrayList<>();

    private String screen;
    private String resetToken;
    private String invitationToken;
    private boolean loading;
    private boolean dead;
    /**
     * Raised by every loadCabinet. Callbacks compare it with the value they captured and ignore
     * replies that belong to an earlier load.
     */
    private int epoch;
    private JSONObject user;
    private JSONObject housing = new JSONObject();
    private JSONObject state = new JSONObject();
    private JSONObject workspace = new JSONObject();
    private JSONObject account = new JSONObject();
    private JSONObject access = new JSONObject();
    private JSONObject customization = new JSONObject();
    private String banner;
    private NativeBilling billing;
    private NativeApi.Call billingCall;
    private long billingCheckedAt;
    private int billingGeneration;
    private boolean paymentBlocked;
    private boolean pendingAnswer;
    private JSONObject call;
    private Dialog callDialog;
    private NativeIncomingCallView callView;
    private String callStatus;
    private String shownCallKey;
    private boolean callDoorPending;
    private boolean homeDoorPending;
    private String pendingCallKey;
    private String homeCameraId = "";
    private String homeDoorId = "";
    private String selectedCamera;
    private JSONObject callReadiness;
    private NativeApi.Call callReadinessCall;
    private long callReadinessAt;
    private long callReadinessAttempt;
    private boolean callReadinessPending;
    private int callReadinessGeneration;
    private NativeApi.Call cameraStateCall;
    private boolean cameraStatePending;
    private int cameraStateGeneration;
    private NativeApi.Call clipsStateCall;
    private boolean clipsStatePending;
    private int clipsStateGeneration;
    private TextView clipsConnection;
    private LinearLayout clipsList;
    private boolean foreground;

    private void refreshBilling() {
        if (dead || user == null || loading || !user.optBoolean("emailVerified")) return;
        if (billingCall != null) billingCall.cancel();
        int sessionEpoch = epoch;
        // Bumping the generation makes any earlier billing callback discard itself, even if
        // cancel() did not stop its delivery.
        int currentBillingGeneration = ++billingGeneration;
        billingCheckedAt = SystemClock.elapsedRealtime();
        billingCall = api.get("/resident/billing", new NativeApi.Callback() {
            // The generation check comes first, so a stale callback never nulls a newer
            // billingCall.
            private boolean current() {
                if (currentBillingGeneration != billingGeneration) return false;
                billingCall = null;
                return !dead && user != null && sessionEpoch == epoch && !loading;
            }
            @Override public void success(JSONObject nextValue) {
                if (!current()) return;
                boolean wasPaymentBlocked = paymentBlocked;
                billing = NativeBilling.parse(nextValue);
                applyBilling(wasPaymentBlocked);
            }
            @Override public void failure(NativeApi.ApiError error) {
                if (!current()) return;
                if (error.status == 401) {
                    fail(error);
                } else if (error.status == 404 && !paymentBlocked) {
                    billing = NativeBilling.unsupported();
                    host.setPaymentReminder(null);
                }
            }
        });
    }

    /**
     * The caller must set billing first and capture paymentBlocked before doing so, so that the
     * switch into or out of the block can be detected.
     */
    private void applyBilling(boolean wasPaymentBlocked) {
        paymentBlocked = user != null && billing.blocked;
        host.setPaymentBanner(paymentBlocked ? billing.bannerText() : null);
        // An empty string means no reminder. It is suppressed while signed out or blocked, since
        // the banner replaces it.
        String signedInReminder = user == null || paymentBlocked ? "" : billing.reminderText();
        host.setPaymentReminder(signedInReminder.isEmpty() ? null : signedInReminder);
        if (!signedInReminder.isEmpty()) {
            NativePaymentReminder.maybeNotify(host, billing, System.currentTimeMillis());
        }
        if (paymentBlocked && !wasPaymentBlocked) {
            enterPaymentBlock();
        } else if (!paymentBlocked && wasPaymentBlocked && !loading) {
            host.showMessage("Оплата поступила. Домофон, двери и камеры снова работают.");
            loadCabinet();
        }
    }

    /**
     * Drops all live call, camera, clip and readiness state, so nothing keeps streaming or ringing
     * while payment is blocked.
     */
    private void enterPaymentBlock() {
        cancelCameraState();
        cancelClips();
        cancelCallReadiness();
        callReadiness = new JSONObject();
        callReadinessAt = 0L;
        ensureIntercom();
        host.setCallWindowVisible(false);
        call = null;
        callStatus = "off";
        pendingAnswer = false;
        pendingCallKey = "";
        shownCallKey = "";
        callDoorPending = false;
        homeDoorPending = false;
        if (callDialog != null) { callDialog.dismiss(); callDialog = null; }
        callView = null;
        releasePlayers();
        // Re-renders only screens showing paused content. During loading the load's own finish()
        // renders instead. screen must be non-null here.
        if (!loading && (PAYMENT_PAUSED.contains(screen) || screen.equals("home") || screen.equals("door-codes"))) render();
    }

    /**
     * The generation bump turns any in-flight billing reply into a no-op.
     */
    private void resetBilling() {
        billing = NativeBilling.unknown();
        paymentBlocked = false;
        if (billingCall != null) billingCall.cancel();
        billingCall = null;
        billingGeneration++;
        host.setPaymentBanner(null);
        host.setPaymentReminder(null);
    }

    private void loadSession() {
        loadingScreen("Ваш дом рядом");
        api.get("/auth/session", new NativeApi.Callback() {
            public void success(JSONObject value) {
                if (dead) return;
                user = value.optJSONObject("user"); host.setSignedIn(user != null);
                // Even when a session exists, a pending reset token sends the user to the auth
                // screen. resetToken must be non-null.
                if (user != null && resetToken.isEmpty()) {
                    if (user.optBoolean("emailVerified")) loadCabinet(); else renderVerification();
                }
                else renderAuth();
            }
            public void failure(NativeApi.ApiError error) {
                if (dead) return;
                host.showRecoverableError("Не удалось подключиться", error.message, () -> loadSession());
            }
        });
    }

    private void loadCabinet() {
        if (user == null) return;
        cancelCameraState();
        cancelClips();
        cancelCallReadiness();
        callReadiness = new JSONObject(); callReadinessAt = 0; callReadinessAttempt = 0; loading = true; int sessionEpoch = ++epoch;
        // 7 must equal the number of parts in the loop below; otherwise finish() runs early or
        // never. Arrays are used because the callbacks can only capture effectively final locals.
        int[] remaining = {7}; List<String> messages = new ArrayList<>();
        loadingScreen(copy().loading);
        if (billingCall != null) { billingCall.cancel(); billingCall = null; }
        // Invalidates a stand-alone refreshBilling reply, since this load fetches billing itself.
        billingGeneration++; billingCheckedAt = SystemClock.elapsedRealtime(); final boolean[] billing402 = {false};
        boolean[] billing404 = {false};
        for (String part : Arrays.asList("housing", "state", "workspace", "account", "access", "customization", "billing")) {
            requests.add(api.get("/resident/" + part, new NativeApi.Callback() {
                private boolean current() { return !dead && sessionEpoch == epoch && user != null; }
                private void finish() {
                    // Only the last current reply continues. Stale replies return before reaching
                    // here and do not count down.
                    if (--remaining[0] > 0) return;
                    loading = false;
                    // Lifts an earlier block only if billing answered 404 and no part answered 402
                    // in this load. For example, 404 with no 402 unblocks, while 404 plus a 402
                    // from "state" keeps the block.
                    if (billing404[0] && !billing402[0] && paymentBlocked) {
                        billing = NativeBilling.unsupported(); paymentBlocked = false;
                        host.setPaymentBanner(null);
                    }
                    rememberSpace();
                    // Only the first failure message is shown.
                    banner = messages.isEmpty() ? "" : "Некоторые данные не обновились. " + messages.get(0);
                    if (!invitationToken.isEmpty()) screen = "household";
                    ensureIntercom(); render(); refreshCallReadiness(); scheduleUpdateCheck();
                }
                private void complete(JSONObject value, String message) {
                    if (!current()) return;
                    // A fresh value is cached. On failure the cached copy is used, and if there is
                    // none the previous in-memory value stays.
                    if (value != null) { assign(part, value); api.writeCache(part, value); } else {
                        JSONObject cached = api.readCache(part);
                        if (cached != null) assign(part, cached);
                        if (message != null) messages.add(message);
                    }
                    finish();
                }
                @Override public void success(JSONObject value) {
                    // Billing is neither assigned nor cached; it goes through applyBilling.
                    if (part.equals("billing")) {
                        if (!current()) return;
                        boolean wasPaymentBlocked = paymentBlocked;
                        billing = NativeBilling.parse(value);
                        applyBilling(wasPaymentBlocked); finish(); return;
                    }
                    complete(value, null);
                }
                @Override public void failure(NativeApi.ApiError error) {
                    // A 401 reaches fail() before the current() check, so it also applies to
                    // replies from a superseded load.
                    if (error.status == 401) fail(error);
                    else if (NativeBilling.paymentRequired(error)) {
                        if (!current()) return;
                        billing402[0] = true;
                        paymentRequired(error.objectId); assign(part, new JSONObject()); finish();
                    }
                    else if (part.equals("billing")) {
                        if (!current()) return;
                        if (error.status == 404) {
                            billing404[0] = true;
                            if (!paymentBlocked) billing = NativeBilling.unsupported();
                            host.setPaymentReminder(null);
                        }
                        finish();
                    }
                    else if (error.status == 403 || (part.equals("customization") && error.status == 404)) complete(new JSONObject(), part.equals("customization") ? null : error.message);
                    else complete(null, error.code.equals("access_denied") ? null : error.message);
                }
            }));
        }
    }

    /**
     * The generation is raised before cancelling, so a reply already queued sees the mismatch and
     * is dropped.
     */
    private void cancelCameraState() {
        cameraStateGeneration++;
        if (cameraStateCall != null) cameraStateCall.cancel();
        cameraStateCall = null;
        cameraStatePending = false;
    }

    private void cancelCallReadiness() {
        callReadinessGeneration++;
        if (callReadinessCall != null) callReadinessCall.cancel();
        callReadinessCall = null;
        callReadinessPending = false;
    }

    private void refreshCallReadiness() {
        List<String> eligible = Arrays.asList("home", "calls", "call-settings");
        // Throttled by attempt time, not success. An attempt at t blocks further ones until t +
        // 15000 ms.
        if (dead || !foreground || user == null || loading || paymentBlocked || !connected() ||
            callReadinessPending || System.currentTimeMillis() - callReadinessAttempt < 15_000 ||
            !eligible.contains(screen)) return;
        callReadinessAttempt = System.currentTimeMillis();
        callReadinessPending = true;
        int sessionEpoch = epoch;
        int generation = ++callReadinessGeneration;
        callReadinessCall = api.get("/resident/intercom", new NativeApi.Callback() {
            // A stale generation leaves pending untouched because the newer request owns it. A
            // current one clears it even when the session changed, so a later refresh can start.
            private boolean current() {
                if (generation != callReadinessGeneration) return false;
                callReadinessPending = false;
                callReadinessCall = null;
                return !dead && foreground && user != null && sessionEpoch == epoch;
            }
            @Override public void success(JSONObject value) {
                if (!current()) return;
                callReadiness = value;
                callReadinessAt = System.currentTimeMillis();
                renderCallStatus();
                // Home is rebuilt only when the chosen camera or door changed, and never during an
                // active call.
                if (screen.equals("home") && !activeCall()) {
                    JSONObject nextCamera = NativeHomeEntry.camera(state, access, value);
                    JSONObject nextDoor = NativeHomeEntry.door(access, nextCamera, value);
                    String nextCameraId = nextCamera == null ? "" : nextCamera.optString("id");
                    String nextDoorId = nextDoor == null ? "" : nextDoor.optString("id");
                    if (!homeCameraId.equals(nextCameraId) || !homeDoorId.equals(nextDoorId)) render();
                }
            }
            @Override public void failure(NativeApi.ApiError error) {
                if (!current()) return;
                if (error.status == 401) fail(error);
                else {
                    // Only a 403 clears readiness. Other errors keep the last known value.
                    if (error.status == 403) {
                        callReadiness = new JSONObject(); callReadinessAt = 0;
                    }
                    renderCallStatus();
                }
            }
        });
    }

    private void cancelClips() {
        clipsStateGeneration++;
        if (clipsStateCall != null) clipsStateCall.cancel();
        clipsStateCall = null;
        clipsStatePending = false;
    }

    private void refreshClips() {
        if (dead || !foreground || user == null || loading || paymentBlocked || clipsStatePending || !screen.equals("clips") || clipsList == null) return;
        clipsStatePending = true;
        int sessionEpoch = epoch;
        int generation = ++clipsStateGeneration;
        clipsStateCall = api.get("/resident/workspace", new NativeApi.Callback() {
            private boolean current() {
                if (generation != clipsStateGeneration) return false;
                clipsStateCall = null;
                clipsStatePending = false;
                return !dead && foreground && user != null && sessionEpoch == epoch && screen.equals("clips");
            }
            @Override public void success(JSONObject value) {
                if (!current()) return;
                // Comparing the serialized exports avoids redrawing an unchanged list. A different
                // key order counts as a change.
                boolean unchanged = array(workspace, "exports").toString().equals(array(value, "exports").toString());
                workspace = value;
                api.writeCache("workspace", value);
                syncNoticeCount();
                if (clipsConnection != null) clipsConnection.setText("");
                if (!unchanged) renderClipCards();
            }
            @Override public void failure(NativeApi.ApiError error) {
                if (!current()) return;
                if (error.status == 401) fail(error);
                else {
                    // Only a 403 clears the list; other errors keep the last known one.
                    if (error.status == 403) {
                        workspace = new JSONObject();
                        api.writeCache("workspace", workspace);
                        renderClipCards();
                    }
                    if (clipsConnection != null) clipsConnection.setText(error.status == 403
                        ? error.message : "Нет связи. Список обновится автоматически.");
                }
            }
        });
    }

    private void refreshCameraState() {
        if (dead || !foreground || user == null || loading || paymentBlocked || cameraStatePending) return;
        // Outside the camera and home screens, state is polled only while a call is live.
        if (!screen.equals("camera") && !screen.equals("home")) {
            JSONObject current = call;
            if (current == null || "ended".equals(current.optString("state"))) return;
        }
        cameraStatePending = true;
        int sessionEpoch = epoch;
        int generation = ++cameraStateGeneration;
        cameraStateCall = api.get("/resident/state", new NativeApi.Callback() {
            private boolean current() {
                if (generation != cameraStateGeneration) return false;
                cameraStateCall = null;
                cameraStatePending = false;
                return !dead && foreground && user != null && sessionEpoch == epoch;
            }
            @Override public void success(JSONObject value) {
                if (!current()) return;
                state = value;
                api.writeCache("state", value);
                if (screen.equals("camera") && player != null) player.updateCamera(camera(selectedCamera));
                if (screen.equals("home")) {
                    JSONObject nextCamera = NativeHomeEntry.camera(state, access, callReadiness);
                    String nextId = nextCamera == null ? "" : nextCamera.optString("id");
                    // Changing the home camera means a full render. Otherwise the player is
                    // updated in place, so the stream is not rebuilt.
                    if (!homeCameraId.equals(nextId) && !activeCall()) render();
                    else if (player != null) player.updateCamera(nextCamera);
                }
                if (callPlayer != null && call != null) callPlayer.updateCamera(camera(call.optString("cameraId")));
                else if (call != null && !"ended".equals(call.optString("state")) && camera(call.optString("cameraId")) != null) {
                    shownCallKey = "";
                    showCall();
                }
            }
            @Override public void failure(NativeApi.ApiError error) {
                if (!current()) return;
                if (error.status == 401) fail(error);
                else {
                    if (error.status == 403) {
                        state = new JSONObject();
                        api.writeCache("state", state);
                        if (screen.equals("camera") || screen.equals("home")) {
                            if (player != null) player.updateCamera(null);
                        }
                        if (callPlayer != null) callPlayer.updateCamera(null);
                    }
                }
            }
        });
    }

    /**
     * key binds the refresh to one call. Replies are dropped if that call changed or ended
     * meanwhile.
     */
    private void refreshIncomingAccess(String key) {
        if (dead || !foreground || user == null || loading || paymentBlocked || call == null || "ended".equals(call.optString("state")) ||
            !key.equals(call.optString("key"))) return;
        int sessionEpoch = epoch;
        requests.add(api.get("/resident/access", new NativeApi.Callback() {
            private boolean current() {
                return !dead && foreground && user != null && sessionEpoch == epoch &&
                    call != null && key.equals(call.optString("key")) && !"ended".equals(call.optString("state"));
            }
            @Override public void success(JSONObject value) {
                if (!current()) return;
                access = value;
                api.writeCache("access", value);
                showCall();
            }
            @Override public void failure(NativeApi.ApiError error) {
                if (current()) {
                    if (error.status == 401) fail(error);
                    else if (error.status == 403) {
                        access = new JSONObject();
                        api.writeCache("access", access);
                        showCall();
                    }
                }
            }
        }));
    }

    /**
     * Parts without a case, such as "billing", are ignored. Workspace also updates the notice
     * count.
     */
    private void assign(String part, JSONObject value) {
        switch (part) {
            case "housing": housing = value; break;
            case "state": state = value; break;
            case "workspace": workspace = value; syncNoticeCount(); break;
            case "account": account = value; break;
            case "access": access = value; break;
            case "customization": customization = value; break;
        }
    }

}
