/*
 * Drives the resident app's native screens. It keeps the signed-in user and the resident data
 * loaded from the server, and rebuilds the current screen into a fresh scroll view through
 * render() and begin(). Navigation runs through a screen name and a back stack. Data arrives
 * through NativeApi callbacks, and most of them capture the epoch counter, a per-feature
 * generation or the screen name, then drop their result when those have moved on. While the
 * activity is in the foreground, a five-second poll refreshes camera state, clips and intercom
 * readiness. A payment block, sign-out and intercom calls tear down players and calls and swap the
 * visible screen in place.
 */
package org.velvebex.resident;
import static org.velvebex.resident.NativeUi.ACCENT;
import static org.velvebex.resident.NativeUi.INK;
import static org.velvebex.resident.NativeUi.LILAC;
import static org.velvebex.resident.NativeUi.MUTED;
import static org.velvebex.resident.NativeUi.RED;
import static org.velvebex.resident.NativeUi.SURFACE;
import static org.velvebex.resident.NativeUi.WARM;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeScreens {
    /**
     * Success handler taken by callback(). The wrapper runs it only while the screens are not
     * destroyed, and it sends every failure to fail() instead, so callers write only the happy
     * path.
     */
    private interface Result { void run(JSONObject value); }

    static final String ADDRESS_SEARCH_LABEL = "Поиск адреса · город, улица, дом";
    static final String YANDEX_MAPS_TERMS_LABEL = "Условия использования сервиса Яндекс.Карты";
    static final String YANDEX_MAPS_TERMS_URL = "https://yandex.ru/legal/maps_termsofuse";
    /**
     * Screens that render() replaces with the payment notice while paymentBlocked is set.
     * enterPaymentBlock also re-renders when the current screen is one of these, or home or
     * door-codes, so paused video and call pages disappear at once when a block starts.
     */
    private static final List<String> PAYMENT_PAUSED = Arrays.asList(
            "cameras", "camera", "archive", "clips", "calls");
    /**
     * Screens that draw the home/work space switch at the top. switchSpace moves any other screen
     * to home before it changes the space, because only these pages know how to show the newly
     * chosen space.
     */
    private static final List<String> SPACE_SCREENS = Arrays.asList(
            "home", "house", "cameras", "services", "profile");
    /**
     * Cooldown, in elapsedRealtime milliseconds, applied after a successful resend of the
     * verification mail. On a failure with a retry-after value, that value replaces it. The resend
     * button counts down from this moment.
     */
    private static final long VERIFICATION_RESEND_LIMIT_MILLIS = 60_000L;
    /**
     * Preferences file and key that hold the version code of the update the resident dismissed
     * with the "later" button. renderUpdateSlot hides the card outside the profile and the details
     * page while the stored code is at least the code of the available release.
     */
    private static final String UPDATE_PREFS = "velvebex-app-updates";
    private static final String UPDATE_DISMISSED = "dismissed";
    private final MainActivity host;
    private final NativeApi api;
    private final NativeDownloads downloads;
    private final NativeDownloads.Listener downloadListener;
    /**
     * True only when the api object is exactly NativeApi and not a subclass, because getClass() is
     * compared by identity. With any substituted api the delayed automatic update check is never
     * scheduled, while manual checks still work.
     */
    private final boolean automaticUpdates;
    private final NativeAppUpdates updates;
    /**
     * Last result reported by NativeAppUpdates: the release itself, whether a newer installable
     * release exists, and whether it fits this Android version. renderUpdateSlot and
     * renderAppUpdates read all three together, and updateCompatible starts true so nothing warns
     * before the first check.
     */
    private NativeAppUpdates.Release availableUpdate;
    private boolean updateAvailable;
    private boolean updateCompatible = true;
    /**
     * Set when the automatic check is issued, so it runs at most once per process. onStop clears
     * it again if that check was still running, which lets the next resume schedule another
     * attempt instead of losing the check.
     */
    private boolean automaticUpdateChecked;
    /**
     * Launchers registered in the constructor. openFile picks a document whose URI is handed to
     * uploadSelection; saveFile asks the system where to write a download and then starts it
     * through NativeDownloads.
     */
    private final ActivityResultLauncher<String[]> openFile;
    private final ActivityResultLauncher<Intent> saveFile;
    /**
     * Document URI picked most recently and the one-shot action that consumes it. The openFile
     * result stores the URI first, runs uploadSelection once when a file was picked, and then
     * clears the action either way.
     */
    private Uri selectedUpload;
    private Runnable uploadSelection;
    /**
     * Set by destroy(). Asynchronous callbacks check it before touching views or fields, because
     * replies can still arrive after the activity is gone.
     */
    private boolean dead;
    /**
     * Session counter bumped by loadCabinet, by a 401 sign-out and by destroy. Callbacks capture
     * it when they start and ignore their reply if it has changed, so results from an older load,
     * an older user or a destroyed screen cannot overwrite current data.
     */
    private int epoch;
    /**
     * True while loadCabinet's seven parallel requests are outstanding. Polling, billing refresh,
     * space switching and resume rendering hold off until finish() clears it, so they never mix
     * old and new data.
     */
    private boolean loading;
    /**
     * Route and file name of a download waiting for the save-location picker. save() writes them
     * into the instance state, so the picker result can still be matched after the activity is
     * recreated, and download() starts nothing new while a route is pending.
     */
    private String downloadRoute;
    private String downloadName;
    private JSONObject user;
    private JSONObject housing = new JSONObject();
    private JSONObject state = new JSONObject();
    private JSONObject workspace = new JSONObject();
    private JSONObject account = new JSONObject();
    /**
     * Space the resident picked locally; null lets currentSpace derive it from memberships and the
     * remembered choice. Sign-out, a 401 and logout set it back to null.
     */
    private String chosenSpace;
    private boolean spaceBusy;
    private boolean paymentBlocked;
    private NativeBilling billing = NativeBilling.unknown();
    /**
     * In-flight billing request and its generation. Each new refresh bumps billingGeneration, so
     * only the reply of the latest request is applied. billingCheckedAt, in elapsedRealtime,
     * throttles refreshes triggered by payment-required errors to one per 10 s.
     */
    private NativeApi.Call billingCall;
    private long billingCheckedAt;
    private int billingGeneration;
    /**
     * True while the home screen's door command is in flight. It disables the open button and
     * makes further taps return early until the command completes or fails.
     */
    private boolean homeDoorPending;
    /**
     * Camera and door ids that the home screen last drew. Polling derives the ids again from fresh
     * data and re-renders home only when one of them differs, so the live player is not restarted
     * on every poll.
     */
    private String homeCameraId = "";
    private String homeDoorId = "";
    private String updateMessage = "";
    /**
     * Back stack of screen names. go() pushes, onBack pops; navigate, switchSpace and a 401
     * sign-out clear it.
     */
    private final ArrayDeque<String> history = new ArrayDeque<>();
    /**
     * Requests whose callbacks may outlive the page that started them. destroy() cancels every
     * entry in the list.
     */
    private final List<NativeApi.Call> requests = new ArrayList<>();
    private String screen = "home";
    private JSONObject access = new JSONObject();
    private JSONObject customization = new JSONObject();
    /**
     * Concierge reply and the premise it was fetched for. A cached reply counts only while
     * conciergePremise equals the active premise, so data from another address is never shown.
     */
    private JSONObject concierge = new JSONObject();
    private String conciergePremise = "";
    /**
     * Auth form mode: login, register, forgot, reset or check-email. Reset is entered only from a
     * link and is saved as login, so a recreated activity never shows a reset form without its
     * token.
     */
    private String authMode = "login";
    private String resetToken = "";
    private String banner = "";
    /**
     * Bumped on each auth or verification render. Click handlers and request callbacks built for
     * an older form compare it and do nothing, so a reply cannot update a form the resident has
     * already left.
     */
    private int authGeneration;
    private boolean authBusy;
    /**
     * Invitation token from a resident link. While it is set, finish() in loadCabinet forces the
     * household screen; the household controller's completion callback clears it.
     */
    private String invitationToken = "";
    private NativeHomeArtSave homeArtSave;
    private NativeOwnCameras ownCamerasController;
    private NativeHousehold householdController;
    private NativeDoorCodes doorCodesController;
    private NativeIntercom intercom;
    private String selectedCamera = "";
    /**
     * Set when render() is called while in the background, or when onStop closes a controller
     * whose page must be rebuilt. onResume renders when it is set; render() clears it before
     * drawing.
     */
    private boolean pendingRender;
    /**
     * Call key and answer flag from an intercom call intent. consumePendingAnswer answers only
     * when the current call has this key and is still ringing, then clears the flag.
     */
    private String pendingCallKey = "";
    private String authEmail = "";
    /**
     * Address and kind, register or forgot, shown on the check-email screen. Both survive
     * recreation through save() and start().
     */
    private String authEmailKind = "register";
    /**
     * elapsedRealtime moment until which the resend button stays disabled; zero means no cooldown.
     */
    private long verificationResendAt;
    /**
     * Current intercom call as reported by NativeIntercom, its status text, and the full-screen
     * dialog with its view, status label and video player.
     */
    private JSONObject call;
    private String callStatus = "off";
    private Dialog callDialog;
    private NativeIncomingCallView callView;
    private TextView callStatusLabel;
    private NativeCameraView callPlayer;
    /**
     * Guards the call dialog's door button while an open command is in flight; showCall passes it
     * to the view so the button reflects it.
     */
    private boolean callDoorPending;
    /**
     * Key of the call the dialog was built for. showCall rebuilds the dialog when the key differs,
     * and code that clears it forces a rebuild for the same call.
     */
    private String shownCallKey = "";
    /**
     * Day, segments and playing segment of the archive screen; a null segment means nothing is
     * selected yet.
     */
    private LocalDate archiveDay = LocalDate.now();
    private JSONArray archiveSegments = new JSONArray();
    private JSONObject archiveSegment;
    /**
     * Epoch-millisecond moment a call-history entry asked to see. loadTimeline seeks to it after
     * the next timeline reply and then clears it; zero means none.
     */
    private long pendingArchiveAt;
    /**
     * Last intercom readiness reply and the wall-clock time it arrived. They feed the call status
     * label and the choice of camera and door on the home entry card.
     */
    private JSONObject callReadiness = new JSONObject();
    private NativeApi.Call callReadinessCall;
    private int callReadinessGeneration;
    private long callReadinessAt;
    /**
     * Wall-clock time of the last readiness request. refreshCallReadiness waits 15 s between
     * attempts; onResume and loadCabinet reset it to zero so the next call goes out at once.
     */
    private long callReadinessAttempt;
    /**
     * Per-poll request state. Each refresher keeps its call, a generation and a pending flag, so
     * at most one request of each kind runs and a cancelled one cannot apply its reply.
     */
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
    /**
     * Column of the current screen and its scroll view. begin() replaces both on every render, so
     * views kept from an older page are no longer on screen.
     */
    private LinearLayout page;
    private ScrollView scroll;
    /**
     * Set when a call took over a page that plays video. resumePageAfterCall rebuilds that page
     * after the call only when this flag is set.
     */
    private boolean pageVideoInterrupted;
    /**
     * Containers that asynchronous replies redraw in place. begin() clears them, so a late reply
     * finds null and cannot write into a page that is no longer shown.
     */
    private LinearLayout updateSlot;
    private LinearLayout cameraList;
    private LinearLayout clipsList;
    private TextView clipsConnection;
    /**
     * Video player of the current page. begin(), a starting call, onStop and destroy release it.
     */
    private NativeCameraView player;
    /**
     * True between onResume and onStop. Renders are deferred and polls skipped while it is false.
     */
    private boolean foreground;
    private boolean pendingAnswer;
    /**
     * Main-thread handler for the poll, the update check, the resend countdown and posted renders;
     * destroy() removes all of its callbacks and messages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Runs one automatic update check once the app is idle; retried while busy.
    private final Runnable checkStartupUpdate = new Runnable() {
        @Override public void run() {
            if (dead || !foreground || user == null) return;
            // Retries every 15 s while a cabinet load or an active call is in progress, so the
            // network check does not compete with them.
            if (loading || activeCall()) {
                handler.postDelayed(this, 15000L);
            } else if (!automaticUpdateChecked) {
                // Set before calling check, so later runs of this runnable issue no second
                // automatic check.
                automaticUpdateChecked = true;
                updates.check(false);
            }
        }
    };

    /**
     * Five-second poll that runs only in the foreground. Each refresher checks its own screen,
     * pending flag and throttle, so calling all of them here costs nothing when none applies.
     */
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
            // Reschedules itself even when signed out or blocked; onStop and destroy remove it.
            handler.postDelayed(this, 5000L);
        }
    };

    /**
     * Wires the api's payment listener, the shared download listener, the update checker and two
     * activity-result launchers. registerForActivityResult must be called before the activity is
     * started, so this object has to be built while the host is being created. Nothing is loaded
     * here; start() begins loading.
     */
    public NativeScreens(MainActivity host, NativeApi api) {
        this.host = host;
        this.api = api;
        api.setPaymentListener(payment -> this.paymentRequired(payment.objectId));
        downloads = NativeDownloads.shared(host);
        downloadListener = (message, error) -> {
            if (dead || !foreground) return;
            // Download messages show only while in the foreground. Errors go through fail(), so an
            // expired session signs out just like any other request.
            if (error != null) fail(error);
            else host.showMessage(message);
        };
        automaticUpdates = api.getClass() == NativeApi.class;
        updates = new NativeAppUpdates(new NativeAppUpdates.Listener() {
            @Override public void onResult(NativeAppUpdates.Release release, boolean available,
                    boolean compatible, boolean manual) {
                if (dead) return;
                availableUpdate = release;
                updateAvailable = available;
                updateCompatible = compatible;
                // The message is the new version name when an update is available; an
                // Android-too-old note when a newer release is incompatible; otherwise the
                // up-to-date note.
                updateMessage = available
                        ? "Доступна версия " + release.versionName
                        : !compatible && release.isNewerThan(NativeAppUpdates.INSTALLED_VERSION)
                                ? "Обновлению нужна более новая версия Android."
                                : "У вас актуальная версия приложения.";
                renderUpdateSlot();
                // The update details open only after a check the resident started, when signed in,
                // in the foreground and with no active call.
                if (manual && foreground && user != null && !activeCall() && available) {
                    go("app-updates");
                }
            }

            @Override public void onFailure(String message, boolean manual) {
                // Failures of the automatic check stay silent; only a manual check shows its
                // message in the update slot.
                if (dead || !manual) return;
                updateMessage = message;
                renderUpdateSlot();
            }
        });
        openFile = host.registerForActivityResult(
                new ActivityResultContracts.OpenDocument(), uri -> {
                    // The URI is stored before the action runs because the action reads
                    // selectedUpload. A cancelled picker returns null, the action is skipped and
                    // then cleared.
                    selectedUpload = uri;
                    if (uri != null && uploadSelection != null) uploadSelection.run();
                    uploadSelection = null;
                });
        saveFile = host.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // The pending route and name are read and cleared first, so a cancelled or
                    // failed save leaves nothing pending and download() can start again.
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
                        // Any exception from starting the download is reported as a failure to
                        // write to the chosen place.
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

    /**
     * Restores navigation and form state, then handles a resident link before loading the session.
     * A verification token takes over completely, because verifyToken loads the session itself
     * when its reply arrives.
     */
    public void start(Bundle state, Uri link) {
        if (state != null) {
            screen = state.getString("screen", "home");
            selectedCamera = state.getString("camera", "");
            downloadRoute = state.getString("downloadRoute");
            downloadName = state.getString("downloadName");
            String restoredDay = state.getString("archiveDay", "");
            try {
                // An empty or unparsable saved day throws and leaves archiveDay at today.
                archiveDay = LocalDate.parse(restoredDay);
            } catch (Exception ignored) {}
        }
        if (state != null) {
            String savedMode = state.getString("authMode", "login");
            // Only these four modes are restored; anything else, including reset, leaves login.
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
                && "resident-portal.example".equals(link.getHost())
                && link.getPath() != null && link.getPath().startsWith("/resident")) {
            // The link is cleared from the launching intent so a later recreation does not process
            // it a second time.
            if (host.getIntent() != null) host.getIntent().setData(null);
            String token = token(link, "verify");
            String reset = token(link, "reset");
            // An invitation and a reset token can arrive together: the household screen is chosen
            // and the auth form switches to reset.
            String invitation = NativeHousehold.parseInvitation(link.toString());
            if (!invitation.isEmpty()) {
                invitationToken = invitation;
                screen = "household";
            }
            if (!reset.isEmpty()) {
                resetToken = reset;
                authMode = "reset";
            }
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
        // Handles links and call intents arriving while the app runs. Unlike start(), the path
        // must equal /resident exactly, and an invitation or a reset returns before any
        // verification token is looked at.
        if (incoming == null) return;
        Uri link = incoming.getData();
        if (Intent.ACTION_VIEW.equals(incoming.getAction()) && link != null
                && "https".equals(link.getScheme()) && "resident-portal.example".equals(link.getHost())
                && "/resident".equals(link.getPath())) {
            String token = token(link, "verify");
            String reset = token(link, "reset");
            String invitation = NativeHousehold.parseInvitation(link.toString());
            incoming.setData(null);
            if (!invitation.isEmpty()) {
                invitationToken = invitation;
                screen = "household";
                // Before sign-in the chosen screen just waits; once loadCabinet finishes it
                // switches to household because the token is set.
                if (user != null) render();
                return;
            }
            if (!reset.isEmpty()) {
                resetToken = reset;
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
            // The intent only records what to answer. The answer happens in consumePendingAnswer
            // once the intercom reports the matching ringing call.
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
     * Reads a parameter from the query, else from the fragment parsed as a query string. With a
     * fragment of verify=abc&x=1, token(link, "verify") returns abc. Returns an empty string when
     * neither part has the name, so callers test isEmpty().
     */
    private static String token(Uri link, String name) {
        String value = link.getQueryParameter(name);
        if (value != null) return value;
        String fragment = link.getFragment();
        if (fragment != null) {
            value = Uri.parse("https://resident-portal.example/resident?" + fragment).getQueryParameter(name);
        }
        return value == null ? "" : value;
    }

    /**
     * Verifies the mail token, then reloads the session whether it succeeded or not. Success puts
     * a confirmation banner on the login form; failure shows the server's message there.
     */
    private void verifyToken(String token) {
        loadingScreen("Подтверждаем почту");
        api.post("/auth/email/verify", json("token", token), new NativeApi.Callback() {
            @Override public void success(JSONObject ignored) {
                if (dead) return;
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

    /**
     * The reset mode is written as login and the reset token is not saved, so recreation never
     * reopens a reset form without its token.
     */
    public void save(Bundle state) {
        state.putString("screen", screen);
        state.putString("camera", selectedCamera);
        state.putString("archiveDay", archiveDay.toString());
        state.putString("downloadRoute", downloadRoute);
        state.putString("downloadName", downloadName);
        state.putString("authMode", authMode.equals("reset") ? "login" : authMode);
        state.putString("authEmail", authEmail);
        state.putString("authEmailKind", authEmailKind);
    }

    /**
     * Restarts foreground work: download listener, billing check, intercom foreground state, the
     * poll and the chat. It rebuilds screens that depend on settings changed outside the app,
     * deferred renders, and a media page that lost its player, then shows an open call again.
     */
    public void onResume() {
        foreground = true;
        downloads.attach(downloadListener);
        refreshBilling();
        if (intercom != null) intercom.onForeground(true);
        // Removing first keeps a single poll in the queue across repeated resumes.
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, 5000L);
        if (chatController != null) chatController.start();
        if (user != null && !loading && (pendingRender || screen.equals("call-settings")
                || screen.equals("permission-help")
                || (player == null && mediaPage() && !pageVideoBlocked()))) render();
        // The call dialog is rebuilt when it is gone or hidden, or when it has no video although
        // the call's camera is now known. Clearing shownCallKey forces showCall to build a new
        // dialog.
        if (user != null && !paymentBlocked && call != null
                && (callDialog == null || !callDialog.isShowing()
                || callPlayer == null && camera(call.optString("cameraId")) != null)) {
            shownCallKey = "";
            showCall();
        }
        refreshCameraState();
        if (call != null) refreshIncomingAccess(call.optString("key"));
        refreshClips();
        // Resetting the attempt time lifts the 15 s throttle so readiness is fetched at once.
        callReadinessAttempt = 0;
        refreshCallReadiness();
        consumePendingAnswer();
        scheduleUpdateCheck();
    }

    /**
     * Stops what must not run in the background. Controllers bound to their page are closed and
     * pendingRender is set, so on resume their screen is rebuilt with fresh controllers.
     */
    public void onStop() {
        foreground = false;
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
        // A check still running at stop will not deliver, so the flag is cleared to let the next
        // resume try again.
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

    /**
     * Final teardown. dead stops the callbacks, the epoch bump invalidates captured sessions, and
     * requests, players, the intercom and the call dialog are released.
     */
    public void destroy() {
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

    /**
     * Returns true when it handled back. A showing call dialog or a busy auth request swallows it.
     * Signed out, any non-login auth mode returns to login. Signed in, the history is popped, then
     * home is shown, and only home itself lets the system handle back.
     */
    public boolean onBack() {
        if (callDialog != null && callDialog.isShowing()) return true;
        if (authBusy) return true;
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

    /**
     * Tab navigation: clears the history so back from a tab leads to home, unlike go(), which
     * pushes the current screen. Ignored while signed out.
     */
    public void navigate(String nextScreen) {
        if (user == null) return;
        history.clear();
        screen = nextScreen;
        render();
    }

    private void go(String nextScreen) {
        // Re-opening the current screen pushes no duplicate entry.
        if (!screen.equals(nextScreen)) history.push(screen);
        screen = nextScreen;
        render();
    }

    /**
     * Refresh entry point: reloads the session when signed out, the chat or the timeline on those
     * screens, otherwise the whole cabinet. Nothing happens while an auth request runs.
     */
    public void refresh() {
        if (authBusy) return;
        if (user == null) loadSession();
        else if (screen.equals("chat")) loadChat(true);
        else if (screen.equals("archive") && !paymentBlocked) loadTimeline();
        else loadCabinet();
    }

    /**
     * Wraps a success handler: replies after destroy() are ignored, and failures go to fail().
     */
    private NativeApi.Callback callback(Result result) {
        return new NativeApi.Callback() {
            @Override public void success(JSONObject data) { if (!dead) result.run(data); }
            @Override public void failure(NativeApi.ApiError error) {
                if (!dead) fail(error);
            }
        };
    }

    /**
     * Central error handling. A 401 while signed in signs out locally: downloads and caches are
     * dropped, the epoch changes so pending replies are ignored, the intercom is stopped and
     * detached, and the auth form is shown with a banner. Payment-required errors enter the
     * billing flow; anything else shows its message.
     */
    private void fail(NativeApi.ApiError error) {
        if (dead) return;
        if (error.status == 401 && user != null) {
            downloads.cancelAll();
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

    /**
     * Applies a payment-required signal for an object, ignored until the user is signed in and
     * verified. On the first switch into a block, when billing has no name yet and the last check
     * is more than 10 s old, billing is refreshed to fetch the details.
     */
    private void paymentRequired(String objectId) {
        if (dead || user == null || !user.optBoolean("emailVerified")) return;
        boolean wasBlocked = paymentBlocked;
        billing = billing.paymentRequired(objectId, currentSpace());
        applyBilling(wasBlocked);
        if (!wasBlocked && billing.name.isEmpty()
                && SystemClock.elapsedRealtime() - billingCheckedAt > 10_000L) {
            refreshBilling();
        }
    }

    /**
     * Fetches billing, cancelling any request still running. The generation is captured so a reply
     * from a superseded request does nothing; current() clears billingCall only for the latest
     * request.
     */
    private void refreshBilling() {
        if (dead || user == null || loading || !user.optBoolean("emailVerified")) return;
        if (billingCall != null) billingCall.cancel();
        int sessionEpoch = epoch;
        int currentBillingGeneration = ++billingGeneration;
        billingCheckedAt = SystemClock.elapsedRealtime();
        billingCall = api.get("/resident/billing", new NativeApi.Callback() {
            private boolean current() {
                if (currentBillingGeneration != billingGeneration) return false;
                billingCall = null;
                // The reply also counts only within the same session epoch and outside a cabinet
                // load, because loadCabinet applies billing itself.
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
     * Derives the banner, the reminder and the block from billing. The reminder is shown, and
     * possibly notified, only when signed in and not blocked. Entering a block tears calls and
     * video down; leaving one while no load runs reloads the cabinet so the paused data returns.
     */
    private void applyBilling(boolean wasPaymentBlocked) {
        paymentBlocked = user != null && billing.blocked;
        host.setPaymentBanner(paymentBlocked ? billing.bannerText() : null);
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
     * Stops polling, clears readiness and the current call, and calls ensureIntercom, which
     * detaches the intercom because paymentBlocked is already set. The page is re-rendered only
     * when it shows paused content, home or door codes.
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
        if (!loading && (PAYMENT_PAUSED.contains(screen) || screen.equals("home") || screen.equals("door-codes"))) render();
    }

    /**
     * Returns billing to unknown and removes banner and reminder. Bumping the generation makes a
     * reply from the cancelled request do nothing.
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

    /**
     * Asks the server for the session and picks the next screen: the cabinet for a verified user,
     * verification for an unverified one, otherwise the auth form. A pending reset token keeps the
     * auth form even with a session. Connection failures offer a retry.
     */
    private void loadSession() {
        loadingScreen("Ваш дом рядом");
        api.get("/auth/session", new NativeApi.Callback() {
            public void success(JSONObject value) {
                if (dead) return;
                user = value.optJSONObject("user"); host.setSignedIn(user != null);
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

    /**
     * Reloads seven resident parts in parallel. remaining counts replies down from 7, and finish()
     * renders once it reaches zero. Per-poll requests and billing are cancelled first, and the new
     * epoch makes every reply from an older load do nothing.
     */
    private void loadCabinet() {
        if (user == null) return;
        cancelCameraState();
        cancelClips();
        cancelCallReadiness();
        callReadiness = new JSONObject(); callReadinessAt = 0; callReadinessAttempt = 0; loading = true; int sessionEpoch = ++epoch;
        // Arrays let the anonymous callbacks change shared counters. messages collects failure
        // texts, and only the first one appears in the banner.
        int[] remaining = {7}; List<String> messages = new ArrayList<>();
        loadingScreen(copy().loading);
        if (billingCall != null) { billingCall.cancel(); billingCall = null; }
        // Billing flags of this load: a 402 on any part, and a 404 on billing. finish() uses them
        // to decide whether an existing block can be lifted.
        billingGeneration++; billingCheckedAt = SystemClock.elapsedRealtime(); final boolean[] billing402 = {false};
        boolean[] billing404 = {false};
        for (String part : Arrays.asList("housing", "state", "workspace", "account", "access", "customization", "billing")) {
            requests.add(api.get("/resident/" + part, new NativeApi.Callback() {
                private boolean current() { return !dead && sessionEpoch == epoch && user != null; }
                private void finish() {
                    if (--remaining[0] > 0) return;
                    loading = false;
                    // A block is lifted only when billing is unsupported and no part of this load
                    // reported payment required.
                    if (billing404[0] && !billing402[0] && paymentBlocked) {
                        billing = NativeBilling.unsupported(); paymentBlocked = false;
                        host.setPaymentBanner(null);
                    }
                    rememberSpace();
                    banner = messages.isEmpty() ? "" : "Некоторые данные не обновились. " + messages.get(0);
                    // An invitation link overrides the screen once the cabinet has loaded.
                    if (!invitationToken.isEmpty()) screen = "household";
                    ensureIntercom(); render(); refreshCallReadiness(); scheduleUpdateCheck();
                }
                private void complete(JSONObject value, String message) {
                    if (!current()) return;
                    // A fresh value is cached. On failure the cached copy is used, and if there is
                    // none the previous in-memory value stays. A failure's message is kept either
                    // way, also when a 403 stands in an empty value.
                    if (value != null) { assign(part, value); api.writeCache(part, value); } else {
                        JSONObject cached = api.readCache(part);
                        if (cached != null) assign(part, cached);
                    }
                    if (message != null) messages.add(message);
                    finish();
                }
                @Override public void success(JSONObject value) {
                    // Billing is parsed and applied instead of being assigned and cached like the
                    // other parts.
                    if (part.equals("billing")) {
                        if (!current()) return;
                        boolean wasPaymentBlocked = paymentBlocked;
                        billing = NativeBilling.parse(value);
                        applyBilling(wasPaymentBlocked); finish(); return;
                    }
                    complete(value, null);
                }
                @Override public void failure(NativeApi.ApiError error) {
                    // A 401 signs out through fail(); the epoch bump makes current() false for the
                    // remaining replies of this load, so none of them renders.
                    if (error.status == 401) fail(error);
                    else if (NativeBilling.paymentRequired(error)) {
                        if (!current()) return;
                        billing402[0] = true;
                        // Payment required: the part becomes an empty object, so no stale data of
                        // the paused feature is shown.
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
     * Cancels the camera-state request. Bumping the generation makes a reply already queued do
     * nothing. cancelCallReadiness and cancelClips follow the same pattern.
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

    /**
     * Fetches intercom readiness at most every 15 s, only on home, calls and call settings, and
     * only while connected, not blocked and not loading.
     */
    private void refreshCallReadiness() {
        List<String> eligible = Arrays.asList("home", "calls", "call-settings");
        if (dead || !foreground || user == null || loading || paymentBlocked || !connected() ||
            callReadinessPending || System.currentTimeMillis() - callReadinessAttempt < 15_000 ||
            !eligible.contains(screen)) return;
        callReadinessAttempt = System.currentTimeMillis();
        callReadinessPending = true;
        int sessionEpoch = epoch;
        int generation = ++callReadinessGeneration;
        callReadinessCall = api.get("/resident/intercom", new NativeApi.Callback() {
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
                // On home the entry card's camera and door depend on readiness, so the page is
                // rebuilt only when either id changed and no call is active.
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
                    // A 403 clears readiness; other errors keep the last reply and only refresh
                    // the label.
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

    /**
     * Polls the workspace while the clips screen is open, so exports show as they become ready.
     * One request runs at a time; the reply replaces the workspace and is cached.
     */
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
                // The exports lists are compared as JSON text, so the cards are rebuilt only when
                // something in them changed, for example a status going from processing to ready.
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

    /**
     * Refreshes camera state on the camera and home screens, or on any screen while a call is not
     * ended, because the call dialog's video depends on it.
     */
    private void refreshCameraState() {
        if (dead || !foreground || user == null || loading || paymentBlocked || cameraStatePending) return;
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
                    // A different entry camera rebuilds home; otherwise the existing player
                    // receives the updated camera data.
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
                    // A 403 empties state and stops the players by giving them no camera.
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
     * Refetches door access when a new call arrives, so the dialog's door button reflects current
     * rights. The reply is ignored unless the same call is still not ended.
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
     * Stores a loaded part in its field; other names, such as billing, are ignored. Workspace also
     * updates the unread-notice badge.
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

    /**
     * Keeps the intercom in step with the payment state and the server's active premise:
     * detached while payment is blocked, stopped without an active premise, otherwise started
     * or pointed at the current premise.
     */
    private void ensureIntercom() {
        if (paymentBlocked) {
            if (intercom != null) { intercom.detach(); intercom = null; }
            NativeIntercom.suspendExistingForPayment();
            return;
        }
        JSONObject premise = serverActive();
        if (premise == null) {
            if (intercom != null) { intercom.stop(); intercom.detach(); intercom = null; }
            return;
        }
        if (intercom == null) {
            // The listener receives every status change. incoming is computed before this.call is
            // replaced: it is true only for a not-ended call with a new key.
            intercom = new NativeIntercom(host, api, (status, call) -> {
                if (dead || user == null) return;
                boolean incoming = call != null && !"ended".equals(call.optString("state"))
                        && !(this.call != null && call.optString("key").equals(this.call.optString("key")));
                callStatus = status;
                this.call = call;
                // Show the call whenever the app is in the foreground.
                if (call != null && foreground) {
                    showCall();
                    if (incoming) {
                        refreshCameraState();
                        refreshIncomingAccess(call.optString("key"));
                    }
                } else if (call == null) {
                    host.setCallWindowVisible(false);
                    if (callDialog != null) callDialog.dismiss();
                    else resumePageAfterCall();
                }
                renderCallStatus();
                consumePendingAnswer();
            });
            // Foreground state and premise are set before start(), so the intercom starts with
            // both.
            intercom.onForeground(foreground);
            intercom.setPremise(serverActive().optString("premise_id"));
            intercom.start();
        } else {
            intercom.setPremise(serverActive().optString("premise_id"));
        }
    }

    /** Frees the current page's video player. */
    private void releasePagePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Only the screens that play pictures may be held back by a call. */
    private boolean mediaPage() {
        return screen.equals("home") || screen.equals("camera") || screen.equals("archive");
    }

    /** A page decoder must neither start nor survive while call decoders/run objects are alive. */
    private boolean pageVideoBlocked() {
        return activeCall() || callPlayer != null || (callDialog != null && callDialog.isShowing());
    }

    /**
     * Releases the page player when a call takes over. A media page is marked so it can be rebuilt
     * after the call.
     */
    private void suspendPageForCall() {
        if (mediaPage()) pageVideoInterrupted = true;
        releasePagePlayer();
    }

    /**
     * Posted so it runs after the current dismiss or status handling has finished updating the
     * call fields; pageVideoBlocked then sees the final state.
     */
    private void resumePageAfterCall() {
        handler.post(() -> {
            if (dead || !foreground || user == null || loading || pageVideoBlocked()
                    || !pageVideoInterrupted) return;
            pageVideoInterrupted = false;
            // Resume only if the user is still on a page that can meaningfully own a player;
            // do not reconstruct arbitrary navigation state (for example an old case).
            if (mediaPage() && player == null) render();
        });
    }

    private void releasePlayers() {
        releasePagePlayer();
        if (callPlayer != null) { callPlayer.release(); callPlayer = null; }
    }

    /**
     * Starts a new page: closes controllers and players owned by the old one, sets header and tab,
     * and installs a fresh column in a new scroll view. The clips poll survives only when the new
     * screen is clips. A pending banner goes at the top.
     */
    private void begin(String place, String title) {
        // Old rows are discarded with their page. They must be forgotten too; otherwise an
        // update event can mutate a destroyed label and masquerade as success.
        callStatusLabel = null;
        updateSlot = null;
        cameraList = null;
        if (ownCamerasController != null) {
            ownCamerasController.close();
            ownCamerasController = null;
        }
        host.setPlaceLabel(copy().place);
        if (homeArtSave != null) homeArtSave.detach();
        if (householdController != null) {
            householdController.close();
            householdController = null;
        }
        if (doorCodesController != null) {
            doorCodesController.close();
            doorCodesController = null;
        }
        if (!screen.equals("clips")) {
            cancelClips();
            clipsList = null;
            clipsConnection = null;
        }
        // The page player goes together with the page it drew into.
        releasePagePlayer();
        // Stop the old chat before building a screen it will not draw into.
        if (chatController != null) { chatController.stop(); chatController = null; }
        host.setHeader(place, title);
        host.selectTab(tab());
        page = NativeUi.column(host);
        int horizontal = NativeUi.dp(host, 20);
        page.setPadding(horizontal, NativeUi.dp(host, 18), horizontal, NativeUi.dp(host, 26));
        scroll = new ScrollView(host);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        // The page fills the width and grows with its content.
        scroll.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        host.showContent(scroll, true);
        if (!banner.isEmpty()) {
            MaterialCardView card = NativeUi.card(host, NativeUi.LILAC);
            NativeUi.inside(card).addView(NativeUi.text(host, banner, 14, 500, NativeUi.MUTED));
            add(card);
        }
    }

    // Detail screens are shown under the primary tab they are opened from.
    private String tab() {
        if (screen.equals("camera")) return "cameras";
        if (screen.equals("chat") || screen.equals("add-house")) return "house";
        if (screen.equals("home-art") || screen.equals("app-updates") || screen.equals("household")
                || screen.equals("door-codes")) return "profile";
        if (Arrays.asList("archive", "clips", "cases", "case", "calls", "call-settings",
                "permission-help", "meters", "bills", "market", "notices", "operator")
                .contains(screen)) return "services";
        return screen;
    }

    /**
     * Appends a full-width view with a 16 dp bottom gap to the current page; begin() must have run
     * first.
     */
    private void add(View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = NativeUi.dp(host, 16);
        page.addView(view, params);
    }

    private void heading(String title, String subtitle) {
        add(NativeUi.text(host, title, 30, 800, NativeUi.INK));
        if (subtitle != null && !subtitle.isEmpty()) add(NativeUi.text(host, subtitle, 15, 500, NativeUi.MUTED));
    }

    private void empty(String title, String body, String mark) {
        MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout content = NativeUi.inside(card);
        content.addView(NativeUi.text(host, mark, 32, 700, NativeUi.ACCENT));
        NativeUi.space(content, 12);
        content.addView(NativeUi.text(host, title, 20, 750, NativeUi.INK));
        NativeUi.space(content, 8);
        content.addView(NativeUi.text(host, body, 15, 500, NativeUi.MUTED));
        add(card);
    }

    private void action(String icon, String title, String subtitle, int color, String next) {
        add(NativeUi.action(host, icon, title, subtitle, color, () -> go(next)));
    }

    /**
     * Shows a centred art, title and spinner in place of the page. It bypasses begin(), so page
     * and the previous screen's controllers stay as they were.
     */
    private void loadingScreen(String title) {
        host.setHeader("Доступ", "Личный кабинет");
        LinearLayout content = NativeUi.column(host);
        content.setGravity(Gravity.CENTER);
        content.setPadding(NativeUi.dp(host, 28), NativeUi.dp(host, 28), NativeUi.dp(host, 28), NativeUi.dp(host, 28));
        content.addView(new NativeUi.Art(host, "private-home-v2.webp", NativeUi.BLUE),
                new LinearLayout.LayoutParams(NativeUi.dp(host, 220), NativeUi.dp(host, 220)));
        NativeUi.space(content, 28);
        content.addView(NativeUi.text(host, title, 24, 750, NativeUi.INK));
        NativeUi.space(content, 24);
        content.addView(new ProgressBar(host), new LinearLayout.LayoutParams(NativeUi.dp(host, 32), NativeUi.dp(host, 32)));
        host.showContent(content, false);
    }

    /**
     * The membership the server marks active: the first with status active whose premise_id equals
     * activePremiseId; null when none matches.
     */
    private JSONObject serverActive() {
        JSONArray memberships = array(housing, "memberships");
        String activePremise = housing.optString("activePremiseId");
        for (int index = 0; index < memberships.length(); index++) {
            JSONObject membership = memberships.optJSONObject(index);
            if (membership == null || !"active".equals(membership.optString("status"))) continue;
            if (activePremise.equals(membership.optString("premise_id"))) return membership;
        }
        return null;
    }

    private JSONObject active() {
        JSONObject membership = serverActive();
        if (membership == null) return null;
        // Only the membership belonging to the currently selected space counts as active.
        return NativeSpace.of(membership.optString("space")).equals(currentSpace()) ? membership : null;
    }

    /** The space shown to the resident: the chosen one while it agrees with the server's active
     * membership (or that space has no memberships), otherwise derived from the memberships and
     * the remembered choice. */
    private String currentSpace() {
        JSONArray memberships = array(housing, "memberships");
        JSONObject serverActive = serverActive();
        // The chosen space wins while the server has no active membership, the active one lies in
        // that space, or the chosen space has no memberships at all.
        if (chosenSpace != null
                && (serverActive == null
                        || NativeSpace.of(serverActive.optString("space")).equals(chosenSpace)
                        || NativeSpace.inSpace(memberships, chosenSpace).isEmpty())) {
            return chosenSpace;
        }
        String premise = housing.optString("activePremiseId");
        // A remembered space is consulted only when the server has no active membership.
        String remembered = serverActive == null && user != null
                ? NativeSpace.Memory.read(host, user.optString("id")).space : null;
        return NativeSpace.initialSpace(memberships, premise, remembered);
    }

    private NativeSpace.Copy copy() { return NativeSpace.copy(currentSpace()); }

    /** Remembers the active membership's space and premise for this user. */
    private void rememberSpace() {
        JSONObject active = serverActive();
        if (active == null || user == null) return;
        NativeSpace.Memory.remember(host, user.optString("id"),
                NativeSpace.of(active.optString("space")), active.optString("premise_id"));
    }

    /** The home/work toggle; its tags give stable targets for UI instrumentation. */
    private void renderSpaceSwitch() {
        String current = currentSpace();
        LinearLayout row = NativeUi.row(host);
        row.setTag("space-switch");
        row.setContentDescription("Пространство: дом или работа");
        for (String space : NativeSpace.SPACES) {
            boolean selected = space.equals(current);
            NativeSpace.Copy spaceCopy = NativeSpace.copy(space);
            MaterialButton button = NativeUi.button(host,
                    spaceCopy.label, selected, () -> { if (!selected) switchSpace(space); });
            button.setTag("space-" + space);
            button.setSelected(selected);
            // While a switch is in flight only the selected button stays enabled.
            button.setEnabled(selected || !spaceBusy);
            button.setContentDescription(spaceCopy.label + (selected ? ", выбрано"
                    : (spaceBusy ? ", переключаем…" : "")));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, NativeUi.dp(host, 48), 1);
            if (space.equals("work")) params.leftMargin = NativeUi.dp(host, 10);
            row.addView(button, params);
        }
        add(row);
    }

    /** Switches to the given space. With a membership there, the server selection is requested
     * and the choice is stored once it is accepted; without one, only the local choice changes. */
    private void switchSpace(String space) {
        if (user == null || spaceBusy || loading || space.equals(currentSpace())) return;
        String userId = user.optString("id");
        // Epoch and user id are captured so a reply after a reload or another sign-in changes
        // nothing.
        int version = epoch;
        String remembered = NativeSpace.Memory.read(host, userId).premise(space);
        // The preferred premise is chosen from the remembered one for that space; target is that
        // space's membership, or null when the resident has none there.
        String preferred = NativeSpace.lastAddress(housing, space, remembered);
        JSONObject target = NativeSpace.membershipForSpace(array(housing, "memberships"), space, preferred);
        // Screens without the space switch fall back to home.
        if (!SPACE_SCREENS.contains(screen)) screen = "home";
        history.clear();
        if (target == null) {
            // No membership in that space: keep the currently active premise untouched and
            // re-render at once for the newly chosen space.
            chosenSpace = space;
            NativeSpace.Memory.write(host, userId, space, null);
            render();
            return;
        }
        final String selectedPremise = target.optString("premise_id");
        // spaceBusy disables the other button while the selection request runs; both callbacks
        // clear it.
        spaceBusy = true;
        render();
        requests.add(api.post("/resident/housing/select", json("premiseId", selectedPremise), new NativeApi.Callback() {
            @Override public void success(JSONObject data) {
                if (dead) return;
                spaceBusy = false;
                if (user == null || version != epoch || !userId.equals(user.optString("id"))) return;
                chosenSpace = space;
                NativeSpace.Memory.write(host, userId, space, selectedPremise);
                loadCabinet();
            }

            @Override public void failure(NativeApi.ApiError error) {
                if (dead) return;
                spaceBusy = false;
                fail(error);
                // A failure re-renders to enable the switch again, unless fail() has already
                // signed out.
                if (user != null && version == epoch) render();
            }
        }));
    }

    private String address() {
        JSONObject active = active();
        if (active == null) return "Личный кабинет";
        return active.optString("building", "Ваш дом");
    }

    /**
     * True when an active membership exists in the space currently shown.
     */
    private boolean connected() {
        return active() != null;
    }

    // ============================================================ routing

    private void render() {
        if (dead) return;
        // While the app is in the background, defer the render until it returns.
        if (!foreground) { pendingRender = true; return; }
        pendingRender = false;
        if (user == null) { renderAuth(); return; }
        if (!user.optBoolean("emailVerified")) { renderVerification(); return; }
        begin("Доступ", address());
        if (SPACE_SCREENS.contains(screen)) renderSpaceSwitch();
        // While payment is blocked, the video and call screens show the payment notice;
        // the account screens stay available.
        if (paymentBlocked && PAYMENT_PAUSED.contains(screen)) {
            renderPaymentLocked();
            animateCards();
            return;
        }
        switch (screen) {
            case "home": renderHome(); break;
            case "house": renderHomes(); break;
            case "cameras": renderCameras(); break;
            case "camera": renderCamera(); break;
            case "calls": renderCalls(); break;
            case "cases": renderCases(); break;
            case "notices": renderNotices(); break;
            case "services": renderServices(); break;
            case "bills": renderBills(); break;
            case "meters": renderMeters(); break;
            case "market": renderMarket(); break;
            case "chat": loadChat(true); break;
            case "add-house": houseForm(null); break;
            case "household": renderHousehold(); break;
            case "door-codes": renderDoorCodes(); break;
            case "home-art": renderHomeArtPicker(); break;
            case "call-settings": renderCallSettings(); break;
            case "permission-help": renderPermissionHelp(); break;
            case "archive": renderArchive(); break;
            case "clips": renderClips(); break;
            case "app-updates": renderAppUpdates(); break;
            case "operator": renderOperator(); break;
            case "profile": renderProfile(); break;
            default:
                screen = "home";
                renderHome();
                break;
        }
        animateCards();
    }

    /**
     * Fades the page's cards in, unless the system motion setting turns animations off.
     */
    private void animateCards() {
        if (!NativeUi.motion(host)) return;
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            child.setAlpha(0f);
            child.animate().alpha(1f).setDuration(180).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    /**
     * Draws the auth form for authMode. A new generation makes handlers of older forms do nothing,
     * and billing is reset. When no user is set, call and video state left from a session is
     * cleared first.
     */
    private void renderAuth() {
        final int generation = ++authGeneration;
        authBusy = false;
        resetBilling();
        if (user == null) {
            host.setCallWindowVisible(false);
            // Signed out: drop downloads, camera state, players and any call in progress.
            downloads.cancelAll();
            cancelCameraState();
            releasePlayers();
            call = null;
            pendingAnswer = false;
            pendingCallKey = "";
            shownCallKey = "";
            if (callDialog != null) { callDialog.dismiss(); callDialog = null; }
            callView = null;
            callDoorPending = false;
            callStatusLabel = null;
        }
        host.setSignedIn(false); begin("Доступ", "Ваш дом рядом"); if (authMode.equals("check-email")) { renderCheckEmail(); return; }

        NativeUi.Art art = new NativeUi.Art(host, "private-home-v2.webp", NativeUi.BLUE);
        add(art); art.getLayoutParams().height = NativeUi.dp(host, 155); MaterialCardView form = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout body = NativeUi.inside(form);
        String title = authMode.equals("register") ? "Добро пожаловать домой" : authMode.equals("forgot") ? "Вернёмся домой" : authMode.equals("reset") ? "Новый пароль" : "Вы дома.";
        body.addView(NativeUi.text(host, title, 29, 800, NativeUi.INK)); NativeUi.space(body, 10);
        body.addView(NativeUi.text(host, authMode.equals("login") ? "Камеры, звонки и забота о доме — рядом." : authMode.equals("register") ? "Создайте аккаунт и добавьте свой адрес." : "Доступ восстановим через вашу почту.", 15, 500, NativeUi.MUTED));
        NativeUi.space(body, 24);
        // Fields depend on the mode: name only for register, email for all but reset, password for
        // all but forgot. Missing fields are null, and the handlers check for that.
        TextInputEditText name = authMode.equals("register") ? NativeUi.field(host, body, "Имя и фамилия", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS) : null;
        TextInputEditText email = authMode.equals("reset") ? null : NativeUi.field(host, body, "Электронная почта", authEmail, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        TextInputEditText password = authMode.equals("forgot") ? null : NativeUi.field(host, body, "Пароль", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (name != null) name.setTag("auth-name");
        if (email != null) email.setTag("auth-email");
        if (password != null) {
            password.setTag("auth-password");
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // Autofill gets the current-password hint for login and a new-password hint otherwise.
            password.setAutofillHints(authMode.equals("login") ? View.AUTOFILL_HINT_PASSWORD : "newPassword");
            if (!authMode.equals("login")) {
                TextInputLayout box = authFieldBox(password);
                if (box != null) box.setHelperText("От 8 до 128 символов. Можно использовать фразу.");
            }
        }

        // The consent box is always created but added only when registering; other modes never
        // check it.
        MaterialCheckBox consent = new MaterialCheckBox(host);
        if (authMode.equals("register")) {
            consent.setTag("auth-consent");
            consent.setText("Согласен на обработку данных для создания аккаунта и проверки доступа к дому.");
            consent.setTextSize(14);
            consent.setTextColor(NativeUi.INK);
            body.addView(consent); NativeUi.space(body, 12);
        }

        TextView feedback = NativeUi.text(host, "", 14, 600, NativeUi.RED);
        feedback.setTag("auth-feedback");
        // A live region makes screen readers announce form errors, not only move focus to them.
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        feedback.setVisibility(View.GONE); body.addView(feedback); NativeUi.space(body, 12);
        MaterialButton primary = NativeUi.button(host, authMode.equals("login") ? "Войти  →" : authMode.equals("register") ? "Создать аккаунт" : authMode.equals("reset") ? "Сохранить пароль" : "Отправить письмо", true, () -> {});
        primary.setTag("auth-submit");
        // Validation stops at the first failing field, shows its message and reveals that field.
        primary.setOnClickListener(clicked -> {
            if (authBusy || generation != authGeneration) return;
            String typedEmail = value(email);
            String typedPassword = password == null ? "" : password.getText().toString();
            String mode = authMode;
            for (TextInputEditText field : new TextInputEditText[]{name, email, password}) {
                TextInputLayout box = authFieldBox(field);
                if (box != null) box.setError(null);
            }
            // Name: 2 to 100 characters after trimming, with no control characters (codes below
            // 32, or 127).
            if (name != null && (value(name).length() < 2 || value(name).length() > 100 || value(name).chars().anyMatch(c -> c < 32 || c == 127))) {
                authInvalid(feedback, name, "Укажите имя длиной от 2 до 100 символов."); return;
            }
            if (email != null && (typedEmail.length() > 254 || !Patterns.EMAIL_ADDRESS.matcher(typedEmail).matches())) {
                authInvalid(feedback, email, "Проверьте адрес электронной почты."); return;
            }
            // Password length: at least 1 for login, at least 8 otherwise, at most 128 in every
            // mode.
            if (password != null && (typedPassword.length() < (mode.equals("login") ? 1 : 8) || typedPassword.length() > 128)) {
                authInvalid(feedback, password, mode.equals("login") ? "Введите пароль от аккаунта." : "Пароль должен содержать от 8 до 128 символов."); return;
            }
            if (mode.equals("register") && !consent.isChecked()) {
                authInvalid(feedback, consent, "Чтобы создать аккаунт, подтвердите согласие на обработку данных."); return;
            }
            authEmail = typedEmail;
            // Payload and endpoint per mode: login sends email and password; register adds name
            // and consent; reset sends the token and new password; forgot sends only the email.
            JSONObject payload = mode.equals("login") ? json("email", typedEmail, "password", typedPassword) : mode.equals("register") ? json("name", value(name), "email", typedEmail, "password", typedPassword, "consent", true) : mode.equals("reset") ? json("token", resetToken, "password", typedPassword) : json("email", typedEmail);
            String endpoint = mode.equals("login") ? "login" : mode.equals("register") ? "register" : mode.equals("reset") ? "password/reset" : "password/forgot";
            authBusy = true;
            primary.setEnabled(false);
            primary.setText(mode.equals("register") ? "Создаём аккаунт…" : mode.equals("login") ? "Входим…" : mode.equals("reset") ? "Сохраняем пароль…" : "Отправляем письмо…");
            feedback.setTextColor(NativeUi.MUTED);
            feedback.setText("Подключаемся…");
            feedback.setVisibility(View.VISIBLE);
            hideAuthKeyboard();
            authReveal(primary, false);
            NativeApi.Callback done = new NativeApi.Callback() {
                // Replies for an older form generation, for example after the resident switched
                // mode, are ignored.
                private boolean current() { return !dead && generation == authGeneration; }
                @Override public void success(JSONObject data) {
                    if (!current()) return;
                    authBusy = false;
                    if (mode.equals("login")) {
                        // The returned user is set, then the session is reloaded to decide between
                        // cabinet and verification.
                        user = data.optJSONObject("user");
                        resetToken = "";
                        banner = "";
                        loadSession();
                    } else if (mode.equals("reset")) {
                        authMode = "login"; resetToken = ""; banner = "Пароль обновлён. Войдите с новым паролем."; renderAuth();
                    } else {
                        // Register and forgot both lead to the check-email page; authEmailKind
                        // keeps which texts it shows.
                        authEmailKind = mode; authMode = "check-email"; banner = ""; renderAuth();
                    }
                }
                @Override public void failure(NativeApi.ApiError error) {
                    if (!current()) return;
                    authBusy = false;
                    primary.setEnabled(true);
                    primary.setText(mode.equals("login") ? "Войти  →" : "Попробовать снова");
                    // A retry-after is appended in seconds, so 30 adds a hint to repeat in 30
                    // seconds.
                    authInvalid(feedback, feedback, error.message + (error.retryAfterSeconds > 0 ? " Повторите через " + error.retryAfterSeconds + " сек." : ""));
                }
            };
            // A RuntimeException thrown while starting the request is reported like a network
            // failure, so the form leaves its busy state.
            try { requests.add(api.post("/auth/" + endpoint, payload, done)); }
            catch (RuntimeException connectionUnavailable) { done.failure(new NativeApi.ApiError("network_unavailable", 0, 0)); }
        });
        body.addView(primary, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(host, 54))); NativeUi.space(body, 16);
        if (authMode.equals("login")) {
            body.addView(NativeUi.button(host, "Не помню пароль", false, () -> { if (!authBusy) { authEmail = value(email); authMode = "forgot"; banner = ""; renderAuth(); } }));
            NativeUi.space(body, 12); body.addView(NativeUi.button(host, "Создать аккаунт  →", false, () -> { if (!authBusy) { authEmail = value(email); authMode = "register"; banner = ""; renderAuth(); } }));
        } else body.addView(NativeUi.button(host, "Уже есть аккаунт? Войти", false, () -> { if (!authBusy) { authEmail = value(email); authMode = "login"; resetToken = ""; banner = ""; renderAuth(); } }));
        add(form); animateCards();
    }

    // Finds the TextInputLayout that wraps a field, if any; it shows the field's error text.
    private static TextInputLayout authFieldBox(TextInputEditText child) {
        if (child == null) return null;
        ViewParent parent = child.getParent();
        while (parent instanceof View) {
            if (parent instanceof TextInputLayout) return (TextInputLayout) parent;
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Shows the error in the feedback line and reveals its cause. A text field gets the error on
     * its wrapper, keeps focus and keeps the keyboard; other targets, such as the consent box,
     * hide the keyboard first.
     */
    private void authInvalid(TextView feedback, View target, String message) {
        feedback.setTextColor(NativeUi.RED);
        feedback.setText(message);
        feedback.setVisibility(View.VISIBLE);
        if (target instanceof TextInputEditText) {
            // Text fields show the error on their wrapper and keep the keyboard open.
            TextInputLayout box = authFieldBox((TextInputEditText) target);
            if (box != null) box.setError(message);
            authReveal(target, true);
            if (box != null) authReveal(box, false);
        } else {
            hideAuthKeyboard();
            authReveal(target, true);
            if (target != feedback) authReveal(feedback, false);
        }
    }

    // Scrolls a view into the form's scroll viewport, focusing it first when asked.
    // The scroll runs once after posting and again before the next draw.
    private void authReveal(View target, boolean focusTarget) {
        if (focusTarget) { target.setFocusableInTouchMode(true); target.requestFocus(); }
        ScrollView view = scroll;
        Runnable reveal = () -> {
            // A zero height means layout has not happened yet; the pre-draw run tries again.
            if (dead || view == null || target.getHeight() == 0) return;
            ViewParent parent = target.getParent(); while (parent != null && parent != view) parent = parent.getParent();
            if (parent != view) return;
            Rect area = new Rect(0, 0, target.getWidth(), target.getHeight());
            view.offsetDescendantRectToMyCoords(target, area);
            int viewport = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom(); if (viewport <= 0) return;
            int top = Math.max(0, area.top - NativeUi.dp(host, 20));
            int bottom = area.bottom + NativeUi.dp(host, 28);
            int current = view.getScrollY();
            // Scroll math in pixels at density 1: viewport 800, scrollY 0, target from 900 to 1000
            // gives top 880 and bottom 1028. The padded range fits and starts below the current
            // top, so it scrolls to 1028 − 800 = 228. A range taller than the viewport, or above
            // the current top, scrolls to its top.
            if (top >= current && bottom - top <= viewport) { if (bottom > current + viewport) view.scrollTo(0, bottom - viewport); }
            else view.scrollTo(0, top);
        };
        target.post(reveal);
        OneShotPreDrawListener.add(target, reveal);
    }

    // Hides the soft keyboard and clears the current focus.
    private void hideAuthKeyboard() {
        View focused = host.getCurrentFocus();
        if (focused == null) return;
        InputMethodManager manager = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        focused.clearFocus();
    }

    /**
     * Confirmation page after register or forgot. Its texts depend on authEmailKind, and the
     * change-address button returns to the form of that kind.
     */
    private void renderCheckEmail() {
        hideAuthKeyboard();
        host.setHeader("Доступ", "Подтверждение почты");
        MaterialCardView card = NativeUi.card(host, SURFACE);
        LinearLayout body = NativeUi.inside(card);
        body.addView(NativeUi.text(host, "✉", 38, 700, ACCENT));
        NativeUi.space(body, 20);
        TextView heading = NativeUi.text(host, "Проверьте почту", 28, 800, INK);
        ViewCompat.setAccessibilityHeading(heading, true);
        body.addView(heading);
        NativeUi.space(body, 14);
        TextView email = NativeUi.text(host, authEmail, 18, 700, INK);
        email.setTag("auth-pending-email");
        email.setTextIsSelectable(true);
        body.addView(email);
        NativeUi.space(body, 16);
        body.addView(NativeUi.text(host, authEmailKind.equals("forgot")
                ? "Если аккаунт с этой почтой существует, на неё придёт ссылка для нового пароля."
                : "Если почта ещё не подтверждена, на неё придёт письмо. Откройте ссылку из письма, затем войдите в аккаунт. Если аккаунт уже есть, войдите или восстановите доступ.",
                16, 500, MUTED));
        NativeUi.space(body, 16);
        body.addView(NativeUi.text(host,
                "Письмо может идти несколько минут. Проверьте также папку «Спам».", 14, 500, MUTED));
        NativeUi.space(body, 24);
        body.addView(NativeUi.button(host, "Перейти ко входу", true, () -> {
            authMode = "login"; banner = ""; renderAuth();
        }));
        NativeUi.space(body, 12);
        body.addView(NativeUi.button(host, "Восстановить доступ", false, () -> {
            authMode = "forgot"; banner = ""; renderAuth();
        }));
        NativeUi.space(body, 12);
        body.addView(NativeUi.button(host, "Изменить почту", false, () -> {
            authMode = authEmailKind.equals("forgot") ? "forgot" : "register"; banner = ""; renderAuth();
        }));
        NativeUi.space(body, 16);
        body.addView(NativeUi.text(host, authEmailKind.equals("forgot")
                ? "Не пришло письмо? Проверьте адрес и запросите его ещё раз на экране восстановления."
                : "Не пришло письмо? После входа можно отправить подтверждение ещё раз.", 14, 500, MUTED));
        add(card);
        animateCards();
        heading.announceForAccessibility("Проверьте почту. " + authEmail);
    }

    /**
     * Page for a signed-in but unverified user. It resets billing and the signed-in UI, and offers
     * a session reload and a throttled resend.
     */
    private void renderVerification() {
        int generation = ++authGeneration;
        authBusy = false;
        resetBilling();
        host.setSignedIn(false);
        begin("Доступ", "Подтверждение почты");
        heading("Проверьте почту", "Подтвердите " + user.optString("email") + ", чтобы добавить свой дом.");
        empty("Откройте вашу почту", "Нажмите ссылку из письма. Она откроется в приложении или в браузере; затем вернитесь сюда. Проверьте также папку «Спам».", "✉");
        TextView status = NativeUi.text(host, "", 14, 600, MUTED);
        status.setTag("verification-feedback");
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        add(status);
        add(NativeUi.button(host, "Я подтвердил почту", true, () -> {
            if (authBusy) return;
            loadSession();
        }));
        MaterialButton resend = NativeUi.button(host, "Отправить письмо ещё раз", false, () -> {});
        resend.setTag("verification-resend");
        // Refreshes the resend button once per second until the cooldown is over.
        Runnable updateResend = new Runnable() {
            @Override public void run() {
                if (dead || generation != authGeneration) return;
                // Whole seconds left, rounded up: 1,500 ms left gives (1500 + 999) / 1000 = 2. At
                // zero the button is enabled and the countdown stops posting.
                long seconds = Math.max(0, (verificationResendAt - SystemClock.elapsedRealtime() + 999) / 1000);
                resend.setEnabled(!authBusy && seconds == 0);
                resend.setText(authBusy ? "Отправляем письмо…"
                        : seconds > 0 ? "Повторить через " + seconds + " сек."
                        : "Отправить письмо ещё раз");
                if (seconds > 0) handler.postDelayed(this, 1000);
            }
        };
        resend.setOnClickListener(v -> {
            // A tap during the cooldown or while a request runs does nothing.
            if (authBusy || SystemClock.elapsedRealtime() < verificationResendAt) return;
            authBusy = true;
            updateResend.run();
            status.setTextColor(MUTED);
            status.setText("Отправляем подтверждение…");
            status.setVisibility(View.VISIBLE);
            NativeApi.Callback callback = new NativeApi.Callback() {
                @Override public void success(JSONObject body) {
                    if (dead || generation != authGeneration) return;
                    authBusy = false;
                    // Success starts the local cooldown even when the server reports that the mail
                    // was not sent.
                    verificationResendAt = SystemClock.elapsedRealtime() + VERIFICATION_RESEND_LIMIT_MILLIS;
                    boolean sent = body.optBoolean("verificationSent");
                    status.setTextColor(sent ? INK : RED);
                    status.setText(sent
                            ? "Письмо отправлено. Откройте ссылку в вашей почте."
                            : "Письмо пока не удалось отправить. Попробуйте через минуту.");
                    status.setVisibility(View.VISIBLE);
                    updateResend.run();
                    authReveal(status, false);
                }

                @Override public void failure(NativeApi.ApiError error) {
                    if (dead || generation != authGeneration) return;
                    authBusy = false;
                    if (error.retryAfterSeconds > 0) {
                        verificationResendAt = SystemClock.elapsedRealtime() + error.retryAfterSeconds * 1000L;
                    }
                    updateResend.run();
                    authInvalid(status, status, error.message);
                }
            };
            try {
                requests.add(api.post("/auth/email/resend", json(), callback));
            } catch (RuntimeException unused) {
                callback.failure(new NativeApi.ApiError("network_unavailable", 0, 0));
            }
        });
        add(resend);
        updateResend.run();
        add(NativeUi.button(host, "Выйти", false, () -> {
            if (!authBusy) logout();
        }));
    }

    /**
     * Signs out on the server, then clears all local session data and shows the login form. On
     * failure fail() handles the error and nothing local is cleared.
     */
    private void logout() {
        api.post("/auth/logout", json(), callback(ignored -> {
            downloads.cancelAll();
            if (intercom != null) {
                intercom.stop();
                intercom.detach();
                intercom = null;
            } else if (paymentBlocked) {
                host.getSharedPreferences("velvebex-native-calls", android.content.Context.MODE_PRIVATE)
                        .edit().putBoolean("background", false).apply();
            }
            resetBilling();
            user = null;
            chosenSpace = null; spaceBusy = false; concierge = customization = access = account = workspace = state = housing = new JSONObject(); conciergePremise = "";
            api.clearCaches();
            history.clear();
            banner = "";
            authMode = "login";
            renderAuth();
        }));
    }

    private void renderPaymentLocked() {
        heading(screen.equals("calls") ? "Звонки домофона на паузе до оплаты" : "Камеры на паузе до оплаты", null);
        paymentPauseCard();
    }

    private void paymentPauseCard() {
        MaterialCardView card = NativeUi.card(host, WARM);
        card.setTag("payment-locked");
        LinearLayout body = NativeUi.inside(card);
        body.addView(NativeUi.text(host, "Домофон и камеры на паузе", 19, 800, INK));
        NativeUi.space(body, 10);
        body.addView(NativeUi.text(host, "Когда администрация отметит оплату, домофон, двери, коды и камеры заработают сами. Чат, заявки, объявления, счётчики, приглашения и профиль работают как обычно.", 15, 500, INK));
        NativeUi.space(body, 16);
        MaterialButton check = NativeUi.button(host, "Проверить оплату", true, () -> {
            host.showMessage("Проверяем оплату…");
            refreshBilling();
        });
        check.setTag("payment-check");
        body.addView(check, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        add(card);
    }

    /**
     * Home page: greeting, then the entry card or the payment notice when a membership is active,
     * otherwise an add-place card; then the update slot, quick actions, concierge and up to two
     * notices.
     */
    private void renderHome() {
        NativeSpace.Copy copy = copy();
        // First word of the trimmed name; a missing name gives the default.
        String firstName = user.optString("name", "Вы").trim().split(" ")[0];
        add(NativeUi.text(host, "Здравствуйте, " + firstName, 14, 500, MUTED));
        heading(copy.homeTitle, connected() ? address() : copy.homeTagline);
        JSONObject homeBinding = active();
        // Cleared here and set again by renderHomeEntry, so polling compares against exactly what
        // this render drew.
        homeCameraId = "";
        homeDoorId = "";
        if (homeBinding != null) {
            if (paymentBlocked) {
                paymentPauseCard();
            } else {
                renderHomeEntry();
            }
        } else {
            MaterialCardView card = NativeUi.card(host, LILAC);
            LinearLayout body = NativeUi.inside(card);
            body.addView(new NativeUi.Art(host,
                    NativeHomeArts.asset("", "work".equals(copy.space)), NativeUi.BLUE), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(host, 175)));
            NativeUi.space(body, 12);
            body.addView(NativeUi.text(host, copy.emptyTitle, 21, 800, INK));
            NativeUi.space(body, 8);
            body.addView(NativeUi.text(host, copy.heroText, 15, 500, MUTED));
            NativeUi.space(body, 16);
            body.addView(NativeUi.button(host, copy.addFirst + "  →", true, () -> go("add-house")));
            add(card);
        }
        add(updateSlot = NativeUi.column(host));
        renderUpdateSlot();
        action("◉", copy.cameras,
                paymentBlocked ? "На паузе до оплаты"
                        : (connected() ? array(state, "cameras").length() : 0) + " доступно · прямой эфир",
                SURFACE, "cameras");
        action("↗", "Передать показания", "Вода, электричество, газ", SURFACE, "meters");
        action("☷", copy.chat, copy.chatHint, SURFACE, "chat");
        action("◇", copy.market, copy.marketHint, SURFACE, "market");
        renderConciergeSlot(false);
        JSONArray notices = array(workspace, "notices");
        if (notices.length() > 0) {
            add(NativeUi.text(host, copy.noticesHere, 23, 800, INK));
            for (int index = 0; index < Math.min(2, notices.length()); index++) {
                JSONObject notice = notices.optJSONObject(index);
                if (notice != null) add(NativeUi.action(host, "✦", notice.optString("title"),
                        notice.optString("text"), SURFACE, () -> notice(notice)));
            }
        }
        websiteLink();
        versionFooter();
    }

    /**
     * Entry card with the camera and door chosen by NativeHomeEntry from state, access and
     * readiness. The live player is created only when no call owns video; otherwise the page is
     * marked for a rebuild after the call.
     */
    private void renderHomeEntry() {
        JSONObject camera = NativeHomeEntry.camera(state, access, callReadiness);
        JSONObject door = NativeHomeEntry.door(access, camera, callReadiness);
        homeDoorId = door == null ? "" : door.optString("id");
        MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout inside = NativeUi.inside(card);
        inside.addView(NativeUi.text(host, camera == null ? "Ваш вход" : cameraTitle(camera), 20, 800, NativeUi.INK));
        if (camera != null) {
            NativeUi.space(inside, 6);
            inside.addView(NativeUi.text(host, NativeCameraArtwork.detail(camera), 14, 500, NativeUi.MUTED));
        }
        NativeUi.space(inside, 12);
        if (camera != null) {
            homeCameraId = camera.optString("id");
            int width = host.getResources().getConfiguration().screenWidthDp - 80;
            // Height is 16:9 of the screen width minus 80 dp, kept within 180 to 260 dp. A 411 dp
            // screen gives 331 × 9 / 16 ≈ 186; 360 dp gives 158, raised to 180.
            int height = Math.max(180, Math.min(260, Math.round(width * 9f / 16f)));
            if (!pageVideoBlocked()) {
                player = new NativeCameraView(host, api);
                player.setControls(false);
                inside.addView(player, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(host, height)));
                player.play(camera);
            } else {
                pageVideoInterrupted = true;
                inside.addView(NativeUi.text(host,
                        "Видео сейчас открыто в звонке. Эфир вернётся после закрытия вызова.", 15, 500, NativeUi.MUTED));
            }
            NativeUi.space(inside, 14);
        } else {
            TextView muted = NativeUi.text(host, "Камера входа пока не подключена. Когда администратор назначит доступ, здесь появится прямой эфир.", 15, 500, NativeUi.MUTED);
            muted.setPadding(0, NativeUi.dp(host, 22), 0, NativeUi.dp(host, 22));
            inside.addView(muted);
        }
        if (door != null) {
            MaterialButton open = NativeUi.button(host, "Открыть · " + door.optString("name", "вход"), true, () -> {});
            open.setMinHeight(NativeUi.dp(host, 60));
            open.setTextSize(17);
            // Enabled only when the door allows opening, an intercom exists and no command is in
            // flight.
            open.setEnabled(door.optBoolean("canOpen") && intercom != null && !homeDoorPending);
            open.setOnClickListener(v -> {
                if (homeDoorPending || intercom == null) return;
                homeDoorPending = true;
                open.setEnabled(false);
                open.setText("Передаём команду…");
                intercom.openDoor(door, new NativeApi.Callback() {
                    // The button is restored after success or failure; homeDoorPending is cleared
                    // even after destroy.
                    private void complete() {
                        homeDoorPending = false;
                        if (dead) return;
                        open.setText("Открыть · " + door.optString("name", "вход"));
                        open.setEnabled(door.optBoolean("canOpen") && intercom != null);
                    }
                    @Override public void success(JSONObject response) {
                        complete();
                        if (!dead && foreground) host.showMessage("Команда открытия передана.");
                    }
                    @Override public void failure(NativeApi.ApiError error) {
                        complete();
                        if (!dead) fail(error);
                    }
                });
            });
            inside.addView(open, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (!door.optBoolean("canOpen")) {
                NativeUi.space(inside, 10);
                inside.addView(NativeUi.text(host,
                        "Администрация ещё не предоставила открытие для этого входа.",
                        13, 500, NativeUi.MUTED));
            }
        } else {
            inside.addView(NativeUi.button(host, array(access, "doors").length() > 1
                    ? "Выбрать вход для открытия" : "Домофон и доступ", true, () -> go("calls")));
        }
        NativeUi.space(inside, 10);
        if (camera != null) {
            inside.addView(NativeUi.button(host, "Открыть камеру", false, () -> {
                selectedCamera = camera.optString("id");
                go("camera");
            }));
            NativeUi.space(inside, 8);
        }
        TextView setup = NativeUi.text(host, "Настроить звонки на телефоне  ›", 14, 650, NativeUi.ACCENT);
        setup.setMinHeight(NativeUi.dp(host, 48));
        setup.setGravity(Gravity.CENTER);
        setup.setFocusable(true);
        setup.setOnClickListener(v -> go("call-settings"));
        inside.addView(setup);
        add(card);
    }

    private void renderServices() {
        NativeSpace.Copy copy = copy();
        heading("Каждый день проще", copy.servicesSub);
        LinearLayout grid = NativeUi.row(host);
        grid.setGravity(Gravity.TOP);
        String[] titles = {"Домофон", "Камеры", "Счётчики"};
        String[] icons = {"☎", "◉", "↗"};
        String[] targets = {"calls", "cameras", "meters"};
        // Titles, icons and targets are parallel arrays indexed by tile position, and the three
        // tiles share the row equally.
        for (int index = 0; index < 3; index++) {
            int tileIndex = index;
            MaterialCardView tile = NativeUi.card(host, index == 0 ? NativeUi.LILAC : NativeUi.SURFACE);
            LinearLayout layout = NativeUi.inside(tile);
            layout.setPadding(NativeUi.dp(host, 10), NativeUi.dp(host, 16), NativeUi.dp(host, 10), NativeUi.dp(host, 16));
            TextView icon = NativeUi.text(host, icons[index], 27, 700, NativeUi.ACCENT);
            icon.setGravity(Gravity.CENTER);
            layout.addView(icon);
            NativeUi.space(layout, 10);
            TextView word = NativeUi.text(host, titles[index], 13, 750, NativeUi.INK);
            word.setGravity(Gravity.CENTER);
            layout.addView(word);
            tile.setFocusable(true);
            tile.setClickable(true);
            tile.setContentDescription(titles[index]);
            tile.setOnClickListener(v -> go(targets[tileIndex]));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            if (index > 0) params.leftMargin = NativeUi.dp(host, 8);
            grid.addView(tile, params);
        }
        add(grid);
        action("◷", "Видеоархив", "Найдите нужный момент", NativeUi.SURFACE, "archive");
        action("⇩", "Мои клипы", "Сохранённые фрагменты видео", NativeUi.SURFACE, "clips");
        action("↗", "Показания счётчиков", "Передача и история показаний", NativeUi.SURFACE, "meters");
        action("▤", "Квитанции", copy.bills, NativeUi.SURFACE, "bills");
        action("✎", "Обращения", "Вопросы администрации и ответы", NativeUi.SURFACE, "cases");
        action("◇", copy.market, copy.marketOffers, NativeUi.SURFACE, "market");
        action("✦", copy.news, "Важное и полезное", NativeUi.SURFACE, "notices");
        if (user.optBoolean("isAdmin")) action("⌂", "Дома и заявки", "Управление подключением жителей", NativeUi.LILAC, "operator");
    }

    private void renderBills() {
        heading("Квитанции", "Платежи и коммунальные услуги");
        empty("Поставщики пока не подключены",
                "Квитанции появятся после подключения вашей управляющей организации. Оплата в приложении пока недоступна.",
                "▤");
        action("↗", "Передать показания", "Показания можно сохранить уже сейчас", NativeUi.BLUE, "meters");
    }

    /**
     * Null-safe accessors: a missing or wrongly typed value gives an empty array or object, so
     * callers iterate without checks.
     */
    private static JSONArray array(JSONObject source, String key) {
        JSONArray value = source == null ? null : source.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    private static JSONObject object(JSONObject source, String key) {
        JSONObject value = source == null ? null : source.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    /**
     * Builds an object from alternating keys and values. A null value becomes JSONObject.NULL, so
     * the key is still sent; a trailing key without a value is ignored. json("a", 1, "b", null)
     * gives {"a":1,"b":null}.
     */
    private static JSONObject json(Object... values) {
        Map<String, Object> map = new HashMap<>();
        for (int index = 0; index + 1 < values.length; index += 2) {
            Object value = values[index + 1];
            map.put(String.valueOf(values[index]), value == null ? JSONObject.NULL : value);
        }
        return new JSONObject(map);
    }

    private static String value(TextView view) {
        return view == null ? "" : view.getText().toString().trim();
    }

    /**
     * URL-encodes a path or query component as UTF-8; null encodes as an empty string. Java
     * guarantees UTF-8 support, so the catch is not reached in practice.
     */
    private static String q(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Readable size: below 1 MiB in rounded KB, below 1 GiB in MB with one decimal, otherwise GB.
     * 1,536 gives 2 КБ; 5,242,880 gives 5.0 МБ.
     */
    private static String bytes(long value) {
        if (value >= 1_073_741_824L) return String.format(Locale.US, "%.1f ГБ", value / 1_073_741_824d);
        if (value < 1_048_576L) return Math.round(value / 1024d) + " КБ";
        return String.format(Locale.US, "%.1f МБ", value / 1_048_576d);
    }

    /**
     * Formats an ISO instant in the device zone as day, short month and time in Russian;
     * unparsable text is returned unchanged.
     */
    private static String date(String iso) {
        try {
            return DateTimeFormatter.ofPattern("d MMM, HH:mm", new Locale("ru"))
                    .withZone(ZoneId.systemDefault()).format(Instant.parse(iso));
        } catch (Exception ignored) {
            return iso;
        }
    }

    private static String status(String value) {
        switch (value) {
            case "pending": return "На проверке";
            case "rejected": return "Нужны уточнения";
            case "approved":
            case "active": return "Подтверждено";
            case "new": return "Новое";
            case "in_progress": return "В работе";
            case "resolved": return "Решено";
            case "closed": return "Закрыто";
            case "ready": return "Готово";
            case "processing": return "Готовится";
            case "failed": return "Не удалось";
            default: return value;
        }
    }

    /**
     * Starts a save: one pending save at a time, and only when the shared downloader has room. The
     * route is stored first because the picker result arrives later in saveFile.
     */
    private void download(String route, String name) {
        if (downloadRoute != null) return;
        if (!downloads.canStart()) {
            host.showMessage(NativeModels.errorMessage("download_busy"));
            return;
        }
        downloadRoute = route;
        downloadName = name;
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(NativeExports.mime(name))
                .putExtra(Intent.EXTRA_TITLE, name);
        try {
            saveFile.launch(save);
        } catch (Exception e) {
            downloadRoute = null;
            downloadName = null;
            host.showMessage("На телефоне недоступен выбор места сохранения.");
        }
    }

    private void confirm(String title, String message, Runnable action) {
        new MaterialAlertDialogBuilder(host).setTitle(title).setMessage(message)
                .setNegativeButton("Отмена", null).setPositiveButton("Подтвердить", (dialog, item) -> action.run()).show();
    }

    /**
     * Adds a caption and a dropdown; the selected position indexes the caller's parallel value
     * arrays.
     */
    private Spinner choices(LinearLayout parent, String caption, List<String> values) {
        parent.addView(NativeUi.text(host, caption, 14, 650, NativeUi.MUTED));
        Spinner spinner = new Spinner(host);
        spinner.setAdapter(new ArrayAdapter<>(host, android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setMinimumHeight(NativeUi.dp(host, 54));
        spinner.setBackground(NativeUi.background(NativeUi.SURFACE, 14, host));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(host, 56));
        params.bottomMargin = NativeUi.dp(host, 14);
        parent.addView(spinner, params);
        return spinner;
    }

    /**
     * Lists the current space's memberships and pending requests, with select, appearance and edit
     * actions.
     */
    private void renderHomes() {
        NativeSpace.Copy copy = copy();
        String space = currentSpace();
        boolean work = "work".equals(space);

        heading(copy.place, copy.placeHint);

        List<JSONObject> memberships = new ArrayList<>();
        List<JSONObject> pending = new ArrayList<>();
        JSONArray allMemberships = array(housing, "memberships");
        JSONArray requests = array(housing, "requests");
        for (int i = 0; i < allMemberships.length(); i++) {
            JSONObject membership = allMemberships.optJSONObject(i);
            if (membership != null && NativeSpace.of(membership.optString("space")).equals(space)) {
                memberships.add(membership);
            }
        }
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.optJSONObject(i);
            if (request != null && NativeSpace.of(request.optString("space")).equals(space)) {
                pending.add(request);
            }
        }

        if (memberships.isEmpty() && pending.isEmpty()) {
            empty(copy.emptyTitle, copy.emptyText, work ? "▣" : "⌂");
            add(NativeUi.button(host, copy.addFirst, true, () -> go("add-house")));
        }

        for (JSONObject membership : memberships) {
            MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
            LinearLayout column = NativeUi.inside(card);
            // A custom art applies only when customization belongs to this membership's house.
            String activeHomeArt = membership.optString("houseId").equals(customization.optString("houseId"))
                    ? customization.optString("homeArtId") : "";
            column.addView(new NativeUi.Art(host, NativeHomeArts.asset(
                    activeHomeArt, "private".equals(membership.optString("homeType"))), NativeUi.BLUE),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(host, 175)));
            NativeUi.space(column, 12);
            column.addView(NativeUi.text(host, NativeSpace.placeTitle(membership), 20, 750, NativeUi.INK));
            NativeUi.space(column, 8);
            column.addView(NativeUi.text(host, NativeSpace.placeDetails(membership) + " · " + status(membership.optString("status")),
                    14, 550, NativeUi.MUTED));
            NativeUi.space(column, 16);

            // The active premise gets a disabled button; selecting another posts the selection and
            // reloads the cabinet on home.
            boolean active = membership.optString("premise_id").equals(housing.optString("activePremiseId"));
            if ("active".equals(membership.optString("status"))) {
                MaterialButton choose = NativeUi.button(host, active ? "Сейчас выбран" : copy.choose, !active,
                        () -> api.post("/resident/housing/select", json("premiseId", membership.optString("premise_id")),
                                callback(result -> {
                                    chosenSpace = space;
                                    if (user != null) {
                                        NativeSpace.Memory.write(host, user.optString("id"), space,
                                                membership.optString("premise_id"));
                                    }
                                    screen = "home";
                                    loadCabinet();
                                })));
                column.addView(choose);
            }
            if (active) {
                NativeUi.space(column, 10);
                column.addView(NativeUi.button(host, copy.appearance, false, () -> go("home-art")));
            }
            add(card);
        }

        for (JSONObject request : pending) {
            MaterialCardView card = NativeUi.card(host, NativeUi.LILAC);
            LinearLayout column = NativeUi.inside(card);
            column.addView(NativeUi.text(host, status(request.optString("status")), 13, 700, NativeUi.ACCENT));
            NativeUi.space(column, 10);
            String fullAddress = request.optString("city") + ", " + request.optString("street") + ", " + request.optString("number");
            boolean privateHome = "private".equals(request.optString("homeType"));
            String title = work && !request.optString("name").isEmpty() ? request.optString("name") : fullAddress;
            column.addView(NativeUi.text(host, title, 20, 750, NativeUi.INK));
            NativeUi.space(column, 8);
            String details = work
                    ? (request.optString("name").isEmpty() ? "" : fullAddress + " · ")
                        + (privateHome ? "Организация целиком"
                        : "Вход " + NativeSpace.bareUnit(request.optString("entrance"))
                        + " · офис " + NativeSpace.bareUnit(request.optString("apartment")))
                    : (privateHome ? "Частный дом" : "Подъезд " + request.optString("entrance") + " · квартира " + request.optString("apartment"));
            column.addView(NativeUi.text(host, details, 14, 500, NativeUi.MUTED));
            if (!request.optString("reason").isEmpty()) {
                NativeUi.space(column, 10);
                column.addView(NativeUi.text(host, request.optString("reason"), 14, 600, NativeUi.RED));
            }
            // Only a pending request can be edited; the form is drawn into a new page on the
            // edit-house screen without going through render().
            if ("pending".equals(request.optString("status"))) {
                NativeUi.space(column, 16);
                column.addView(NativeUi.button(host, "Изменить адрес", false, () -> {
                    history.push(screen);
                    screen = "edit-house";
                    begin("Адрес дома", address());
                    houseForm(request);
                }));
            }
            add(card);
        }

        if (connected()) {
            action("☷", copy.chatHere, copy.chatHereHint, NativeUi.SURFACE, "chat");
        }
        if (!memberships.isEmpty() || !pending.isEmpty()) {
            add(NativeUi.button(host, copy.addAnother, false, () -> go("add-house")));
        }
    }

    /**
     * The saved request's space, or the current space for a new address.
     */
    private String addressSpace(JSONObject request) {
        String saved = request == null ? "" : request.optString("space");
        return saved.isEmpty() ? currentSpace() : NativeSpace.of(saved);
    }

    private static List<JSONObject> housesIn(JSONArray houses, String space) {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < houses.length(); i++) {
            JSONObject house = houses.optJSONObject(i);
            if (house != null && NativeSpace.of(house.optString("space")).equals(space)) {
                result.add(house);
            }
        }
        return result;
    }

    /**
     * Add or edit form for an address request. The resident picks a known house, which fills and
     * locks the address fields, or types one with address search.
     */
    private void houseForm(JSONObject existing) {
        String space = addressSpace(existing);
        boolean work = "work".equals(space);
        NativeSpace.Copy copy = NativeSpace.copy(space);
        heading(existing == null ? copy.addTitle : copy.editTitle, copy.addHint);

        MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout column = NativeUi.inside(card);

        List<JSONObject> houses = housesIn(array(housing, "houses"), space);
        // Option 0 is manual entry; the following options match houses in order.
        List<String> labels = new ArrayList<>();
        labels.add(work ? "Укажу организацию самостоятельно" : "Укажу адрес самостоятельно");
        for (JSONObject known : houses) {
            String title = known.optString("city") + ", " + known.optString("street") + ", " + known.optString("number");
            if (work && !known.optString("name").isEmpty()) {
                title = known.optString("name") + " · " + title;
            }
            labels.add(title);
        }
        TextInputEditText search = NativeUi.field(host, column,
                "Поиск адреса · город, улица, дом", "", InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        search.setTag("house-search");
        Spinner selector = choices(column, copy.registry, labels);

        TextInputEditText orgName = null;
        if (work) {
            orgName = NativeUi.field(host, column, "Название организации",
                    existing == null ? "" : existing.optString("name"),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            orgName.setTag("house-organization");
            orgName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        }
        // Kind starts from the existing request; a new work request starts as the whole
        // organisation.
        boolean startPrivate = existing != null ? "private".equals(existing.optString("homeType")) : work;
        NativeHomeKindChoice kind = work
                ? new NativeHomeKindChoice(host, startPrivate,
                    "Что подключаем", "Офис или кабинет", "Вся организация")
                : new NativeHomeKindChoice(host, startPrivate);
        column.addView(kind);

        NativeUi.Art cover = new NativeUi.Art(host, kind.isPrivate() ? "private-home-v2.webp" : "home-hero-v2.webp", NativeUi.BLUE);
        if (!work) {
            column.addView(cover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(host, 150)));
            NativeUi.space(column, 20);
        }

        TextInputEditText city = NativeUi.field(host, column, "Город", existing == null ? "" : existing.optString("city"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        TextInputEditText street = NativeUi.field(host, column, "Улица", existing == null ? "" : existing.optString("street"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        TextInputEditText number = NativeUi.field(host, column, "Номер дома", existing == null ? "" : existing.optString("number"),
                InputType.TYPE_CLASS_TEXT);
        city.setTag("house-city");
        street.setTag("house-street");
        number.setTag("house-number");

        // Final copy of orgName, which is assigned above, so the lambdas below can capture it.
        TextInputEditText offerName = orgName;
        NativeAddressSuggest.Form addressForm = new NativeAddressSuggest.Form(api, () -> space)
                .search(search, () -> {
                    List<NativeAddressSuggest.Known> known = new ArrayList<>();
                    for (int i = 0; i < houses.size(); i++) {
                        int option = i + 1;
                        known.add(new NativeAddressSuggest.Known(labels.get(option), () -> selector.setSelection(option)));
                    }
                    return known;
                })
                .city(city)
                .street(street)
                .house(number);
        // Filling from a suggestion switches back to manual entry and unlocks the fields.
        addressForm.beforeFill(() -> {
            if (selector.getSelectedItemPosition() != 0) {
                selector.setSelection(0);
                city.setEnabled(true);
                street.setEnabled(true);
                number.setEnabled(true);
                kind.setEnabled(true);
                if (offerName != null) {
                    offerName.setEnabled(true);
                }
            }
        });

        MaterialButton save = NativeUi.button(host, "Сохранить адрес", true, () -> {
        });

        LinearLayout rooms = NativeUi.column(host);
        TextInputEditText entrance = NativeUi.field(host, rooms, work ? "Вход или этаж" : "Подъезд",
                existing == null ? "" : existing.optString("entrance"), InputType.TYPE_CLASS_TEXT);
        TextInputEditText apartment = NativeUi.field(host, rooms, work ? "Офис или кабинет" : "Квартира",
                existing == null ? "" : existing.optString("apartment"), InputType.TYPE_CLASS_TEXT);
        column.addView(rooms);
        rooms.setVisibility(kind.isPrivate() ? View.GONE : View.VISIBLE);

        kind.setOnChanged(() -> {
            boolean privateHome = kind.isPrivate();
            rooms.setVisibility(privateHome ? View.GONE : View.VISIBLE);
            cover.setImage(privateHome ? "private-home-v2.webp" : "home-hero-v2.webp");
        });

        selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int option, long id) {
                // Position 0 is manual entry; position n maps to houses[n − 1].
                JSONObject house = option > 0 ? houses.get(option - 1) : null;
                boolean manual = house == null;
                city.setEnabled(manual);
                street.setEnabled(manual);
                number.setEnabled(manual);
                kind.setEnabled(manual);
                if (offerName != null) {
                    offerName.setEnabled(manual);
                }
                if (house != null) {
                    city.setText(house.optString("city"));
                    street.setText(house.optString("street"));
                    number.setText(house.optString("number"));
                    kind.setPrivate("private".equals(house.optString("homeType")));
                    if (offerName != null) {
                        offerName.setText(house.optString("name"));
                    }
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // An edited request preselects its house; a house not in the list leaves manual entry.
        if (existing != null) {
            for (int i = 0; i < houses.size(); i++) {
                if (houses.get(i).optString("id").equals(existing.optString("houseId"))) {
                    selector.setSelection(i + 1);
                    break;
                }
            }
        }

        TextInputEditText note = NativeUi.field(host, column, "Комментарий · необязательно",
                existing == null ? "" : existing.optString("note"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        save.setOnClickListener(ignored -> {
            JSONObject selected = selector.getSelectedItemPosition() > 0 ? houses.get(selector.getSelectedItemPosition() - 1) : null;
            // A known house with a name supplies the organisation; otherwise the typed name is
            // used.
            String organization = selected == null || selected.optString("name").isEmpty()
                    ? value(offerName) : selected.optString("name");
            if (work && (organization.length() < 2 || organization.length() > 120)) {
                host.showMessage("Укажите название организации.");
                if (offerName != null) {
                    offerName.requestFocus();
                }
                return;
            }
            if (value(city).isEmpty() || value(street).isEmpty() || value(number).isEmpty()) {
                host.showMessage("Укажите город, улицу и номер дома.");
                return;
            }
            // Entrance and apartment are required only for a non-private home; for a private one
            // they are sent empty.
            if (!kind.isPrivate() && (value(entrance).isEmpty() || value(apartment).isEmpty())) {
                host.showMessage(work ? "Укажите вход и номер офиса или кабинета." : "Укажите подъезд и квартиру.");
                return;
            }
            // houseId is null for manual entry, so an explicit JSON null is sent.
            JSONObject body = json(
                    "houseId", selected == null ? null : selected.optString("id"),
                    "homeType", kind.isPrivate() ? "private" : "apartment",
                    "space", space,
                    "city", value(city),
                    "street", value(street),
                    "number", value(number),
                    "entrance", kind.isPrivate() ? "" : value(entrance),
                    "apartment", kind.isPrivate() ? "" : value(apartment),
                    "note", value(note)
            );
            if (work) {
                try {
                    body.put("name", organization);
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
            save.setEnabled(false);
            // New requests are posted; edits are patched at the request's URL-encoded id.
            api.request(existing == null ? "POST" : "PATCH",
                    existing == null ? "/resident/housing/requests" : "/resident/housing/requests/" + q(existing.optString("id")),
                    body, new NativeApi.Callback() {
                        @Override public void success(JSONObject result) {
                            if (dead) {
                                return;
                            }
                            banner = copy.saved;
                            chosenSpace = space;
                            screen = "house";
                            loadCabinet();
                        }

                        @Override public void failure(NativeApi.ApiError error) {
                            save.setEnabled(true);
                            // A work request for a place the resident already belongs to gets its
                            // own message instead of the generic error.
                            if (work && "already_member".equals(error.code)) {
                                host.showMessage("Доступ к этому месту работы у вас уже есть — он в разделе «Моя работа».");
                            } else {
                                fail(error);
                            }
                        }
                    });
        });
        column.addView(save, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(host, 54)));
        add(card);
    }

    /**
     * Profile page: identity fields, place, services, update slot, support and sign-out.
     */
    private void renderProfile() {
        NativeSpace.Copy copy = copy();
        heading("Это вы.", copy.profileSub);
        JSONObject profile = object(account, "profile");
        MaterialCardView identity = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout identityContent = NativeUi.inside(identity);
        identityContent.addView(NativeUi.text(host, user.optString("name"), 23, 800, NativeUi.INK));
        NativeUi.space(identityContent, 10);
        identityContent.addView(NativeUi.text(host, user.optString("email"), 14, 500, NativeUi.MUTED));
        NativeUi.space(identityContent, 22);
        TextInputEditText name = NativeUi.field(host, identityContent, "Имя и фамилия", profile.optString("name", user.optString("name")), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        TextInputEditText phone = NativeUi.field(host, identityContent, "Телефон", profile.optString("phone"), InputType.TYPE_CLASS_PHONE);

        JSONObject active = active();
        String inheritedAddress = active == null ? "" : active.optString("building");
        // Address and apartment fall back to the active membership when the profile has none; the
        // apartment uses the membership number only for non-private homes.
        String address = profile.optString("address", ""); if (address.isEmpty()) address = inheritedAddress;
        String apartment = profile.optString("apartment", ""); if (apartment.isEmpty() && active != null && !"private".equals(active.optString("homeType"))) apartment = active.optString("number");
        identityContent.addView(NativeUi.text(host, address.isEmpty() ? "Дом ещё не добавлен" : address, 15, 650, NativeUi.INK));
        NativeUi.space(identityContent, 18);
        MaterialCheckBox consent = new MaterialCheckBox(host); consent.setChecked(profile.optBoolean("consent"));
        consent.setText("Разрешаю использовать данные для проверки адреса и обработки обращений."); identityContent.addView(consent);
        NativeUi.space(identityContent, 12);
        String finalAddress = address;
        String finalApartment = apartment;
        MaterialButton save = NativeUi.button(host, "Сохранить профиль", true, () -> {
            if (!consent.isChecked()) { host.showMessage("Подтвердите согласие на обработку данных."); return; }
            // Sends the edited name and phone with the resolved address, consent and the profile
            // version read at render.
            api.patch("/resident/account", json("name", value(name), "phone", value(phone), "address", finalAddress,
                    "apartment", finalApartment, "consent", true, "version", profile.optInt("version")), callback(r -> {
                host.showMessage("Профиль сохранён"); loadCabinet(); }));
        });
        identityContent.addView(save);

        action(("work".equals(copy.space) ? "▣" : "⌂"), copy.property, copy.profileChoose, NativeUi.LILAC, "house");
        renderProfileServices();
        add(updateSlot = NativeUi.column(host)); renderUpdateSlot();
        if (user.optBoolean("isAdmin")) action("⌂", "Дома и заявки", "Ваш административный доступ", NativeUi.SURFACE, "operator");
        add(NativeUi.button(host, "Сменить пароль по почте", false, () -> api.post("/auth/password/forgot", json("email", user.optString("email")), callback(r -> host.showMessage("Письмо отправлено на вашу почту")))));
        add(identity);
        renderSupportContacts();
        websiteLink();
        add(NativeUi.button(host, "Выйти из аккаунта", false, () -> confirm("Выйти?", "Дом и сохранённые данные останутся в вашем аккаунте.", this::logout)));
        versionFooter();
    }

    private void renderProfileServices() {
        if (connected()) {
            MaterialCardView look = NativeUi.card(host, NativeUi.SURFACE); LinearLayout lookContent = NativeUi.inside(look);
            String artId = active().optString("houseId").equals(customization.optString("houseId"))
                    ? customization.optString("homeArtId") : "";
            NativeUi.Art art = new NativeUi.Art(host, NativeHomeArts.asset(artId, "private".equals(active().optString("homeType"))), NativeUi.BLUE);
            art.setTag("profile-home-art");
            lookContent.addView(art, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(host, 140.0F))); NativeUi.space(lookContent, 12);
            lookContent.addView(NativeUi.text(host, "work".equals(currentSpace()) ? "Оформление места работы" : "Облик моего дома", 18, 750, NativeUi.INK));
            NativeUi.space(lookContent, 6); lookContent.addView(NativeUi.text(host, "Ваша иллюстрация в профиле и разделе «" + copy().place + "».", 14, 500, NativeUi.MUTED));
            NativeUi.space(lookContent, 12); lookContent.addView(NativeUi.button(host, "Выбрать оформление", false, () -> go("home-art"))); add(look);
        }
        renderConciergeSlot(true);
        action("♧", copy().people, copy().peopleHint, NativeUi.SURFACE, "household");
        action("⌑", "Мой код входа", "Личный код для калитки или подъезда", NativeUi.SURFACE, "door-codes");

        if (connected()) { renderFamily(); renderDocuments(); }
        action("☎", "Настройки звонков", "Уведомления, фон и экран блокировки", NativeUi.SURFACE, "call-settings");
        action("?", "Помощь с разрешениями", "Пошагово для вашего телефона", NativeUi.SURFACE, "permission-help");
    }

    /**
     * True while a call exists and is not ended.
     */
    private boolean activeCall() {
        return call != null && !"ended".equals(call.optString("state"));
    }

    /**
     * Schedules the automatic update check 12 s later, replacing an earlier schedule.
     */
    private void scheduleUpdateCheck() {
        if (!automaticUpdates || automaticUpdateChecked || dead || !foreground || user == null) return;
        handler.removeCallbacks(checkStartupUpdate);
        handler.postDelayed(checkStartupUpdate, 12000);
    }

    private void checkUpdates() {
        if (updates.isChecking()) return;
        updateMessage = "Проверяем обновления…";
        renderUpdateSlot();
        updates.check(true);
    }

    /**
     * Redraws the update card in its slot. Outside profile and the details page it is hidden when
     * there is no update, a call is active or that version was dismissed. Profile always shows it
     * with check and notes buttons.
     */
    private void renderUpdateSlot() {
        if (updateSlot == null || dead) return;
        updateSlot.removeAllViews();
        boolean profile = screen.equals("profile");
        boolean detail = screen.equals("app-updates");
        boolean hasUpdate = updateAvailable && availableUpdate != null;
        // With stored code 42, an available 42 is hidden but 43 is shown.
        boolean dismissed = hasUpdate && host.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
                .getInt(UPDATE_DISMISSED, 0) >= availableUpdate.versionCode;
        if (!profile && !detail && (!hasUpdate || activeCall() || dismissed)) {
            updateSlot.setVisibility(View.GONE); return;
        }
        updateSlot.setVisibility(View.VISIBLE);
        MaterialCardView card = NativeUi.card(host, hasUpdate ? NativeUi.LILAC : NativeUi.SURFACE);
        LinearLayout body = NativeUi.inside(card);
        body.addView(NativeUi.text(host, hasUpdate ? "Новый «Доступ»" : "Версия приложения",
                20, 800, NativeUi.INK)); NativeUi.space(body, 8);
        body.addView(NativeUi.text(host, "Установлена 1.4.9", 14, 500, NativeUi.MUTED));
        NativeUi.space(body, 12);
        if (hasUpdate) {
            body.addView(NativeUi.text(host, "Доступна " + availableUpdate.versionName + " · "
                    + availableUpdate.sizeLabel(), 16, 700, NativeUi.INK));
            NativeUi.space(body, 14);
            body.addView(NativeUi.button(host, "Посмотреть обновление", true, () -> go("app-updates")));
            if (!profile) {
                NativeUi.space(body, 8);
                body.addView(NativeUi.button(host, "Позже", false, () -> {
                    host.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE).edit()
                            .putInt(UPDATE_DISMISSED, availableUpdate.versionCode).apply();
                    renderUpdateSlot();
                }));
            }
        } else if (!updateMessage.isEmpty()) {
            body.addView(NativeUi.text(host, updateMessage, 15, 500, NativeUi.MUTED)); NativeUi.space(body, 12);
        }
        if (profile) {
            MaterialButton check = NativeUi.button(host,
                    updates.isChecking() ? "Проверяем…" : "Проверить обновления", false, this::checkUpdates);
            check.setEnabled(!updates.isChecking());
            body.addView(check);
            NativeUi.space(body, 10);
            body.addView(NativeUi.button(host, "Что нового в 1.4.9", false, this::showInstalledNotes));
        }
        updateSlot.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Details of an available compatible release; otherwise the slot and a check button.
     */
    private void renderAppUpdates() {
        heading("Новое для вашего дома", "Обновление загружается только по вашему нажатию.");
        if (availableUpdate == null || !updateAvailable || !updateCompatible) {
            add(updateSlot = NativeUi.column(host)); renderUpdateSlot();
            add(NativeUi.button(host, "Проверить обновления", true, this::checkUpdates));
            return;
        }
        NativeAppUpdates.Release release = availableUpdate;
        MaterialCardView card = NativeUi.card(host, NativeUi.LILAC);
        LinearLayout body = NativeUi.inside(card);
        body.addView(NativeUi.text(host, "Доступ " + release.versionName, 26, 800, NativeUi.INK));
        NativeUi.space(body, 8);
        body.addView(NativeUi.text(host, release.sizeLabel() + " · "
                + date(release.publishedAt), 14, 500, NativeUi.MUTED));
        NativeUi.space(body, 20);
        if (!release.releaseNotes.trim().isEmpty()) {
            body.addView(NativeUi.text(host, "Что изменилось", 18, 750, NativeUi.INK)); NativeUi.space(body, 10);
            body.addView(NativeUi.text(host, release.releaseNotes, 16, 500, NativeUi.INK));
            NativeUi.space(body, 20);
        }
        // The APK URL passes through validatedApkUrl before the browser opens it.
        body.addView(NativeUi.button(host, "Скачать приложение · " + release.sizeLabel(), true,
                () -> host.openExternal(NativeAppUpdates.validatedApkUrl(release.apkUrl))));
        NativeUi.space(body, 12);
        body.addView(NativeUi.text(host, "Откроется браузер. После загрузки запустите APK и подтвердите "
                + "обновление в Android. Не удаляйте установленное приложение: так сохранится вход. "
                + "Автоматической установки нет.", 14, 500, NativeUi.MUTED));
        add(card);
        MaterialCardView proof = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout proofContent = NativeUi.inside(proof);
        proofContent.addView(NativeUi.text(host, "Сведения о файле", 18, 750, NativeUi.INK)); NativeUi.space(proofContent, 10);
        proofContent.addView(NativeUi.text(host, "SHA-256 опубликованной сборки", 13, 650, NativeUi.MUTED));
        NativeUi.space(proofContent, 8);
        TextView sha = NativeUi.text(host, release.sha256, 12, 500, NativeUi.INK);
        sha.setTextIsSelectable(true); proofContent.addView(sha); NativeUi.space(proofContent, 10);
        proofContent.addView(NativeUi.text(host, "Это контрольная сумма из сведений о выпуске. Браузерную загрузку "
                + "приложение самостоятельно не проверяет.", 13, 500, NativeUi.MUTED));
        add(proof);
    }

    /**
     * Lets the resident choose the active house's art. It needs customization for that same house,
     * otherwise it offers a reload. Choices go through a NativeHomeArtSave that is reused across
     * renders while it stays current.
     */
    private void renderHomeArtPicker() {
        heading("Дом с вашим характером",
                "Иллюстрация появится в профиле и разделе «Мой дом». "
                        + "На главной останется камера входа.");
        JSONObject premise = active();
        if (premise == null) {
            empty("Сначала добавьте дом",
                    "После подтверждения адреса можно выбрать его оформление.",
                    "⌂");
            return;
        }
        String houseId = premise.optString("houseId");
        String customizationHouseId = customization.optString("houseId");
        if (houseId.isEmpty() || !houseId.equals(customizationHouseId)) {
            empty("Обновим оформление дома",
                    "Нужны актуальные настройки выбранного дома.", "✧");
            add(NativeUi.button(host, "Обновить варианты", true, this::loadCabinet));
            return;
        }
        String selected = customization.optString("homeArtId");
        String userId = user.optString("id");
        final int render = epoch;
        // The saver stays valid only for this user, this epoch and this house.
        BooleanSupplier current = () ->
                !dead && user != null && userId.equals(user.optString("id"))
                        && render == epoch && active() != null
                        && houseId.equals(active().optString("houseId"));
        if (homeArtSave == null || !homeArtSave.current()) {
            if (homeArtSave != null) {
                homeArtSave.close();
            }
            // Replace a saver that no longer belongs to the current account and home.
            homeArtSave = new NativeHomeArtSave(api, customization, current,
                    saved -> {
                        customization = saved;
                        api.writeCache("customization", saved);
                    },
                    error -> {
                        if (error.status == 401) {
                            fail(error);
                        } else if (foreground) {
                            host.showMessage("Не удалось сохранить оформление. Проверьте "
                                    + "соединение и выберите его ещё раз.");
                        }
                    });
        }
        // A local reference keeps this render's saver for its click handlers.
        NativeHomeArtSave saver = homeArtSave;
        NativeUi.Art artPreview = new NativeUi.Art(host,
                NativeHomeArts.asset(selected, "private".equals(premise.optString("homeType"))),
                NativeUi.BLUE);
        add(artPreview);
        artPreview.getLayoutParams().height = NativeUi.dp(host, 220);
        List<String> ids = new ArrayList<>();
        JSONArray available = array(customization, "availableHomeArts");
        for (int i = 0; i < available.length(); i++) {
            JSONObject art = available.optJSONObject(i);
            // Only ids both in the server list and in the local catalogue are offered.
            if (art != null && NativeHomeArts.CATALOGUE.containsKey(art.optString("id"))) {
                ids.add(art.optString("id"));
            }
        }
        if (ids.isEmpty()) {
            empty("Варианты пока недоступны",
                    "Попробуйте обновить данные позже.", "✧");
            return;
        }
        TextView feedback = NativeUi.text(host,
                "Выберите вариант — он сохранится автоматически.",
                15, 550, NativeUi.MUTED);
        feedback.setTag("home-art-feedback");
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(feedback);
        List<MaterialCardView> choices = new ArrayList<>();
        List<TextView> choiceFeedback = new ArrayList<>();
        for (String id : ids) {
            MaterialCardView option = NativeUi.card(host, NativeUi.SURFACE);
            LinearLayout box = NativeUi.inside(option);
            box.addView(new NativeUi.Art(host,
                            NativeHomeArts.asset(id, false), NativeUi.BLUE),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(host, 150)));
            NativeUi.space(box, 12);
            box.addView(NativeUi.text(host, NativeHomeArts.CATALOGUE.get(id),
                    17, 750, NativeUi.INK));
            NativeUi.space(box, 8);
            TextView status = NativeUi.text(host,
                    "Нажмите, чтобы выбрать", 14, 550, NativeUi.MUTED);
            box.addView(status);
            choices.add(option);
            choiceFeedback.add(status);
            option.setFocusable(true);
            option.setClickable(true);
            option.setOnClickListener(ignored -> saver.choose(id));
            add(option);
        }
        // The observer redraws the preview, feedback and every card's selection from the saver's
        // state.
        saver.observe((selectedId, changing, message) -> {
            artPreview.setImage(NativeHomeArts.asset(selectedId,
                    "private".equals(premise.optString("homeType"))));
            feedback.setText(!message.isEmpty() ? message : changing ?
                    "Сохраняем оформление…" : "Выбор сохраняется автоматически.");
            feedback.setTextColor(message.isEmpty() ? NativeUi.MUTED : NativeUi.RED);
            for (int i = 0; i < choices.size(); i++) {
                boolean selectedChoice = ids.get(i).equals(selectedId);
                MaterialCardView card = choices.get(i);
                card.setStrokeWidth(NativeUi.dp(host, selectedChoice ? 2 : 1));
                card.setStrokeColor(selectedChoice ? NativeUi.ACCENT : NativeUi.BORDER);
                card.setSelected(selectedChoice);
                String label = selectedChoice
                        ? (changing ? "Сохраняем…" : "Выбрано")
                        : "Нажмите, чтобы выбрать";
                choiceFeedback.get(i).setText(label);
                choiceFeedback.get(i).setTextColor(selectedChoice
                        ? NativeUi.ACCENT : NativeUi.MUTED);
                card.setContentDescription(NativeHomeArts.CATALOGUE.get(ids.get(i))
                        + ". " + label);
            }
        });
    }

    /** A link that opens the service website in the browser. */
    private void websiteLink() {
        TextView link = NativeUi.text(host, "Выйти на сайт", 14, 600, 0xff5d6a7d);
        link.setGravity(Gravity.CENTER);
        link.setMinHeight(NativeUi.dp(host, 48));
        link.setFocusable(true);
        link.setClickable(true);
        link.setContentDescription("Выйти на сайт. Открыть сайт «Доступ» в браузере");
        TypedValue ripple = new TypedValue();
        if (host.getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, ripple, true)) {
            link.setBackgroundResource(ripple.resourceId);
        }
        link.setOnClickListener(ignored -> host.openExternal("https://service.example/"));
        add(link);
    }

    /** Support phone and e-mail buttons. */
    private void renderSupportContacts() {
        MaterialCardView support = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout box = NativeUi.inside(support);
        box.addView(NativeUi.text(host, "Связаться с нами", 18, 750, NativeUi.INK));
        NativeUi.space(box, 12);
        MaterialButton phone = NativeUi.button(host, "+7 (900) 000-00-00",
                false, () -> NativeConcierge.dial(host, "+79000000000"));
        phone.setTag("support-phone");
        box.addView(phone, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        NativeUi.space(box, 10);
        MaterialButton mail = NativeUi.button(host, "support@mail.example",
                false, () -> {
                    try {
                        host.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "support@mail.example", null)));
                    } catch (ActivityNotFoundException missingMail) {
                        host.showMessage("На устройстве нет почтового приложения. "
                                + "Напишите на support@mail.example.");
                    }
                });
        mail.setTag("support-email");
        box.addView(mail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        add(support);
    }

    private void versionFooter() {
        TextView version = NativeUi.text(host, "Доступ · 1.4.9",
                12, 500, NativeUi.MUTED);
        version.setGravity(Gravity.CENTER);
        version.setMinHeight(NativeUi.dp(host, 40));
        version.setFocusable(true);
        version.setContentDescription(
                "Доступ. Версия 1.4.9. Что нового");
        version.setOnClickListener(ignored -> showInstalledNotes());
        add(version);
        TextView maps = NativeUi.text(host,
                "Условия использования сервиса Яндекс.Карты", 12, 500,
                NativeUi.MUTED);
        maps.setGravity(Gravity.CENTER);
        maps.setMinHeight(NativeUi.dp(host, 40));
        maps.setFocusable(true);
        maps.setContentDescription(
                "Условия использования сервиса Яндекс.Карты. Открыть в браузере");
        maps.setOnClickListener(ignored ->
                host.openExternal("https://yandex.ru/legal/maps_termsofuse"));
        add(maps);
    }

    /** Shows the release notes of the installed version. */
    private void showInstalledNotes() {
        new MaterialAlertDialogBuilder(host)
                .setTitle("Что нового в 1.4.9")
                .setMessage(NativeReleaseNotes.current())
                .setPositiveButton("Понятно", null)
                .show();
    }

    /** Renders the concierge entry and refreshes it from the server. */
    private void renderConciergeSlot(boolean prominent) {
        // Draws at once from the cached concierge, then refetches and redraws if the page is
        // unchanged.
        if (!connected()) {
            return;
        }
        String pairedPremise = active().optString("premise_id");
        String rendered = screen;
        final int render = epoch;
        LinearLayout target = NativeUi.column(host);
        add(target);
        Runnable draw = () -> {
            target.removeAllViews();
            // ready needs a cached reply for this premise that is configured and holds a valid
            // phone.
            boolean ready = pairedPremise.equals(conciergePremise)
                    && concierge.optBoolean("configured")
                    && NativeConcierge.phone(concierge.optString("phone"));
            boolean privateHome = connected()
                    && "private".equals(active().optString("homeType"));
            // Rights come from the cached reply for this premise; without one, admins count as
            // able to add.
            boolean canAdd = pairedPremise.equals(conciergePremise)
                    ? concierge.optBoolean("canManage")
                    : user != null && user.optBoolean("isAdmin");
            // A private home hides the slot unless a number is set, or the prominent profile slot
            // can add one.
            if (privateHome && !ready && (!prominent || !canAdd)) {
                target.setVisibility(View.GONE);
                return;
            }
            target.setVisibility(View.VISIBLE);
            target.addView(NativeUi.action(host, "☎",
                    prominent && !ready ? "Контакт дома" : "Консьерж",
                    prominent && !ready
                            ? "Указать номер главного по дому"
                            : "Главный по дому · звонок по телефону",
                    NativeUi.SURFACE, () -> showConcierge(prominent)));
        };
        draw.run();
        requests.add(api.get("/resident/concierge", new NativeApi.Callback() {
            // current() also requires the slot to still sit in the page, so a reply after a
            // re-render is dropped.
            private boolean current() {
                return !dead && foreground && user != null && render == epoch
                        && rendered.equals(screen) && connected()
                        && pairedPremise.equals(active().optString("premise_id"))
                        && target.getParent() == page;
            }

            @Override public void success(JSONObject body) {
                if (!current()) {
                    return;
                }
                concierge = body;
                conciergePremise = pairedPremise;
                draw.run();
            }

            @Override public void failure(NativeApi.ApiError error) {
                if (current() && error.status == 401) {
                    fail(error);
                }
            }
        }));
    }

    /**
     * Refetches concierge. A plain tap dials a configured number; managers get an edit dialog.
     */
    private void showConcierge(boolean instruction) {
        if (!connected()) return;
        String premise = active().optString("premise_id");
        api.get("/resident/concierge", callback(value -> {
            if (!connected() || !premise.equals(active().optString("premise_id"))) return;
            String phone = value.optString("phone");
            boolean configured = value.optBoolean("configured") && NativeConcierge.phone(phone);
            if (!instruction && configured) {
                NativeConcierge.dial(host, phone);
                return;
            }
            if (!value.optBoolean("canManage")) {
                if (configured) NativeConcierge.dial(host, phone);
                else host.showMessage("Номер консьержа для вашего дома ещё не указан.");
                return;
            }
            String house = value.optString("houseId");
            // The house id must be 36 characters of lowercase hex digits and dashes, the layout of
            // a UUID string.
            if (!house.matches("[a-f0-9-]{36}")) {
                host.showMessage("Не удалось определить дом. Обновите кабинет.");
                return;
            }
            LinearLayout content = NativeUi.column(host);
            content.setPadding(NativeUi.dp(host, 22), NativeUi.dp(host, 14), NativeUi.dp(host, 22), 0);
            content.addView(NativeUi.text(host,
                    "Консьерж — главный по дому или сотрудник, к которому обращаются жители. Укажите его номер: приложение откроет обычный телефонный звонок.",
                    15, 500, NativeUi.MUTED));
            NativeUi.space(content, 18);
            TextInputEditText field = NativeUi.field(host, content, "Телефон главного по дому", configured ? phone : "", InputType.TYPE_CLASS_PHONE);
            Dialog dialog = new MaterialAlertDialogBuilder(host)
                    .setTitle("Контакт вашего дома").setView(content)
                    .setNegativeButton("Отмена", null).create();
            content.addView(NativeUi.button(host, "Сохранить номер", true, () -> {
                String normalized = NativeConcierge.normalize(value(field));
                // An empty number is allowed and removes it; a non-empty one must pass
                // NativeConcierge.phone after normalising.
                if (!normalized.isEmpty() && !NativeConcierge.phone(normalized)) {
                    field.setError("Укажите номер с кодом страны, например +7…");
                    return;
                }
                saveConcierge(dialog, house, normalized, premise);
            }), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (configured) {
                NativeUi.space(content, 10);
                content.addView(NativeUi.button(host, "Позвонить", false,
                        () -> NativeConcierge.dial(host, phone)));
                NativeUi.space(content, 10);
                content.addView(NativeUi.button(host, "Убрать номер", false,
                        () -> saveConcierge(dialog, house, "", premise)));
            }
            NativeUi.space(content, 18);
            dialog.show();
        }));
    }

    /**
     * Saves or clears the number, then re-renders; skipped when the premise changed since the
     * dialog opened.
     */
    private void saveConcierge(Dialog dialog, String house, String phone,
                               String premise) {
        if (!connected() || !premise.equals(active().optString("premise_id"))) return;
        api.request("PUT", "/operator/concierge", json(
                "houseId", house, "phone", phone), callback(value -> {
            dialog.dismiss();
            concierge = value;
            conciergePremise = premise;
            host.showMessage(phone.isEmpty() ? "Номер консьержа удалён"
                    : "Номер консьержа сохранён");
            render();
        }));
    }

    /**
     * Rechecks the session before showing door codes, then builds the NativeDoorCodes controller.
     */
    private void renderDoorCodes() {
        String premise = connected() ? active().optString("premise_id") : "";
        String activeUser = user == null ? "" : user.optString("id");
        int generation = epoch;
        LinearLayout shell = NativeUi.column(host);
        add(shell);
        BooleanSupplier stillCurrent = () -> !dead && foreground && user != null
                && activeUser.equals(user.optString("id")) && screen.equals("door-codes")
                && generation == epoch && shell.getParent() == page
                && premise.equals(connected() ? active().optString("premise_id") : "");
        // pendingRender is set after render() cleared it, so this screen is rebuilt and the
        // session rechecked on the next resume.
        pendingRender = true;
        shell.addView(NativeUi.text(host, "Проверяем актуальный доступ…", 15, 500, NativeUi.MUTED));
        requests.add(api.get("/auth/session", new NativeApi.Callback() {
            @Override public void success(JSONObject value) {
                if (!stillCurrent.getAsBoolean()) return;
                JSONObject session = value.optJSONObject("user");
                // A missing user or a different user id is treated as a 401 and signs out.
                if (session == null || activeUser.isEmpty()
                        || !activeUser.equals(session.optString("id"))) {
                    fail(new NativeApi.ApiError(
                            "resident_authentication_required", 401, 0));
                    return;
                }
                user = session;
                if (!session.optBoolean("emailVerified")) {
                    renderVerification();
                    return;
                }
                shell.removeAllViews();
                doorCodesController = new NativeDoorCodes(host, api,
                        session.optBoolean("isAdmin"), premise, stillCurrent,
                        NativeScreens.this::fail);
                doorCodesController.setPaymentPaused(paymentBlocked);
                shell.addView(doorCodesController.view());
                doorCodesController.load();
            }

            @Override public void failure(NativeApi.ApiError error) {
                if (!stillCurrent.getAsBoolean()) return;
                if (error.status == 401) {
                    fail(error);
                    return;
                }
                shell.removeAllViews();
                shell.addView(NativeUi.text(host, error.message, 15, 500, NativeUi.MUTED));
                NativeUi.space(shell, 14);
                shell.addView(NativeUi.button(host, "Проверить доступ снова", true,
                        () -> {
                            if (stillCurrent.getAsBoolean()) render();
                        }));
            }
        }));
    }

    /**
     * Builds the household controller for the active premise; its completion clears the invitation
     * and reloads the cabinet on the house screen.
     */
    private void renderHousehold() {
        String premise = connected() ? active().optString("premise_id") : "";
        int generation = epoch;
        householdController = new NativeHousehold(host, api, premise,
                user != null && user.optBoolean("isAdmin"), invitationToken,
                () -> !dead && foreground && user != null
                        && screen.equals("household") && generation == epoch
                        && premise.equals(connected()
                            ? active().optString("premise_id") : ""),
                () -> {
                    invitationToken = "";
                    api.clearCaches();
                    screen = "house";
                    loadCabinet();
                }, this::fail, () -> go("cases"), currentSpace());
        add(householdController.view());
        householdController.load();
        if (user != null && user.optBoolean("isAdmin")) {
            add(NativeUi.action(host, "⌂",
                    "Управляющий доступом дома",
                    "Назначить жителя в управлении → Дома и заявки → Люди и доступ",
                    NativeUi.SURFACE,
                    () -> host.openExternal("https://app.example/management")));
        }
    }

    private void renderFamily() {
        add(NativeUi.text(host, copy().familyTitle, 23, 800, NativeUi.INK));
        JSONArray family = array(account, "family");
        if (family.length() == 0) empty("Кто рядом?", "Добавьте контакты близких, чтобы они были под рукой.", "♡");
        for (int index = 0; index < family.length(); index++) {
            JSONObject person = family.optJSONObject(index);
            if (person == null) continue;
            MaterialCardView row = NativeUi.card(host, NativeUi.SURFACE);
            LinearLayout body = NativeUi.inside(row);
            body.addView(NativeUi.text(host, person.optString("name"), 18, 750, NativeUi.INK));
            NativeUi.space(body, 6);
            body.addView(NativeUi.text(host, person.optString("relationship") + " · " + person.optString("phone"), 14, 500, NativeUi.MUTED));
            NativeUi.space(body, 12);
            body.addView(NativeUi.button(host, "Позвонить", true, () -> {
                String phone = person.optString("phone");
                // Dialing happens only for a value matching the platform phone pattern; others are
                // ignored.
                if (Patterns.PHONE.matcher(phone).matches())
                    host.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone))));
            }));
            NativeUi.space(body, 10);
            body.addView(NativeUi.button(host, "Удалить контакт", false, () ->
                    confirm("Удалить контакт?", person.optString("name"), () -> api.delete("/resident/family/" + q(person.optString("id")), json(), callback(value -> loadCabinet())))));
            add(row);
        }
        add(NativeUi.button(host, "Добавить близкого  +", false, () -> {
            LinearLayout form = NativeUi.column(host);
            form.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 12), NativeUi.dp(host, 20), 0);
            TextInputEditText name = NativeUi.field(host, form, "Имя", "", InputType.TYPE_CLASS_TEXT);
            TextInputEditText phone = NativeUi.field(host, form, "Телефон", "", InputType.TYPE_CLASS_PHONE);
            TextInputEditText relation = NativeUi.field(host, form, "Кем приходится", "", InputType.TYPE_CLASS_TEXT);
            Dialog dialog = new MaterialAlertDialogBuilder(host).setTitle("Близкий человек").setView(form).setNegativeButton("Отмена", null).create();
            form.addView(NativeUi.button(host, "Сохранить", true, () ->
                    api.post("/resident/family", json("name", value(name), "phone", value(phone), "relationship", value(relation)), callback(value -> {
                        dialog.dismiss();
                        loadCabinet();
                    }))));
            dialog.show();
        }));
    }

    private void renderDocuments() {
        add(NativeUi.text(host, copy().documentsTitle, 23, 800, NativeUi.INK));
        JSONArray documents = array(account, "documents");
        for (int index = 0; index < documents.length(); index++) {
            JSONObject document = documents.optJSONObject(index);
            if (document == null) continue;
            MaterialCardView row = NativeUi.card(host, NativeUi.SURFACE);
            LinearLayout body = NativeUi.inside(row);
            body.addView(NativeUi.text(host, document.optString("title"), 17, 700, NativeUi.INK));
            NativeUi.space(body, 8);
            body.addView(NativeUi.text(host, bytes(document.optLong("bytes")), 13, 500, NativeUi.MUTED));
            NativeUi.space(body, 12);
            body.addView(NativeUi.button(host, "Сохранить документ", false,
                    () -> download("/resident/documents/" + q(document.optString("id")), document.optString("title", "document.pdf"))));
            NativeUi.space(body, 10);
            body.addView(NativeUi.button(host, "Удалить", false, () ->
                    confirm("Удалить документ?", "Документ будет удалён из вашего профиля.", () -> api.delete("/resident/documents/" + q(document.optString("id")), json(), callback(value -> loadCabinet())))));
            add(row);
        }
        // The add button appears only while fewer than three documents exist.
        if (documents.length() < 3) add(NativeUi.button(host, "Добавить PDF или фото  +", false, () -> {
            // Runs after the picker sets selectedUpload; the content type comes from the resolver.
            uploadSelection = () -> {
                String contentType = host.getContentResolver().getType(selectedUpload);
                // Upload limit: 5 MiB
                api.uploadRaw("/resident/documents?name=" + q(fileName(selectedUpload)), selectedUpload,
                        contentType, 5242880, callback(value -> {
                            host.showMessage("Документ добавлен");
                            loadCabinet();
                        }));
            };
            openFile.launch(new String[]{"application/pdf", "image/jpeg", "image/png"});
        }));
        add(NativeUi.text(host, "Документы доступны вам и администрации. Не загружайте лишние паспортные и финансовые данные.", 13, 500, NativeUi.MUTED));
    }

    /**
     * Display name from the content provider, or "file" when the query fails or returns no row.
     */
    private String fileName(Uri uri) {
        try (Cursor cursor = host.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) { }
        return "file";
    }

    /**
     * Starts or refreshes the chat controller on the chat screen.
     */
    private void loadChat(boolean initial) {
        if (!screen.equals("chat")) return;
        if (!connected()) {
            if (initial) empty(copy().chat, "Чат доступен после подтверждения адреса.", "☷");
            return;
        }
        if (chatController != null) {
            chatController.refresh();
            return;
        }
        if (initial || chatController == null) {
            heading(copy().chatHeading, copy().chatSub);
            // The controller asks for files through openFile; the picked URI is handed to its
            // consumer.
            chatController = new NativeChatScreen(host, api, this::fail, (types, consumer) -> {
                uploadSelection = () -> consumer.accept(selectedUpload);
                openFile.launch(types);
            });
            add(chatController);
            chatController.start();
        } else {
            chatController.refresh();
        }
    }

    private void renderMeters() {
        heading("Показания без забот", "Сохраните цифры и историю показаний.");
        JSONArray meters = array(account, "meters");
        JSONArray readings = array(account, "readings");
        if (meters.length() == 0) empty("Добавьте первый счётчик", connected() ? "Укажите тип и заводской номер вашего прибора." : "work".equals(currentSpace()) ? "Сначала добавьте и подтвердите место работы." : "Сначала добавьте и подтвердите адрес дома.", "↗");
        if (connected()) add(NativeUi.button(host, "Добавить счётчик  +", true, this::meterForm));
        for (int i = 0; i < meters.length(); i++) {
            JSONObject meter = meters.optJSONObject(i);
            if (meter == null) continue;
            MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
            LinearLayout body = NativeUi.inside(card);
            body.addView(NativeUi.text(host, meter.optString("label"), 20, 750, NativeUi.INK));
            NativeUi.space(body, 8);
            body.addView(NativeUi.text(host, "№ " + meter.optString("serial") + " · " + meter.optString("unit"), 14, 500, NativeUi.MUTED));
            if (!meter.optString("sealNumber").isEmpty()) { NativeUi.space(body, 6); body.addView(NativeUi.text(host, "Пломба " + meter.optString("sealNumber"), 13, 500, NativeUi.MUTED)); }
            NativeUi.space(body, 14);
            body.addView(NativeUi.button(host, "Передать показание", true, () -> readingForm(meter)));
            add(card);
        }
        if (readings.length() > 0) {
            add(NativeUi.text(host, "История показаний", 23, 800, NativeUi.INK));
            // At most 80 readings are listed.
            for (int i = 0; i < Math.min(readings.length(), 80); i++) {
                JSONObject reading = readings.optJSONObject(i);
                if (reading == null) continue;
                MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
                LinearLayout body = NativeUi.inside(card);
                body.addView(NativeUi.text(host, reading.optString("value") + " " + reading.optString("unit"), 22, 800, NativeUi.INK));
                NativeUi.space(body, 8); body.addView(NativeUi.text(host, reading.optString("period") + " · № " + reading.optString("serial"), 14, 500, NativeUi.MUTED));
                NativeUi.space(body, 6); body.addView(NativeUi.text(host, date(reading.optString("submittedAt")), 13, 500, NativeUi.MUTED));
                JSONObject photo = reading.optJSONObject("photo");
                if (photo != null) { NativeUi.space(body, 14); body.addView(NativeUi.button(host, "Сохранить фото", false, () -> download("/resident/reading-photos/" + q(photo.optString("id")), photo.optString("name", "reading.jpg")))); }
                add(card);
            }
        }
    }

    private void meterForm() {
        LinearLayout body = NativeUi.column(host);
        body.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 16), NativeUi.dp(host, 20), NativeUi.dp(host, 16));
        String[] values = {"cold_water", "hot_water", "electricity", "heat", "gas"};
        Spinner type = choices(body, "Тип прибора", Arrays.asList("Холодная вода", "Горячая вода", "Электричество", "Отопление", "Газ"));
        TextInputEditText label = NativeUi.field(host, body, "Название", "", InputType.TYPE_CLASS_TEXT);
        TextInputEditText serial = NativeUi.field(host, body, "Заводской номер", "", InputType.TYPE_CLASS_TEXT);
        TextInputEditText seal = NativeUi.field(host, body, "Номер пломбы · необязательно", "", InputType.TYPE_CLASS_TEXT);
        ScrollView scroll = new ScrollView(host); scroll.addView(body);
        Dialog dialog = new MaterialAlertDialogBuilder(host).setTitle("Новый счётчик").setView(scroll).setNegativeButton("Отмена", null).create();
        body.addView(NativeUi.button(host, "Добавить", true, () -> {
            JSONObject location = object(account, "meterLocation"); JSONArray key = new JSONArray();
            // The location key is the JSON text of an array of premise id (JSON null when the
            // location's is null), address and apartment.
            key.put(location.isNull("premiseId") ? JSONObject.NULL : location.optString("premiseId")); key.put(location.optString("address")); key.put(location.optString("apartment"));
            api.post("/resident/meters", json("type", values[type.getSelectedItemPosition()], "label", value(label), "serial", value(serial), "sealNumber", value(seal), "locationKey", key.toString()), callback(result -> { dialog.dismiss(); host.showMessage("Счётчик добавлен"); loadCabinet(); }));
        }));
        dialog.show();
    }

    private void readingForm(JSONObject meter) {
        // A new clientId is made per form and renewed only after success, so a resend after a
        // failure reuses it.
        readingPhotoId = ""; readingClientId = UUID.randomUUID().toString();
        LinearLayout body = NativeUi.column(host);
        body.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 16), NativeUi.dp(host, 20), NativeUi.dp(host, 16));
        TextInputEditText period = NativeUi.field(host, body, "Месяц · ГГГГ-ММ", YearMonth.now().toString(), InputType.TYPE_CLASS_DATETIME);
        TextInputEditText reading = NativeUi.field(host, body, "Показание · " + meter.optString("unit"), "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        TextView photoStatus = NativeUi.text(host, "Фото не добавлено", 13, 500, NativeUi.MUTED); body.addView(photoStatus); NativeUi.space(body, 12);
        body.addView(NativeUi.button(host, "Приложить фото счётчика", false, () -> { uploadSelection = () -> api.uploadRaw("/resident/reading-photos?meterId=" + q(meter.optString("id")) + "&period=" + q(value(period)) + "&name=" + q(fileName(selectedUpload)), selectedUpload, host.getContentResolver().getType(selectedUpload), 5 * 1024 * 1024, callback(photo -> { readingPhotoId = object(photo, "photo").optString("id"); photoStatus.setText("Фотография добавлена"); })); openFile.launch(new String[]{"image/jpeg", "image/png", "image/webp"}); }));
        NativeUi.space(body, 16);
        Dialog dialog = new MaterialAlertDialogBuilder(host).setTitle(meter.optString("label", "Показание")).setView(body).setNegativeButton("Отмена", null).create();
        // The listener needs the button it belongs to, so the button is made with an empty action
        // first and then given its real listener.
        MaterialButton send = NativeUi.button(host, "Передать показание", true, () -> {});
        send.setOnClickListener(unused -> {
            // Period must be YYYY-MM with a month from 01 to 12; a comma in the value becomes a
            // dot.
            if (!value(period).matches("\\d{4}-(0[1-9]|1[0-2])") || value(reading).isEmpty()) { host.showMessage("Укажите месяц и показание."); return; }
            send.setEnabled(false);
            api.post("/resident/readings", json("meterId", meter.optString("id"), "period", value(period), "value", value(reading).replace(',', '.'), "photoId", readingPhotoId.isEmpty() ? null : readingPhotoId, "clientId", readingClientId), new NativeApi.Callback() { public void success(JSONObject result) { dialog.dismiss(); readingClientId = UUID.randomUUID().toString(); host.showMessage("Показание сохранено"); loadCabinet(); } public void failure(NativeApi.ApiError error) { send.setEnabled(true); fail(error); } });
        });
        body.addView(send); dialog.show();
    }

    private void renderMarket() {
        heading(copy().marketHeading, copy().marketSub);
        add(NativeUi.action(host, "◇", "Открыть Rynok", "Больше объявлений и услуг рядом · rynok.example", NativeUi.LILAC, () -> host.openExternal("https://rynok.example/")));
        if (!connected()) { empty(copy().market, copy().marketOffers + " появятся после подтверждения адреса.", "◇"); return; }
        add(NativeUi.button(host, "Предложить соседям  +", true, this::marketForm));
        int render = epoch;
        // Listings load asynchronously; at most 100 are drawn.
        api.get("/resident/market", callback(result -> {
            // Drop the response if the user left the screen or it was rebuilt meanwhile.
            if (!screen.equals("market") || render != epoch) return;
            JSONArray listings = array(result, "listings");
            if (listings.length() == 0) { empty("Пока без предложений", "Ваше объявление может стать первым.", "◇"); return; }
            for (int i = 0; i < Math.min(100, listings.length()); i++) {
                JSONObject listing = listings.optJSONObject(i);
                if (listing == null) continue;
                MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
                LinearLayout body = NativeUi.inside(card);
                body.addView(NativeUi.text(host, listing.optString("title"), 21, 750, NativeUi.INK));
                NativeUi.space(body, 8); body.addView(NativeUi.text(host, listing.optString("category").equals("give") ? "Отдам бесплатно" : listing.optString("price") + " ₽", 18, 750, NativeUi.ACCENT));
                NativeUi.space(body, 12); body.addView(NativeUi.text(host, listing.optString("description"), 15, 500, NativeUi.MUTED));
                NativeUi.space(body, 12); body.addView(NativeUi.text(host, listing.optString("contact"), 15, 650, NativeUi.INK));
                // Own open listings get a close button that sends the version read at render.
                if (listing.optBoolean("own")) { NativeUi.space(body, 12); body.addView(NativeUi.text(host, status(listing.optString("status")), 13, 600, NativeUi.MUTED)); if (!"closed".equals(listing.optString("status"))) { NativeUi.space(body, 12); body.addView(NativeUi.button(host, "Закрыть объявление", false, () -> confirm("Закрыть объявление?", listing.optString("title"), () -> api.patch("/resident/market/" + q(listing.optString("id")), json("status", "closed", "version", listing.optInt("version")), callback(unused -> render()))))); } }
                add(card);
            }
        }));
    }

    private void marketForm() {
        LinearLayout body = NativeUi.column(host);
        body.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 16), NativeUi.dp(host, 20), NativeUi.dp(host, 16));
        String[] values = {"sale", "give", "service"};
        Spinner kind = choices(body, "Предложение", Arrays.asList("Продам", "Отдам бесплатно", "Услуга"));
        TextInputEditText title = NativeUi.field(host, body, "Название", "", InputType.TYPE_CLASS_TEXT);
        TextInputEditText description = NativeUi.field(host, body, "Описание", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        TextInputEditText price = NativeUi.field(host, body, "Цена · ₽", "0", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        TextInputEditText contact = NativeUi.field(host, body, "Контакт для связи", "", InputType.TYPE_CLASS_TEXT);
        MaterialCheckBox consent = new MaterialCheckBox(host); consent.setText("Разрешаю показать контакт жителям, которым доступен маркет дома."); body.addView(consent); NativeUi.space(body, 12);
        ScrollView scroll = new ScrollView(host); scroll.addView(body);
        Dialog dialog = new MaterialAlertDialogBuilder(host).setTitle("Предложение для соседей").setView(scroll).setNegativeButton("Отмена", null).create();
        body.addView(NativeUi.button(host, "Отправить на модерацию", true, () -> {
            if (!consent.isChecked()) { host.showMessage("Нужно согласие на публикацию контакта."); return; }
            api.post("/resident/market", json("category", values[kind.getSelectedItemPosition()], "title", value(title), "description", value(description), "price", value(price).replace(',', '.'), "contact", value(contact), "contactConsent", true), callback(result -> { dialog.dismiss(); host.showMessage("Отправлено на модерацию"); render(); }));
        }));
        dialog.show();
    }
  /**
   * Lists cases of the workspace; creating one needs a confirmed address.
   */
  private void renderCases() {
    heading("Решим вопрос вместе", "Ваши обращения и ответы администрации.");
    if (!connected()) { empty("Сначала ваш адрес", "Обращения доступны после подтверждения дома.", "✎"); return; }
    add(NativeUi.button(host, "Новое обращение  +", true, () -> caseForm(null)));
    JSONArray cases = array(workspace, "cases");
    if (cases.length() == 0) empty("Пока без обращений", copy().casesEmpty, "✎");
    for (int index = 0; index < cases.length(); index++) {
      JSONObject item = cases.optJSONObject(index); if (item != null) {
        add(NativeUi.action(host, "✎", item.optString("title"), status(item.optString("status")) + " · " + date(item.optString("updatedAt")), NativeUi.SURFACE, () -> caseDetail(item)));
      }
    }
  }
  /**
   * With a linked clip body, the type starts as video request and its camera, from and to are
   * sent.
   */
  private void caseForm(JSONObject linked) {
    LinearLayout form = NativeUi.column(host); form.setPadding(NativeUi.dp(host, 20.0F), NativeUi.dp(host, 16.0F), NativeUi.dp(host, 20.0F), NativeUi.dp(host, 16.0F));
    String[] types = {"service", "incident", "video_request"};
    Spinner type = choices(form, "Тема", Arrays.asList("Вопрос по дому", "Инцидент", "Запрос видео"));
    if (linked != null) type.setSelection(2);
    TextInputEditText title = NativeUi.field(host, form, "Кратко о вопросе", "", InputType.TYPE_CLASS_TEXT);
    TextInputEditText description = NativeUi.field(host, form, "Что произошло", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    description.setMinLines(3);
    ScrollView scroll = new ScrollView(host); scroll.addView(form);
    Dialog dialog = new MaterialAlertDialogBuilder(host).setTitle("Новое обращение").setView(scroll).setNegativeButton("Отмена", null).create();
    MaterialButton send = NativeUi.button(host, "Отправить обращение", true, () -> {});
    send.setOnClickListener(view -> {
      send.setEnabled(false);
      // The index into types is the spinner position, so types and the label list above must keep
      // the same order and length. Without a link, cameraId, from and to are passed as null.
      api.post("/resident/cases", json("type", types[type.getSelectedItemPosition()], "title", value(title),
        "description", value(description), "cameraId", linked == null ? null : linked.optString("cameraId"),
        "from", linked == null ? null : linked.optString("from"), "to", linked == null ? null : linked.optString("to")), new NativeApi.Callback() {
        @Override public void success(JSONObject body) { dialog.dismiss(); screen = "cases"; loadCabinet(); }
        @Override public void failure(NativeApi.ApiError error) { send.setEnabled(true); fail(error); }
      });
    });
    form.addView(send); dialog.show();
  }
  private void caseDetail(JSONObject item) {
    // Draws the case into a new page without render(), pushing the previous screen.
    history.push(screen); screen = "case"; begin("Обращение", address());
    heading(item.optString("title"), status(item.optString("status")));
    add(NativeUi.text(host, item.optString("description"), 16, 500, NativeUi.INK));
    JSONArray messages = array(item, "messages");
    for (int index = 0; index < messages.length(); index++) {
      JSONObject message = messages.optJSONObject(index); if (message == null) continue;
      MaterialCardView card = NativeUi.card(host, "admin".equals(message.optString("role")) ? NativeUi.LILAC : NativeUi.SURFACE);
      LinearLayout inside = NativeUi.inside(card);
      inside.addView(NativeUi.text(host, message.optBoolean("system") ? "Система" : "admin".equals(message.optString("role")) ? "Администрация" : "Вы", 13, 700, NativeUi.MUTED));
      NativeUi.space(inside, 8); inside.addView(NativeUi.text(host, message.optString("text"), 15, 500, NativeUi.INK));
      NativeUi.space(inside, 8); inside.addView(NativeUi.text(host, date(message.optString("at")), 12, 500, NativeUi.MUTED));
      add(card);
    }
    TextInputEditText answer = NativeUi.field(host, page, "Ваш ответ", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    add(NativeUi.button(host, "Отправить ответ", true, () -> api.post("/resident/cases/" + q(item.optString("id")) + "/comments", json("text", value(answer)), callback(body -> {
      host.showMessage("Ответ отправлен"); screen = "cases"; loadCabinet();
    }))));
  }
  /**
   * Counts notices whose read flag is false and shows that number on the badge.
   */
  private void syncNoticeCount() {
    JSONArray notices=array(workspace,"notices");int unread=0;
    for(int index=0;index<notices.length();index++){JSONObject item=notices.optJSONObject(index);
      if(item!=null&&!item.optBoolean("read"))unread++;}
    host.setUnreadNotices(unread);
  }
  private void renderNotices() {
    heading(copy().noticesHeading, "Новости и сообщения администрации."); syncNoticeCount();
    JSONArray notices = array(workspace, "notices");
    if (notices.length() == 0) empty("Пока тихо", "Новые сообщения администрации появятся здесь.", "✦");
    for (int index = 0; index < notices.length(); index++) {
      JSONObject item = notices.optJSONObject(index); if (item != null) add(NativeUi.action(host, "✦", item.optString("title"),
        date(item.optString("createdAt")) + (item.optBoolean("read") ? "" : " · новое"), item.optBoolean("read") ? NativeUi.SURFACE : NativeUi.LILAC, () -> notice(item)));
    }
  }
  /**
   * Shows the notice and marks it read; the reply flips the cached flag for that id.
   */
  private void notice(JSONObject item) {
    String userId=user==null?"":user.optString("id");String premise=connected()?active().optString("premise_id"):"";
    LinearLayout form=NativeUi.column(host);form.setPadding(NativeUi.dp(host,24.0F),NativeUi.dp(host,16.0F),NativeUi.dp(host,24.0F),NativeUi.dp(host,24.0F));
    form.addView(NativeUi.text(host,item.optString("text"),16,500,NativeUi.INK));
    ScrollView scroll=new ScrollView(host);scroll.addView(form);
    new MaterialAlertDialogBuilder(host).setTitle(item.optString("title")).setView(scroll).setPositiveButton("Понятно",null).show();
    // The response is ignored if the user or premise changed in the meantime.
    api.post("/resident/notices/"+q(item.optString("id"))+"/read",json(),callback(body->{
      if(user==null||!userId.equals(user.optString("id"))||!premise.equals(connected()?active().optString("premise_id"):""))return;
      JSONArray notices=array(workspace,"notices");
      for(int index=0;index<notices.length();index++){JSONObject candidate=notices.optJSONObject(index);
        if(candidate!=null&&item.optString("id").equals(candidate.optString("id")))try{candidate.put("read",true);}catch(Exception ignored){}
      }
      api.writeCache("workspace",workspace);syncNoticeCount();if(screen.equals("notices"))render();
    }));
  }
  /**
   * Display title: a name that is only the matched generic default, optionally with a separator
   * and a camera word, becomes a house-camera title; an empty name becomes a plain camera label.
   */
  static String cameraTitle(JSONObject camera){String name=camera==null?"":camera.optString("name","").trim();
    if(name.matches("(?iu)dahua(?:\\s*[·•:—-]?\\s*(?:видеонаблюдение|камера))?"))return"Камера у дома";
    return name.isEmpty()?"Камера":name;}
  static String callHistoryStatus(String status) {
    switch (status) {
      case "connected": return "Разговор";
      case "ended": return "Завершён";
      case "created": return "Новый вызов";
      case "ringing": return "Входящий";
      case "answering": return "Соединение";
      default: return "Звонок";
    }
  }
  /**
   * Finds a camera by id in the state list; null when absent.
   */
  private JSONObject camera(String id) { JSONArray cameras = array(state, "cameras"); for (int i=0;i<cameras.length();i++){JSONObject item=cameras.optJSONObject(i); if(item!=null&&id.equals(item.optString("id")))return item;} return null; }
  private void renderCameras() {
    heading("Взглянуть, что снаружи", copy().camerasSub);
    // generation and premise are captured here, so the guard below rejects work started before a
    // reload or a premise switch.
    int generation=epoch; String premise=connected()?active().optString("premise_id"):"";
    // The widget acts only while this screen, epoch and premise are still current.
    add((ownCamerasController=new NativeOwnCameras(host,api,
      ()->!dead&&foreground&&user!=null&&screen.equals("cameras")&&generation==epoch&&!paymentBlocked&&premise.equals(connected()?active().optString("premise_id"):""),
      this::fail,this::reloadCameraList)).view());
    if(!premise.isEmpty())ownCamerasController.load();
    add(cameraList=NativeUi.column(host));
    renderCameraCards();
  }
  /**
   * Redraws camera cards when still on the cameras screen.
   */
  private void renderCameraCards(){
    if(cameraList==null||!screen.equals("cameras"))return;cameraList.removeAllViews();
    JSONArray cameras=connected()?array(state,"cameras"):new JSONArray();
    if(cameras.length()==0){MaterialCardView card=NativeUi.card(host,NativeUi.SURFACE);LinearLayout inside=NativeUi.inside(card);inside.addView(NativeUi.text(host,"◉",32,700,NativeUi.ACCENT));NativeUi.space(inside,12);inside.addView(NativeUi.text(host,"Камеры появятся здесь",20,750,NativeUi.INK));NativeUi.space(inside,8);inside.addView(NativeUi.text(host,copy().camerasEmpty,15,500,NativeUi.MUTED));cameraList.addView(card,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));return;}
    for(int index=0;index<cameras.length();index++){JSONObject camera=cameras.optJSONObject(index);if(camera==null){continue;}
      MaterialCardView card=NativeUi.card(host,NativeUi.SURFACE);LinearLayout inside=NativeUi.inside(card);inside.addView(new NativeUi.Art(host,NativeCameraArtwork.file(camera),NativeUi.BLUE),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,NativeUi.dp(host,150.0F)));
      NativeUi.space(inside,12);inside.addView(NativeUi.text(host,cameraTitle(camera),21,800,NativeUi.INK));NativeUi.space(inside,6);inside.addView(NativeUi.text(host,NativeCameraArtwork.detail(camera),14,500,NativeUi.MUTED));NativeUi.space(inside,8);inside.addView(NativeUi.text(host,"live".equals(camera.optString("status"))?"●  Прямой эфир":"connecting".equals(camera.optString("status"))?"Подключается":"Нет видеопотока",14,600,"live".equals(camera.optString("status"))?NativeUi.GREEN:NativeUi.MUTED));
      NativeUi.space(inside,16);inside.addView(NativeUi.button(host,"Посмотреть  →",true,()->{selectedCamera=camera.optString("id");go("camera");}));
      LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);params.bottomMargin=NativeUi.dp(host,16.0F);cameraList.addView(card,params);
    }
  }
  /**
   * Reloads state after the own-cameras widget changes, reporting only auth and payment failures.
   */
  private void reloadCameraList(){
    if(dead||user==null||paymentBlocked)return;int expected=epoch;
    requests.add(api.get("/resident/state",new NativeApi.Callback(){
      @Override public void success(JSONObject body){if(dead||user==null||expected!=epoch)return;state=body;api.writeCache("state",body);renderCameraCards();}
      @Override public void failure(NativeApi.ApiError error){
        // Only authentication or payment failures are reported; other failures are ignored.
        if(!dead&&expected==epoch&&(error.status==401||NativeBilling.paymentRequired(error)))fail(error);
      }
    }));
  }
  /**
   * Plays the selected camera unless a call owns video.
   */
  private void renderCamera() {
    if(pageVideoBlocked()){pageVideoInterrupted=true;empty("Видео открыто в звонке","После закрытия вызова камера появится снова.","☎");return;}
    JSONObject camera = camera(selectedCamera);
    if (camera == null) { empty("Камера недоступна", "Обновите список разрешённых камер.", "◉"); return; }
    heading(cameraTitle(camera), NativeCameraArtwork.detail(camera) + " · прямой эфир");
    player = new NativeCameraView(host, api); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(host, 280.0F));
    params.bottomMargin = NativeUi.dp(host, 16.0F); page.addView(player, params); player.play(camera);
    refreshCameraState();
    if (camera.optBoolean("allowArchive", false) || camera.optBoolean("archiveAccess", false))
      action("◷", "Посмотреть архив", "Записи этой камеры", NativeUi.SURFACE, "archive");
    action("✎", "Сообщить о проблеме", "Напишите администрации", NativeUi.SURFACE, "cases");
  }

    private void renderArchive() {
        if (pageVideoBlocked()) {
            pageVideoInterrupted = true;
            empty("Видео открыто в звонке", "Просмотр архива продолжится после закрытия вызова.", "☎");
            return;
        }
        heading("Найдите нужный момент", "Записи с разрешённых камер.");

        List<JSONObject> cameras = new ArrayList<>();
        List<String> names = new ArrayList<>();
        JSONArray allowed = array(state, "cameras");
        for (int i = 0; i < allowed.length(); i++) {
            JSONObject camera = allowed.optJSONObject(i);
            // allowArchive wins when present; otherwise archiveAccess decides.
            if (camera != null && camera.optBoolean(
                    "allowArchive",
                    camera.optBoolean("archiveAccess", false)
            )) {
                cameras.add(camera);
                names.add(cameraTitle(camera));
            }
        }
        if (cameras.isEmpty()) {
            empty(
                    "Нет доступа к архиву",
                    "Просмотр записей разрешается администратором отдельно от прямого эфира.",
                    "◷"
            );
            return;
        }
        JSONObject selected = camera(selectedCamera);
        if (selected == null || !selected.optBoolean(
                "allowArchive",
                selected.optBoolean("archiveAccess", false)
        )) {
            // A camera without archive rights is replaced by the first allowed one.
            selectedCamera = cameras.get(0).optString("id");
        }
        Spinner cameraSpinner = choices(page, "Камера", names);
        for (int i = 0; i < cameras.size(); i++) {
            if (cameras.get(i).optString("id").equals(selectedCamera)) {
                cameraSpinner.setSelection(i);
            }
        }
        // The spinner reports the initial selection once; that call is skipped.
        boolean[] ignoredFirst = {true};
        cameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id
            ) {
                if (ignoredFirst[0]) {
                    ignoredFirst[0] = false;
                    return;
                }
                selectedCamera = cameras.get(position).optString("id");
                archiveSegment = null;
                render();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        add(NativeUi.button(
                host,
                "Дата · " + archiveDay.format(DateTimeFormatter.ofPattern(
                        "d MMMM yyyy",
                        new Locale("ru")
                )),
                false,
                () -> {
                    // The picker's month is zero-based, hence + 1.
                    DatePickerDialog picker = new DatePickerDialog(host, (view, year, month, day) -> {
                        archiveDay = LocalDate.of(year, month + 1, day);
                        archiveSegment = null;
                        render();
                    }, archiveDay.getYear(), archiveDay.getMonthValue() - 1, archiveDay.getDayOfMonth());
                    picker.getDatePicker().setMaxDate(System.currentTimeMillis());
                    picker.show();
                }
        ));
        player = new NativeCameraView(host, api);
        page.addView(player, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                NativeUi.dp(host, 320)
        ));
        // A chosen segment is replayed; its end moves on through nextArchiveSegment.
        if (archiveSegment != null) {
            player.setOnEnded(this::nextArchiveSegment);
            player.playUrl("/resident/cameras/" + q(selectedCamera)
                    + "/archive/" + q(archiveSegment.optString("name")));
        } else {
            player.setContentDescription("Выберите запись на шкале времени");
        }
        NativeUi.space(page, 16);
        loadTimeline();
    }

    private void loadTimeline() {
        if (!screen.equals("archive") || selectedCamera.isEmpty()) {
            return;
        }
        String camera = selectedCamera;
        LocalDate day = archiveDay;
        // Bounds of the selected local day, sent to the server as instants.
        long from = day.atStartOfDay(ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        long to = day.plusDays(1).atStartOfDay(ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        // The reply is used only if screen, camera and day are still the ones requested.
        api.get("/resident/cameras/" + q(camera) + "/timeline?from="
                + q(Instant.ofEpochMilli(from).toString()) + "&to="
                + q(Instant.ofEpochMilli(to).toString()), callback(payload -> {
            if (!screen.equals("archive")
                    || !camera.equals(selectedCamera)
                    || !day.equals(archiveDay)) {
                return;
            }
            archiveSegments = array(payload, "segments");
            View old = page.findViewWithTag("timeline");
            if (old != null) {
                page.removeView(old);
            }
            LinearLayout block = NativeUi.column(host);
            block.setTag("timeline");
            block.addView(NativeUi.text(host,
                    "Записи за день · "
                    + Math.round(payload.optDouble("recordedSeconds") / 60)
                    + " мин.",
                    17, 750, NativeUi.INK));
            NativeUi.space(block, 10);
            block.addView(new NativeUi.Timeline(
                    host,
                    archiveSegments,
                    from,
                    to,
                    this::playSegment
            ), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    NativeUi.dp(host, 52)
            ));
            NativeUi.space(block, 6);
            LinearLayout hours = NativeUi.row(host);
            for (String hour : Arrays.asList("00:00", "12:00", "24:00")) {
                TextView label = NativeUi.text(host, hour, 12, 500, NativeUi.MUTED);
                label.setGravity(hour.equals("00:00") ? Gravity.START
                        : hour.equals("24:00") ? Gravity.END : Gravity.CENTER);
                hours.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            block.addView(hours);
            NativeUi.space(block, 16);
            if (archiveSegments.length() == 0) {
                block.addView(NativeUi.text(host, payload.optBoolean("indexing")
                        ? "Архив индексируется. Повторите обновление чуть позже."
                        : "За эту дату записей нет.",
                        15, 500, NativeUi.MUTED));
            } else {
                block.addView(NativeUi.button(host,
                        "Сохранить фрагмент  →", true, this::clipForm));
                NativeUi.space(block, 14);
                block.addView(NativeUi.text(host,
                        "Быстрый переход", 17, 750, NativeUi.INK));
                appendSegments(block, 0);
            }
            if (!payload.optString("clockNote").isEmpty()) {
                NativeUi.space(block, 12);
                block.addView(NativeUi.text(host,
                        payload.optString("clockNote"), 12, 500, NativeUi.MUTED));
            }
            add(block);
            // A pending moment plays the segment containing it and seeks to its offset; none found
            // shows a message.
            if (pendingArchiveAt > 0) {
                long target = pendingArchiveAt;
                pendingArchiveAt = 0L;
                for (int index = 0; index < archiveSegments.length(); index++) {
                    JSONObject candidate = archiveSegments.optJSONObject(index);
                    if (candidate == null) {
                        continue;
                    }
                    try {
                        long start = Instant.parse(candidate.optString("startAt")).toEpochMilli();
                        long end = Instant.parse(candidate.optString("endAt")).toEpochMilli();
                        if (start <= target && end > target) {
                            playSegment(candidate);
                            if (player != null) {
                                player.seekTo(target - start);
                            }
                            return;
                        }
                    } catch (Exception ignored) {}
                }
                host.showMessage("В это время запись отсутствует или ещё индексируется.");
            }
        }));
    }

    private void appendSegments(LinearLayout block, int first) {
        // Shows 40 segments per page: 95 segments give 40, then 80, then 95.
        int limit = Math.min(archiveSegments.length(), first + 40);
        for (int index = first; index < limit; index++) {
            JSONObject segment = archiveSegments.optJSONObject(index);
            if (segment == null) {
                continue;
            }
            MaterialButton button = NativeUi.button(host,
                    date(segment.optString("startAt")) + " · "
                    + Math.round(segment.optDouble("duration")) + " с",
                    false, () -> playSegment(segment));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(host, 50));
            params.bottomMargin = NativeUi.dp(host, 8);
            block.addView(button, params);
        }
        if (limit < archiveSegments.length()) {
            MaterialButton more = NativeUi.button(host,
                    "Показать ещё", false, () -> {});
            more.setOnClickListener(view -> {
                block.removeView(more);
                appendSegments(block, limit);
            });
            block.addView(more);
        }
    }

    private void playSegment(JSONObject segment) {
        archiveSegment = segment;
        if (player != null) {
            player.setOnEnded(this::nextArchiveSegment);
            player.playUrl("/resident/cameras/" + q(selectedCamera) + "/archive/"
                    + q(segment.optString("name")));
        }
        scroll.smoothScrollTo(0, 0);
    }

    private void nextArchiveSegment() {
        if (!screen.equals("archive") || archiveSegment == null || player == null) {
            return;
        }
        // Continues only into a segment that starts at most 1.5 s after the current one ends.
        for (int index = 0; index + 1 < archiveSegments.length(); index++) {
            JSONObject current = archiveSegments.optJSONObject(index);
            JSONObject next = archiveSegments.optJSONObject(index + 1);
            if (current == null || next == null
                    || !current.optString("name").equals(
                            archiveSegment.optString("name"))) {
                continue;
            }
            try {
                long currentEnd = Instant.parse(current.optString("endAt")).toEpochMilli();
                long nextStart = Instant.parse(next.optString("startAt")).toEpochMilli();
                // Continues only when the next segment starts 0 to 1,500 ms after the current end.
                if (nextStart - currentEnd >= 0 && nextStart - currentEnd <= 1_500) {
                    playSegment(next);
                }
            } catch (Exception ignored) {}
            return;
        }
    }

    private void clipForm() {
        // Without a selection the last segment seeds the clip interval.
        JSONObject segment = archiveSegment;
        if (segment == null) {
            segment = archiveSegments.optJSONObject(archiveSegments.length() - 1);
        }
        Instant[] initial;
        try {
            initial = NativeExports.initialClip(segment);
        } catch (Exception error) {
            host.showMessage("Выберите завершённую запись на шкале.");
            return;
        }
        ZoneId zone = ZoneId.systemDefault();
        LocalDate date = initial[0].atZone(zone).toLocalDate();
        LinearLayout form = NativeUi.column(host);
        form.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 16),
                NativeUi.dp(host, 20), NativeUi.dp(host, 16));
        DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(zone);
        form.addView(NativeUi.text(host, date.format(DateTimeFormatter.ofPattern(
                "d MMMM yyyy", new Locale("ru"))), 15, 600, NativeUi.INK));
        TextInputEditText from = NativeUi.field(host, form, "С · ЧЧ:ММ:СС",
                timeFormat.format(initial[0]), InputType.TYPE_CLASS_DATETIME);
        TextInputEditText until = NativeUi.field(host, form, "До · ЧЧ:ММ:СС",
                timeFormat.format(initial[1]), InputType.TYPE_CLASS_DATETIME);
        TextInputEditText title = NativeUi.field(host, form, "Название",
                "Видеофрагмент", InputType.TYPE_CLASS_TEXT);
        form.addView(NativeUi.text(host,
                "Непрерывный фрагмент от 1 секунды до 15 минут. Конец после полуночи относится к следующему дню.",
                14, 500, NativeUi.MUTED));
        NativeUi.space(form, 16);
        Dialog dialog = new MaterialAlertDialogBuilder(host)
                .setTitle("Сохранить момент")
                .setView(form)
                .setNegativeButton("Отмена", null)
                .create();
        MaterialButton submit = NativeUi.button(host, "Создать клип", true, () -> {});
        submit.setOnClickListener(view -> {
            JSONObject body;
            try {
                Instant[] interval = NativeExports.interval(
                        date,
                        value(from),
                        value(until),
                        zone
                );
                if (value(title).isEmpty()) {
                    throw new IllegalArgumentException();
                }
                body = json(
                        "cameraId", selectedCamera,
                        "from", interval[0].toString(),
                        "to", interval[1].toString(),
                        "title", value(title)
                );
            } catch (Exception error) {
                host.showMessage("Проверьте время, название и интервал до 15 минут.");
                return;
            }
            JSONObject cameraInfo = camera(selectedCamera);
            if (cameraInfo == null || !cameraInfo.optBoolean(
                    "allowExport",
                    cameraInfo.optBoolean("exportAccess", false)
            )) {
                dialog.dismiss();
                caseForm(body);
                return;
            }
            submit.setEnabled(false);
            submit.setText("Отправляем…");
            api.post("/resident/exports", body, new NativeApi.Callback() {
                public void success(JSONObject response) {
                    if (dead) {
                        return;
                    }
                    dialog.dismiss();
                    screen = "clips";
                    loadCabinet();
                }

                public void failure(NativeApi.ApiError error) {
                    if (dead) {
                        return;
                    }
                    submit.setEnabled(true);
                    submit.setText("Создать клип");
                    fail(error);
                }
            });
        });
        form.addView(submit);
        dialog.show();
    }

    private void renderClips() {
        heading("Ваши моменты", "Готовые клипы и записи за несколько дней.");
        clipsConnection = NativeUi.text(host, "", 14, 500, NativeUi.MUTED);
        add(clipsConnection);
        clipsList = NativeUi.column(host);
        add(clipsList);
        renderClipCards();
        refreshClips();
    }

    private void renderClipCards() {
        if (clipsList == null || !screen.equals("clips")) {
            return;
        }
        clipsList.removeAllViews();
        JSONArray clips = array(workspace, "exports");
        if (clips.length() == 0) {
            clipsList.addView(NativeUi.text(host, "Выберите нужный момент в архиве. Готовые MP4 и ZIP появятся здесь.", 16, 500, NativeUi.MUTED));
            NativeUi.space(clipsList, 16);
            clipsList.addView(NativeUi.button(host, "Перейти в архив", true, () -> go("archive")));
            return;
        }
        for (int i = 0; i < clips.length(); i++) {
            JSONObject clip = clips.optJSONObject(i);
            if (clip == null) continue;
            boolean bundle = NativeExports.bundle(clip);
            String status = clip.optString("status");
            MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
            LinearLayout box = NativeUi.inside(card);
            box.addView(NativeUi.text(host, clip.optString("title"), 20, 750, NativeUi.INK));
            NativeUi.space(box, 8);
            box.addView(NativeUi.text(host, NativeModels.statusLabel(status) + " · " + date(clip.optString("from")), 15, 600, NativeUi.MUTED));
            NativeUi.space(box, 10);
            // Bundles report downloadBytes, falling back to sourceBytes.
            long length = bundle ? clip.optLong("downloadBytes", clip.optLong("sourceBytes")) : clip.optLong("bytes");
            box.addView(NativeUi.text(host,
                    bundle ? "ZIP · " + clip.optInt("sourceCount") + " исходных файлов · " + bytes(length) : Math.round(clip.optDouble("duration")) + " сек. · " + bytes(length),
                    14, 500, NativeUi.MUTED));
            if ("queued".equals(status) || "processing".equals(status)) {
                NativeUi.space(box, 12);
                box.addView(NativeUi.text(host, "Готовим запись. Кнопка скачивания появится автоматически.", 15, 500, NativeUi.ACCENT));
            }
            if (!clip.optString("error").isEmpty()) {
                NativeUi.space(box, 12);
                box.addView(NativeUi.text(host, NativeModels.errorMessage(clip.optString("error")), 14, 500, NativeUi.MUTED));
            }
            if ("expired".equals(status)) {
                NativeUi.space(box, 12);
                box.addView(NativeUi.text(host, "Срок хранения выгрузки истёк. Проверьте исходные записи в архиве.", 14, 500, NativeUi.MUTED));
            }
            if ("ready".equals(status)) {
                NativeUi.space(box, 16);
                if (!bundle) {
                    box.addView(NativeUi.button(host, "Посмотреть", true, () -> {
                        NativeCameraView player = new NativeCameraView(host, api);
                        player.playUrl("/resident/exports/" + q(clip.optString("id")) + "/video");
                        Dialog dialog = new MaterialAlertDialogBuilder(host).setTitle(clip.optString("title")).setView(player).setPositiveButton("Закрыть", null).create();
                        dialog.setOnDismissListener(value -> player.release());
                        dialog.show();
                        player.getLayoutParams().height = NativeUi.dp(host, 240.0F);
                    }));
                    NativeUi.space(box, 10);
                }
                box.addView(NativeUi.button(host, bundle ? "Сохранить ZIP" : "Сохранить MP4", bundle, () -> download("/resident/exports/" + q(clip.optString("id")) + "/video?download=1", NativeExports.filename(clip))));
                NativeUi.space(box, 10);
                if (user.optBoolean("isAdmin")) box.addView(NativeUi.button(host, bundle ? "Список записей" : "Сведения о файле", false, () -> download("/resident/exports/" + q(clip.optString("id")) + "/manifest?download=1", "manifest-" + clip.optString("id") + ".json")));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = NativeUi.dp(host, 16.0F);
            clipsList.addView(card, params);
        }
    }

    private static String safeName(String value) {
        // Replaces path and control characters with underscores and keeps at most 100 characters.
        String cleaned = value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        return cleaned.substring(0, Math.min(100, cleaned.length()));
    }

    private void renderHomeCallSetup() {
        MaterialCardView card = NativeUi.card(host, NativeUi.LILAC);
        LinearLayout box = NativeUi.inside(card);
        box.addView(NativeUi.text(host, "Звонок с домофона", 22, 800, NativeUi.INK));
        NativeUi.space(box, 10);
        box.addView(callStatusLabel = NativeUi.text(host, callStatusText(), 16, 650, NativeUi.INK));
        NativeUi.space(box, 10);
        box.addView(NativeUi.text(host, "Посмотрите, кто пришёл, ответьте или откройте вход. Видео появляется до ответа.", 15, 500, NativeUi.MUTED));
        NativeUi.space(box, 16);
        box.addView(NativeUi.button(host, intercom != null && intercom.isBackgroundEnabled() ? "Проверить настройки звонков" : "Включить звонки на телефоне", true, () -> go("call-settings")));
        NativeUi.space(box, 10);
        box.addView(NativeUi.button(host, "Открыть домофон", false, () -> go("calls")));
        add(card);
    }

    /**
     * Enables background calls after notifications are granted; otherwise opens their settings.
     */
    private void enableBackgroundCalls() {
        if (intercom == null) {
            host.showMessage("Сначала подключите подтверждённый дом.");
            return;
        }
        host.requestNotifications(() -> {
            if (!dead && foreground) {
                if (!NativeIntercomService.backgroundNotificationsAllowed(host)) {
                    host.showMessage("Разрешите уведомления о звонках для «Доступ».");
                    host.openCallNotificationSettings();
                    return;
                }
                intercom.setBackgroundEnabled(true);
                render();
            }
        });
    }

    /**
     * Call settings checklist built from the current permission and channel state.
     */
    private void renderCallSettings() {
        heading("Звонки с домофона", "Настройте один раз — звонок появится и поверх других приложений.");

        MaterialCardView status = NativeUi.card(host, NativeUi.LILAC);
        LinearLayout statusContent = NativeUi.inside(status);
        callStatusLabel = NativeUi.text(host, callStatusText(), 19, 750, NativeUi.INK);
        statusContent.addView(callStatusLabel);
        NativeUi.space(statusContent, 14);
        boolean background = intercom != null && intercom.isBackgroundEnabled();
        boolean notifications = NativeIntercomService.backgroundNotificationsAllowed(host);
        boolean fullScreen = NativeIntercomService.fullScreenCallsAllowed(host);
        boolean urgentChannel = NativeIntercomService.callChannelHighPriority(host);
        statusContent.addView(NativeUi.text(host, background ? "✓ Приём звонков в фоне включён" : "1. Включите приём звонков в фоне", 16, 650, NativeUi.INK));
        NativeUi.space(statusContent, 10);
        // Toggles background calls: turns them off when on, otherwise starts enabling them
        MaterialButton enableBackground = NativeUi.button(host, background ? "Отключить фоновые звонки" : "Включить звонки", !background, () -> {
            NativeIntercom current = intercom;
            if (current == null) return;
            if (current.isBackgroundEnabled()) {
                intercom.setBackgroundEnabled(false);
                render();
            } else enableBackgroundCalls();
        });
        enableBackground.setEnabled(intercom != null);
        statusContent.addView(enableBackground);
        NativeUi.space(statusContent, 20);

        statusContent.addView(NativeUi.text(
                host,
                notifications && urgentChannel ? "✓ Входящие уведомления разрешены" : "2. Разрешите входящие уведомления",
                16,
                650,
                NativeUi.INK
        ));
        NativeUi.space(statusContent, 10);
        statusContent.addView(NativeUi.button(host, "Уведомления о звонках", false, () -> {
            if (!host.notificationsAllowed()) host.requestNotifications(() -> {
                if (!dead && foreground) render();
            });
            else host.openCallNotificationSettings();
        }));

        NativeUi.space(statusContent, 20);
        statusContent.addView(NativeUi.text(
                host,
                fullScreen ? "✓ Полноэкранный вызов разрешён" : "3. Разрешите вызов на экране блокировки",
                16,
                650,
                NativeUi.INK
        ));
        NativeUi.space(statusContent, 10);
        statusContent.addView(NativeUi.text(
                host,
                "При заблокированном телефоне откроется окно с видео и кнопками. При использовании телефона Android показывает уведомление с ответом. Микрофон запрашивается только при ответе.",
                14,
                500,
                NativeUi.MUTED
        ));
        NativeUi.space(statusContent, 10);
        statusContent.addView(NativeUi.button(host, "Полноэкранные вызовы", false, host::openFullScreenCallSettings));
        NativeUi.space(statusContent, 20);
        if (background && notifications && urgentChannel && fullScreen) {
            statusContent.addView(NativeUi.text(host, "Основные настройки готовы", 18, 750, NativeUi.GREEN));
            NativeUi.space(statusContent, 10);
            statusContent.addView(NativeUi.text(
                    host,
                    "Дополнительного разрешения на автозапуск приложение не запрашивает. Микрофон понадобится только при ответе.",
                    15,
                    500,
                    NativeUi.MUTED
            ));
        }
        add(status);

        MaterialCardView battery = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout batteryContent = NativeUi.inside(battery);
        batteryContent.addView(NativeUi.text(host, "Чтобы звонки не пропадали в фоне", 19, 750, NativeUi.INK));
        NativeUi.space(batteryContent, 10);
        batteryContent.addView(NativeUi.text(
                host,
                host.callBatteryUnrestricted()
                        ? "✓ Android не ограничивает батарею приложения"
                        : "Сейчас действует оптимизация батареи Android. Для постоянного соединения можно разрешить «Доступ» работать без ограничений.",
                15,
                500,
                NativeUi.MUTED
        ));
        NativeUi.space(batteryContent, 14);
        batteryContent.addView(NativeUi.button(host, "Ограничения батареи", false, host::openCallBatterySettings));
        NativeUi.space(batteryContent, 16);
        NativeCallDeviceHelp help = NativeCallDeviceHelp.current();
        batteryContent.addView(NativeUi.text(host, "Рекомендации для " + help.title, 16, 650, NativeUi.INK));
        NativeUi.space(batteryContent, 8);
        batteryContent.addView(NativeUi.text(
                host,
                "Если вы уже разрешили фоновую работу и автозапуск, ничего повторять не нужно. Эти настройки производителя приложение проверить не может.",
                14,
                500,
                NativeUi.MUTED
        ));
        NativeUi.space(batteryContent, 12);
        batteryContent.addView(NativeUi.button(host, "Инструкция для " + help.title, false, () -> go("permission-help")));
        add(battery);

        MaterialCardView behavior = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout behaviorContent = NativeUi.inside(behavior);
        behaviorContent.addView(NativeUi.text(host, "Когда звонки работают", 18, 750, NativeUi.INK));
        NativeUi.space(behaviorContent, 10);
        behaviorContent.addView(NativeUi.text(
                host,
                "Для входящих в фоне должно оставаться постоянное уведомление «Звонки включены». После перезагрузки связь возобновится после первой разблокировки, если вход и уведомления действуют. После принудительной остановки откройте приложение снова. Энергосбережение телефона может остановить соединение.",
                15,
                500,
                NativeUi.MUTED
        ));
        add(behavior);
    }

    private void renderPermissionHelp() {
        heading("Звонки без пропусков", "Настройки и наглядные шаги для вашего телефона.");
        add(new NativePermissionHelp(host, this::enableBackgroundCalls, intercom != null && intercom.isBackgroundEnabled()).view());
    }

    /**
     * Shows call diagnostics to admins with a copy button.
     */
    private void showCallDiagnostics() {
        if (user == null || !user.optBoolean("isAdmin")) return;
        String text = NativeIntercom.callDiagnostics(host);
        TextView content = NativeUi.text(host, text, 14, 500, NativeUi.INK);
        int horizontal = NativeUi.dp(host, 24.0F);
        content.setPadding(horizontal, NativeUi.dp(host, 12.0F), horizontal, NativeUi.dp(host, 20.0F));
        content.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(host);
        scroll.addView(content);
        new MaterialAlertDialogBuilder(host)
                .setTitle("Диагностика звонков")
                .setView(scroll)
                .setPositiveButton("Закрыть", null)
                .setNeutralButton("Скопировать", (dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) host.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText("Диагностика звонков «Доступ»", text));
                        host.showMessage("Диагностика скопирована. Автоматически она никуда не отправляется.");
                    }
                })
                .show();
    }

  private void renderCalls() {
    heading(copy().callsHeading, "Звонок, видео и вход — вместе.");
    MaterialCardView preview = NativeUi.card(host, NativeUi.LILAC);
    LinearLayout previewContent = NativeUi.inside(preview);
    ImageView image = new ImageView(host);
    image.setScaleType(ImageView.ScaleType.MATRIX);
    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    GradientDrawable imageFrame = new GradientDrawable();
    imageFrame.setColor(NativeUi.SURFACE);
    imageFrame.setCornerRadius(NativeUi.dp(host, 18f));
    image.setBackground(imageFrame);
    image.setClipToOutline(true);
    try (InputStream artwork = host.getAssets().open("art/camera-intercom-v3.webp")) {
      image.setImageBitmap(BitmapFactory.decodeStream(artwork));
    } catch (IOException ignored) {
    }
    // Scale the artwork to cover the view, centered horizontally and anchored to the top.
    image.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      Drawable drawable = image.getDrawable();
      if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return;
      // Cover scale: view 300×180, image 600×300 gives 0.6, width 360, shifted by −30.
      float scale = Math.max((float) (right - left) / drawable.getIntrinsicWidth(),
        (float) (bottom - top) / drawable.getIntrinsicHeight());
      Matrix matrix = new Matrix();
      matrix.setScale(scale, scale);
      matrix.postTranslate(((right - left) - drawable.getIntrinsicWidth() * scale) / 2f, 0);
      image.setImageMatrix(matrix);
    });
    previewContent.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(host, 180f)));
    NativeUi.space(previewContent, 12);
    previewContent.addView(callStatusLabel = NativeUi.text(host, callStatusText(), 19, 750, NativeUi.INK));
    NativeUi.space(previewContent, 10);
    previewContent.addView(NativeUi.text(host, "Во время входящего звонка видео появится до ответа. Микрофон включается, когда вы принимаете вызов.", 14, 500, NativeUi.MUTED));
    NativeUi.space(previewContent, 16);
    previewContent.addView(NativeUi.button(host, "Настроить фоновые звонки", false, () -> go("call-settings")));
    add(preview);
    if (intercom == null || !connected()) {
      empty(copy().confirmPlace, "Домофон должен быть подключён и доступен вашему аккаунту.", "☎");
      return;
    }
    JSONArray doors = array(access, "doors");
    for (int index = 0; index < doors.length(); index++) {
      JSONObject door = doors.optJSONObject(index);
      if (door == null) continue;
      MaterialButton open = NativeUi.button(host, "Открыть · " + door.optString("name", "вход"), true, () -> openDoor(door));
      open.setEnabled(door.optBoolean("canOpen", false));
      add(open);
      if (!door.optBoolean("canOpen", false)) {
        add(NativeUi.text(host, "Открытие для вашего аккаунта пока недоступно. Обратитесь к администрации дома.", 13, 500, NativeUi.MUTED));
      }
    }
    api.get("/resident/intercom/history", callback(result -> {
      if (!screen.equals("calls")) return;
      JSONArray calls = array(result, "calls");
      if (calls.length() == 0) calls = array(result, "items");
      add(NativeUi.text(host, "История звонков", 23, 800, NativeUi.INK));
      if (calls.length() == 0) {
        empty("Пока без звонков", "Новые вызовы появятся здесь.", "☎");
        return;
      }
      for (int index = 0; index < Math.min(80, calls.length()); index++) {
        JSONObject call = calls.optJSONObject(index);
        if (call == null) continue;
        MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout content = NativeUi.inside(card);
        content.addView(NativeUi.text(host, call.optString("name", "Домофон"), 18, 750, NativeUi.INK));
        NativeUi.space(content, 8);
        content.addView(NativeUi.text(host, date(Instant.ofEpochMilli(call.optLong("createdAt")).toString()) + " · " + callHistoryStatus(call.optString("state")), 13, 500, NativeUi.MUTED));
        JSONObject archive = object(call, "archive");
        if (archive.optBoolean("allowed")) {
          NativeUi.space(content, 14);
          content.addView(NativeUi.button(host, "Посмотреть запись", false, () -> {
            selectedCamera = call.optString("cameraId");
            // The recorded start sets the archive day and seek moment; unparsable times leave the
            // previous day.
            try { pendingArchiveAt = Instant.parse(archive.optString("from")).toEpochMilli(); archiveDay = Instant.ofEpochMilli(pendingArchiveAt).atZone(ZoneId.systemDefault()).toLocalDate(); } catch (Exception ignored) {}
            archiveSegment = null;
            go("archive");
          }));
        }
        add(card);
      }
    }));
  }
  private String callStatusText() {
    return NativeCallReadiness.label(callStatus, intercom != null && intercom.isBackgroundEnabled(), connected(), callReadiness, callReadinessAt, System.currentTimeMillis());
  }
  private void renderCallStatus() {
    if (callStatusLabel != null) callStatusLabel.setText(callStatusText());
  }
  private void openDoor(JSONObject door) {
    if (intercom == null) return;
    intercom.openDoor(door, callback(result -> host.showMessage("acknowledged".equals(result.optString("status")) ? "Дверь открыта" : "Не удалось подтвердить открытие двери. Попробуйте ещё раз.")));
  }

  /**
   * Answers a pending call after microphone permission, rechecking the ringing call.
   */
  private void consumePendingAnswer() {
    if (!foreground || !pendingAnswer || intercom == null || call == null
        || !"ringing".equals(call.optString("state")) || !call.optString("key").equals(pendingCallKey)) return;
    pendingAnswer = false;
    String answeredKey = call.optString("key");
    host.requestMicrophone(() -> {
      if (foreground && call != null && answeredKey.equals(call.optString("key"))
          && "ringing".equals(call.optString("state"))) intercom.answer(answeredKey);
    }, () -> host.showMessage("Микрофон нужен для разговора. Вызов можно сбросить или открыть дверь."));
  }

  /**
   * Builds or updates the call dialog and its actions for the current call state.
   */
  private void showCall() {
    if (call == null || !foreground || dead) return;
    String key = call.optString("key");
    String status = call.optString("state");
    host.setCallWindowVisible(!"ended".equals(status));
    if ("ended".equals(status) && (callDialog == null || !callDialog.isShowing())) return;
    suspendPageForCall();
    // A missing, hidden or different-key dialog is rebuilt.
    if (callDialog == null || !callDialog.isShowing() || !key.equals(shownCallKey)) {
      if (callDialog != null) callDialog.dismiss();
      shownCallKey = key;
      callView = new NativeIncomingCallView(host, call.optString("title", "Домофон"));
      JSONObject videoCamera = camera(call.optString("cameraId"));
      if (videoCamera != null && !"ended".equals(status)) {
        callPlayer = new NativeCameraView(host, api);
        callPlayer.setControls(false);
        callView.media(callPlayer);
        callPlayer.play(videoCamera);
      } else {
        callView.noVideo();
      }
      callDialog = new Dialog(host, R.style.Theme_VelveBex);
      callDialog.setContentView(callView);
      callDialog.setCancelable(false);
      Dialog currentDialog = callDialog;
      NativeCameraView currentPlayer = callPlayer;
      // Cleanup compares identity, so dismissing an old dialog leaves a newer one intact.
      currentDialog.setOnDismissListener(dialog -> {
        if (currentPlayer != null) currentPlayer.release();
        if (callPlayer == currentPlayer) callPlayer = null;
        if (callDialog == currentDialog) {
          host.setCallWindowVisible(false);
          callDialog = null;
          resumePageAfterCall();
        }
      });
      Window callWindow = callDialog.getWindow();
      if (callWindow != null) {
        callWindow.setBackgroundDrawable(new ColorDrawable(NativeIncomingCallView.SURFACE));
        callWindow.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Do not let an incoming call dim the application window behind it.
        callWindow.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowCompat.setDecorFitsSystemWindows(callWindow, false);
        WindowInsetsControllerCompat controller =
          new WindowInsetsControllerCompat(callWindow, callView);
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
      }
      ViewCompat.setOnApplyWindowInsetsListener(callView, (view, insets) -> {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
      });
      callDialog.show();
      // The call window fills the screen.
      if (callWindow != null) callWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
      ViewCompat.requestApplyInsets(callView);
      host.setCallWindowVisible(!"ended".equals(status));
    }
    Window window = callDialog.getWindow();
    if (window != null) {
      // Ended calls drop the screen-on and lock-screen flags; live calls set them.
      if ("ended".equals(status)) {
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
          | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
          | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      } else {
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
          | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
          | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      }
    }
    if ("ended".equals(status) && callPlayer != null) {
      callPlayer.release();
      callPlayer = null;
    }
    callView.state(status);
    LinearLayout actions = callView.actions;
    actions.removeAllViews();
    JSONObject door = null;
    JSONArray doors = array(access, "doors");
    for (int index = 0; index < doors.length(); index++) {
      JSONObject value = doors.optJSONObject(index);
      if (value != null && value.optString("id").equals(call.optString("doorId"))) {
        door = value;
        break;
      }
    }
    boolean canOpen = door != null && door.optBoolean("canOpen", false);
    JSONObject callDoor = door;
    Runnable openDoor = () -> {
      if (callDoor != null) openCallDoor(callDoor, key);
    };
    if ("ringing".equals(status)) {
      callView.ringing(() -> host.requestMicrophone(() -> {
        if (foreground && intercom != null && call != null
            && key.equals(call.optString("key")) && "ringing".equals(call.optString("state"))) {
          intercom.answer(key);
        }
      }, () -> host.showMessage("Без разрешения микрофона можно открыть дверь или отклонить вызов.")),
        openDoor, canOpen, callDoorPending, () -> {
          if (intercom != null) intercom.decline(key);
        });
    }
    if ("connected".equals(status)) {
      callView.connected(call.optBoolean("muted"), () -> {
        if (intercom != null && call != null && key.equals(call.optString("key"))) intercom.toggleMute();
      }, openDoor, canOpen, callDoorPending, () -> {
        if (intercom != null) intercom.hangup(key);
      });
    }
    if ("connecting".equals(status)) {
      callView.connecting(openDoor, canOpen, callDoorPending, () -> {
        if (intercom != null) intercom.hangup(key);
      });
    }
    if (!call.optString("error").isEmpty()) {
      callView.note(call.optString("error").matches("[a-z_]+")
          ? NativeModels.errorMessage(call.optString("error")) : call.optString("error"),
        0xFFFFA6B2);
    }
    if ("ended".equals(status)) {
      callView.note(NativeModels.callEndMessage(call.optString("endReason")), NativeIncomingCallView.SOFT);
      NativeUi.space(actions, 12);
      actions.addView(callView.action("Закрыть", NativeIncomingCallView.SECONDARY, () -> {
        callDialog.dismiss();
        shownCallKey = "";
        call = null;
      }));
    }
  }

  /**
   * Opens the door during the call, guarding against repeats.
   */
  private void openCallDoor(JSONObject door, String key) {
    if (intercom == null || callDoorPending || call == null || !key.equals(call.optString("key"))
        || "ended".equals(call.optString("state"))) return;
    callDoorPending = true;
    showCall();
    intercom.openDoor(door, new NativeApi.Callback() {
      @Override
      public void success(JSONObject result) {
        if (dead) return;
        completed();
        host.showMessage("acknowledged".equals(result.optString("status"))
          ? "Дверь открыта" : "Не удалось подтвердить открытие двери. Вызов продолжается.");
      }
      @Override
      public void failure(NativeApi.ApiError error) {
        if (dead) return;
        completed();
        fail(error);
      }
      private void completed() {
        callDoorPending = false;
        if (call != null && foreground && !dead) showCall();
      }
    });
  }

    /**
     * Admin page of houses, camera names and pending requests.
     */
    private void renderOperator() {
        heading("Дома и заявки", "Администрация вашего проекта.");
        if (!user.optBoolean("isAdmin")) {
            empty("Нужны права администратора", "Доступ определяется вашей учётной записью.", "⌂");
            return;
        }
        add(NativeUi.button(host, "Диагностика звонков", false, this::showCallDiagnostics));
        api.get("/operator/housing", callback(value -> {
            if (!screen.equals("operator")) return;
            JSONArray houses = array(value, "houses"), requests = array(value, "requests");
            add(NativeUi.button(host, "Добавить дом в реестр  +", true, () -> operatorHouseForm(null)));
            for (int i = 0; i < houses.length(); i++) {
                JSONObject house = houses.optJSONObject(i);
                if (house == null) continue;
                add(NativeUi.action(host, "⌂", house.optString("city") + ", " + house.optString("street") + ", " + house.optString("number"), ("private".equals(house.optString("homeType")) ? "Частный дом" : "Многоквартирный дом") + " · " + ("connected".equals(house.optString("status")) ? "Подключён" : "В планах"), NativeUi.SURFACE, () -> operatorHouseForm(house)));
                JSONArray cameras = array(house, "cameraSettings");
                for (int cameraIndex = 0; cameraIndex < cameras.length(); cameraIndex++) {
                    JSONObject camera = cameras.optJSONObject(cameraIndex);
                    if (camera == null) continue;
                    add(NativeUi.action(host, "◉", camera.optString("name", "Камера"), "Изменить название камеры для жителей дома", NativeUi.SURFACE, () -> operatorCameraName(house, camera)));
                }
            }
            add(NativeUi.text(host, "Заявки жителей", 23, 800, NativeUi.INK));
            int pending = 0;
            for (int i = 0; i < requests.length(); i++) {
                JSONObject request = requests.optJSONObject(i);
                if (request == null || !"pending".equals(request.optString("status"))) continue;
                pending++;
                JSONObject resident = object(request, "user");
                add(NativeUi.action(host, "✎", resident.optString("name", "Житель"), request.optString("city") + ", " + request.optString("street") + ", " + request.optString("number"), NativeUi.LILAC, () -> operatorDecision(request, houses)));
            }
            if (pending == 0) empty("Все заявки рассмотрены", "Новые запросы жителей появятся здесь.", "✓");
        }));
    }

    /**
     * Renames a camera, sending its version; 409 reloads the page.
     */
    private void operatorCameraName(JSONObject house, JSONObject camera) {
        LinearLayout body = NativeUi.column(host); body.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 16), NativeUi.dp(host, 20), NativeUi.dp(host, 16));
        body.addView(NativeUi.text(host, "Название увидят жители этого дома в приложении и архиве.", 15, 500, NativeUi.MUTED)); NativeUi.space(body, 12);
        String alias = camera.optString("displayName").trim();
        TextInputEditText name = NativeUi.field(host, body, "Название камеры", alias.isEmpty() ? camera.optString("name") : alias, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        Dialog dialog = new MaterialAlertDialogBuilder(host).setTitle("Название камеры").setView(body).setNegativeButton("Отмена", null).create();
        boolean[] loading = {false}; body.addView(NativeUi.button(host, "Сохранить", true, () -> {
            if (loading[0]) return;
            String displayName = value(name).trim();
            if (displayName.isEmpty() || displayName.length() > 80) { name.setError("Введите название от 1 до 80 символов"); return; }
            loading[0] = true; name.setEnabled(false);
            api.patch("/operator/housing/houses/" + q(house.optString("id")) + "/cameras/" + q(camera.optString("id")) + "/name", json("displayName", displayName, "version", camera.optInt("version")), new NativeApi.Callback() {
                @Override public void success(JSONObject response) { loading[0] = false; name.setEnabled(true); dialog.dismiss(); NativeScreens.this.host.showMessage("Название камеры сохранено"); if (NativeScreens.this.screen.equals("operator")) NativeScreens.this.render(); }
                @Override public void failure(NativeApi.ApiError error) {
                    loading[0] = false; name.setEnabled(true);
                    if (error.status == 401) { dialog.dismiss(); NativeScreens.this.fail(error); return; }
                    if (error.status == 409) { dialog.dismiss(); NativeScreens.this.host.showMessage("Название уже изменено. Обновляем данные — попробуйте ещё раз."); if (NativeScreens.this.screen.equals("operator")) NativeScreens.this.render(); return; }
                    name.setError("Не удалось сохранить. Проверьте соединение и попробуйте снова.");
                }
            });
        })); dialog.show();
    }

    /**
     * Adds a house or edits its name and status.
     */
    private void operatorHouseForm(JSONObject source) {
        LinearLayout body = NativeUi.column(host); body.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 16), NativeUi.dp(host, 20), NativeUi.dp(host, 16));
        TextInputEditText searchInput = source == null ? NativeUi.field(host, body, "Поиск адреса · город, улица, дом", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS) : null;
        TextInputEditText city = source == null ? NativeUi.field(host, body, "Город", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS) : null;
        TextInputEditText street = source == null ? NativeUi.field(host, body, "Улица", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS) : null;
        TextInputEditText number = source == null ? NativeUi.field(host, body, "Номер дома", "", InputType.TYPE_CLASS_TEXT) : null;
        TextInputEditText name = NativeUi.field(host, body, "Название · необязательно", source != null ? source.optString("name") : "", InputType.TYPE_CLASS_TEXT);
        if (source == null) {
            searchInput.setTag("operator-house-search");
            city.setTag("operator-house-city");
            street.setTag("operator-house-street");
            number.setTag("operator-house-number");
            // Address search fills the city, street and house fields
            new NativeAddressSuggest.Form(api, () -> "home").search(searchInput, null).city(city).street(street).house(number);
        }
        NativeHomeKindChoice homeKind = source == null ? new NativeHomeKindChoice(host, false) : null;
        if (homeKind != null) body.addView(homeKind);
        Spinner status = choices(body, "Подключение", Arrays.asList("В планах", "Подключён"));
        if (source != null && "connected".equals(source.optString("status"))) status.setSelection(1);
        ScrollView scroll = new ScrollView(host); scroll.addView(body);
        Dialog dialog = new MaterialAlertDialogBuilder(host).setTitle(source == null ? "Новый дом" : "Название и статус").setView(scroll).setNegativeButton("Отмена", null).create();
        if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        body.addView(NativeUi.button(host, "Сохранить", true, () -> {
            JSONObject payload = source == null
                ? json("city", value(city), "street", value(street), "number", value(number), "name", value(name), "homeType", homeKind.isPrivate() ? "private" : "apartment", "status", status.getSelectedItemPosition() == 1 ? "connected" : "planned")
                : json("name", value(name), "status", status.getSelectedItemPosition() == 1 ? "connected" : "planned");
            api.request(source == null ? "POST" : "PATCH", "/operator/housing/houses" + (source == null ? "" : "/" + q(source.optString("id"))), payload, callback(ignored -> { dialog.dismiss(); render(); }));
        })); dialog.show();
    }

    private void operatorDecision(JSONObject source, JSONArray houses) {
        LinearLayout body = NativeUi.column(host); body.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 16), NativeUi.dp(host, 20), NativeUi.dp(host, 16));
        JSONObject resident = object(source, "user");
        body.addView(NativeUi.text(host, resident.optString("name") + "\n" + resident.optString("email"), 16, 650, NativeUi.INK)); NativeUi.space(body, 12);
        List<String> houseLabels = new ArrayList<>();
        houseLabels.add("Выберите проверенный дом");
        for (int i = 0; i < houses.length(); i++) { JSONObject house = houses.optJSONObject(i); houseLabels.add(house == null ? "" : house.optString("city") + ", " + house.optString("street") + ", " + house.optString("number")); }
        Spinner house = choices(body, "Дом", houseLabels);
        TextInputEditText entrance = NativeUi.field(host, body, "Подъезд · для квартиры", source.optString("entrance"), InputType.TYPE_CLASS_TEXT);
        TextInputEditText apartment = NativeUi.field(host, body, "Квартира · для квартиры", source.optString("apartment"), InputType.TYPE_CLASS_TEXT);
        TextInputEditText reason = NativeUi.field(host, body, "Основание решения", source.optString("reason"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        MaterialCheckBox trusted = new MaterialCheckBox(host); trusted.setText("Право на доступ проверено по доверенному источнику."); body.addView(trusted);
        List<MaterialCheckBox> rights = new ArrayList<>();
        for (String label : Arrays.asList("Прямой эфир", "Архив", "Выгрузка видео", "Открытие двери")) { MaterialCheckBox right = new MaterialCheckBox(host); right.setText(label); rights.add(right); body.addView(right); }
        ScrollView scroll = new ScrollView(host); scroll.addView(body);
        Dialog dialog = new MaterialAlertDialogBuilder(host).setTitle("Решение по заявке").setView(scroll).setNegativeButton("Отмена", null).create();
        body.addView(NativeUi.button(host, "Подтвердить доступ", true, () -> {
            JSONObject selected = house.getSelectedItemPosition() > 0 ? houses.optJSONObject(house.getSelectedItemPosition() - 1) : null;
            if (selected == null || !"connected".equals(selected.optString("status")) || !resident.optBoolean("emailVerified") || !trusted.isChecked() || value(reason).length() < 8) { host.showMessage("Выберите подключённый дом, проверьте почту и право на доступ, укажите основание решения."); return; }
            // Archive or export implies live; export implies archive.
            boolean live = rights.get(0).isChecked() || rights.get(1).isChecked() || rights.get(2).isChecked();
            boolean archive = rights.get(1).isChecked() || rights.get(2).isChecked();
            api.post("/operator/housing/requests/" + q(source.optString("id")) + "/decision", json("status", "approved", "reason", value(reason), "houseId", selected.optString("id"), "homeType", selected.optString("homeType", "apartment"), "entrance", "private".equals(selected.optString("homeType")) ? "" : value(entrance), "apartment", "private".equals(selected.optString("homeType")) ? "" : value(apartment), "role", "resident", "trustedEvidence", true, "rights", json("live", live, "archive", archive, "export", rights.get(2).isChecked(), "openDoor", rights.get(3).isChecked())), callback(ignored -> { dialog.dismiss(); host.showMessage("Доступ подтверждён"); render(); }));
        }));
        NativeUi.space(body, 12);
        body.addView(NativeUi.button(host, "Отклонить с причиной", false, () -> {
            if (value(reason).length() < 8) { reason.setError("Укажите причину минимум из 8 символов"); return; }
            api.post("/operator/housing/requests/" + q(source.optString("id")) + "/decision", json("status", "rejected", "reason", value(reason), "houseId", null, "trustedEvidence", false, "rights", json("live", false, "archive", false, "export", false, "openDoor", false)), callback(ignored -> { dialog.dismiss(); render(); }));
        }));
        dialog.show();
    }
}
