package org.velvebex.resident;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import org.json.JSONObject;

public final class NativeScreens {

    private final MainActivity host;

    private NativeIntercom intercom;

    private TextView callStatusLabel;

    private JSONObject user;

    private boolean foreground;

    private boolean dead;

    /**
     * Builds the call setup, battery and behaviour cards. Every status is read once per render, so
     * a permission change shows up only after render() runs again.
     */
    private void renderCallSettings() {
        heading("Звонки с домофона", "Настройте один раз — звонок появится и поверх других приложений.");

        MaterialCardView status = NativeUi.card(host, NativeUi.LILAC);
        LinearLayout s = NativeUi.inside(status);
        // The field is overwritten on each render and points at the label of the latest card.
        callStatusLabel = NativeUi.text(host, callStatusText(), 19, 750, NativeUi.INK);
        s.addView(callStatusLabel);
        NativeUi.space(s, 14);
        // A null intercom counts as background calls being off, and the button below is disabled
        // in that case.
        boolean background = intercom != null && intercom.isBackgroundEnabled();
        boolean notifications = NativeIntercomService.backgroundNotificationsAllowed(host);
        boolean fullScreen = NativeIntercomService.fullScreenCallsAllowed(host);
        boolean urgentChannel = NativeIntercomService.callChannelHighPriority(host);
        s.addView(NativeUi.text(host, background ? "✓ Приём звонков в фоне включён" : "1. Включите приём звонков в фоне", 16, 650, NativeUi.INK));
        NativeUi.space(s, 10);
        // Toggles background calls: turns them off when on, otherwise starts enabling them
        MaterialButton enableBackground = NativeUi.button(host, background ? "Отключить фоновые звонки" : "Включить звонки", !background, () -> {
            // The intercom is checked when the button is clicked, not when it was built, so a null
            // intercom does nothing.
            NativeIntercom current = intercom;
            if (current == null) return;
            if (current.isBackgroundEnabled()) {
                intercom.setBackgroundEnabled(false);
                render();
            } else enableBackgroundCalls();
        });
        enableBackground.setEnabled(intercom != null);
        s.addView(enableBackground);
        NativeUi.space(s, 20);

        s.addView(NativeUi.text(
                host,
                notifications && urgentChannel ? "✓ Входящие уведомления разрешены" : "2. Разрешите входящие уведомления",
                16,
                650,
                NativeUi.INK
        ));
        NativeUi.space(s, 10);
        s.addView(NativeUi.button(host, "Уведомления о звонках", false, () -> {
            // The permission callback can arrive after this screen is closed or the host is
            // destroyed, so it re-renders only while the screen is still live and in the
            // foreground.
            if (!host.notificationsAllowed()) host.requestNotifications(() -> {
                if (!dead && foreground) render();
            });
            else host.openCallNotificationSettings();
        }));

        NativeUi.space(s, 20);
        s.addView(NativeUi.text(
                host,
                fullScreen ? "✓ Полноэкранный вызов разрешён" : "3. Разрешите вызов на экране блокировки",
                16,
                650,
                NativeUi.INK
        ));
        NativeUi.space(s, 10);
        s.addView(NativeUi.text(
                host,
                "При заблокированном телефоне откроется окно с видео и кнопками. При использовании телефона Android показывает уведомление с ответом. Микрофон запрашивается только при ответе.",
                14,
                500,
                NativeUi.MUTED
        ));
        NativeUi.space(s, 10);
        s.addView(NativeUi.button(host, "Полноэкранные вызовы", false, host::openFullScreenCallSettings));
        NativeUi.space(s, 20);
        // The "ready" block needs all four checks to pass: background, notifications, the urgent
        // channel and full screen.
        if (background && notifications && urgentChannel && fullScreen) {
            s.addView(NativeUi.text(host, "Основные настройки готовы", 18, 750, NativeUi.GREEN));
            NativeUi.space(s, 10);
            s.addView(NativeUi.text(
                    host,
                    "Дополнительного разрешения на автозапуск приложение не запрашивает. Микрофон понадобится только при ответе.",
                    15,
                    500,
                    NativeUi.MUTED
            ));
        }
        add(status);

        MaterialCardView battery = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout b = NativeUi.inside(battery);
        b.addView(NativeUi.text(host, "Чтобы звонки не пропадали в фоне", 19, 750, NativeUi.INK));
        NativeUi.space(b, 10);
        b.addView(NativeUi.text(
                host,
                host.callBatteryUnrestricted()
                        ? "✓ Android не ограничивает батарею приложения"
                        : "Сейчас действует оптимизация батареи Android. Для постоянного соединения можно разрешить «Доступ» работать без ограничений.",
                15,
                500,
                NativeUi.MUTED
        ));
        NativeUi.space(b, 14);
        b.addView(NativeUi.button(host, "Ограничения батареи", false, host::openCallBatterySettings));
        NativeUi.space(b, 16);
        NativeCallDeviceHelp help = NativeCallDeviceHelp.current();
        b.addView(NativeUi.text(host, "Рекомендации для " + help.title, 16, 650, NativeUi.INK));
        NativeUi.space(b, 8);
        b.addView(NativeUi.text(
                host,
                "Если вы уже разрешили фоновую работу и автозапуск, ничего повторять не нужно. Эти настройки производителя приложение проверить не может.",
                14,
                500,
                NativeUi.MUTED
        ));
        NativeUi.space(b, 12);
        b.addView(NativeUi.button(host, "Инструкция для " + help.title, false, () -> go("permission-help")));
        add(battery);

        MaterialCardView behavior = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout behaviorContent = NativeUi.inside(behavior);
        behaviorContent.addView(NativeUi.text(host, "Когда звонки работают", 18, 750, NativeUi.INK));
        NativeUi.space(behaviorContent, 10);
        behaviorContent.addView(NativeUi.text(
                host,
                "Для входящих в фоне должно оставаться постоянное уведомление «Звонки включены». После перезагрузки связь возобновится после первой разблокировки, если вход и уведомления действуют. После принудительной остановки откройте приложение снова. Энергосбережение телефона может остановить соединение.",
                15,
                500,
                NativeUi.MUTED
        ));
        add(behavior);
    }

    private void renderPermissionHelp() {
        heading("Звонки без пропусков", "Настройки и наглядные шаги для вашего телефона.");
        // Passes in the action that enables background calls and the current background state,
        // read once at render time.
        add(new NativePermissionHelp(host, this::enableBackgroundCalls, intercom != null && intercom.isBackgroundEnabled()).view());
    }

    private void showCallDiagnostics() {
        // Diagnostics open only for a user whose "isAdmin" flag is true. A missing user or flag
        // returns without any message.
        if (user == null || !user.optBoolean("isAdmin")) return;
        // The text is built once, so the dialog shows the same string that gets copied.
        String text = NativeIntercom.callDiagnostics(host);
        TextView content = NativeUi.text(host, text, 14, 500, NativeUi.INK);
        int horizontal = NativeUi.dp(host, 24.0F);
        content.setPadding(horizontal, NativeUi.dp(host, 12.0F), horizontal, NativeUi.dp(host, 20.0F));
        content.setTextIsSelectable(true);
        // The dialog body is wrapped in a ScrollView so long diagnostics can scroll.
        ScrollView scroll = new ScrollView(host);
        scroll.addView(content);
        new MaterialAlertDialogBuilder(host)
                .setTitle("Диагностика звонков")
                .setView(scroll)
                .setPositiveButton("Закрыть", null)
                .setNeutralButton("Скопировать", (dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) host.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    // If the clipboard service is unavailable, nothing is copied and no
                    // confirmation is shown.
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText("Диагностика звонков «Доступ»", text));
                        host.showMessage("Диагностика скопирована. Автоматически она никуда не отправляется.");
                    }
                })
                .show();
    }

}
