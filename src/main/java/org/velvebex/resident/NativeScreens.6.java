package org.velvebex.resident;

import android.content.Intent;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeScreens {
    private final MainActivity host;
    private final NativeApi api;
    private final NativeDownloads downloads;
    private final ActivityResultLauncher<Intent> saveFile;
    private JSONObject user, state = new JSONObject(), access = new JSONObject();
    private String selectedCamera;
    private String homeCameraId = "";
    private String homeDoorId = "";
    private boolean homeDoorPending;
    private JSONObject callReadiness;
    private NativeCameraView player;
    private NativeIntercom intercom;
    private String downloadRoute, downloadName;
    private boolean foreground, dead;
    private boolean pageVideoInterrupted;

    private void renderHomeEntry() {
        JSONObject camera = NativeHomeEntry.camera(state, access, callReadiness);
        JSONObject door = NativeHomeEntry.door(access, camera, callReadiness);
        // Left empty when no door is available for the chosen camera.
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
            // Uses a 16:9 height clamped to 180–260 dp. A 400 dp screen gives a width of 320 and
            // 180 (exactly 180). A 480 dp screen gives 225. A 600 dp screen gives 292.5, which is
            // capped to 260.
            int height = Math.max(180, Math.min(260, Math.round(width * 9f / 16f)));
            if (!pageVideoBlocked()) {
                player = new NativeCameraView(host, api);
                player.setControls(false);
                inside.addView(player, new LinearLayout.LayoutParams(-1, NativeUi.dp(host, height)));
                player.play(camera);
            } else {
                // Records that the live picture was held back, instead of starting a player here.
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
            // Enabled only when the door allows opening, an intercom exists and no open command is
            // pending.
            open.setEnabled(door.optBoolean("canOpen") && intercom != null && !homeDoorPending);
            open.setOnClickListener(v -> {
                // Guards against a second tap while a command is in flight, and against a click
                // after the intercom has gone.
                if (homeDoorPending || intercom == null) return;
                homeDoorPending = true;
                open.setEnabled(false);
                open.setText("Передаём команду…");
                intercom.openDoor(door, new NativeApi.Callback() {
                    // The pending flag is cleared before the dead check so it never stays set. The
                    // button is only touched while the screen is alive.
                    private void complete() {
                        homeDoorPending = false;
                        if (dead) return;
                        open.setText("Открыть · " + door.optString("name", "вход"));
                        // homeDoorPending was just cleared, so only canOpen and the intercom
                        // decide whether the button comes back enabled.
                        open.setEnabled(door.optBoolean("canOpen") && intercom != null);
                    }
                    @Override public void success(JSONObject response) {
                        complete();
                        // Success is only announced while the screen is alive and in the
                        // foreground. Failures are reported whenever the screen is alive.
                        if (!dead && foreground) host.showMessage("Команда открытия передана.");
                    }
                    @Override public void failure(NativeApi.ApiError error) {
                        complete();
                        if (!dead) fail(error);
                    }
                });
            });
            inside.addView(open, new LinearLayout.LayoutParams(-1, -2));
            if (!door.optBoolean("canOpen")) {
                NativeUi.space(inside, 10);
                inside.addView(NativeUi.text(host,
                        "Администрация ещё не предоставила открытие для этого входа.",
                        13, 500, NativeUi.MUTED));
            }
        } else {
            // Without a resolved door, the label depends on whether more than one door is listed.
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
        for (int index = 0; index < 3; index++) {
            // Copy of the loop index so the click lambda captures a fixed value.
            int route = index;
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
            tile.setOnClickListener(v -> go(targets[route]));
            // Zero width with weight 1 splits the row equally among the three tiles. The left
            // margin below only separates neighbours.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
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
        action("↗", "Передать показания", "Показания можно сохранить уже сейчас", 0xFF395BFF, "meters");
    }

    /**
     * Never returns null. A missing or non-array entry yields a new empty array that is not stored
     * back into source.
     */
    private static JSONArray array(JSONObject source, String key) {
        JSONArray value = source == null ? null : source.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    private static JSONObject object(JSONObject source, String key) {
        JSONObject value = source == null ? null : source.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    private static JSONObject json(Object... values) {
        Map<String, Object> map = new HashMap<>();
        // Reads arguments as key/value pairs, and a trailing odd key is dropped. A null value
        // becomes JSONObject.NULL so the key is still written. A repeated key keeps its last
        // value.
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
     * A null value encodes as the empty string. UTF-8 is always supported, so the catch cannot be
     * reached in practice.
     */
    private static String q(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sizes below 1 MiB are shown as rounded KB, e.g. 1536 gives "2 КБ" and 0 gives "0 КБ". Larger
     * sizes use one decimal with a dot, e.g. 1572864 gives "1.5 МБ".
     */
    private static String bytes(long value) {
        if (value >= 1_073_741_824L) return String.format(Locale.US, "%.1f ГБ", value / 1_073_741_824d);
        if (value < 1_048_576L) return Math.round(value / 1024d) + " КБ";
        return String.format(Locale.US, "%.1f МБ", value / 1_048_576d);
    }

    /**
     * Formats in the device time zone with Russian month names. Any input Instant.parse rejects,
     * including null, is returned unchanged.
     */
    private static String date(String iso) {
        try {
            return DateTimeFormatter.ofPattern("d MMM, HH:mm", new Locale("ru"))
                    .withZone(ZoneId.systemDefault()).format(Instant.parse(iso));
        } catch (Exception ignored) {
            return iso;
        }
    }

    /**
     * Unknown codes pass through as-is. A null value throws, because switch on a null String does.
     */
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

    private void download(String route, String name) {
        // Only one save flow may be pending at a time. The route and name stay set until the
        // picker result is handled, so further calls are ignored until then.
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
            // The launch failed, so no result will come back. Clear the pending route and name, or
            // every later download would be ignored by the guard above.
            downloadRoute = null;
            downloadName = null;
            host.showMessage("На телефоне недоступен выбор места сохранения.");
        }
    }

    /**
     * The action runs only on the positive button. Cancel just dismisses the dialog.
     */
    private void confirm(String title, String message, Runnable action) {
        new MaterialAlertDialogBuilder(host).setTitle(title).setMessage(message)
                .setNegativeButton("Отмена", null).setPositiveButton("Подтвердить", (dialog, item) -> action.run()).show();
    }

    /**
     * Adds the caption and then the spinner to parent, and returns the spinner so the caller can
     * read the selection.
     */
    private Spinner choices(LinearLayout parent, String caption, List<String> values) {
        parent.addView(NativeUi.text(host, caption, 14, 650, NativeUi.MUTED));
        Spinner spinner = new Spinner(host);
        spinner.setAdapter(new ArrayAdapter<>(host, android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setMinimumHeight(NativeUi.dp(host, 54));
        spinner.setBackground(NativeUi.background(NativeUi.SURFACE, 14, host));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, NativeUi.dp(host, 56));
        params.bottomMargin = NativeUi.dp(host, 14);
        parent.addView(spinner, params);
        return spinner;
    }

}
