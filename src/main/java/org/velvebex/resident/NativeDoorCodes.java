/*
 * Builds and runs the door-code screen for one premise. load fetches code state from the resident
 * or operator endpoint, and render turns it into one card per door of that premise, plus warning
 * cards for live codes that belong elsewhere. Card buttons open dialogs that create, confirm or
 * revoke a code by posting to the API, and each successful write calls load again so the screen is
 * rebuilt from server state. A shared busy flag allows one write at a time, and a generation
 * counter drops stale load replies. close cancels tracked requests, wipes PIN fields and dismisses
 * the stored dialog, so the owner must call it when the screen goes away.
 */
package org.velvebex.resident;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AutoCloseable so the owner can release it. After close, alive() is false, and the
 * callbacks and button handlers that check it stop without touching views.
 */
final class NativeDoorCodes implements AutoCloseable {
    private final MainActivity host;
    private final NativeApi api;
    /**
     * Chooses the operator read endpoint and unlocks the commissioning and confirm flows; false
     * means resident mode.
     */
    private final boolean operator;
    /**
     * Only doors and codes whose premiseId equals this value belong to this screen. It is the
     * receiver of equals calls, so it must not be null.
     */
    private final String premiseId;
    /**
     * Owner-supplied liveness test, consulted on every alive() call, so the screen can go quiet
     * without being closed.
     */
    private final BooleanSupplier current;
    /**
     * Receives errors the owner must handle. load, create and confirm forward only 401 errors,
     * while revoke forwards every failure.
     */
    private final Consumer<NativeApi.ApiError> failure;
    private final LinearLayout root;
    /**
     * Handles of every call started here, kept so close can cancel them all at once.
     */
    private final List<NativeApi.Call> requests = new ArrayList<>();
    /**
     * PIN fields created by pinField, wiped by close in case a dialog is still open.
     */
    private final List<TextInputEditText> secrets = new ArrayList<>();
    /**
     * Most recent create or confirm dialog. Success handlers and close dismiss it; the revoke
     * confirmation is not stored here.
     */
    private Dialog dialog;
    private boolean closed;
    /**
     * True while a write request is in flight. create, confirm and revoke refuse to open or submit
     * while it is set. Each callback clears it before checking alive, so a late reply still
     * releases it.
     */
    private boolean busy;
    /**
     * When true, render shows a payment notice instead of create buttons on eligible doors.
     */
    private boolean paused;
    /**
     * Bumped by each load and by close. A load reply whose captured version no longer matches is
     * dropped, so only the newest load draws.
     */
    private int generation;

    NativeDoorCodes(
        MainActivity host,
        NativeApi api,
        boolean operator,
        String premiseId,
        BooleanSupplier current,
        Consumer<NativeApi.ApiError> failure
    ) {
        this.host = host;
        this.api = api;
        this.operator = operator;
        this.premiseId = premiseId;
        this.current = current;
        this.failure = failure;
        // The single column returned by view(); load and render clear and refill it in place.
        root = NativeUi.column(host);
    }

    View view() {
        return root;
    }

    /**
     * Only stores the flag; nothing redraws until the next load reaches render.
     */
    void setPaymentPaused(boolean value) {
        paused = value;
    }

    /**
     * Both conditions must hold: this object is not closed and the owner still reports the screen
     * as current.
     */
    private boolean alive() {
        return !closed && current.getAsBoolean();
    }

    /**
     * Only the read path depends on the role; each write uses its own fixed path.
     */
    private String base() {
        return operator ? "/operator/door-codes" : "/resident/door-codes";
    }

    /**
     * Replaces the screen with a loading notice, then fetches code state and hands it to render.
     * On failure it shows a message and a retry button that calls load again.
     */
    void load() {
        if (!alive()) return;
        // Pre-increment so the callback captures the new value. Example: two quick loads give
        // versions 1 and 2, so the first reply sees 1 against generation 2 and is ignored.
        int version = ++generation;
        root.removeAllViews();
        root.addView(NativeUi.text(
            host,
            "Проверяем коды входа…",
            15,
            500,
            NativeUi.MUTED
        ));
        // The call handle is stored so close can cancel it while it is pending.
        requests.add(api.get(base(), new NativeApi.Callback() {
            @Override public void success(JSONObject body) {
                if (!alive() || version != generation) return;
                render(body);
            }

            @Override public void failure(NativeApi.ApiError error) {
                if (!alive() || version != generation) return;
                root.removeAllViews();
                // A 404 gets a fixed explanatory message; any other status shows the server's own
                // message.
                root.addView(NativeUi.text(
                    host,
                    error.status == 404
                        ? "Коды появятся после обновления сервера."
                        : error.message,
                    15,
                    500,
                    NativeUi.MUTED
                ));
                NativeUi.space(root, 14);
                root.addView(NativeUi.button(
                    host,
                    "Обновить состояние",
                    false,
                    NativeDoorCodes.this::load
                ));
                // The retry button is drawn first, so the screen stays usable while the owner
                // handles the 401.
                if (error.status == 401)
                    NativeDoorCodes.this.failure.accept(error);
            }
        }));
    }

    /**
     * Rebuilds the whole screen from one reply. It pairs each door of this premise with its first
     * live code and picks a single state block per door. It then adds cards for live codes that
     * match no door of this premise, and finishes with a footer about panel-side storage.
     */
    private void render(JSONObject body) {
        root.removeAllViews();
        root.addView(NativeUi.text(
            host,
            "Мой код входа",
            26,
            800,
            NativeUi.INK
        ));
        NativeUi.space(root, 10);
        root.addView(NativeUi.text(
            host,
            "Личный код открывает подключённую калитку "
                + "или подъезд. Придумайте 5 цифр и запомните их: "
                + "приложение не показывает сохранённый код.",
            15,
            500,
            NativeUi.MUTED
        ));
        NativeUi.space(root, 18);
        // Both lists come from the same reply, so the door cards and the unmatched-code cards
        // below stay consistent with each other.
        JSONArray doors = NativeModels.array(body, "doors");
        JSONArray items = NativeModels.array(body, "items");
        boolean any = false;
        for (int i = 0; i < doors.length(); i++) {
            JSONObject door = doors.optJSONObject(i);
            // Doors for other premises are skipped here; their codes can still show up as
            // unmatched cards further down.
            if (door == null
                || !premiseId.equals(door.optString("premiseId")))
                continue;
            any = true;
            // card is the inner column that receives content; its parent, the whole card, is what
            // gets added to root.
            LinearLayout card = NativeUi.inside(NativeUi.card(
                host,
                NativeUi.SURFACE
            ));
            card.addView(NativeUi.text(
                host,
                door.optString("name", "Вход"),
                19,
                750,
                NativeUi.INK
            ));
            NativeUi.space(card, 12);
            // Finds the first code that is not terminal with the same doorId and premiseId. Any
            // later match for the same door is ignored, and revoked or not_installed codes never
            // count.
            JSONObject item = null;
            for (int j = 0; j < items.length(); j++) {
                JSONObject candidate = items.optJSONObject(j);
                if (candidate != null
                    && door.optString("doorId").equals(candidate.optString("doorId"))
                    && premiseId.equals(candidate.optString("premiseId"))
                    && !terminal(candidate.optString("status"))) {
                    item = candidate;
                    break;
                }
            }
            // Branch order decides the card. An existing live code wins over everything, then the
            // payment pause, then normal eligibility, then operator commissioning, then the
            // explanation. Example: an eligible door with no code while paused shows the payment
            // notice and no create button.
            if (item != null) {
                String status = item.optString("status");
                card.addView(NativeUi.text(
                    host,
                    statusTitle(status),
                    16,
                    700,
                    status.equals("active")
                        ? NativeUi.GREEN
                        : NativeUi.MUTED
                ));
                NativeUi.space(card, 8);
                card.addView(NativeUi.text(
                    host,
                    statusDetail(status),
                    14,
                    500,
                    NativeUi.MUTED
                ));
                // Only operators see the confirm step, and only while the code is still in
                // commissioning.
                if (operator && status.equals("commissioning")) {
                    NativeUi.space(card, 16);
                    // Copied into final locals so the button lambdas can capture them.
                    final JSONObject pending = item;
                    card.addView(NativeUi.button(
                        host,
                        "Проверил: код открыл эту калитку",
                        true,
                        () -> confirmCommissioning(pending, door)
                    ));
                }
                NativeUi.space(card, 12);
                final JSONObject code = item;
                // The revoke button is offered for every live status. Its label changes only for
                // pending_revoke, where pressing it asks the server again.
                card.addView(NativeUi.button(
                    host,
                    status.equals("pending_revoke")
                        ? "Повторно проверить удаление"
                        : "Удалить мой код",
                    false,
                    () -> revoke(code)
                ));
            } else if (paused
                && (door.optBoolean("eligible")
                    || (operator && door.optBoolean("commissioningEligible")))) {
                // The pause applies to residents' eligible doors and to operators'
                // commissioning-eligible doors alike.
                card.addView(NativeUi.text(
                    host,
                    "Новые коды — после оплаты",
                    16,
                    700,
                    NativeUi.INK
                ));
                NativeUi.space(card, 8);
                card.addView(NativeUi.text(
                    host,
                    "Когда администрация отметит оплату, "
                        + "здесь снова можно будет задать "
                        + "личный код.",
                    14,
                    500,
                    NativeUi.MUTED
                ));
            } else if (door.optBoolean("eligible")) {
                // The false flag opens the plain create dialog without a panel number or presence
                // check.
                card.addView(NativeUi.button(
                    host,
                    "Придумать код",
                    true,
                    () -> create(door, false)
                ));
            } else if (operator
                && door.optBoolean("commissioningEligible")) {
                // Reached only by operators on a door that has no code and is not yet eligible but
                // can be commissioned; the test writes the code through the commissioning
                // endpoint.
                card.addView(NativeUi.text(
                    host,
                    "Сначала нужно проверить ввод кода на этой панели. "
                        + "Тест записывает выбранный вами код, "
                        + "но сам не посылает команду открытия.",
                    14,
                    500,
                    NativeUi.MUTED
                ));
                NativeUi.space(card, 12);
                card.addView(NativeUi.button(
                    host,
                    "Настроить и проверить на месте",
                    true,
                    () -> create(door, true)
                ));
            } else {
                // Fallback for doors that are neither eligible nor commissionable. Only the reason
                // "access_denied" gets the permission wording; any other or missing reason gets
                // the not-connected wording.
                card.addView(NativeUi.text(
                    host,
                    door.optString("reason").equals(
                            "access_denied"
                        )
                        ? "Нужно разрешение на открытие"
                        : "Личные коды ещё не подключены",
                    16,
                    700,
                    NativeUi.INK
                ));
                NativeUi.space(card, 8);
                card.addView(NativeUi.text(
                    host,
                    door.optString("reason").equals(
                            "access_denied"
                        )
                        ? "Попросите администратора дома разрешить "
                        + "открытие этого входа вашему аккаунту. "
                        + "После этого здесь можно будет задать "
                        + "личный код."
                        : "Администратор должен один раз проверить "
                        + "ввод кода у этой калитки. После проверки "
                        + "здесь появится кнопка «Придумать код». "
                        + "Версия приложения не ограничивает "
                        + "эту возможность.",
                    14,
                    500,
                    NativeUi.MUTED
                ));
            }
            root.addView((View) card.getParent());
            NativeUi.space(root, 14);
        }
        // any stays false when no door in the reply has this premiseId.
        if (!any)
            root.addView(NativeUi.text(
                host,
                "Выберите подтверждённый дом с назначенной дверью "
                    + "и разрешением на открытие.",
                15,
                500,
                NativeUi.MUTED
            ));
        // A live code counts as matched only if its doorId is one of this premise's doors and its
        // premiseId is this premise. A code from another premise therefore always gets a card
        // here, even when its door is listed, so it can still be revoked.
        for (int i = 0; i < items.length(); i++) {
            JSONObject orphan = items.optJSONObject(i);
            if (orphan == null
                || terminal(orphan.optString("status")))
                continue;
            // match becomes true only when a single door satisfies all three equalities. The loop
            // does not break early, so every door is scanned.
            boolean match = false;
            for (int j = 0; j < doors.length(); j++) {
                JSONObject candidate = doors.optJSONObject(j);
                if (candidate != null
                    && orphan.optString("doorId").equals(
                        candidate.optString("doorId")
                    )
                    && premiseId.equals(candidate.optString("premiseId"))
                    && premiseId.equals(
                        orphan.optString("premiseId")
                    ))
                    match = true;
            }
            if (match) continue;
            // The WARM card marks these as codes that do not belong to this premise's doors,
            // offering only the detail text and a revoke button.
            LinearLayout card = NativeUi.inside(
                NativeUi.card(host, NativeUi.WARM)
            );
            card.addView(NativeUi.text(
                host,
                "Код другого или прежнего дома",
                17,
                700,
                NativeUi.INK
            ));
            NativeUi.space(card, 8);
            card.addView(NativeUi.text(
                host,
                statusDetail(orphan.optString("status")),
                14,
                500,
                NativeUi.MUTED
            ));
            NativeUi.space(card, 12);
            card.addView(NativeUi.button(
                host,
                "Удалить этот код",
                false,
                () -> revoke(orphan)
            ));
            root.addView((View) card.getParent());
            NativeUi.space(root, 14);
        }
        // Footer drawn on every render, after all door and unmatched-code cards.
        root.addView(NativeUi.text(
            host,
            "Коды хранятся в самой панели. При отзыве доступа "
                + "удаление подтверждается связью с домофоном. "
                + "Пока удаления нет, код может продолжать работать; "
                + "срок доступа в приложении сам по себе не отключает "
                + "панель без сети.",
            13,
            500,
            NativeUi.MUTED
        ));
    }

    /**
     * Fresh padded column used as the body of each form dialog.
     */
    private LinearLayout form() {
        LinearLayout column = NativeUi.column(host);
        column.setPadding(
            NativeUi.dp(host, 20.0F),
            NativeUi.dp(host, 12.0F),
            NativeUi.dp(host, 20.0F),
            NativeUi.dp(host, 18.0F)
        );
        return column;
    }

    /**
     * Wraps a form column so tall forms can scroll when the keyboard shrinks the dialog. The tag
     * is a fixed label for locating the view.
     */
    private ScrollView scrollForm(LinearLayout column) {
        ScrollView scroll = new ScrollView(host);
        scroll.setTag("door-code-form-scroll");
        scroll.setFillViewport(false);
        scroll.setSmoothScrollingEnabled(false);
        scroll.addView(column, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return scroll;
    }

    /**
     * Must run after show(), because the dialog's positive button only exists once the dialog is
     * shown. The button may wrap onto two lines, and the window resizes for the keyboard so
     * revealOnFocus and formError have space to scroll into.
     */
    private Button formAction(AlertDialog popup) {
        Button action = popup.getButton(DialogInterface.BUTTON_POSITIVE);
        action.setAllCaps(false);
        action.setSingleLine(false);
        action.setMaxLines(2);
        action.setEllipsize(null);
        action.setMinHeight(NativeUi.dp(host, 54.0F));
        action.setTag("door-code-form-submit");
        if (popup.getWindow() != null)
            popup.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );
        return action;
    }

    /**
     * Posting the request defers it until after the focus change and any keyboard resize, then
     * asks the parents to scroll the whole field into view.
     */
    private void revealOnFocus(TextInputEditText field) {
        field.setOnFocusChangeListener((view, focused) -> {
            if (!focused) return;
            field.post(() -> field.requestRectangleOnScreen(
                new Rect(
                    0,
                    0,
                    field.getWidth(),
                    field.getHeight()
                ),
                false
            ));
        });
    }

    /**
     * Shows the message in the notice view and speaks it for screen readers. It then focuses the
     * offending field and scrolls it into view, so a failure at the top of a long form is visible.
     */
    private void formError(
        TextView notice,
        View field,
        String message
    ) {
        notice.setText(message);
        notice.announceForAccessibility(message);
        field.requestFocus();
        field.post(() -> field.requestRectangleOnScreen(
            new Rect(0, 0, field.getWidth(), field.getHeight()),
            false
        ));
    }

    /**
     * Builds a masked numeric field that accepts at most five characters. The field is left out of
     * saved instance state and autofill, and it is registered in secrets so close can wipe it.
     */
    private TextInputEditText pinField(
        LinearLayout column,
        String label
    ) {
        TextInputEditText field = NativeUi.field(
            host,
            column,
            label,
            "",
            InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD
        );
        // The length filter only caps typing at five characters; validPin still checks digits and
        // the leading non-zero.
        field.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(5)
        });
        field.setTransformationMethod(
            PasswordTransformationMethod.getInstance()
        );
        field.setSaveEnabled(false);
        field.setAutofillHints((String[]) null);
        field.setImportantForAutofill(
            View.IMPORTANT_FOR_AUTOFILL_NO
        );
        secrets.add(field);
        return field;
    }

    /**
     * Opens the create dialog. In commissioning mode it adds a panel apartment number and a
     * presence checkbox. Validation happens on the positive button, and on success the dialog
     * closes and the screen reloads. On failure the button turns into a refresh, because the write
     * may already have reached the panel.
     */
    private void create(JSONObject door, boolean commissioning) {
        if (!alive() || busy) return;
        LinearLayout column = form();
        column.addView(NativeUi.text(
            host,
            door.optString("name", "Вход"),
            18,
            750,
            NativeUi.INK
        ));
        NativeUi.space(column, 10);
        column.addView(NativeUi.text(
                host,
                commissioning
                    ? "Настройка с человеком у калитки. Код временный "
                        + "до подтверждения: проверка рассчитана на 15 минут. "
                        + "Номер квартиры панели берётся из её настройки, а не "
                        + "из номера дома."
                    : "Пять цифр, первая не ноль. При смене сначала "
                        + "удалите старый код и дождитесь подтверждения панели.",
                14,
                500,
            NativeUi.MUTED
        ));
        NativeUi.space(column, 14);
        // Null outside commissioning; every later use of it sits inside a commissioning check.
        TextInputEditText panelField = commissioning
            ? NativeUi.field(
                host,
                column,
                "Номер квартиры в панели",
                "",
                InputType.TYPE_CLASS_NUMBER
            )
            : null;
        TextInputEditText first = pinField(
            column,
            "Ваши 5 цифр"
        );
        TextInputEditText second = pinField(
            column,
            "Повторите код"
        );
        if (panelField != null) revealOnFocus(panelField);
        revealOnFocus(first);
        revealOnFocus(second);
        // Always created but only added and checked in commissioning mode, so its state is ignored
        // otherwise.
        MaterialCheckBox present = new MaterialCheckBox(host);
        if (commissioning) {
            present.setText(
                "Я нахожусь у калитки и смогу проверить, "
                    + "какой вход открывает код."
            );
            present.setTextColor(NativeUi.INK);
            column.addView(present);
        }
        TextView notice = NativeUi.text(
            host,
            "",
            14,
            600,
            NativeUi.RED
        );
        notice.setAccessibilityLiveRegion(
            View.ACCESSIBILITY_LIVE_REGION_POLITE
        );
        column.addView(notice);
        NativeUi.space(column, 12);
        ScrollView formScroll = scrollForm(column);
        // The positive button gets no listener here. Its handler is set on the button after
        // show(), so a failed validation leaves the dialog open.
        AlertDialog popup =
            new MaterialAlertDialogBuilder(host)
                .setTitle(
                    commissioning
                        ? "Проверка кода на месте"
                        : "Личный код входа"
                )
                .setView(formScroll)
                .setNegativeButton("Отмена", null)
                .setPositiveButton(
                    commissioning
                        ? "Записать код для проверки"
                        : "Сохранить код в домофоне",
                    null
                )
                .create();
        dialog = popup;
        // One random id per dialog, sent as requestId with the create request.
        String key = UUID.randomUUID().toString();
        // Clear the entered codes whenever the dialog is dismissed.
        popup.setOnDismissListener(value -> {
            first.setText("");
            second.setText("");
        });
        // show() must come before formAction, which needs the created button.
        popup.show();
        Button action = formAction(popup);
        // FLAG_SECURE keeps the PIN dialog out of screenshots and the recent-apps preview.
        if (popup.getWindow() != null)
            popup.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SECURE
            );
        // Checks run in a fixed order and stop at the first failure: PIN format, repeat match,
        // then panel number and presence for commissioning.
        action.setOnClickListener(clicked -> {
            String firstValue = first.getText() == null
                ? ""
                : first.getText().toString();
            String secondValue = second.getText() == null
                ? ""
                : second.getText().toString();
            if (!validPin(firstValue)) {
                formError(
                    notice,
                    first,
                    "Нужно ровно 5 цифр, первая не ноль."
                );
                return;
            }
            if (!firstValue.equals(secondValue)) {
                formError(
                    notice,
                    second,
                    "Коды не совпадают."
                );
                return;
            }
            // Example: empty or non-numeric text throws and falls back to -1. Both -1 and 0 fail
            // the range check, and so does 10000, since this field has no length filter.
            int panelCode = -1;
            if (commissioning) {
                try {
                    panelCode = Integer.parseInt(
                        panelField.getText().toString()
                    );
                } catch (Exception ignored) {
                    panelCode = -1;
                }
                if (panelCode < 1 || panelCode > 9999) {
                    formError(
                        notice,
                        panelField,
                        "Проверьте номер квартиры "
                            + "панели: от 1 до 9999."
                    );
                    return;
                }
                if (!present.isChecked()) {
                    formError(
                        notice,
                        present,
                        "Для первой проверки нужен "
                            + "человек у калитки."
                    );
                    return;
                }
            }
            // Checked again after validation because the screen may have closed or another write
            // may have started while the dialog was open.
            if (!alive() || busy) return;
            busy = true;
            action.setEnabled(false);
            notice.setText("Записываем и проверяем…");
            JSONObject request = NativeModels.json(
                "membershipId",
                door.optString("membershipId"),
                "doorId",
                door.optString("doorId"),
                "pin",
                firstValue,
                "requestId",
                key
            );
            // A failure to add panelCode is swallowed, and the request is then sent without it.
            if (commissioning)
                try {
                    request.put("panelCode", panelCode);
                } catch (Exception ignored) {
                }
            // Both fields are cleared as soon as the body holds the PIN, so a failed request does
            // not leave the code on screen.
            first.setText("");
            second.setText("");
            requests.add(api.post(
                commissioning
                    ? "/operator/door-codes/commissioning"
                    : "/resident/door-codes",
                request,
                new NativeApi.Callback() {
                    @Override public void success(JSONObject body) {
                        busy = false;
                        if (!alive()) return;
                        // Dismisses the stored dialog, which is this popup unless a newer one
                        // replaced it; the dismiss listener clears the fields again.
                        dialog.dismiss();
                        host.showMessage(
                            statusTitle(
                                NativeModels.object(
                                    body,
                                    "item"
                                ).optString("status")
                            )
                        );
                        load();
                    }

                    @Override public void failure(
                        NativeApi.ApiError error
                    ) {
                        busy = false;
                        if (!alive()) return;
                        // The form is not resubmitted. The button is rewired to close and reload,
                        // since a retry with an unknown earlier outcome could create a second
                        // code.
                        notice.setText(
                            error.message
                                + " Обновите состояние перед новой "
                                + "попыткой: запрос мог дойти до панели."
                        );
                        formScroll.post(() -> formScroll.fullScroll(
                            View.FOCUS_DOWN
                        ));
                        action.setText("Обновить состояние");
                        action.setEnabled(true);
                        action.setOnClickListener(refresh -> {
                            if (!alive()) return;
                            popup.dismiss();
                            load();
                        });
                        if (error.status == 401)
                            failure.accept(error);
                    }
                }
            ));
        });
    }

    /**
     * Operator-only dialog recording that a commissioning code opened the right door. Both
     * checkboxes and a written note of at least 8 characters are required, and on success it
     * reloads. Unlike create, a failure leaves the form ready to submit again.
     */
    private void confirmCommissioning(
        JSONObject item,
        JSONObject door
    ) {
        if (!alive() || busy) return;
        LinearLayout column = form();
        column.addView(NativeUi.text(
            host,
            "Введите выбранный код на Sokol по инструкции панели. "
                + "Подтвердите только наблюдавшийся результат.",
            14,
            500,
            NativeUi.MUTED
        ));
        NativeUi.space(column, 14);
        MaterialCheckBox opened = new MaterialCheckBox(host);
        opened.setText(
            "Код действительно открыл «"
                + door.optString("name", "этот вход")
                + "»."
        );
        opened.setTextColor(NativeUi.INK);
        column.addView(opened);
        MaterialCheckBox exclusive = new MaterialCheckBox(host);
        exclusive.setText(
            "Коды этой панели выдаются через «Доступ»; "
                + "изменения другими средствами согласуются "
                + "с администратором."
        );
        exclusive.setTextColor(NativeUi.INK);
        column.addView(exclusive);
        NativeUi.space(column, 12);
        // Free-text note sent as evidence, capped at 1000 characters by the filter.
        TextInputEditText evidence = NativeUi.field(
            host,
            column,
            "Как проверили",
            "",
            InputType.TYPE_CLASS_TEXT
        );
        evidence.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(1000)
        });
        revealOnFocus(evidence);
        TextView notice = NativeUi.text(
            host,
            "",
            14,
            600,
            NativeUi.RED
        );
        notice.setAccessibilityLiveRegion(
            View.ACCESSIBILITY_LIVE_REGION_POLITE
        );
        column.addView(notice);
        NativeUi.space(column, 12);
        ScrollView formScroll = scrollForm(column);
        AlertDialog popup =
            new MaterialAlertDialogBuilder(host)
                .setTitle("Код открыл нужную калитку?")
                .setView(formScroll)
                .setNegativeButton(
                    "Не подтверждать",
                    null
                )
                .setPositiveButton(
                    "Подтвердить работу кода",
                    null
                )
                .create();
        dialog = popup;
        popup.show();
        Button confirm = formAction(popup);
        // Example: a note of "  ok  " trims to 2 characters and is rejected; "opened at gate"
        // passes the length check.
        confirm.setOnClickListener(button -> {
            String text = evidence.getText() == null
                ? ""
                : evidence.getText().toString().trim();
            if (!opened.isChecked()) {
                formError(
                    notice,
                    opened,
                    "Подтвердите, что код открыл "
                        + "именно указанную калитку."
                );
                return;
            }
            if (!exclusive.isChecked()) {
                formError(
                    notice,
                    exclusive,
                    "Подтвердите согласованное "
                        + "управление кодами панели."
                );
                return;
            }
            if (text.length() < 8) {
                formError(
                    notice,
                    evidence,
                    "Опишите проверку: не менее 8 "
                        + "символов, без кода и паролей."
                );
                return;
            }
            // Rechecked because the state may have changed while the operator filled in the form.
            if (!alive() || busy) return;
            busy = true;
            confirm.setEnabled(false);
            // The code's id goes into the path; both confirmation flags are always sent as true,
            // because the checkboxes had to be ticked to get here.
            requests.add(api.post(
                "/operator/door-codes/"
                    + item.optString("id")
                    + "/confirm",
                NativeModels.json(
                    "keypadOpenedCorrectDoor",
                    true,
                    "exclusiveManagementConfirmed",
                    true,
                    "evidence",
                    text
                ),
                new NativeApi.Callback() {
                    @Override public void success(
                        JSONObject body
                    ) {
                        busy = false;
                        if (!alive()) return;
                        dialog.dismiss();
                        host.showMessage(
                            "Личный код подтверждён"
                        );
                        load();
                    }

                    @Override public void failure(
                        NativeApi.ApiError error
                    ) {
                        busy = false;
                        if (!alive()) return;
                        // Re-enabling the same button lets the operator retry this confirmation
                        // without reopening the dialog.
                        confirm.setEnabled(true);
                        notice.setText(
                            error.message
                        );
                        if (error.status == 401)
                            failure.accept(error);
                    }
                }
            ));
        });
    }

    /**
     * Asks for confirmation before deleting, using the resident path for both roles. The
     * confirmation dialog is not stored in dialog, so close does not dismiss it, but its button
     * checks alive first.
     */
    private void revoke(JSONObject item) {
        if (!alive() || busy) return;
        new MaterialAlertDialogBuilder(host)
            .setTitle("Удалить код?")
            .setMessage(
                "Приложение проверит удаление в панели. "
                    + "Если связи нет, код может оставаться действующим "
                    + "до подтверждения удаления."
            )
            .setNegativeButton("Оставить", null)
            .setPositiveButton("Удалить", (d, w) -> {
                if (!alive() || busy) return;
                busy = true;
                requests.add(api.delete(
                    "/resident/door-codes/"
                        + item.optString("id"),
                    NativeModels.json(),
                    new NativeApi.Callback() {
                        @Override public void success(
                            JSONObject body
                        ) {
                            busy = false;
                            if (!alive()) return;
                            // The message depends on whether the reply reports the code as
                            // physically removed; otherwise the removal is still waiting for the
                            // panel.
                            host.showMessage(
                                NativeModels.object(
                                    body,
                                    "item"
                                ).optBoolean("physicalRevoked")
                                    ? "Код удалён из панели"
                                    : "Удаление ожидает "
                                        + "подтверждения панели"
                            );
                            load();
                        }

                        // No message is shown here; every failure, not only 401, goes to the owner
                        // once busy is released.
                        @Override public void failure(
                            NativeApi.ApiError error
                        ) {
                            busy = false;
                            if (alive())
                                failure.accept(error);
                        }
                    }
                ));
            })
            .show();
    }

    /**
     * The whole string must match: exactly five digits, the first from 1 to 9. Example: "12345"
     * passes, "01234" and "1234" fail, and null returns false.
     */
    static boolean validPin(String value) {
        return value != null && value.matches("[1-9][0-9]{4}");
    }

    /**
     * Statuses for which a code is treated as finished. Callers pass optString values, which are
     * never null, so a missing status arrives as "" and counts as live.
     */
    static boolean terminal(String status) {
        return status.equals("revoked")
            || status.equals("not_installed");
    }

    /**
     * Short heading per status. Unknown and empty statuses fall to the default prompt to refresh.
     */
    static String statusTitle(String status) {
        switch (status) {
            case "pending_add": return "Запись кода проверяется";
            case "active": return "Код записан в панели";
            case "commissioning":
                return "Код записан — нужна проверка на калитке";
            case "pending_revoke": return "Удаление пока не подтверждено";
            case "add_uncertain": return "Результат записи уточняется";
            case "revoked": return "Код удалён";
            case "not_installed": return "Код не был записан";
            default: return "Обновите состояние кода";
        }
    }

    /**
     * pending_add and add_uncertain share the same warning not to create a second code. revoked,
     * not_installed and unknown statuses all get the default note.
     */
    static String statusDetail(String status) {
        switch (status) {
            case "pending_add":
                return "Не создавайте второй код. Обновите состояние; "
                    + "неизвестный результат нельзя считать отказом панели.";
            case "active":
                return "Код хранится в домофоне. Для смены сначала удалите старый код.";
            case "commissioning":
                return "Введите свой код на панели, затем подтвердите, "
                    + "что он открыл нужную калитку. Приложение само не "
                    + "открывает её.";
            case "pending_revoke":
                return "Код ещё может работать. Удаление будет подтверждено "
                    + "после восстановления связи с панелью.";
            case "add_uncertain":
                return "Не создавайте второй код. Обновите состояние; "
                    + "неизвестный результат нельзя считать отказом панели.";
            default:
                return "Состояние относится к вашему коду, а не к физическому "
                    + "положению замка.";
        }
    }

    /**
     * Sets closed first, so callbacks fired by cancel or dismiss see alive() as false. Bumping
     * generation also invalidates any pending load reply.
     */
    @Override public void close() {
        closed = true;
        generation++;
        // Wipes every PIN field ever created, including those of dialogs already dismissed.
        for (TextInputEditText field : secrets) field.setText("");
        secrets.clear();
        // Cancels every tracked call before dismissing the dialog and clearing the screen.
        for (NativeApi.Call call : requests) call.cancel();
        requests.clear();
        if (dialog != null) dialog.dismiss();
        root.removeAllViews();
    }
}
