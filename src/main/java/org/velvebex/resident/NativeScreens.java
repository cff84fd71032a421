package org.velvebex.resident;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import com.google.android.material.textfield.TextInputEditText;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeScreens {
    private interface Result { void run(JSONObject value); }

    static final String ADDRESS_SEARCH_LABEL = "Поиск адреса · город, улица, дом";
    static final String YANDEX_MAPS_TERMS_LABEL = "Условия использования сервиса Яндекс.Карты";
    static final String YANDEX_MAPS_TERMS_URL = "https://yandex.ru/legal/maps_termsofuse";
    private static final List<String> PAYMENT_PAUSED = Arrays.asList(
            "cameras", "camera", "archive", "clips", "calls");
    private static final List<String> SPACE_SCREENS = Arrays.asList(
            "home", "house", "cameras", "services", "profile");
    private final MainActivity host;
    private final NativeApi api;
    private final NativeDownloads downloads;
    private final NativeDownloads.Listener downloadListener;
    private final boolean automaticUpdates;
    private final NativeAppUpdates updates;
    private NativeAppUpdates.Release availableUpdate;
    private boolean updateAvailable;
    private boolean updateCompatible = true;
    private boolean automaticUpdateChecked;
    private final ActivityResultLauncher<String[]> openFile;
    private final ActivityResultLauncher<Intent> saveFile;
    private Uri selectedUpload;
    private Runnable uploadSelection;
    private boolean dead;
    private int epoch;
    private boolean loading;
    private String downloadRoute;
    private String downloadName;
    private JSONObject user;
    private JSONObject housing = new JSONObject();
    private JSONObject state = new JSONObject();
    private JSONObject workspace = new JSONObject();
    private JSONObject account = new JSONObject();
    private String chosenSpace;
    private boolean spaceBusy;
    private boolean paymentBlocked;
    private NativeBilling billing = NativeBilling.unknown();
    private NativeApi.Call billingCall;
    private long billingCheckedAt;
    private int billingGeneration;
    private boolean homeDoorPending;
    private String homeCameraId = "";
    private String homeDoorId = "";
    private String updateMessage = "";
    private final ArrayDeque<String> history = new ArrayDeque<>();
    private final List<NativeApi.Call> requests = new ArrayList<>();
    private String screen = "home";
    private JSONObject access = new JSONObject();
    private JSONObject customization = new JSONObject();
    private JSONObject concierge = new JSONObject();
    private String conciergePremise = "";
    private String authMode = "login";
    private String resetToken = "";
    private String banner = "";
    private int authGeneration;
    private boolean authBusy;
    private String invitationToken = "";
    private NativeHomeArtSave homeArtSave;
    private NativeOwnCameras ownCamerasController;
    private NativeHousehold householdController;
    private NativeDoorCodes doorCodesController;
    private NativeIntercom intercom;
    private String selectedCamera = "";
    private boolean pendingRender;
    private String pendingCallKey = "";
    private String authEmail = "";
    private String authEmailKind = "register";
    private long verificationResendAt;
    private JSONObject call;
    private String callStatus = "off";
    private Dialog callDialog;
    private NativeIncomingCallView callView;
    private TextView callStatusLabel;
    private NativeCameraView callPlayer;
    private boolean callDoorPending;
    private String shownCallKey = "";
    private LocalDate archiveDay = LocalDate.now();
    private JSONArray archiveSegments = new JSONArray();
    private JSONObject archiveSegment;
    private long pendingArchiveAt;
    private JSONObject callReadiness = new JSONObject();
    private NativeApi.Call callReadinessCall;
    private int callReadinessGeneration;
    private long callReadinessAt;
    private long callReadinessAttempt;
    private boolean callReadinessPending;
    private NativeApi.Call cameraStateCall;
    private int cameraStateGeneration;
    private boolean cameraStatePending;
    private NativeApi.Call clipsStateCall;
    private int clipsStateGeneration;
    private boolean clipsStatePending;

    private JSONArray chatMessages = new JSONArray();
    private JSONObject chatRoom;
    private LinearLayout chatList;
    private String chatQuery = "";
    private String replyId = "";
    private String attachmentId = "";
    private TextInputEditText chatDraft;
    private TextView chatAttachmentLabel;
    private NativeChatScreen chatController;
    private String chatClientId = UUID.randomUUID().toString();
    private long chatRevision = -1;
    private String readingPhotoId = "";
    private String readingClientId = UUID.randomUUID().toString();
    private LinearLayout page;
    private ScrollView scroll;
    private boolean pageVideoInterrupted;
    private LinearLayout updateSlot;
    private LinearLayout cameraList;
    private LinearLayout clipsList;
    private TextView clipsConnection;
    private NativeCameraView player;
    private boolean foreground;
    private boolean pendingAnswer;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Runs one automatic update check once the app is idle; retried while busy.
    private final Runnable checkStartupUpdate = new Runnable() {
        @Override public void run() {
            if (dead || !foreground || user == null) return;
            // While a load or call is active, the check is retried every 15 s rather than dropped.
            if (loading || activeCall()) {
                handler.postDelayed(this, 15000L);
            } else if (!automaticUpdateChecked) {
                // The flag is set before check() so only one automatic check runs; onStop clears
                // it again if that check was still running.
                automaticUpdateChecked = true;
                updates.check(false);
            }
        }
    };

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (dead || !foreground) return;
            if (user != null && !paymentBlocked) {
                renderCallStatus();
                refreshCameraState();
                refreshClips();
                refreshCallReadiness();
                consumePendingAnswer();
            }
            // Polling reschedules itself every 5 s even when signed out or blocked by payment; it
            // stops only when destroyed or in the background.
            handler.postDelayed(this, 5000L);
        }
    };

    public NativeScreens(MainActivity host, NativeApi api) {
        this.host = host;
        this.api = api;
        api.setPaymentListener(payment -> this.paymentRequired(payment.objectId));
        downloads = NativeDownloads.shared(host);
        downloadListener = (message, error) -> {
            // Download results reach the screen only while it is alive and in the foreground.
            if (dead || !foreground) return;
            if (error != null) fail(error);
            else host.showMessage(message);
        };
        // Automatic update checks are on only when the api's runtime class is exactly NativeApi;
        // any subclass turns them off.
        automaticUpdates = api.getClass() == NativeApi.class;
        updates = new NativeAppUpdates(new NativeAppUpdates.Listener() {
            @Override public void onResult(NativeAppUpdates.Release release, boolean available,
                    boolean compatible, boolean manual) {
                if (dead) return;
                availableUpdate = release;
                updateAvailable = available;
                updateCompatible = compatible;
                updateMessage = available
                        ? "Доступна версия " + release.versionName
                        : !compatible && release.isNewerThan(149)
                                ? "Обновлению нужна более новая версия Android."
                                : "У вас актуальная версия приложения.";
                renderUpdateSlot();
                // The app opens the updates screen only for a manual check, in the foreground,
                // signed in, outside a call, and only when an update is available.
                if (manual && foreground && user != null && !activeCall() && available) {
                    go("app-updates");
                }
            }

            @Override public void onFailure(String message, boolean manual) {
                // Failures of automatic checks are silent; only manual checks show the message.
                if (dead || !manual) return;
                updateMessage = message;
                renderUpdateSlot();
            }
        });
        openFile = host.registerForActivityResult(
                new ActivityResultContracts.OpenDocument(), uri -> {
                    // A cancelled pick stores null, and the pending action is cleared either way,
                    // so it runs at most once and never for a later pick.
                    selectedUpload = uri;
                    if (uri != null && uploadSelection != null) uploadSelection.run();
                    uploadSelection = null;
                });
        saveFile = host.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // The pending route and name are read and cleared before any check, so a
                    // cancelled or failed save never leaves them for the next result.
                    String route = downloadRoute;
                    String fileName = downloadName;
                    downloadRoute = null;
                    downloadName = null;
                    if (result.getResultCode() != Activity.RESULT_OK
                            || result.getData() == null || route == null) {
                        return;
                    }
                    Uri file = result.getData().getData();
                    if (file == null) return;
                    try {
                        downloads.start(route, file, fileName);
                        host.showMessage("Сохраняем файл…");
                    } catch (Exception error) {
                        host.showMessage("Не удалось записать файл в выбранное место.");
                    }
                });
    }

    public NativeScreens(MainActivity host) {
        this(host, new NativeApi(host));
    }

    public void start(Bundle state, Uri link) {
        if (state != null) {
            screen = state.getString("screen", "home");
            selectedCamera = state.getString("camera", "");
            downloadRoute = state.getString("downloadRoute");
            downloadName = state.getString("downloadName");
            String restoredDay = state.getString("archiveDay", "");
            try {
                // An empty or malformed saved day throws here and leaves archiveDay at today.
                archiveDay = LocalDate.parse(restoredDay);
            } catch (Exception ignored) {}
        }
        if (state != null) {
            String savedMode = state.getString("authMode", "login");
            // Only these four modes are restored. "reset" is never restored, and any unknown value
            // keeps the default "login".
            if (Arrays.asList("login", "register", "forgot", "check-email")
                    .contains(savedMode)) {
                authMode = savedMode;
            }
            authEmail = state.getString("authEmail", "");
            authEmailKind = state.getString("authEmailKind", "register");
        }

        // A resident link may carry an email verification token, a password reset
        // token or a household invitation.
        if (link != null && "https".equals(link.getScheme())
                && "portal.example".equals(link.getHost())
                && link.getPath() != null && link.getPath().startsWith("/resident")) {
            // The link is removed from the launching intent so the same intent does not apply it a
            // second time.
            if (host.getIntent() != null) host.getIntent().setData(null);
            String token = token(link, "verify");
            String login = token(link, "reset");
            String invitation = NativeHousehold.parseInvitation(link.toString());
            if (!invitation.isEmpty()) {
                invitationToken = invitation;
                screen = "household";
            }
            if (!login.isEmpty()) {
                resetToken = login;
                authMode = "reset";
            }
            // Verification returns early because verifyToken calls loadSession itself in both its
            // success and failure paths. An invitation or reset token found alongside it is still
            // kept.
            if (!token.isEmpty()) {
                verifyToken(token);
                return;
            }
        }
        loadSession();
    }

    /**
     * Handles a resident link or an incoming intercom call intent.
     */
    public void handleIntent(Intent incoming) {
        if (incoming == null) return;
        Uri link = incoming.getData();
        if (Intent.ACTION_VIEW.equals(incoming.getAction()) && link != null
                && "https".equals(link.getScheme()) && "portal.example".equals(link.getHost())
                && "/resident".equals(link.getPath())) {
            String token = token(link, "verify");
            String login = token(link, "reset");
            String invitation = NativeHousehold.parseInvitation(link.toString());
            incoming.setData(null);
            // Only one link action is taken per intent: invitation first, then password reset,
            // then email verification.
            if (!invitation.isEmpty()) {
                invitationToken = invitation;
                screen = "household";
                if (user != null) render();
                return;
            }
            if (!login.isEmpty()) {
                resetToken = login;
                authMode = "reset";
                renderAuth();
                return;
            }
            if (!token.isEmpty()) {
                verifyToken(token);
                return;
            }
        }
        if ("org.velvebex.resident.INTERCOM_CALL".equals(incoming.getAction())) {
            pendingCallKey = incoming.getStringExtra("callKey");
            pendingAnswer = incoming.getBooleanExtra("answer", false);
            if (user != null) {
                screen = "calls";
                render();
                consumePendingAnswer();
            }
        }
    }

    /**
     * Looks in the query first, then in the fragment parsed as a query. For example,
     * "/resident#reset=abc" gives "abc" for "reset". Never returns null; an absent value gives "".
     */
    private static String token(Uri link, String name) {
        String value = link.getQueryParameter(name);
        if (value != null) return value;
        String fragment = link.getFragment();
        if (fragment != null) {
            value = Uri.parse("https://portal.example/resident?" + fragment).getQueryParameter(name);
        }
        return value == null ? "" : value;
    }

    private void verifyToken(String token) {
        loadingScreen("Подтверждаем почту");
        api.post("/auth/email/verify", json("token", token), new NativeApi.Callback() {
            @Override public void success(JSONObject ignored) {
                if (dead) return;
                // Both outcomes return to the login mode and reload the session; the banner
                // carries either the success text or the server's message.
                authMode = "login";
                banner = "Почта подтверждена. Можно войти.";
                loadSession();
            }
            @Override public void failure(NativeApi.ApiError error) {
                if (dead) return;
                authMode = "login";
                banner = error.message;
                loadSession();
            }
        });
    }

    public void save(Bundle state) {
        state.putString("screen", screen);
        state.putString("camera", selectedCamera);
        state.putString("archiveDay", archiveDay.toString());
        state.putString("downloadRoute", downloadRoute);
        state.putString("downloadName", downloadName);
        // A reset mode is saved as "login" because resetToken is not saved, and a restored reset
        // screen would have no token.
        state.putString("authMode", authMode.equals("reset") ? "login" : authMode);
        state.putString("authEmail", authEmail);
        state.putString("authEmailKind", authEmailKind);
    }

    public void onResume() {
        foreground = true;
        downloads.attach(downloadListener);
        refreshBilling();
        if (intercom != null) intercom.onForeground(true);
        // Any queued poll is removed first, so repeated resumes never run two polling chains.
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, 5000L);
        if (chatController != null) chatController.start();
        if (user != null && !loading && (pendingRender || screen.equals("call-settings")
                || screen.equals("permission-help")
                || (player == null && mediaPage() && !pageVideoBlocked()))) render();
        // The call is shown again if its dialog is missing or hidden, or if it is showing without
        // a player while the call's camera is now known.
        if (user != null && !paymentBlocked && call != null
                && (callDialog == null || !callDialog.isShowing()
                || callPlayer == null && camera(call.optString("cameraId")) != null)) {
            // shownCallKey is cleared first so showCall does not treat this call as already
            // displayed.
            shownCallKey = "";
            showCall();
        }
        refreshCameraState();
        if (call != null) refreshIncomingAccess(call.optString("key"));
        refreshClips();
        // Resuming restarts the readiness retry count from zero.
        callReadinessAttempt = 0;
        refreshCallReadiness();
        consumePendingAnswer();
        scheduleUpdateCheck();
    }

    public void onStop() {
        foreground = false;
        // Closed controllers mark pendingRender so onResume rebuilds the screen that used them.
        if (householdController != null) {
            householdController.close();
            householdController = null;
            pendingRender = true;
        }
        if (ownCamerasController != null) {
            ownCamerasController.close();
            ownCamerasController = null;
            pendingRender = true;
        }
        if (doorCodesController != null) {
            doorCodesController.close();
            doorCodesController = null;
            pendingRender = true;
        }
        // A check interrupted by stopping is allowed to run again on the next start.
        if (updates.isChecking()) automaticUpdateChecked = false;
        updates.onStop();
        handler.removeCallbacks(checkStartupUpdate);
        downloads.detach(downloadListener);
        handler.removeCallbacks(poll);
        cancelCameraState();
        cancelClips();
        cancelCallReadiness();
        if (chatController != null) chatController.stop();
        releasePlayers();
        if (intercom != null) intercom.onForeground(false);
    }

    public void destroy() {
        // dead is set first so callbacks that arrive during teardown are ignored. The epoch bump
        // invalidates work still tied to the old epoch.
        dead = true;
        invitationToken = "";
        api.setPaymentListener(null);
        if (billingCall != null) billingCall.cancel();
        if (householdController != null) householdController.close();
        if (ownCamerasController != null) ownCamerasController.close();
        if (doorCodesController != null) doorCodesController.close();
        updates.close();
        downloads.detach(downloadListener);
        epoch++;
        handler.removeCallbacksAndMessages(null);
        cancelCameraState();
        cancelClips();
        cancelCallReadiness();
        for (NativeApi.Call request : requests) request.cancel();
        releasePlayers();
        if (intercom != null) {
            intercom.onForeground(false);
            intercom.detach();
        }
        if (callDialog != null) callDialog.dismiss();
    }

    public boolean onBack() {
        // Back is consumed without action while a call dialog is showing or an auth request is
        // running.
        if (callDialog != null && callDialog.isShowing()) return true;
        if (authBusy) return true;
        // Any auth mode other than login returns to login and discards the reset token.
        if (user == null && !authMode.equals("login")) {
            authMode = "login";
            resetToken = "";
            renderAuth();
            return true;
        }
        if (!history.isEmpty()) {
            screen = history.pop();
            render();
            return true;
        }
        if (!screen.equals("home")) {
            screen = "home";
            render();
            return true;
        }
        return false;
    }

    public void navigate(String nextScreen) {
        // navigate() is a top-level jump: it clears the back history and is ignored while signed
        // out.
        if (user == null) return;
        history.clear();
        screen = nextScreen;
        render();
    }

    private void go(String nextScreen) {
        // The current screen is pushed only when the target differs, so repeating go() does not
        // stack duplicates.
        if (!screen.equals(nextScreen)) history.push(screen);
        screen = nextScreen;
        render();
    }

    public void refresh() {
        if (authBusy) return;
        if (user == null) loadSession();
        else if (screen.equals("chat")) loadChat(true);
        else if (screen.equals("archive") && !paymentBlocked) loadTimeline();
        else loadCabinet();
    }

    /**
     * Results arriving after destroy() are dropped, and every failure is routed through fail().
     */
    private NativeApi.Callback callback(Result result) {
        return new NativeApi.Callback() {
            @Override public void success(JSONObject data) { if (!dead) result.run(data); }
            @Override public void failure(NativeApi.ApiError error) {
                if (!dead) fail(error);
            }
        };
    }

    private void fail(NativeApi.ApiError error) {
        if (dead) return;
        // A 401 signs the user out only while a session exists. With no user, it falls through to
        // the payment check or a plain message.
        if (error.status == 401 && user != null) {
            downloads.cancelAll();
            // The epoch bump invalidates in-flight loads, so the old session's responses cannot
            // repopulate screens.
            epoch++;
            user = null;
            chosenSpace = null;
            history.clear();
            api.clearCaches();
            if (intercom != null) {
                intercom.stop();
                intercom.detach();
                intercom = null;
            }
            banner = "Сессия завершилась. Войдите снова.";
            host.setSignedIn(false);
            renderAuth();
        } else if (NativeBilling.paymentRequired(error)) {
            paymentRequired(error.objectId);
        } else {
            host.showMessage(error.message);
        }
    }

    private void paymentRequired(String objectId) {
        // Payment blocking applies only to a signed-in user with a verified email.
        if (dead || user == null || !user.optBoolean("emailVerified")) return;
        boolean wasBlocked = paymentBlocked;
        billing = billing.paymentRequired(objectId, currentSpace());
        applyBilling(wasBlocked);
        // Billing is refetched only on the change to blocked, when no plan name is known, and at
        // most once per 10 s since billingCheckedAt.
        if (!wasBlocked && billing.name.isEmpty()
                && SystemClock.elapsedRealtime() - billingCheckedAt > 10_000L) {
            refreshBilling();
        }
    }

}
