package org.velvebex.resident;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.view.OneShotPreDrawListener;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public final class NativeScreens {
    private final MainActivity host;
    private final NativeApi api;
    private final NativeDownloads downloads;

    // Flow and view state. Request generations prevent stale network callbacks
    // from changing a newer screen/session.
    private final List<NativeApi.Call> requests = new ArrayList<>();
    private boolean dead;
    private int authGeneration;
    private String authMode;
    private String resetToken;
    private String banner;
    private String authEmail;
    private String authEmailKind;
    private JSONObject user;

    // Incoming call state.
    private JSONObject call;
    private Dialog callDialog;
    private boolean callDoorPending;
    private TextView callStatusLabel;
    private NativeIncomingCallView callView;
    private boolean pendingAnswer;
    private String pendingCallKey;
    private String shownCallKey;

    // Auth-submit acknowledgement and the ScrollView that hosts the current form.
    private boolean authBusy;
    private ScrollView scroll;

    private void renderAuth() {
        // Each render bumps the generation, so click handlers and callbacks built by an earlier
        // render see a mismatch and do nothing.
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

        NativeUi.Art art = new NativeUi.Art(host, "private-home-v2.webp", 0xFF395BFF);
        add(art); art.getLayoutParams().height = NativeUi.dp(host, 155); MaterialCardView form = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout body = NativeUi.inside(form);
        String title = authMode.equals("register") ? "Добро пожаловать домой" : authMode.equals("forgot") ? "Вернёмся домой" : authMode.equals("reset") ? "Новый пароль" : "Вы дома.";
        body.addView(NativeUi.text(host, title, 29, 800, NativeUi.INK)); NativeUi.space(body, 10);
        body.addView(NativeUi.text(host, authMode.equals("login") ? "Камеры, звонки и забота о доме — рядом." : authMode.equals("register") ? "Создайте аккаунт и добавьте свой адрес." : "Доступ восстановим через вашу почту.", 15, 500, NativeUi.MUTED));
        NativeUi.space(body, 24);
        TextInputEditText name = authMode.equals("register") ? NativeUi.field(host, body, "Имя и фамилия", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS) : null;
        TextInputEditText email = authMode.equals("reset") ? null : NativeUi.field(host, body, "Электронная почта", authEmail, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        TextInputEditText password = authMode.equals("forgot") ? null : NativeUi.field(host, body, "Пароль", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (name != null) name.setTag("auth-name");
        if (email != null) email.setTag("auth-email");
        if (password != null) {
            password.setTag("auth-password");
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            password.setAutofillHints(authMode.equals("login") ? View.AUTOFILL_HINT_PASSWORD : View.AUTOFILL_HINT_NEW_PASSWORD);
            if (!authMode.equals("login")) {
                TextInputLayout box = authFieldBox(password);
                if (box != null) box.setHelperText("От 8 до 128 символов. Можно использовать фразу.");
            }
        }

        // The checkbox is always created but only attached in register mode, and only register
        // mode checks it.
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
        // The empty action is replaced just below by the real listener, which needs a reference to
        // this button.
        MaterialButton primary = NativeUi.button(host, authMode.equals("login") ? "Войти  →" : authMode.equals("register") ? "Создать аккаунт" : authMode.equals("reset") ? "Сохранить пароль" : "Отправить письмо", true, () -> {});
        primary.setTag("auth-submit");
        primary.setOnClickListener(clicked -> {
            // This blocks a second submit while a request is pending, and clicks on a form that a
            // newer render has replaced.
            if (authBusy || generation != authGeneration) return;
            String typedEmail = value(email);
            String typedPassword = password == null ? "" : password.getText().toString();
            // The mode is captured at click time, so the callback acts on the mode that was sent
            // even if authMode changes before the reply.
            String mode = authMode;
            // Errors from the previous attempt are cleared first. Fields missing in this mode are
            // null and are skipped.
            for (TextInputEditText field : new TextInputEditText[]{name, email, password}) {
                TextInputLayout box = authFieldBox(field);
                if (box != null) box.setError(null);
            }
            // Names of 2 to 100 characters pass, but any character below 32 or equal to 127
            // rejects the name.
            if (name != null && (value(name).length() < 2 || value(name).length() > 100 || value(name).chars().anyMatch(c -> c < 32 || c == 127))) {
                authInvalid(feedback, name, "Укажите имя длиной от 2 до 100 символов."); return;
            }
            // The 254-character cap is checked before the pattern, so overlong input never reaches
            // the matcher.
            if (email != null && (typedEmail.length() > 254 || !Patterns.EMAIL_ADDRESS.matcher(typedEmail).matches())) {
                authInvalid(feedback, email, "Проверьте адрес электронной почты."); return;
            }
            // Login accepts any non-empty password, but other modes need at least 8 characters,
            // and every mode caps it at 128. A 7-character password passes login but is rejected
            // on register or reset.
            if (password != null && (typedPassword.length() < (mode.equals("login") ? 1 : 8) || typedPassword.length() > 128)) {
                authInvalid(feedback, password, mode.equals("login") ? "Введите пароль от аккаунта." : "Пароль должен содержать от 8 до 128 символов."); return;
            }
            if (mode.equals("register") && !consent.isChecked()) {
                authInvalid(feedback, consent, "Чтобы создать аккаунт, подтвердите согласие на обработку данных."); return;
            }
            authEmail = typedEmail;
            // Reset sends the stored reset token instead of an email, and forgot sends only the
            // email.
            JSONObject body2 = mode.equals("login") ? json("email", typedEmail, "password", typedPassword) : mode.equals("register") ? json("name", value(name), "email", typedEmail, "password", typedPassword, "consent", true) : mode.equals("reset") ? json("token", resetToken, "password", typedPassword) : json("email", typedEmail);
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
                // Any later renderAuth call, or a dead screen, makes this reply stale and it is
                // dropped.
                private boolean current() { return !dead && generation == authGeneration; }
                @Override public void success(JSONObject data) {
                    if (!current()) return;
                    authBusy = false;
                    if (mode.equals("login")) {
                        user = data.optJSONObject("user");
                        resetToken = "";
                        banner = "";
                        loadSession();
                    } else if (mode.equals("reset")) {
                        // The re-render starts a new generation, so this callback's form goes
                        // inert.
                        authMode = "login"; resetToken = ""; banner = "Пароль обновлён. Войдите с новым паролем."; renderAuth();
                    } else {
                        // Register and forgot both lead to the check-email screen, and
                        // authEmailKind records which one sent the mail.
                        authEmailKind = mode; authMode = "check-email"; banner = ""; renderAuth();
                    }
                }
                @Override public void failure(NativeApi.ApiError error) {
                    if (!current()) return;
                    authBusy = false;
                    primary.setEnabled(true);
                    primary.setText(mode.equals("login") ? "Войти  →" : "Попробовать снова");
                    authInvalid(feedback, feedback, error.message + (error.retryAfterSeconds > 0 ? " Повторите через " + error.retryAfterSeconds + " сек." : ""));
                }
            };
            // If post throws, the same callback reports network_unavailable right away, so the
            // button is re-enabled just as for a server failure.
            try { requests.add(api.post("/auth/" + endpoint, body2, done)); }
            catch (RuntimeException connectionUnavailable) { done.failure(new NativeApi.ApiError("network_unavailable", 0, 0)); }
        });
        body.addView(primary, new LinearLayout.LayoutParams(-1, NativeUi.dp(host, 54))); NativeUi.space(body, 16);
        if (authMode.equals("login")) {
            // Changing mode keeps the typed email and is ignored while a request is pending.
            body.addView(NativeUi.button(host, "Не помню пароль", false, () -> { if (!authBusy) { authEmail = value(email); authMode = "forgot"; banner = ""; renderAuth(); } }));
            NativeUi.space(body, 12); body.addView(NativeUi.button(host, "Создать аккаунт  →", false, () -> { if (!authBusy) { authEmail = value(email); authMode = "register"; banner = ""; renderAuth(); } }));
        } else body.addView(NativeUi.button(host, "Уже есть аккаунт? Войти", false, () -> { if (!authBusy) { authEmail = value(email); authMode = "login"; resetToken = ""; banner = ""; renderAuth(); } }));
        add(form); animateCards();
    }

    // Finds the TextInputLayout that wraps a field, if any; it shows the field's error text.
    private static TextInputLayout authFieldBox(TextInputEditText child) {
        if (child == null) return null;
        ViewParent parent = child.getParent();
        // The walk stops at the first parent that is not a View, such as the window root.
        while (parent instanceof View) {
            if (parent instanceof TextInputLayout) return (TextInputLayout) parent;
            parent = parent.getParent();
        }
        return null;
    }

    private void authInvalid(TextView feedback, View target, String message) {
        feedback.setTextColor(NativeUi.RED);
        feedback.setText(message);
        feedback.setVisibility(View.VISIBLE);
        // The field gets focus first, and then its wrapper is scrolled into view so the error text
        // under the field is visible.
        if (target instanceof TextInputEditText) {
            // Text fields show the error on their wrapper and keep the keyboard open.
            TextInputLayout box = authFieldBox((TextInputEditText) target);
            if (box != null) box.setError(message);
            authReveal(target, true);
            if (box != null) authReveal(box, false);
        } else {
            hideAuthKeyboard();
            authReveal(target, true);
            // When the target is the feedback label itself, a single reveal is enough.
            if (target != feedback) authReveal(feedback, false);
        }
    }

    // Scrolls a view into the form's scroll viewport, focusing it first when asked.
    // The scroll runs once after posting and again before the next draw.
    private void authReveal(View target, boolean focusTarget) {
        if (focusTarget) { target.setFocusableInTouchMode(true); target.requestFocus(); }
        // The ScrollView is captured now, so a later render that swaps the scroll field does not
        // redirect this reveal.
        ScrollView view = scroll;
        Runnable reveal = () -> {
            // A height of 0 means the view has not been laid out yet. The pre-draw run retries
            // after layout.
            if (dead || view == null || target.getHeight() == 0) return;
            ViewParent parent = target.getParent(); while (parent != null && parent != view) parent = parent.getParent();
            // Targets outside this ScrollView are ignored.
            if (parent != view) return;
            Rect area = new Rect(0, 0, target.getWidth(), target.getHeight());
            view.offsetDescendantRectToMyCoords(target, area);
            int viewport = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom(); if (viewport <= 0) return;
            // The region has 20dp of margin above the view and 28dp below. With a 600px viewport,
            // scrollY 0 and a view spanning 700–760px at density 1, the region is 680–788, so the
            // scroll moves to 188.
            int top = Math.max(0, area.top - NativeUi.dp(host, 20));
            int bottom = area.bottom + NativeUi.dp(host, 28);
            int current = view.getScrollY();
            // A region above the viewport, or one taller than it, is aligned by its top instead.
            if (top >= current && bottom - top <= viewport) { if (bottom > current + viewport) view.scrollTo(0, bottom - viewport); }
            else view.scrollTo(0, top);
        };
        // The reveal runs twice, after the posted queue and before the next draw. Both runs
        // compute the same position.
        target.post(reveal);
        OneShotPreDrawListener.add(target, reveal);
    }

    // Hides the soft keyboard and clears the current focus.
    private void hideAuthKeyboard() {
        View focused = host.getCurrentFocus();
        // With nothing focused there is no window token to hide the keyboard from.
        if (focused == null) return;
        InputMethodManager manager = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        focused.clearFocus();
    }

}
