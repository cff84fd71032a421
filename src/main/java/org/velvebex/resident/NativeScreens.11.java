package org.velvebex.resident;

import android.app.Dialog;
import android.net.Uri;
import android.text.InputType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeScreens {
    private final MainActivity host;
    private final NativeApi api;
    private String screen;
    private final ActivityResultLauncher<String[]> openFile;
    private int epoch;
    private JSONObject account = new JSONObject();
    private Runnable uploadSelection;
    private Uri selectedUpload;
    private String readingPhotoId;
    private String readingClientId;

    private void renderMeters() {
        heading("Показания без забот", "Сохраните цифры и историю показаний.");
        JSONArray meters = array(account, "meters");
        JSONArray readings = array(account, "readings");
        // When there are no meters, the hint depends on the state. A connected user is asked for
        // meter details. Otherwise the user is asked to confirm a workplace or a home address,
        // depending on the current space.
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
            // History shows at most 80 cards. Null entries are skipped but still count toward the
            // limit.
            for (int i = 0; i < Math.min(readings.length(), 80); i++) {
                JSONObject reading = readings.optJSONObject(i);
                if (reading == null) continue;
                MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
                LinearLayout body = NativeUi.inside(card);
                body.addView(NativeUi.text(host, reading.optString("value") + " " + reading.optString("unit"), 22, 800, NativeUi.INK));
                NativeUi.space(body, 8); body.addView(NativeUi.text(host, reading.optString("period") + " · № " + reading.optString("serial"), 14, 500, NativeUi.MUTED));
                NativeUi.space(body, 6); body.addView(NativeUi.text(host, date(reading.optString("submittedAt")), 13, 500, NativeUi.MUTED));
                JSONObject photo = reading.optJSONObject("photo");
                // The file name falls back to "reading.jpg" when the photo has no name.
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
        TextInputEditText label = NativeUi.field(host, body, "Название", "", 1);
        TextInputEditText serial = NativeUi.field(host, body, "Заводской номер", "", 1);
        TextInputEditText seal = NativeUi.field(host, body, "Номер пломбы · необязательно", "", 1);
        ScrollView scroll = new ScrollView(host); scroll.addView(body);
        Dialog dialog = new MaterialAlertDialogBuilder(host).setTitle("Новый счётчик").setView(scroll).setNegativeButton("Отмена", null).create();
        body.addView(NativeUi.button(host, "Добавить", true, () -> {
            JSONObject location = object(account, "meterLocation"); JSONArray key = new JSONArray();
            // locationKey is a JSON array string of [premiseId, address, apartment]. A missing
            // premiseId stays a JSON null, not a string.
            key.put(location.isNull("premiseId") ? JSONObject.NULL : location.optString("premiseId")); key.put(location.optString("address")); key.put(location.optString("apartment"));
            // The values array is indexed by spinner position, so it must stay in the same order
            // as the labels in choices.
            api.post("/resident/meters", json("type", values[type.getSelectedItemPosition()], "label", value(label), "serial", value(serial), "sealNumber", value(seal), "locationKey", key.toString()), callback(result -> { dialog.dismiss(); host.showMessage("Счётчик добавлен"); loadCabinet(); }));
        }));
        dialog.show();
    }

    private void readingForm(JSONObject meter) {
        // A fresh clientId is made each time the form opens. A failed send keeps it, so a retry
        // resends the same id. It is replaced only after a successful save.
        readingPhotoId = ""; readingClientId = UUID.randomUUID().toString();
        LinearLayout body = NativeUi.column(host);
        body.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 16), NativeUi.dp(host, 20), NativeUi.dp(host, 16));
        TextInputEditText period = NativeUi.field(host, body, "Месяц · ГГГГ-ММ", YearMonth.now().toString(), 4);
        TextInputEditText value = NativeUi.field(host, body, "Показание · " + meter.optString("unit"), "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        TextView photoStatus = NativeUi.text(host, "Фото не добавлено", 13, 500, NativeUi.MUTED); body.addView(photoStatus); NativeUi.space(body, 12);
        // The upload is stored as a Runnable, not run here. When it runs, it reads selectedUpload
        // and the period field as they are then, so the photo takes the period typed at that
        // moment. Later edits to the period do not retag it. The size cap is 5 × 1024 × 1024 =
        // 5,242,880 bytes.
        body.addView(NativeUi.button(host, "Приложить фото счётчика", false, () -> { uploadSelection = () -> api.uploadRaw("/resident/reading-photos?meterId=" + q(meter.optString("id")) + "&period=" + q(value(period)) + "&name=" + q(fileName(selectedUpload)), selectedUpload, host.getContentResolver().getType(selectedUpload), 5 * 1024 * 1024, callback(photo -> { readingPhotoId = object(photo, "photo").optString("id"); photoStatus.setText("Фотография добавлена"); })); openFile.launch(new String[]{"image/jpeg", "image/png", "image/webp"}); }));
        NativeUi.space(body, 16);
        Dialog dialog = new MaterialAlertDialogBuilder(host).setTitle(meter.optString("label", "Показание")).setView(body).setNegativeButton("Отмена", null).create();
        // The listener needs the button it belongs to, so the button is made with an empty action
        // first and then given its real listener through this one-slot array.
        final MaterialButton[] sendRef = new MaterialButton[1];
        sendRef[0] = NativeUi.button(host, "Передать показание", true, () -> {});
        sendRef[0].setOnClickListener(unused -> {
            // The month must be four digits, a dash and a month from 01 to 12, so "00" and "13"
            // are refused. The default from YearMonth.now() already has this form.
            if (!value(period).matches("\\d{4}-(0[1-9]|1[0-2])") || value(value).isEmpty()) { host.showMessage("Укажите месяц и показание."); return; }
            // Disabling the button blocks a second post while one is in flight. Only failure turns
            // it back on. On success the dialog is dismissed.
            sendRef[0].setEnabled(false);
            // A decimal comma is turned into a point, so "12,5" is sent as "12.5". photoId is null
            // when no photo was attached.
            api.post("/resident/readings", json("meterId", meter.optString("id"), "period", value(period), "value", value(value).replace(',', '.'), "photoId", readingPhotoId.isEmpty() ? null : readingPhotoId, "clientId", readingClientId), new NativeApi.Callback() { public void success(JSONObject result) { dialog.dismiss(); readingClientId = UUID.randomUUID().toString(); host.showMessage("Показание сохранено"); loadCabinet(); } public void failure(NativeApi.ApiError error) { sendRef[0].setEnabled(true); fail(error); } });
        });
        body.addView(sendRef[0]); dialog.show();
    }

    private void renderMarket() {
        heading(copy().marketHeading, copy().marketSub);
        add(NativeUi.action(host, "◇", "Открыть Rynok", "Больше объявлений и услуг рядом · rynok.example", NativeUi.LILAC, () -> host.openExternal("https://rynok.example/")));
        // With no confirmed address, the function returns before any market request is made.
        if (!connected()) { empty(copy().market, copy().marketOffers + " появятся после подтверждения адреса.", "◇"); return; }
        add(NativeUi.button(host, "Предложить соседям  +", true, this::marketForm));
        // Captured before the request, so the check in the callback can tell whether the screen
        // was rebuilt since.
        int render = epoch;
        api.get("/resident/market", callback(result -> {
            // Drop the response if the user left the screen or it was rebuilt meanwhile.
            if (!screen.equals("market") || render != epoch) return;
            JSONArray listings = array(result, "listings");
            if (listings.length() == 0) { empty("Пока без предложений", "Ваше объявление может стать первым.", "◇"); return; }
            // At most 100 listings are drawn. Null entries still count toward the cap.
            for (int i = 0; i < Math.min(100, listings.length()); i++) {
                JSONObject listing = listings.optJSONObject(i);
                if (listing == null) continue;
                MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
                LinearLayout body = NativeUi.inside(card);
                body.addView(NativeUi.text(host, listing.optString("title"), 21, 750, NativeUi.INK));
                NativeUi.space(body, 8); body.addView(NativeUi.text(host, listing.optString("category").equals("give") ? "Отдам бесплатно" : listing.optString("price") + " ₽", 18, 750, NativeUi.ACCENT));
                NativeUi.space(body, 12); body.addView(NativeUi.text(host, listing.optString("description"), 15, 500, NativeUi.MUTED));
                NativeUi.space(body, 12); body.addView(NativeUi.text(host, listing.optString("contact"), 15, 650, NativeUi.INK));
                // Only the user's own listings that are not closed get a close button. The patch
                // carries the version the card was drawn with. Success redraws the whole screen.
                if (listing.optBoolean("own")) { NativeUi.space(body, 12); body.addView(NativeUi.text(host, status(listing.optString("status")), 13, 600, NativeUi.MUTED)); if (!"closed".equals(listing.optString("status"))) { NativeUi.space(body, 12); body.addView(NativeUi.button(host, "Закрыть объявление", false, () -> confirm("Закрыть объявление?", listing.optString("title"), () -> api.patch("/resident/market/" + q(listing.optString("id")), json("status", "closed", "version", listing.optInt("version")), callback(unused -> render()))))); } }
                add(card);
            }
        }));
    }

    private void marketForm() {
        LinearLayout body = NativeUi.column(host);
        body.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 16), NativeUi.dp(host, 20), NativeUi.dp(host, 16));
        // The order must match the spinner labels below. Index 1, "give", is what renderMarket
        // shows as free.
        String[] values = {"sale", "give", "service"};
        Spinner kind = choices(body, "Предложение", Arrays.asList("Продам", "Отдам бесплатно", "Услуга"));
        TextInputEditText title = NativeUi.field(host, body, "Название", "", 1);
        TextInputEditText description = NativeUi.field(host, body, "Описание", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        TextInputEditText price = NativeUi.field(host, body, "Цена · ₽", "0", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        TextInputEditText contact = NativeUi.field(host, body, "Контакт для связи", "", 1);
        MaterialCheckBox consent = new MaterialCheckBox(host); consent.setText("Разрешаю показать контакт жителям, которым доступен маркет дома."); body.addView(consent); NativeUi.space(body, 12);
        ScrollView scroll = new ScrollView(host); scroll.addView(body);
        Dialog dialog = new MaterialAlertDialogBuilder(host).setTitle("Предложение для соседей").setView(scroll).setNegativeButton("Отмена", null).create();
        body.addView(NativeUi.button(host, "Отправить на модерацию", true, () -> {
            // The post is refused without the checkbox, so contactConsent is only ever sent as
            // true.
            if (!consent.isChecked()) { host.showMessage("Нужно согласие на публикацию контакта."); return; }
            api.post("/resident/market", json("category", values[kind.getSelectedItemPosition()], "title", value(title), "description", value(description), "price", value(price).replace(',', '.'), "contact", value(contact), "contactConsent", true), callback(result -> { dialog.dismiss(); host.showMessage("Отправлено на модерацию"); render(); }));
        }));
        dialog.show();
    }

}
