package org.velvebex.resident;
import static org.velvebex.resident.NativeUi.ACCENT;
import static org.velvebex.resident.NativeUi.INK;
import static org.velvebex.resident.NativeUi.LILAC;
import static org.velvebex.resident.NativeUi.MUTED;
import static org.velvebex.resident.NativeUi.RED;
import static org.velvebex.resident.NativeUi.SURFACE;
import static org.velvebex.resident.NativeUi.WARM;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.view.ViewCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeScreens {
    private static final long VERIFICATION_RESEND_LIMIT_MILLIS = 60_000L;

    private final MainActivity host;
    private final NativeApi api;
    private final NativeDownloads downloads;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<String> history = new ArrayDeque<>();
    private final List<NativeApi.Call> requests = new ArrayList<>();
    private String screen;
    private String authMode;
    private String banner;
    private String authEmail;
    private String authEmailKind;
    private String chosenSpace;
    private long verificationResendAt;
    private boolean paymentBlocked;
    private boolean dead;
    private boolean authBusy;
    private boolean spaceBusy;
    private int authGeneration;
    private LinearLayout updateSlot;
    private NativeIntercom intercom;
    private JSONObject user;
    private JSONObject housing = new JSONObject();
    private JSONObject state = new JSONObject();
    private JSONObject workspace = new JSONObject();
    private JSONObject account = new JSONObject();
    private JSONObject access = new JSONObject();
    private JSONObject customization = new JSONObject();
    private JSONObject concierge = new JSONObject();
    private String conciergePremise = "";
    private String homeCameraId = "";
    private String homeDoorId = "";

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
            // Returns to the form the email came from: recovery for "forgot", registration
            // otherwise.
            authMode = authEmailKind.equals("forgot") ? "forgot" : "register"; banner = ""; renderAuth();
        }));
        NativeUi.space(body, 16);
        body.addView(NativeUi.text(host, authEmailKind.equals("forgot")
                ? "Не пришло письмо? Проверьте адрес и запросите его ещё раз на экране восстановления."
                : "Не пришло письмо? После входа можно отправить подтверждение ещё раз.", 14, 500, MUTED));
        add(card);
        animateCards();
        // Announces the heading and address because the whole screen was replaced.
        heading.announceForAccessibility("Проверьте почту. " + authEmail);
    }

    private void renderVerification() {
        // Each render takes a new generation. Ticks and callbacks from an earlier render compare
        // against it and stop, so they never touch the buttons of this one.
        int generation = ++authGeneration;
        // A freshly rendered screen must not inherit a busy flag from a previous one.
        authBusy = false;
        resetBilling();
        host.setSignedIn(false);
        begin("Доступ", "Подтверждение почты");
        heading("Проверьте почту", "Подтвердите " + user.optString("email") + ", чтобы добавить свой дом.");
        empty("Откройте вашу почту", "Нажмите ссылку из письма. Она откроется в приложении или в браузере; затем вернитесь сюда. Проверьте также папку «Спам».", "✉");
        TextView status = NativeUi.text(host, "", 14, 600, MUTED);
        status.setTag("verification-feedback");
        // Polite live region, so status changes are read out without interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        add(status);
        add(NativeUi.button(host, "Я подтвердил почту", true, () -> {
            // Checking the session while a resend is in flight is ignored.
            if (authBusy) return;
            loadSession();
        }));
        MaterialButton resend = NativeUi.button(host, "Отправить письмо ещё раз", false, () -> {});
        resend.setTag("verification-resend");
        // Refreshes the resend button once per second until the cooldown is over.
        Runnable updateResend = new Runnable() {
            @Override public void run() {
                // Stops the tick chain once the host is gone or the screen was rebuilt.
                if (dead || generation != authGeneration) return;
                // Rounds the remaining time up to whole seconds, so 1 ms left shows 1 sec, 1000 ms
                // shows 1 and 1001 ms shows 2. A deadline already passed clamps to 0 and enables
                // the button.
                long seconds = Math.max(0, (verificationResendAt - SystemClock.elapsedRealtime() + 999) / 1000);
                resend.setEnabled(!authBusy && seconds == 0);
                resend.setText(authBusy ? "Отправляем письмо…"
                        : seconds > 0 ? "Повторить через " + seconds + " сек."
                        : "Отправить письмо ещё раз");
                // Reposts only while counting down, so no tick runs after the cooldown ends.
                if (seconds > 0) handler.postDelayed(this, 1000);
            }
        };
        resend.setOnClickListener(__ -> {
            // Ignores repeated taps while a send is in flight or the cooldown is running.
            if (authBusy || SystemClock.elapsedRealtime() < verificationResendAt) return;
            authBusy = true;
            // Refreshes right away so the button shows the sending label and is disabled before
            // the request starts.
            updateResend.run();
            status.setTextColor(MUTED);
            status.setText("Отправляем подтверждение…");
            status.setVisibility(View.VISIBLE);
            NativeApi.Callback callback = new NativeApi.Callback() {
                @Override public void success(JSONObject body) {
                    if (dead || generation != authGeneration) return;
                    authBusy = false;
                    // The 60-second cooldown starts after any successful reply, even when
                    // verificationSent is false.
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
                    // A server retry hint replaces the cooldown, for example 30 seconds gives
                    // 30000 ms. With no hint the previous deadline stays, so the button can be
                    // enabled at once.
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
            // Logging out is blocked while a resend is in flight.
            if (!authBusy) logout();
        }));
    }

    private void logout() {
        // All local state is cleared only inside this callback, after the logout request answers.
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
            // Chained assignment makes all seven fields refer to one shared empty object until
            // each is reassigned.
            chosenSpace = null; spaceBusy = false; concierge = customization = access = account = workspace = state = housing = new JSONObject(); conciergePremise = "";
            api.clearCaches();
            // History is cleared so back navigation cannot return to signed-in screens.
            history.clear();
            banner = "";
            authMode = "login";
            renderAuth();
        }));
    }

    private void renderPaymentLocked() {
        // Any screen other than "calls" gets the cameras title.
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
        body.addView(check, new LinearLayout.LayoutParams(-1, -2));
        add(card);
    }

    private void renderHome() {
        NativeSpace.Copy copy = copy();
        // Takes the first word of the name, so "Анна Иванова" gives "Анна". A missing name falls
        // back to "Вы".
        String firstName = user.optString("name", "Вы").trim().split(" ")[0];
        add(NativeUi.text(host, "Здравствуйте, " + firstName, 14, 500, MUTED));
        heading(copy.homeTitle, connected() ? address() : copy.homeTagline);
        JSONObject homeBinding = active();
        // Cleared on every render so ids from a previous render never linger.
        homeCameraId = "";
        homeDoorId = "";
        if (homeBinding != null) {
            // While payment is blocked, the pause card takes the place of the entry controls.
            if (paymentBlocked) {
                paymentPauseCard();
            } else {
                renderHomeEntry();
            }
        } else {
            MaterialCardView card = NativeUi.card(host, LILAC);
            LinearLayout body = NativeUi.inside(card);
            body.addView(new NativeUi.Art(host,
                    NativeHomeArts.asset("", "work".equals(copy.space)), 0xFF395BFF), new LinearLayout.LayoutParams(-1, NativeUi.dp(host, 175)));
            NativeUi.space(body, 12);
            body.addView(NativeUi.text(host, copy.emptyTitle, 21, 800, INK));
            NativeUi.space(body, 8);
            body.addView(NativeUi.text(host, copy.heroText, 15, 500, MUTED));
            NativeUi.space(body, 16);
            body.addView(NativeUi.button(host, copy.addFirst + "  →", true, () -> go("add-house")));
            add(card);
        }
        // The slot is recreated on each render before renderUpdateSlot fills it.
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
            // Shows at most two notices. Null entries are skipped below.
            for (int index = 0; index < Math.min(2, notices.length()); index++) {
                JSONObject notice = notices.optJSONObject(index);
                if (notice != null) add(NativeUi.action(host, "✦", notice.optString("title"),
                        notice.optString("text"), SURFACE, () -> notice(notice)));
            }
        }
        websiteLink();
        versionFooter();
    }

}
