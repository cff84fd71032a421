package org.velvebex.resident;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeScreens {
    /** Screens withheld while the service payment is overdue. */
    private static final List<String> PAYMENT_PAUSED = Arrays.asList("cameras", "camera", "archive", "clips", "calls");
    /** Screens that show the home/work space switch. */
    private static final List<String> SPACE_SCREENS = Arrays.asList("home", "house", "cameras", "services", "profile");

    private final MainActivity host;
    private final NativeApi api;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<String> history = new ArrayDeque<>();
    private final List<NativeApi.Call> requests = new ArrayList<>();
    private NativeIntercom intercom;

    private JSONObject user;
    private JSONObject housing = new JSONObject();
    private JSONObject call;

    private String screen;
    private String banner;
    private String callStatus;
    /** Space picked by the resident; may differ from the server's active membership. */
    private String chosenSpace;
    private boolean spaceBusy;
    private boolean loading;
    private boolean dead;
    private boolean pageVideoInterrupted;
    private boolean foreground;
    private boolean pendingRender;
    private boolean paymentBlocked;
    private int epoch;

    private LinearLayout page;
    private ScrollView scroll;
    private TextView callStatusLabel;
    private LinearLayout updateSlot;
    private LinearLayout cameraList;
    private NativeOwnCameras ownCamerasController;
    private NativeHomeArtSave homeArtSave;
    private NativeHousehold householdController;
    private NativeDoorCodes doorCodesController;

    private NativeCameraView player;

    private LinearLayout clipsList;
    private TextView clipsConnection;

    private NativeChatScreen chatController;

    private Dialog callDialog;
    private NativeCameraView callPlayer;

    /**
     * Keeps the intercom in step with the payment state and the server's active premise:
     * detached while payment is blocked, stopped without an active premise, otherwise started
     * or pointed at the current premise.
     */
    private void ensureIntercom() {
        if (paymentBlocked) {
            if (intercom != null) { intercom.detach(); intercom = null; }
            // This runs even when no intercom is held by this screen.
            NativeIntercom.suspendExistingForPayment();
            return;
        }
        JSONObject premise = serverActive();
        if (premise == null) {
            // The intercom is stopped before it is detached, because no premise is active.
            if (intercom != null) { intercom.stop(); intercom.detach(); intercom = null; }
            return;
        }
        if (intercom == null) {
            intercom = new NativeIntercom(host, api, (status, call) -> {
                if (dead || user == null) return;
                // This is computed before this.call is overwritten below, so it is true only for a
                // call that is not ended and whose key differs from the call already held.
                // Repeated status updates for the same call therefore skip the camera and access
                // refresh.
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
                    // With a dialog present, the page is not resumed on this path. Only the
                    // dialog-less case calls resumePageAfterCall directly.
                    host.setCallWindowVisible(false);
                    if (callDialog != null) callDialog.dismiss();
                    else resumePageAfterCall();
                }
                renderCallStatus();
                consumePendingAnswer();
            });
            // The foreground state is passed before start so the new intercom starts with it.
            intercom.onForeground(foreground);
            // This is non-null here because serverActive() was checked above and housing has not
            // changed since.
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
        // screen must be non-null before this is called.
        return screen.equals("home") || screen.equals("camera") || screen.equals("archive");
    }

    /** A page decoder must neither start nor survive while call decoders/run objects are alive. */
    private boolean pageVideoBlocked() {
        // A dialog that is still on screen blocks page video even after the call state has
        // cleared.
        return activeCall() || callPlayer != null || (callDialog != null && callDialog.isShowing());
    }

    private void suspendPageForCall() {
        // Only media pages are marked for resumption, but the player is released on every page.
        if (mediaPage()) pageVideoInterrupted = true;
        releasePagePlayer();
    }

    private void resumePageAfterCall() {
        // Posted so the checks run after the current event has finished. Every condition is read
        // again at that point because the page, the call or the foreground state may have changed
        // in between.
        handler.post(() -> {
            if (dead || !foreground || user == null || loading || pageVideoBlocked()
                    || !pageVideoInterrupted) return;
            // The flag is cleared before rendering, so each interruption causes at most one
            // re-render.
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
        // The place label follows the space currently shown, not the server's active premise.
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
        // A repeated render of the clips screen keeps its list and connection. Any other screen
        // cancels them and drops the references.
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
        int source = NativeUi.dp(host, 20);
        page.setPadding(source, NativeUi.dp(host, 18), source, NativeUi.dp(host, 26));
        scroll = new ScrollView(host);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The page fills the width and grows with its
        // content.
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));
        host.showContent(scroll, true);
        // banner must be non-null here. An empty string shows no card.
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
        // Primary tabs, and any screen not listed above, map to themselves.
        return screen;
    }

    private void add(View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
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

    private void action(String title, String subtitle, String mark, int color, String next) {
        add(NativeUi.action(host, title, subtitle, mark, color, () -> go(next)));
    }

    private void loadingScreen(String title) {
        host.setHeader("Доступ", "Личный кабинет");
        LinearLayout content = NativeUi.column(host);
        content.setGravity(Gravity.CENTER);
        content.setPadding(NativeUi.dp(host, 28), NativeUi.dp(host, 28), NativeUi.dp(host, 28), NativeUi.dp(host, 28));
        content.addView(new NativeUi.Art(host, "private-home-v2.webp", 0xff395bff),
                new LinearLayout.LayoutParams(NativeUi.dp(host, 220), NativeUi.dp(host, 220)));
        NativeUi.space(content, 28);
        content.addView(NativeUi.text(host, title, 24, 750, NativeUi.INK));
        NativeUi.space(content, 24);
        content.addView(new ProgressBar(host), new LinearLayout.LayoutParams(NativeUi.dp(host, 32), NativeUi.dp(host, 32)));
        host.showContent(content, false);
    }

    private JSONObject serverActive() {
        JSONArray memberships = array(housing, "memberships");
        String activePremise = housing.optString("activePremiseId");
        for (int index = 0; index < memberships.length(); index++) {
            JSONObject membership = memberships.optJSONObject(index);
            if (membership == null || !"active".equals(membership.optString("status"))) continue;
            // This returns the first membership with status "active" whose premise_id matches
            // activePremiseId, or null if there is none.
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
        // The resident's choice wins when there is no server-active membership, when it matches
        // that membership's space, or when the chosen space has no memberships at all. Otherwise
        // the space is derived again.
        if (chosenSpace != null
                && (serverActive == null
                        || NativeSpace.of(serverActive.optString("space")).equals(chosenSpace)
                        || NativeSpace.inSpace(memberships, chosenSpace).isEmpty())) {
            return chosenSpace;
        }
        String premise = housing.optString("activePremiseId");
        // The stored choice is consulted only when the server reports no active membership.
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
            // Zero width with weight 1 makes both buttons share the row equally, each 48dp tall.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, NativeUi.dp(host, 48), 1);
            // Only the second button gets a left margin, giving a 10dp gap between the two.
            if (space.equals("work")) params.leftMargin = NativeUi.dp(host, 10);
            row.addView(button, params);
        }
        add(row);
    }

    /** Switches to the given space. With a membership there, the server selection is requested
     * and the choice is stored once it is accepted; without one, only the local choice changes. */
    private void switchSpace(String space) {
        // Repeated taps, taps during a switch or load, and taps on the current space are ignored.
        if (user == null || spaceBusy || loading || space.equals(currentSpace())) return;
        String userId = user.optString("id");
        // The epoch is captured here so that replies arriving after a later reload or sign-out can
        // be recognised and ignored.
        int version = epoch;
        String remembered = NativeSpace.Memory.read(host, userId).premise(space);
        String preferred = NativeSpace.lastAddress(housing, space, remembered);
        JSONObject target = NativeSpace.membershipForSpace(array(housing, "memberships"), space, preferred);
        // Screens without the space switch fall back to home.
        if (!SPACE_SCREENS.contains(screen)) screen = "home";
        // Back navigation must not return to screens that belonged to the previous space.
        history.clear();
        if (target == null) {
            // No membership in that space: keep the currently active premise untouched and
            // re-render at once for the newly chosen space.
            chosenSpace = space;
            // A null premise is stored because this space has no membership to point at.
            NativeSpace.Memory.write(host, userId, space, null);
            render();
            return;
        }
        final String selectedPremise = target.optString("premise_id");
        spaceBusy = true;
        // Redraws at once so the switch shows its busy state while the request is in flight.
        render();
        requests.add(api.post("/resident/housing/select", json("premiseId", selectedPremise), new NativeApi.Callback() {
            @Override public void success(JSONObject data) {
                if (dead) return;
                // Cleared before any other check so that a late reply never leaves both buttons
                // disabled.
                spaceBusy = false;
                // spaceBusy was cleared first so that a stale reply still unlocks the switch. The
                // result is dropped if the user signed out, another user signed in, or epoch moved
                // on since the request started.
                if (user == null || version != epoch || !userId.equals(user.optString("id"))) return;
                chosenSpace = space;
                NativeSpace.Memory.write(host, userId, space, selectedPremise);
                // The server accepted the new premise, so the cabinet is reloaded to pick up the
                // matching housing data.
                loadCabinet();
            }

            @Override public void failure(NativeApi.ApiError error) {
                if (dead) return;
                spaceBusy = false;
                fail(error);
                // The error is reported even for a stale request, but the page is redrawn only if
                // it still belongs to the same epoch.
                if (user != null && version == epoch) render();
            }
        }));
    }

    private String address() {
        JSONObject active = active();
        if (active == null) return "Личный кабинет";
        return active.optString("building", "Ваш дом");
    }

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
        // The switch is drawn before the payment check, so on "cameras" it stays above the payment
        // notice.
        if (SPACE_SCREENS.contains(screen)) renderSpaceSwitch();
        // While payment is blocked, the video and call screens show the payment notice;
        // the account screens stay available.
        if (paymentBlocked && PAYMENT_PAUSED.contains(screen)) {
            renderPaymentLocked();
            // The notice page fades in the same way as ordinary pages.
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
            // Any unknown screen name is replaced by "home", so later code never sees it.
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
            // Each child fades from transparent to opaque over 180 ms, all starting together.
            child.animate().alpha(1f).setDuration(180).setInterpolator(new DecelerateInterpolator()).start();
        }
    }
}
