package org.velvebex.resident;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeScreens {
    private final MainActivity host;
    private final NativeApi api;
    private final List<NativeApi.Call> requests = new ArrayList<>();

    private LinearLayout page;
    private JSONObject user;
    private JSONObject customization = new JSONObject();
    private JSONObject concierge = new JSONObject();
    private String conciergePremise = "";
    private String screen;
    private int epoch;
    private boolean foreground;
    private boolean dead;
    private NativeHomeArtSave homeArtSave;

    private void renderHomeArtPicker() {
        heading("Дом с вашим характером",
                "Иллюстрация появится в профиле и разделе «Мой дом». "
                        + "На главной останется камера входа.");
        JSONObject premise = active();
        if (premise == null) {
            empty("Сначала добавьте дом",
                    "После подтверждения адреса можно выбрать его оформление.",
                    "⌂");
            return;
        }
        String pairedPremise = premise.optString("houseId");
        String customizationPremise = customization.optString("houseId");
        // Customization is only trusted when it was loaded for the active home; an empty houseId
        // counts as a mismatch, so stale settings from another home are never shown.
        if (pairedPremise.isEmpty() || !pairedPremise.equals(customizationPremise)) {
            empty("Обновим оформление дома",
                    "Нужны актуальные настройки выбранного дома.", "✧");
            add(NativeUi.button(host, "Обновить варианты", true, this::loadCabinet));
            return;
        }
        String selected = customization.optString("homeArtId");
        String account = user.optString("id");
        final int render = epoch;
        // Saves only apply while the same account, the same render epoch and the same active home
        // are still in place; the account id and epoch are captured now and compared later.
        BooleanSupplier current = () ->
                !dead && user != null && account.equals(user.optString("id"))
                        && render == epoch && active() != null
                        && pairedPremise.equals(active().optString("houseId"));
        if (homeArtSave == null || !homeArtSave.current()) {
            if (homeArtSave != null) {
                homeArtSave.close();
            }
            // Replace a saver that no longer belongs to the current account and home.
            homeArtSave = new NativeHomeArtSave(api, customization, current,
                    saved -> {
                        // The saved customization replaces both the field and the cache, so the
                        // next render starts from the saved choice.
                        customization = saved;
                        api.writeCache("customization", saved);
                    },
                    error -> {
                        // A 401 always goes to fail; other errors only produce a message while the
                        // screen is in the foreground.
                        if (error.status == 401) {
                            fail(error);
                        } else if (foreground) {
                            host.showMessage("Не удалось сохранить оформление. Проверьте "
                                    + "соединение и выберите его ещё раз.");
                        }
                    });
        }
        // Click listeners and the observer hold this local reference, so they keep the saver from
        // this render even if the field is replaced later.
        NativeHomeArtSave saver = homeArtSave;
        NativeUi.Art artPreview = new NativeUi.Art(host,
                NativeHomeArts.asset(selected, "private".equals(premise.optString("homeType"))),
                0xff395bff);
        add(artPreview);
        // This runs after add, because a view not yet attached to a parent may have no layout
        // params to change.
        artPreview.getLayoutParams().height = NativeUi.dp(host, 220);
        List<String> ids = new ArrayList<>();
        JSONArray available = array(customization, "availableHomeArts");
        // Ids missing from the catalogue are dropped, so no card appears without a title or art;
        // duplicate ids are kept.
        for (int i = 0; i < available.length(); i++) {
            JSONObject art = available.optJSONObject(i);
            if (art != null && NativeHomeArts.CATALOGUE.containsKey(art.optString("id"))) {
                ids.add(art.optString("id"));
            }
        }
        // The preview stays above this message, because it was added before the list was checked.
        if (ids.isEmpty()) {
            empty("Варианты пока недоступны",
                    "Попробуйте обновить данные позже.", "✧");
            return;
        }
        TextView feedback = NativeUi.text(host,
                "Выберите вариант — он сохранится автоматически.",
                15, 550, NativeUi.MUTED);
        feedback.setTag("home-art-feedback");
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(feedback);
        List<MaterialCardView> choices = new ArrayList<>();
        List<TextView> choiceFeedback = new ArrayList<>();
        // ids, choices and choiceFeedback are filled in the same order; the observer matches them
        // by index.
        for (String id : ids) {
            MaterialCardView option = NativeUi.card(host, NativeUi.SURFACE);
            LinearLayout box = NativeUi.inside(option);
            box.addView(new NativeUi.Art(host,
                            NativeHomeArts.asset(id, false), 0xff395bff),
                    new LinearLayout.LayoutParams(-1, NativeUi.dp(host, 150)));
            NativeUi.space(box, 12);
            box.addView(NativeUi.text(host, NativeHomeArts.CATALOGUE.get(id),
                    17, 750, NativeUi.INK));
            NativeUi.space(box, 8);
            TextView status = NativeUi.text(host,
                    "Нажмите, чтобы выбрать", 14, 550, NativeUi.MUTED);
            box.addView(status);
            choices.add(option);
            choiceFeedback.add(status);
            option.setFocusable(true);
            option.setClickable(true);
            option.setOnClickListener(ignored -> saver.choose(id));
            add(option);
        }
        saver.observe((selectedId, changing, message) -> {
            artPreview.setImage(NativeHomeArts.asset(selectedId,
                    "private".equals(premise.optString("homeType"))));
            // An error message takes priority over the saving state, which takes priority over the
            // idle hint; any non-empty message is shown in red.
            feedback.setText(!message.isEmpty() ? message : changing ?
                    "Сохраняем оформление…" : "Выбор сохраняется автоматически.");
            feedback.setTextColor(message.isEmpty() ? NativeUi.MUTED : NativeUi.RED);
            for (int i = 0; i < choices.size(); i++) {
                boolean selectedChoice = ids.get(i).equals(selectedId);
                MaterialCardView card = choices.get(i);
                card.setStrokeWidth(NativeUi.dp(host, selectedChoice ? 2 : 1));
                card.setStrokeColor(selectedChoice ? NativeUi.ACCENT : NativeUi.BORDER);
                card.setSelected(selectedChoice);
                String label = selectedChoice
                        ? (changing ? "Сохраняем…" : "Выбрано")
                        : "Нажмите, чтобы выбрать";
                choiceFeedback.get(i).setText(label);
                choiceFeedback.get(i).setTextColor(selectedChoice
                        ? NativeUi.ACCENT : NativeUi.MUTED);
                card.setContentDescription(NativeHomeArts.CATALOGUE.get(ids.get(i))
                        + ". " + label);
            }
        });
    }

    /** A link that opens the service website in the browser. */
    private void websiteLink() {
        TextView link = NativeUi.text(host, "Выйти на сайт", 14, 600, 0xff5d6a7d);
        link.setGravity(Gravity.CENTER);
        link.setMinHeight(NativeUi.dp(host, 48));
        link.setFocusable(true);
        link.setClickable(true);
        link.setContentDescription("Выйти на сайт. Открыть сайт «Доступ» в браузере");
        TypedValue ripple = new TypedValue();
        // If the theme lacks this attribute, the link keeps its default background.
        if (host.getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, ripple, true)) {
            link.setBackgroundResource(ripple.resourceId);
        }
        link.setOnClickListener(ignored -> host.openExternal("https://service.example/"));
        add(link);
    }

    /** Support phone and e-mail buttons. */
    private void renderSupportContacts() {
        MaterialCardView support = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout box = NativeUi.inside(support);
        box.addView(NativeUi.text(host, "Связаться с нами", 18, 750, NativeUi.INK));
        NativeUi.space(box, 12);
        MaterialButton phone = NativeUi.button(host, "+7 (900) 000-00-00",
                false, () -> NativeConcierge.dial(host, "+79000000000"));
        phone.setTag("support-phone");
        box.addView(phone, new LinearLayout.LayoutParams(-1, -2));
        NativeUi.space(box, 10);
        MaterialButton mail = NativeUi.button(host, "support@mail.example",
                false, () -> {
                    try {
                        host.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "support@mail.example", null)));
                    } catch (ActivityNotFoundException missingMail) {
                        host.showMessage("На устройстве нет почтового приложения. "
                                + "Напишите на support@mail.example.");
                    }
                });
        mail.setTag("support-email");
        box.addView(mail, new LinearLayout.LayoutParams(-1, -2));
        add(support);
    }

    private void versionFooter() {
        TextView version = NativeUi.text(host, "Доступ · 1.4.9",
                12, 500, NativeUi.MUTED);
        version.setGravity(Gravity.CENTER);
        version.setMinHeight(NativeUi.dp(host, 40));
        version.setFocusable(true);
        version.setContentDescription(
                "Доступ. Версия 1.4.9. Что нового");
        version.setOnClickListener(ignored -> showInstalledNotes());
        add(version);
        TextView maps = NativeUi.text(host,
                "Условия использования сервиса Яндекс.Карты", 12, 500,
                NativeUi.MUTED);
        maps.setGravity(Gravity.CENTER);
        maps.setMinHeight(NativeUi.dp(host, 40));
        maps.setFocusable(true);
        maps.setContentDescription(
                "Условия использования сервиса Яндекс.Карты. Открыть в браузере");
        maps.setOnClickListener(ignored ->
                host.openExternal("https://yandex.ru/legal/maps_termsofuse"));
        add(maps);
    }

    /** Shows the release notes of the installed version. */
    private void showInstalledNotes() {
        new MaterialAlertDialogBuilder(host)
                .setTitle("Что нового в 1.4.9")
                .setMessage(NativeReleaseNotes.current())
                .setPositiveButton("Понятно", null)
                .show();
    }

    /** Renders the concierge entry and refreshes it from the server. */
    private void renderConciergeSlot(boolean prominent) {
        if (!connected()) {
            return;
        }
        String pairedPremise = active().optString("premise_id");
        String rendered = screen;
        final int render = epoch;
        LinearLayout target = NativeUi.column(host);
        add(target);
        Runnable draw = () -> {
            target.removeAllViews();
            // Cached concierge data only counts when it was fetched for this premise.
            boolean ready = pairedPremise.equals(conciergePremise)
                    && concierge.optBoolean("configured")
                    && NativeConcierge.phone(concierge.optString("phone"));
            boolean privateHome = connected()
                    && "private".equals(active().optString("homeType"));
            // Without concierge data for this premise, the admin flag decides whether a contact
            // can be added.
            boolean canAdd = pairedPremise.equals(conciergePremise)
                    ? concierge.optBoolean("canManage")
                    : user != null && user.optBoolean("isAdmin");
            // A private home hides the slot unless a concierge phone is set up, or the slot is
            // prominent and the user may add one.
            if (privateHome && !ready && (!prominent || !canAdd)) {
                target.setVisibility(View.GONE);
                return;
            }
            target.setVisibility(View.VISIBLE);
            target.addView(NativeUi.action(host, "☎",
                    prominent && !ready ? "Контакт дома" : "Консьерж",
                    prominent && !ready
                            ? "Указать номер главного по дому"
                            : "Главный по дому · звонок по телефону",
                    NativeUi.SURFACE, () -> showConcierge(prominent)));
        };
        // Draw once from cached state, then again when the request returns.
        draw.run();
        requests.add(api.get("/resident/concierge", new NativeApi.Callback() {
            // Drop the response if the screen, render epoch, premise or user changed, or if the
            // slot has been removed from the page.
            private boolean current() {
                return !dead && foreground && user != null && render == epoch
                        && rendered.equals(screen) && connected()
                        && pairedPremise.equals(active().optString("premise_id"))
                        && target.getParent() == page;
            }

            @Override public void success(JSONObject body) {
                if (!current()) {
                    return;
                }
                concierge = body;
                // Store the premise with the body so another premise never reuses it.
                conciergePremise = pairedPremise;
                draw.run();
            }

            @Override public void failure(NativeApi.ApiError error) {
                // Only a 401 is acted on; other failures leave the cached drawing in place.
                if (current() && error.status == 401) {
                    fail(error);
                }
            }
        }));
    }

}
