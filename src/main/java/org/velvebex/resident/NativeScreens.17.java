package org.velvebex.resident;
import android.app.Dialog;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the native operator screens for houses, camera names and resident access requests, and
 * the dialogs that edit them.
 */
public final class NativeScreens {
    private interface Result { void run(JSONObject value); }

    private final MainActivity host;
    private final NativeApi api;
    private JSONObject user;
    private String screen;

    /**
     * Only admins get the diagnostics button and the housing list; other users see an empty state
     * and nothing is requested.
     */
    private void renderOperator() {
        heading("Дома и заявки", "Администрация вашего проекта.");
        if (!user.optBoolean("isAdmin")) {
            empty("Нужны права администратора", "Доступ определяется вашей учётной записью.", "⌂");
            return;
        }
        add(NativeUi.button(host, "Диагностика звонков", false, this::showCallDiagnostics));
        api.get("/operator/housing", callback(value -> {
            // The response can arrive after the user has switched screens, so it is dropped unless
            // the operator screen is still shown.
            if (!screen.equals("operator")) return;
            JSONArray houses = array(value, "houses"), requests = array(value, "requests");
            add(NativeUi.button(host, "Добавить дом в реестр  +", true, () -> operatorHouseForm(null)));
            for (int i = 0; i < houses.length(); i++) {
                JSONObject house = houses.optJSONObject(i);
                if (house == null) continue;
                // Any status other than "connected" is shown as planned, and any home type other
                // than "private" as an apartment building.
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
                // Null entries and requests in any status other than "pending" are skipped, so the
                // empty state below counts only pending requests.
                if (request == null || !"pending".equals(request.optString("status"))) continue;
                pending++;
                JSONObject resident = object(request, "user");
                add(NativeUi.action(host, "✎", resident.optString("name", "Житель"), request.optString("city") + ", " + request.optString("street") + ", " + request.optString("number"), NativeUi.LILAC, () -> operatorDecision(request, houses)));
            }
            if (pending == 0) empty("Все заявки рассмотрены", "Новые запросы жителей появятся здесь.", "✓");
        }));
    }

    private void operatorCameraName(JSONObject house, JSONObject camera) {
        LinearLayout body = NativeUi.column(host); body.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 16), NativeUi.dp(host, 20), NativeUi.dp(host, 16));
        body.addView(NativeUi.text(host, "Название увидят жители этого дома в приложении и архиве.", 15, 500, NativeUi.MUTED)); NativeUi.space(body, 12);
        // A blank or whitespace-only display name falls back to the raw camera name as the
        // prefilled value.
        String alias = camera.optString("displayName").trim();
        TextInputEditText name = NativeUi.field(host, body, "Название камеры", alias.isEmpty() ? camera.optString("name") : alias, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        Dialog dialog = new MaterialAlertDialogBuilder(host).setTitle("Название камеры").setView(body).setNegativeButton("Отмена", null).create();
        // The one-element array gives the callbacks a mutable flag, so repeated taps send only one
        // request while it is in flight.
        boolean[] loading = {false}; body.addView(NativeUi.button(host, "Сохранить", true, () -> {
            if (loading[0]) return;
            String displayName = value(name).trim();
            // The length is checked after trimming, so the name must be 1 to 80 characters without
            // surrounding spaces.
            if (displayName.isEmpty() || displayName.length() > 80) { name.setError("Введите название от 1 до 80 символов"); return; }
            loading[0] = true; name.setEnabled(false);
            // The camera version is sent with the new name, so the server can refuse the change
            // with 409 if the name was edited elsewhere.
            api.patch("/operator/housing/houses/" + q(house.optString("id")) + "/cameras/" + q(camera.optString("id")) + "/name", json("displayName", displayName, "version", camera.optInt("version")), new NativeApi.Callback() {
                @Override public void success(JSONObject response) { loading[0] = false; name.setEnabled(true); dialog.dismiss(); NativeScreens.this.host.showMessage("Название камеры сохранено"); if (NativeScreens.this.screen.equals("operator")) NativeScreens.this.render(); }
                @Override public void failure(NativeApi.ApiError error) {
                    loading[0] = false; name.setEnabled(true);
                    if (error.status == 401) { dialog.dismiss(); NativeScreens.this.fail(error); return; }
                    // On a conflict the screen is redrawn so the camera's current version is
                    // loaded before the next attempt.
                    if (error.status == 409) { dialog.dismiss(); NativeScreens.this.host.showMessage("Название уже изменено. Обновляем данные — попробуйте ещё раз."); if (NativeScreens.this.screen.equals("operator")) NativeScreens.this.render(); return; }
                    name.setError("Не удалось сохранить. Проверьте соединение и попробуйте снова.");
                }
            });
        })); dialog.show();
    }

    private void operatorHouseForm(JSONObject source) {
        LinearLayout body = NativeUi.column(host); body.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 16), NativeUi.dp(host, 20), NativeUi.dp(host, 16));
        // Address fields exist only for a new house; an existing house can change only its name
        // and status. homeKind is non-null exactly when source is null, which the save handler
        // relies on.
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
        // Index 1 must stay "Подключён", because the save handler maps position 1 to "connected"
        // and any other position to "planned".
        if (source != null && "connected".equals(source.optString("status"))) status.setSelection(1);
        ScrollView scroll = new ScrollView(host); scroll.addView(body);
        Dialog dialog = new MaterialAlertDialogBuilder(host).setTitle(source == null ? "Новый дом" : "Название и статус").setView(scroll).setNegativeButton("Отмена", null).create();
        // The dialog resizes with the soft keyboard so the lower fields and the save button remain
        // reachable.
        if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        body.addView(NativeUi.button(host, "Сохранить", true, () -> {
            JSONObject value = source == null
                ? json("city", value(city), "street", value(street), "number", value(number), "name", value(name), "homeType", homeKind.isPrivate() ? "private" : "apartment", "status", status.getSelectedItemPosition() == 1 ? "connected" : "planned")
                : json("name", value(name), "status", status.getSelectedItemPosition() == 1 ? "connected" : "planned");
            api.request(source == null ? "POST" : "PATCH", "/operator/housing/houses" + (source == null ? "" : "/" + q(source.optString("id"))), value, callback(ignored -> { dialog.dismiss(); render(); }));
        })); dialog.show();
    }

    private void operatorDecision(JSONObject source, JSONArray houses) {
        LinearLayout body = NativeUi.column(host); body.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 16), NativeUi.dp(host, 20), NativeUi.dp(host, 16));
        JSONObject resident = object(source, "user");
        body.addView(NativeUi.text(host, resident.optString("name") + "\n" + resident.optString("email"), 16, 650, NativeUi.INK)); NativeUi.space(body, 12);
        List<String> houseLabels = new ArrayList<>();
        // The placeholder takes position 0, so spinner position N maps to houses index N - 1.
        houseLabels.add("Выберите проверенный дом");
        // Null houses still get an empty label so that this index mapping stays aligned.
        for (int i = 0; i < houses.length(); i++) { JSONObject house = houses.optJSONObject(i); houseLabels.add(house == null ? "" : house.optString("city") + ", " + house.optString("street") + ", " + house.optString("number")); }
        Spinner house = choices(body, "Дом", houseLabels);
        TextInputEditText entrance = NativeUi.field(host, body, "Подъезд · для квартиры", source.optString("entrance"), InputType.TYPE_CLASS_TEXT);
        TextInputEditText apartment = NativeUi.field(host, body, "Квартира · для квартиры", source.optString("apartment"), InputType.TYPE_CLASS_TEXT);
        TextInputEditText reason = NativeUi.field(host, body, "Основание решения", source.optString("reason"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        MaterialCheckBox trusted = new MaterialCheckBox(host); trusted.setText("Право на доступ проверено по доверенному источнику."); body.addView(trusted);
        List<MaterialCheckBox> rights = new ArrayList<>();
        // The label order fixes rights indices 0 to 3 (live, archive, export, open door) used by
        // the approve handler.
        for (String label : Arrays.asList("Прямой эфир", "Архив", "Выгрузка видео", "Открытие двери")) { MaterialCheckBox right = new MaterialCheckBox(host); right.setText(label); rights.add(right); body.addView(right); }
        ScrollView scroll = new ScrollView(host); scroll.addView(body);
        Dialog dialog = new MaterialAlertDialogBuilder(host).setTitle("Решение по заявке").setView(scroll).setNegativeButton("Отмена", null).create();
        body.addView(NativeUi.button(host, "Подтвердить доступ", true, () -> {
            JSONObject selected = house.getSelectedItemPosition() > 0 ? houses.optJSONObject(house.getSelectedItemPosition() - 1) : null;
            // Approval needs a connected house, a verified resident email, the trusted-source
            // checkbox and a reason of at least 8 characters.
            if (selected == null || !"connected".equals(selected.optString("status")) || !resident.optBoolean("emailVerified") || !trusted.isChecked() || value(reason).length() < 8) { host.showMessage("Выберите подключённый дом, проверьте почту и право на доступ, укажите основание решения."); return; }
            // Archive or export also grant live viewing, and export also grants archive. For
            // example, checking only "Выгрузка видео" sends live, archive and export as true.
            boolean live = rights.get(0).isChecked() || rights.get(1).isChecked() || rights.get(2).isChecked();
            boolean archive = rights.get(1).isChecked() || rights.get(2).isChecked();
            // Private houses send empty entrance and apartment values whatever was typed, and a
            // missing home type is sent as "apartment".
            api.post("/operator/housing/requests/" + q(source.optString("id")) + "/decision", json("status", "approved", "reason", value(reason), "houseId", selected.optString("id"), "homeType", selected.optString("homeType", "apartment"), "entrance", "private".equals(selected.optString("homeType")) ? "" : value(entrance), "apartment", "private".equals(selected.optString("homeType")) ? "" : value(apartment), "role", "resident", "trustedEvidence", true, "rights", json("live", live, "archive", archive, "export", rights.get(2).isChecked(), "openDoor", rights.get(3).isChecked())), callback(ignored -> { dialog.dismiss(); host.showMessage("Доступ подтверждён"); render(); }));
        }));
        NativeUi.space(body, 12);
        body.addView(NativeUi.button(host, "Отклонить с причиной", false, () -> {
            if (value(reason).length() < 8) { reason.setError("Укажите причину минимум из 8 символов"); return; }
            // Rejection checks only the reason length, and it sends no house and no rights.
            api.post("/operator/housing/requests/" + q(source.optString("id")) + "/decision", json("status", "rejected", "reason", value(reason), "houseId", null, "trustedEvidence", false, "rights", json("live", false, "archive", false, "export", false, "openDoor", false)), callback(ignored -> { dialog.dismiss(); render(); }));
        }));
        dialog.show();
    }

}
