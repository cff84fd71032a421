package org.velvebex.resident;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Patterns;
import android.widget.LinearLayout;
import androidx.activity.result.ActivityResultLauncher;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeScreens {
    private final MainActivity host;
    private final NativeApi api;
    private final ActivityResultLauncher<String[]> openFile;
    private final List<NativeApi.Call> requests = new ArrayList<>();
    private JSONObject user;
    private JSONObject account = new JSONObject();
    private JSONObject concierge = new JSONObject();
    private String conciergePremise = "";
    private String screen;
    private boolean dead;
    private boolean foreground;
    private boolean pendingRender;
    private boolean paymentBlocked;
    private int epoch;
    private LinearLayout page;
    private NativeHousehold householdController;
    private NativeChatScreen chatController;
    private NativeDoorCodes doorCodesController;
    private String invitationToken;
    private Runnable uploadSelection;
    private Uri selectedUpload;

    private void showConcierge(boolean instruction) {
        if (!connected()) return;
        String premise = active().optString("premise_id");
        api.get("/resident/concierge", callback(value -> {
            // The premise is captured before the request, so an answer that arrives after the
            // resident switched premises or disconnected is dropped rather than shown for the
            // wrong home.
            if (!connected() || !premise.equals(active().optString("premise_id"))) return;
            String phone = value.optString("phone");
            boolean configured = value.optBoolean("configured") && NativeConcierge.phone(phone);
            // A plain tap (not the instruction view) goes straight to the dialer when a valid
            // number exists; the editor opens only otherwise.
            if (!instruction && configured) {
                NativeConcierge.dial(host, phone);
                return;
            }
            // Residents who cannot manage the contact never see the editor: they either dial or
            // get a notice.
            if (!value.optBoolean("canManage")) {
                if (configured) NativeConcierge.dial(host, phone);
                else host.showMessage("Номер консьержа для вашего дома ещё не указан.");
                return;
            }
            String house = value.optString("houseId");
            // The house id is sent back in the PUT body, so anything that is not exactly 36
            // characters of lowercase hex digits and dashes stops here instead of reaching the
            // server.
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
                // An empty normalized value is allowed through on purpose: it clears the number,
                // the same as "Убрать номер".
                if (!normalized.isEmpty() && !NativeConcierge.phone(normalized)) {
                    field.setError("Укажите номер с кодом страны, например +7…");
                    return;
                }
                saveConcierge(dialog, house, normalized, premise);
            }), new LinearLayout.LayoutParams(-1, -2));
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

    private void saveConcierge(Dialog dialog, String house, String phone,
                               String premise) {
        // The premise is checked again at save time because the dialog can stay open while the
        // active premise changes.
        if (!connected() || !premise.equals(active().optString("premise_id"))) return;
        api.request("PUT", "/operator/concierge", json(
                "houseId", house, "phone", phone), callback(value -> {
            dialog.dismiss();
            // The cached concierge and the premise it belongs to are set together, so the cache is
            // never paired with another premise.
            concierge = value;
            conciergePremise = premise;
            host.showMessage(phone.isEmpty() ? "Номер консьержа удалён"
                    : "Номер консьержа сохранён");
            render();
        }));
    }

    private void renderDoorCodes() {
        String premise = connected() ? active().optString("premise_id") : "";
        String activeUser = user == null ? "" : user.optString("id");
        int generation = epoch;
        LinearLayout shell = NativeUi.column(host);
        add(shell);
        // Every async step below runs only while this is true: same user, same screen, same epoch,
        // same premise, and this shell still attached to the current page. A later render bumps or
        // replaces one of these, and the stale callbacks then do nothing.
        BooleanSupplier stillCurrent = () -> !dead && foreground && user != null
                && activeUser.equals(user.optString("id")) && screen.equals("door-codes")
                && generation == epoch && shell.getParent() == page
                && premise.equals(connected() ? active().optString("premise_id") : "");
        pendingRender = true;
        shell.addView(NativeUi.text(host, "Проверяем актуальный доступ…", 15, 500, NativeUi.MUTED));
        requests.add(api.get("/auth/session", new NativeApi.Callback() {
            @Override public void success(JSONObject value) {
                if (!stillCurrent.getAsBoolean()) return;
                JSONObject session = value.optJSONObject("user");
                // A session for a different or missing user is handled like a 401, so codes are
                // never loaded for an account other than the one that opened the screen.
                if (session == null || activeUser.isEmpty()
                        || !activeUser.equals(session.optString("id"))) {
                    fail(new NativeApi.ApiError(
                            "resident_authentication_required", 401, 0));
                    return;
                }
                // The fresh session replaces the cached user, so flags such as isAdmin and
                // emailVerified come from the server rather than from the earlier copy.
                user = session;
                if (!session.optBoolean("emailVerified")) {
                    renderVerification();
                    return;
                }
                shell.removeAllViews();
                // The same staleness check is handed to the controller, so its own requests are
                // also dropped once this screen is left.
                doorCodesController = new NativeDoorCodes(host, api,
                        session.optBoolean("isAdmin"), premise, stillCurrent,
                        NativeScreens.this::fail);
                doorCodesController.setPaymentPaused(paymentBlocked);
                shell.addView(doorCodesController.view());
                doorCodesController.load();
            }

            @Override public void failure(NativeApi.ApiError error) {
                if (!stillCurrent.getAsBoolean()) return;
                // Only 401 ends the session. Other errors leave a retry button, which re-renders
                // only if the screen is still current.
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
                    // The invitation token is cleared after use, so a later visit to the household
                    // screen does not reuse it.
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
                // Dialing is offered only for numbers matching the platform phone pattern. The
                // number is URI-encoded so characters such as # stay part of the tel: URI.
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
        // The upload button is offered only while the resident has fewer than 3 documents.
        if (documents.length() < 3) add(NativeUi.button(host, "Добавить PDF или фото  +", false, () -> {
            // The upload is deferred. It runs later through uploadSelection and reads
            // selectedUpload at that moment, not when the button is pressed. Chat attachments use
            // the same slot, so the most recent picker launch decides what a selection is used
            // for.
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
     * Returns "file" when the provider gives no cursor or no row, or when the query throws.
     */
    private String fileName(Uri uri) {
        try (Cursor cursor = host.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) { }
        return "file";
    }

    private void loadChat(boolean initial) {
        // Callbacks can arrive after the resident left the chat; nothing is drawn then.
        if (!screen.equals("chat")) return;
        if (!connected()) {
            // The placeholder is added only on the initial load, so repeated refreshes while
            // disconnected do not stack copies.
            if (initial) empty(copy().chat, "Чат доступен после подтверждения адреса.", "☷");
            return;
        }
        // An existing controller is refreshed in place, so the message list and its state survive
        // a refresh.
        if (chatController != null) {
            chatController.refresh();
            return;
        }
        if (initial || chatController == null) {
            heading(copy().chatHeading, copy().chatSub);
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

}
