package org.velvebex.resident;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import org.json.JSONObject;

public final class NativeScreens {
    private static final String UPDATE_PREFS = "velvebex-app-updates";
    private static final String UPDATE_DISMISSED = "dismissed";

    private boolean automaticUpdateChecked;
    private NativeAppUpdates.Release availableUpdate;
    private JSONObject call;
    private boolean dead;
    private boolean foreground;
    private boolean updateAvailable;
    private LinearLayout updateSlot;
    private JSONObject user;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private JSONObject account = new JSONObject();
    private JSONObject customization = new JSONObject();
    private String updateMessage = "";
    private boolean updateCompatible;
    private final Runnable checkStartupUpdate;
    private String screen;
    private final MainActivity host;
    private final NativeApi api;
    private final boolean automaticUpdates;
    private final NativeAppUpdates updates;

    private void renderProfile() {
        NativeSpace.Copy c = copy();
        heading("Это вы.", c.profileSub);
        JSONObject p = object(account, "profile");
        MaterialCardView identity = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout i = NativeUi.inside(identity);
        i.addView(NativeUi.text(host, user.optString("name"), 23, 800, NativeUi.INK));
        NativeUi.space(i, 10);
        i.addView(NativeUi.text(host, user.optString("email"), 14, 500, NativeUi.MUTED));
        NativeUi.space(i, 22);
        TextInputEditText name = NativeUi.field(host, i, "Имя и фамилия", p.optString("name", user.optString("name")), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        TextInputEditText phone = NativeUi.field(host, i, "Телефон", p.optString("phone"), InputType.TYPE_CLASS_PHONE);

        JSONObject active = active();
        String inheritedAddress = active == null ? "" : active.optString("building");
        // An empty profile address falls back to the active home's building. The apartment falls
        // back to the home's number unless homeType is "private".
        String address = p.optString("address", ""); if (address.isEmpty()) address = inheritedAddress;
        String apartment = p.optString("apartment", ""); if (apartment.isEmpty() && active != null && !"private".equals(active.optString("homeType"))) apartment = active.optString("number");
        i.addView(NativeUi.text(host, address.isEmpty() ? "Дом ещё не добавлен" : address, 15, 650, NativeUi.INK));
        NativeUi.space(i, 18);
        MaterialCheckBox consent = new MaterialCheckBox(host); consent.setChecked(p.optBoolean("consent"));
        consent.setText("Разрешаю использовать данные для проверки адреса и обработки обращений."); i.addView(consent);
        NativeUi.space(i, 12);
        // These effectively final copies let the lambda capture them. Save sends the address and
        // apartment as resolved when the screen was built.
        String finalAddress = address;
        String finalApartment = apartment;
        MaterialButton save = NativeUi.button(host, "Сохранить профиль", true, () -> {
            if (!consent.isChecked()) { host.showMessage("Подтвердите согласие на обработку данных."); return; }
            // Consent is always sent as true, because the guard above returns otherwise. The
            // version echoes the profile as loaded, or 0 if it is absent.
            api.patch("/resident/account", json("name", value(name), "phone", value(phone), "address", finalAddress,
                    "apartment", finalApartment, "consent", true, "version", p.optInt("version")), callback(r -> {
                host.showMessage("Профиль сохранён"); loadCabinet(); }));
        });
        i.addView(save);

        action(("work".equals(c.space) ? "▣" : "⌂"), c.property, c.profileChoose, NativeUi.LILAC, "house");
        renderProfileServices();
        // updateSlot is replaced on every render, so later renderUpdateSlot calls draw into the
        // newest slot.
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
            MaterialCardView look = NativeUi.card(host, NativeUi.SURFACE); LinearLayout l = NativeUi.inside(look);
            // Custom art applies only when the customization belongs to the active house.
            // Otherwise the empty id is passed.
            String artId = active().optString("houseId").equals(customization.optString("houseId"))
                    ? customization.optString("homeArtId") : "";
            NativeUi.Art art = new NativeUi.Art(host, NativeHomeArts.asset(artId, "private".equals(active().optString("homeType"))), 0xff395bff);
            art.setTag("profile-home-art");
            l.addView(art, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(host, 140.0F))); NativeUi.space(l, 12);
            l.addView(NativeUi.text(host, "work".equals(currentSpace()) ? "Оформление места работы" : "Облик моего дома", 18, 750, NativeUi.INK));
            NativeUi.space(l, 6); l.addView(NativeUi.text(host, "Ваша иллюстрация в профиле и разделе «" + copy().place + "».", 14, 500, NativeUi.MUTED));
            NativeUi.space(l, 12); l.addView(NativeUi.button(host, "Выбрать оформление", false, () -> go("home-art"))); add(look);
        }
        renderConciergeSlot(true);
        action("♧", copy().people, copy().peopleHint, NativeUi.SURFACE, "household");
        action("⌑", "Мой код входа", "Личный код для калитки или подъезда", NativeUi.SURFACE, "door-codes");

        if (connected()) { renderFamily(); renderDocuments(); }
        action("☎", "Настройки звонков", "Уведомления, фон и экран блокировки", NativeUi.SURFACE, "call-settings");
        action("?", "Помощь с разрешениями", "Пошагово для вашего телефона", NativeUi.SURFACE, "permission-help");
    }

    private boolean activeCall() {
        // A call counts as active unless its state is exactly "ended". A missing state counts as
        // active.
        return call != null && !"ended".equals(call.optString("state"));
    }

    private void scheduleUpdateCheck() {
        // The check is skipped unless automatic updates are on, none has run yet, the screen is
        // alive and in the foreground, and a user is signed in.
        if (!automaticUpdates || automaticUpdateChecked || dead || !foreground || user == null) return;
        // Removing the pending callback first keeps at most one check queued. Repeated calls push
        // it back to 12 s after the latest call.
        handler.removeCallbacks(checkStartupUpdate);
        handler.postDelayed(checkStartupUpdate, 12000);
    }

    private void checkUpdates() {
        // A check already in progress is not started again. The progress message is set and drawn
        // before the check begins.
        if (updates.isChecking()) return;
        updateMessage = "Проверяем обновления…";
        renderUpdateSlot();
        updates.check(true);
    }

    private void renderUpdateSlot() {
        // Nothing is drawn until a slot exists, and nothing is drawn after the screens are dead.
        if (updateSlot == null || dead) return;
        // Clearing first makes repeated renders replace the card instead of stacking copies.
        updateSlot.removeAllViews();
        // screen must be non-null here.
        boolean profile = screen.equals("profile");
        boolean detail = screen.equals("app-updates");
        boolean hasUpdate = updateAvailable && availableUpdate != null;
        // The stored value is the highest dismissed versionCode. Dismissing one release also hides
        // any release with a lower or equal code, and a newer code shows the card again. With
        // nothing stored, the default of 0 counts as not dismissed for any positive versionCode.
        boolean dismissed = hasUpdate && host.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
                .getInt(UPDATE_DISMISSED, 0) >= availableUpdate.versionCode;
        // On the profile and app-updates screens the card always shows. On any other screen it
        // shows only for an undismissed update and never during an active call.
        if (!profile && !detail && (!hasUpdate || activeCall() || dismissed)) {
            updateSlot.setVisibility(View.GONE); return;
        }
        updateSlot.setVisibility(View.VISIBLE);
        MaterialCardView card = NativeUi.card(host, hasUpdate ? NativeUi.LILAC : NativeUi.SURFACE);
        LinearLayout l = NativeUi.inside(card);
        l.addView(NativeUi.text(host, hasUpdate ? "Новый «Доступ»" : "Версия приложения",
                20, 800, NativeUi.INK)); NativeUi.space(l, 8);
        l.addView(NativeUi.text(host, "Установлена 1.4.9", 14, 500, NativeUi.MUTED));
        NativeUi.space(l, 12);
        if (hasUpdate) {
            l.addView(NativeUi.text(host, "Доступна " + availableUpdate.versionName + " · "
                    + availableUpdate.sizeLabel(), 16, 700, NativeUi.INK));
            NativeUi.space(l, 14);
            l.addView(NativeUi.button(host, "Посмотреть обновление", true, () -> go("app-updates")));
            // "Позже" is not offered on the profile screen, so dismissing only happens from other
            // screens.
            if (!profile) {
                NativeUi.space(l, 8);
                l.addView(NativeUi.button(host, "Позже", false, () -> {
                    host.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE).edit()
                            .putInt(UPDATE_DISMISSED, availableUpdate.versionCode).apply();
                    renderUpdateSlot();
                }));
            }
        } else if (!updateMessage.isEmpty()) {
            l.addView(NativeUi.text(host, updateMessage, 15, 500, NativeUi.MUTED)); NativeUi.space(l, 12);
        }
        if (profile) {
            MaterialButton check = NativeUi.button(host,
                    updates.isChecking() ? "Проверяем…" : "Проверить обновления", false, this::checkUpdates);
            // The label and enabled state reflect isChecking() at render time, so the slot must be
            // rendered again to change them.
            check.setEnabled(!updates.isChecking());
            l.addView(check);
            NativeUi.space(l, 10);
            l.addView(NativeUi.button(host, "Что нового в 1.4.9", false, this::showInstalledNotes));
        }
        updateSlot.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void renderAppUpdates() {
        heading("Новое для вашего дома", "Обновление загружается только по вашему нажатию.");
        // Without a compatible update, the page falls back to the status card and a check button.
        if (availableUpdate == null || !updateAvailable || !updateCompatible) {
            add(updateSlot = NativeUi.column(host)); renderUpdateSlot();
            add(NativeUi.button(host, "Проверить обновления", true, this::checkUpdates));
            return;
        }
        NativeAppUpdates.Release release = availableUpdate;
        MaterialCardView card = NativeUi.card(host, NativeUi.LILAC);
        LinearLayout l = NativeUi.inside(card);
        l.addView(NativeUi.text(host, "Доступ " + release.versionName, 26, 800, NativeUi.INK));
        NativeUi.space(l, 8);
        l.addView(NativeUi.text(host, release.sizeLabel() + " · "
                + date(release.publishedAt), 14, 500, NativeUi.MUTED));
        NativeUi.space(l, 20);
        if (!release.releaseNotes.trim().isEmpty()) {
            l.addView(NativeUi.text(host, "Что изменилось", 18, 750, NativeUi.INK)); NativeUi.space(l, 10);
            l.addView(NativeUi.text(host, release.releaseNotes, 16, 500, NativeUi.INK));
            NativeUi.space(l, 20);
        }
        l.addView(NativeUi.button(host, "Скачать приложение · " + release.sizeLabel(), true,
                () -> host.openExternal(NativeAppUpdates.validatedApkUrl(release.apkUrl))));
        NativeUi.space(l, 12);
        l.addView(NativeUi.text(host, "Откроется браузер. После загрузки запустите APK и подтвердите "
                + "обновление в Android. Не удаляйте установленное приложение: так сохранится вход. "
                + "Автоматической установки нет.", 14, 500, NativeUi.MUTED));
        add(card);
        MaterialCardView proof = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout p = NativeUi.inside(proof);
        p.addView(NativeUi.text(host, "Сведения о файле", 18, 750, NativeUi.INK)); NativeUi.space(p, 10);
        p.addView(NativeUi.text(host, "SHA-256 опубликованной сборки", 13, 650, NativeUi.MUTED));
        NativeUi.space(p, 8);
        // The checksum is selectable so the user can copy it. The app itself does not check the
        // downloaded file.
        TextView sha = NativeUi.text(host, release.sha256, 12, 500, NativeUi.INK);
        sha.setTextIsSelectable(true); p.addView(sha); NativeUi.space(p, 10);
        p.addView(NativeUi.text(host, "Это контрольная сумма из сведений о выпуске. Браузерную загрузку "
                + "приложение самостоятельно не проверяет.", 13, 500, NativeUi.MUTED));
        add(proof);
    }
}
