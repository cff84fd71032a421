/*
 * Builds and keeps current the resident's own-camera section. load() fetches ROUTE, stores the
 * JSON in data, lets render() rebuild the card, and then schedules itself again every 15 seconds
 * while alive() holds. The add dialog (push mode, or pull mode with an RTSP link, login and
 * password), the push-credentials dialog and the remove confirmation all talk to the same route,
 * then call load() and the changed callback. The busy flag, the dialog field and the requests and
 * secrets lists are shared so close() can stop polling, cancel calls, clear secret fields and
 * dismiss the last dialog.
 */
package org.velvebex.resident;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Раздел «Свои камеры»: список камер жителя, подключение камеры
 * (push по RTMP или pull по ссылке RTSP) и удаление.
 */
final class NativeOwnCameras implements AutoCloseable {
    /**
     * Used as is for the GET list and the POST add; the DELETE appends "/" and the encoded camera
     * id.
     */
    static final String ROUTE = "/resident/own-cameras";

    /** Интервал обновления списка, пока раздел открыт. */
    private static final long REFRESH_MS = 15_000L;

    private final MainActivity host;
    private final NativeApi api;
    /**
     * Checked by alive(); while it returns false, load() and every callback do nothing.
     */
    private final BooleanSupplier current;
    /**
     * Receives 401 errors from the list, add and remove requests; other errors are handled here.
     */
    private final Consumer<NativeApi.ApiError> failure;
    /**
     * Run after a camera is added or removed.
     */
    private final Runnable changed;
    private final LinearLayout root;
    /**
     * Bound to the main looper, so scheduled refreshes run on the UI thread where render() may
     * touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every issued call is kept here so close() can cancel it; load() prunes the finished ones.
     */
    private final List<NativeApi.Call> requests = new ArrayList<>();
    /**
     * Link, login and password fields of every add dialog opened; close() clears their text.
     */
    private final List<TextInputEditText> secrets = new ArrayList<>();
    /**
     * One shared Runnable instance, so removeCallbacks(refresh) finds the queued post.
     */
    private final Runnable refresh = this::load;

    /**
     * Holds only the most recently created dialog; close() dismisses just this one.
     */
    private Dialog dialog;
    /**
     * Last successful list response, or null after a 402–405 error; render() reads it.
     */
    private JSONObject data;
    /**
     * Set by close() and never reset, so alive() stays false afterwards.
     */
    private boolean closed;
    /**
     * True while an add or delete request is pending; it blocks opening another add or remove.
     */
    private boolean busy;

    NativeOwnCameras(
        MainActivity host,
        NativeApi api,
        BooleanSupplier current,
        Consumer<NativeApi.ApiError> failure,
        Runnable changed
    ) {
        this.host = host;
        this.api = api;
        this.current = current;
        this.failure = failure;
        // A null callback becomes a no-op, so callers can run it without a check.
        this.changed = changed == null ? () -> { } : changed;
        root = NativeUi.column(host);
        root.setTag("own-cameras");
        // Stays hidden until a response makes visible() true.
        root.setVisibility(View.GONE);
    }

    View view() {
        return root;
    }

    /**
     * Requires both that close() has not run and that the supplier still reports the section as
     * current.
     */
    private boolean alive() {
        return !closed && current.getAsBoolean();
    }

    void load() {
        // Drops any queued poll first, so a manual load() (after add or remove) does not leave two
        // timers stacked.
        handler.removeCallbacks(refresh);
        if (!alive()) {
            return;
        }
        // Finished calls are dropped, so hours of polling don't keep each one until close().
        requests.removeIf(NativeApi.Call::isDone);
        requests.add(api.get(ROUTE, new NativeApi.Callback() {
            @Override
            public void success(JSONObject result) {
                // A response that arrives after close or after the section stops being current
                // neither renders nor reschedules, which ends polling.
                if (!alive()) {
                    return;
                }
                data = result;
                render();
                // The next poll is scheduled only here and after a generic failure, counted from
                // when the response arrives.
                handler.postDelayed(refresh, REFRESH_MS);
            }

            @Override
            public void failure(NativeApi.ApiError error) {
                if (!alive()) {
                    return;
                }
                // 401 goes to the failure consumer with no reschedule, so polling stops.
                if (error.status == 401) {
                    NativeOwnCameras.this.failure.accept(error);
                    return;
                }
                // These statuses clear data, so render() hides the section; polling is not
                // rescheduled.
                if (error.status == 402 || error.status == 403 || error.status == 404
                    || error.status == 405) {
                    data = null;
                    render();
                    return;
                }
                // Any other error keeps the last data on screen and retries after REFRESH_MS.
                handler.postDelayed(refresh, REFRESH_MS);
            }
        }));
    }

    /**
     * Example: canAdd false and an empty cameras array gives false (hidden); canAdd false with one
     * camera gives true.
     */
    static boolean visible(JSONObject data) {
        return data != null && (data.optBoolean("canAdd")
            || NativeModels.array(data, "cameras").length() > 0);
    }

    /**
     * Rebuilds every view from data on each call; button lambdas capture that render's camera
     * objects.
     */
    private void render() {
        root.removeAllViews();
        if (!visible(data)) {
            root.setVisibility(View.GONE);
            return;
        }
        root.setVisibility(View.VISIBLE);
        MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout body = NativeUi.inside(card);
        body.addView(NativeUi.text(host, "Свои камеры", 20, 800, NativeUi.INK));
        NativeUi.space(body, 8);
        body.addView(NativeUi.text(host,
            "Подключите свою камеру — она появится здесь и у ваших людей "
                + "с доступом к камерам, с архивом.",
            14, 500, NativeUi.MUTED));

        // The add button appears when canAdd is set; otherwise a limit message appears only for a
        // positive limit, e.g. limit 3 gives "…своих камер: 3.". A missing limit reads as 0 and
        // shows neither.
        if (data.optBoolean("canAdd")) {
            NativeUi.space(body, 14);
            MaterialButton add = NativeUi.button(host, "Подключить камеру",
                true, this::showAdd);
            add.setTag("own-camera-add");
            body.addView(add, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if (data.optInt("limit") > 0) {
            NativeUi.space(body, 12);
            body.addView(NativeUi.text(host,
                "Подключено максимальное число своих камер: "
                    + data.optInt("limit") + ". Удалите ненужную, чтобы добавить новую.",
                13, 500, NativeUi.MUTED));
        }

        JSONArray cameras = NativeModels.array(data, "cameras");
        for (int index = 0; index < cameras.length(); index++) {
            JSONObject camera = cameras.optJSONObject(index);
            // Entries that are not JSON objects are skipped.
            if (camera == null) {
                continue;
            }
            NativeUi.space(body, 16);
            body.addView(NativeUi.text(host,
                camera.optString("name", "Камера"), 17, 750, NativeUi.INK));
            NativeUi.space(body, 4);
            // Only status "live" paints the line green; every other status is muted.
            boolean live = "live".equals(camera.optString("status"));
            body.addView(NativeUi.text(host,
                ("push".equals(camera.optString("kind")) ? "Отправляет сама"
                    : "По ссылке RTSP")
                    + " · " + statusText(camera),
                14, 600, live ? NativeUi.GREEN : NativeUi.MUTED));
            NativeUi.space(body, 8);

            LinearLayout actions = NativeUi.row(host);
            JSONObject push = camera.optJSONObject("push");
            // The credentials button exists only for cameras with a push object.
            if (push != null) {
                actions.addView(NativeUi.button(host, "Адрес и ключ", false,
                    () -> showPush(camera.optString("name"), push, false)),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            MaterialButton remove = NativeUi.button(host, "Удалить", false,
                () -> confirmRemove(camera));
            remove.setContentDescription("Удалить камеру: "
                + camera.optString("name"));
            // Weight 1 on each button splits the row evenly; the 8 dp left margin is added only
            // when the credentials button sits beside it.
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            if (push != null) {
                gap.leftMargin = NativeUi.dp(host, 8);
            }
            actions.addView(remove, gap);
            body.addView(actions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        root.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Checks run in order: status live, status connecting, then kind push, else the fallback.
     * Example: status "offline" with kind "pull" gives "Камера пока не отвечает"; a null camera
     * also gives the fallback.
     */
    static String statusText(JSONObject camera) {
        String status = camera == null ? "" : camera.optString("status");
        if ("live".equals(status)) {
            return "Видео идёт";
        }
        if ("connecting".equals(status)) {
            return "Подключаемся…";
        }
        if ("push".equals(camera == null ? "" : camera.optString("kind"))) {
            return "Ждём видео от камеры";
        }
        return "Камера пока не отвечает";
    }

    /**
     * Only invalid_fields gets the 2–60 character message here; every other code goes to
     * NativeModels.errorMessage.
     */
    static String problem(String code) {
        if ("invalid_fields".equals(code)) {
            return "Название камеры — от 2 до 60 символов.";
        }
        return NativeModels.errorMessage(code);
    }

    /**
     * Length is measured after trim: "  A " becomes "A" (1, false), null becomes "" (false), a
     * 60-character name is true.
     */
    static boolean validName(String raw) {
        String name = raw == null ? "" : raw.trim();
        return name.length() >= 2 && name.length() <= 60;
    }

    /**
     * Shared padded column for dialog content: 20 dp sides, 12 dp top, 16 dp bottom.
     */
    private LinearLayout form() {
        LinearLayout content = NativeUi.column(host);
        content.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 12),
            NativeUi.dp(host, 20), NativeUi.dp(host, 16));
        return content;
    }

    private void showAdd() {
        // Refuses to open while a request is pending or the section is not alive.
        if (!alive() || busy) {
            return;
        }
        LinearLayout fields = form();
        fields.addView(NativeUi.text(host,
            "Камера заранее подключена к интернету. Выберите, как она будет "
                + "передавать видео.",
            14, 500, NativeUi.MUTED));
        NativeUi.space(fields, 12);

        RadioGroup mode = new RadioGroup(host);
        mode.setOrientation(LinearLayout.VERTICAL);
        mode.setContentDescription("Способ");
        RadioButton push = new RadioButton(host);
        // Generated ids let getCheckedRadioButtonId() be compared with push.getId().
        push.setId(View.generateViewId());
        push.setText("Камера сама отправляет видео");
        push.setTextColor(NativeUi.INK);
        push.setTextSize(15);
        push.setTag("own-camera-push");
        push.setMinHeight(NativeUi.dp(host, 48));
        RadioButton pull = new RadioButton(host);
        pull.setId(View.generateViewId());
        pull.setText("Ссылка RTSP");
        pull.setTextColor(NativeUi.INK);
        pull.setTextSize(15);
        pull.setTag("own-camera-pull");
        pull.setMinHeight(NativeUi.dp(host, 48));
        mode.addView(push);
        mode.addView(pull);
        // Push is the default mode.
        push.setChecked(true);
        fields.addView(mode);

        TextView hint = NativeUi.text(host, "", 13, 500, NativeUi.MUTED);
        fields.addView(hint);
        NativeUi.space(fields, 14);

        TextInputEditText name = NativeUi.field(host, fields, "Название",
            "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        name.setTag("own-camera-name");
        // Caps input at 60 characters, the upper bound of validName; the lower bound is checked
        // only on submit.
        name.setFilters(new InputFilter[] {new InputFilter.LengthFilter(60)});

        LinearLayout pullFields = NativeUi.column(host);
        TextInputEditText link = NativeUi.field(host, pullFields, "Ссылка RTSP",
            "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        link.setTag("own-camera-link");
        TextInputEditText login = NativeUi.field(host, pullFields, "Логин камеры",
            "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        login.setTag("own-camera-login");
        TextInputEditText pass = NativeUi.field(host, pullFields, "Пароль камеры",
            "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pass.setTag("own-camera-password");
        pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Link, login and password are kept out of saved instance state and autofill, and are
        // registered for clearing in close().
        for (TextInputEditText secret : new TextInputEditText[] {link, login, pass}) {
            secret.setSaveEnabled(false);
            secret.setAutofillHints(null);
            secret.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            secrets.add(secret);
        }
        pullFields.addView(NativeUi.text(host,
            "Сервер проверит, что камера отвечает, прежде чем добавить её. "
                + "Ссылки во внутреннюю сеть (192.168…, 10…) не подойдут.",
            13, 500, NativeUi.MUTED));
        fields.addView(pullFields);

        TextView problem = NativeUi.text(host, "", 14, 600, NativeUi.RED);
        problem.setTag("own-camera-error");
        problem.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        NativeUi.space(fields, 10);
        fields.addView(problem);

        NativeUi.space(fields, 10);
        // The click action given here does nothing; the real listener is attached below, once
        // addDialog exists.
        MaterialButton submit = NativeUi.button(host, "", true, () -> { });
        submit.setTag("own-camera-submit");
        fields.addView(submit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Switches the hint text, the visibility of the pull fields and the submit label; the
        // label is left alone while busy so the progress text stays.
        Runnable modeChanged = () -> {
            boolean isPush = mode.getCheckedRadioButtonId() == push.getId();
            hint.setText(isPush
                ? "Рекомендуем. Работает за любым роутером: в камеру вводятся "
                    + "адрес сервера и ключ (RTMP есть у Hikvision, Dahua, Imou, "
                    + "TP-Link VIGI и многих других)."
                : "Для камеры с внешним адресом или пробросом порта на роутере: "
                    + "ссылка rtsp://…, логин и пароль камеры.");
            pullFields.setVisibility(isPush ? View.GONE : View.VISIBLE);
            if (!busy) {
                submit.setText(isPush ? "Получить адрес и ключ" : "Проверить и подключить");
            }
        };
        mode.setOnCheckedChangeListener((group, id) -> modeChanged.run());
        // Runs once to set the initial state, since the listener fires only on a change.
        modeChanged.run();

        ScrollView scroll = new ScrollView(host);
        scroll.addView(fields);
        dialog = new MaterialAlertDialogBuilder(host)
            .setTitle("Подключить камеру")
            .setView(scroll)
            .setNegativeButton("Отмена", null)
            .create();
        dialog.setOnDismissListener(value -> {
            // Only the password field is cleared on dismiss.
            wipe(pass);
        });
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Captured in a local because showPush may overwrite the dialog field before the response
        // arrives.
        Dialog addDialog = dialog;
        submit.setOnClickListener(value -> {
            if (busy || !alive()) {
                return;
            }
            boolean isPush = mode.getCheckedRadioButtonId() == push.getId();
            // Name and link are trimmed through value(); login and password are sent through
            // raw(), keeping their spaces.
            String title = value(name);
            String url = value(link);
            if (!validName(title)) {
                problem.setText(problem("invalid_fields"));
                name.requestFocus();
                return;
            }
            // Pull mode needs a non-empty link; login and password may be empty. In push mode the
            // pull fields are not sent.
            if (!isPush && url.isEmpty()) {
                problem.setText("Укажите ссылку RTSP из настроек камеры.");
                link.requestFocus();
                return;
            }
            JSONObject body = isPush
                ? NativeModels.json("kind", "push", "name", title)
                : NativeModels.json("kind", "pull", "name", title,
                    "link", url, "username", raw(login), "password", raw(pass));
            // busy and the disabled button together block a second submit until the response
            // arrives.
            busy = true;
            submit.setEnabled(false);
            submit.setText(isPush ? "Подключаем…" : "Проверяем камеру…");
            problem.setText("");
            requests.add(api.post(ROUTE, body, new NativeApi.Callback() {
                @Override
                public void success(JSONObject result) {
                    // busy is reset before the alive() check, so it is cleared even when the
                    // section has gone.
                    busy = false;
                    if (!alive()) {
                        return;
                    }
                    // Closes the add dialog first; a camera.push object in the response opens the
                    // credentials dialog, then the list reloads.
                    addDialog.dismiss();
                    JSONObject camera = result.optJSONObject("camera");
                    JSONObject push = camera == null ? null : camera.optJSONObject("push");
                    if (push != null) {
                        showPush(camera.optString("name", title), push, true);
                    }
                    load();
                    changed.run();
                }

                @Override
                public void failure(NativeApi.ApiError error) {
                    busy = false;
                    if (!alive()) {
                        return;
                    }
                    // Re-enables the button; modeChanged restores the mode label now that busy is
                    // false.
                    submit.setEnabled(true);
                    modeChanged.run();
                    problem.setText(NativeOwnCameras.problem(error.code));
                    problem.announceForAccessibility(NativeOwnCameras.problem(error.code));
                    // The dialog stays open with the error text; a 401 is also forwarded.
                    if (error.status == 401) {
                        NativeOwnCameras.this.failure.accept(error);
                    }
                }
            }));
        });
        dialog.show();
    }

    /**
     * Missing server, key or url read as empty strings via optString; justAdded changes the intro
     * line and the title.
     */
    private void showPush(String cameraName, JSONObject push, boolean justAdded) {
        if (!alive()) {
            return;
        }
        String server = push.optString("server");
        String key = push.optString("key");
        String url = push.optString("url");

        LinearLayout content = form();
        content.addView(NativeUi.text(host, justAdded
                ? "«" + cameraName + "»: осталось ввести адрес и ключ в настройках камеры."
                : "Адрес и ключ для настроек камеры.",
            15, 500, NativeUi.MUTED));
        NativeUi.space(content, 16);

        copyField(content, "Адрес сервера (RTMP)", server, false, "own-camera-server");
        NativeUi.space(content, 12);
        copyField(content, "Ключ потока", key, true, "own-camera-key");
        NativeUi.space(content, 16);

        String[] steps = {
            "Подключите камеру к интернету (Wi-Fi или кабель) — как обычно.",
            "В настройках камеры откройте «Сеть» → «RTMP» (бывает «Платформа», "
                + "«Push-поток», «Трансляция»).",
            "Включите RTMP, вставьте адрес сервера и ключ потока. Если поле одно — "
                + "вставьте полную ссылку: " + url,
            "Сохраните. Видео появится здесь через минуту, архив начнёт "
                + "записываться сам."
        };
        for (int index = 0; index < steps.length; index++) {
            TextView step = NativeUi.text(host, (index + 1) + ". " + steps[index],
                14, 500, NativeUi.INK);
            // Only the third step, which contains the full url, is selectable.
            step.setTextIsSelectable(index == 2);
            content.addView(step);
            NativeUi.space(content, 6);
        }
        NativeUi.space(content, 6);
        content.addView(NativeUi.text(host,
            "Ключ — как пароль: не публикуйте его. Камера без RTMP подключается "
                + "по ссылке RTSP.",
            13, 500, NativeUi.MUTED));

        ScrollView scroll = new ScrollView(host);
        scroll.addView(content);
        dialog = new MaterialAlertDialogBuilder(host)
            .setTitle(justAdded ? "Камера добавлена" : cameraName)
            .setView(scroll)
            .setPositiveButton("Готово", null)
            .create();
        dialog.show();
    }

    /**
     * Shows a label, a monospace selectable value and a copy button; only the stream key is passed
     * with sensitive true.
     */
    private void copyField(LinearLayout parent, String label, String value,
                           boolean sensitive, String tag) {
        parent.addView(NativeUi.text(host, label, 13, 650, NativeUi.MUTED));
        NativeUi.space(parent, 4);
        TextView line = NativeUi.text(host, value, 14, 600, NativeUi.INK);
        line.setTypeface(Typeface.MONOSPACE);
        line.setTextIsSelectable(true);
        line.setTag(tag);
        parent.addView(line);
        NativeUi.space(parent, 6);
        MaterialButton copy = NativeUi.button(host, "Скопировать", false, () -> {
            ClipboardManager clipboard = (ClipboardManager)
                host.getSystemService(Context.CLIPBOARD_SERVICE);
            // Without a clipboard service nothing is copied and no message is shown.
            if (clipboard == null) {
                return;
            }
            ClipData clip = ClipData.newPlainText(label, value);
            // EXTRA_IS_SENSITIVE marks the clip so the system can hide its preview.
            if (sensitive) {
                PersistableBundle flags = new PersistableBundle();
                flags.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                clip.getDescription().setExtras(flags);
            }
            clipboard.setPrimaryClip(clip);
            // Example: label "Ключ потока" gives "Скопировано: ключ потока".
            host.showMessage("Скопировано: " + label.toLowerCase(Locale.ROOT));
        });
        copy.setContentDescription("Скопировать: " + label);
        parent.addView(copy, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The same guard is repeated in the positive handler, because state can change between showing
     * the dialog and the tap.
     */
    private void confirmRemove(JSONObject camera) {
        if (!alive() || busy) {
            return;
        }
        dialog = new MaterialAlertDialogBuilder(host)
            .setTitle("Удалить камеру?")
            .setMessage(camera.optString("name") + ". Камера пропадёт у всех ваших "
                + "людей, её ключ перестанет работать. Уже записанный архив хранится "
                + "обычный срок.")
            .setNegativeButton("Оставить", null)
            .setPositiveButton("Удалить", (unused, which) -> {
                if (!alive() || busy) {
                    return;
                }
                busy = true;
                // The id is Uri-encoded so characters such as "/" cannot alter the path; the body
                // is an empty JSON object.
                requests.add(api.delete(ROUTE + "/" + Uri.encode(camera.optString("id")),
                    NativeModels.json(), new NativeApi.Callback() {
                        @Override
                        public void success(JSONObject result) {
                            busy = false;
                            if (!alive()) {
                                return;
                            }
                            host.showMessage("Камера удалена");
                            load();
                            changed.run();
                        }

                        @Override
                        public void failure(NativeApi.ApiError error) {
                            busy = false;
                            if (!alive()) {
                                return;
                            }
                            if (error.status == 401) {
                                NativeOwnCameras.this.failure.accept(error);
                            } else {
                                host.showMessage(problem(error.code));
                            }
                            // Reloads after every non-auth failure so the list matches the server.
                            load();
                        }
                    }));
            })
            .create();
        dialog.show();
    }

    /**
     * Trimmed text, or "" for a null field or null text.
     */
    private static String value(TextView field) {
        return field == null || field.getText() == null
            ? "" : field.getText().toString().trim();
    }

    /**
     * Untrimmed text, or "" for a null field or null text.
     */
    private static String raw(TextView field) {
        return field == null || field.getText() == null ? "" : field.getText().toString();
    }

    private static void wipe(TextInputEditText field) {
        if (field != null) {
            field.setText("");
        }
    }

    /**
     * closed is set first so callbacks fired during cancellation return early; then polling stops,
     * secret text is cleared, calls are cancelled, the last dialog is dismissed and the views are
     * removed.
     */
    @Override
    public void close() {
        closed = true;
        handler.removeCallbacks(refresh);
        for (TextInputEditText secret : secrets) {
            secret.setText("");
        }
        secrets.clear();
        for (NativeApi.Call request : requests) {
            request.cancel();
        }
        requests.clear();
        if (dialog != null) {
            dialog.dismiss();
        }
        root.removeAllViews();
    }
}
