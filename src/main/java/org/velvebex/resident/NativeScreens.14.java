package org.velvebex.resident;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeScreens {
    private final MainActivity host;
    private LinearLayout clipsList;

    private final NativeApi api;
    private NativeIntercom intercom;
    private TextView callStatusLabel;
    private String screen;
    private JSONObject user;
    private JSONObject workspace = new JSONObject();
    private boolean foreground;
    private boolean dead;

    private void renderClipCards() {
        // Draws only while the clips screen is current and its list exists; screen must be
        // non-null here.
        if (clipsList == null || !screen.equals("clips")) {
            return;
        }
        // Every call rebuilds the whole list, so repeated renders do not stack cards.
        clipsList.removeAllViews();
        JSONArray clips = array(workspace, "exports");
        if (clips.length() == 0) {
            clipsList.addView(NativeUi.text(host, "Выберите нужный момент в архиве. Готовые MP4 и ZIP появятся здесь.", 16, 500, NativeUi.MUTED));
            NativeUi.space(clipsList, 16);
            clipsList.addView(NativeUi.button(host, "Перейти в архив", true, () -> go("archive")));
            return;
        }
        for (int i = 0; i < clips.length(); i++) {
            JSONObject clip = clips.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (clip == null) continue;
            boolean bundle = NativeExports.bundle(clip);
            String status = clip.optString("status");
            MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
            LinearLayout box = NativeUi.inside(card);
            box.addView(NativeUi.text(host, clip.optString("title"), 20, 750, NativeUi.INK));
            NativeUi.space(box, 8);
            box.addView(NativeUi.text(host, status(status) + " · " + date(clip.optString("from")), 15, 600, NativeUi.MUTED));
            NativeUi.space(box, 10);
            // ZIP bundles prefer downloadBytes and fall back to sourceBytes; a missing field reads
            // as 0.
            long length = bundle ? clip.optLong("downloadBytes", clip.optLong("sourceBytes")) : clip.optLong("bytes");
            box.addView(NativeUi.text(host,
                    bundle ? "ZIP · " + clip.optInt("sourceCount") + " исходных файлов · " + bytes(length) : Math.round(clip.optDouble("duration")) + " сек. · " + bytes(length),
                    14, 500, NativeUi.MUTED));
            if ("queued".equals(status) || "processing".equals(status)) {
                NativeUi.space(box, 12);
                box.addView(NativeUi.text(host, "Готовим запись. Кнопка скачивания появится автоматически.", 15, 500, NativeUi.ACCENT));
            }
            if (!clip.optString("error").isEmpty()) {
                NativeUi.space(box, 12);
                box.addView(NativeUi.text(host, NativeModels.errorMessage(clip.optString("error")), 14, 500, NativeUi.MUTED));
            }
            if ("expired".equals(status)) {
                NativeUi.space(box, 12);
                box.addView(NativeUi.text(host, "Срок хранения выгрузки истёк. Проверьте исходные записи в архиве.", 14, 500, NativeUi.MUTED));
            }
            if ("ready".equals(status)) {
                NativeUi.space(box, 16);
                if (!bundle) {
                    box.addView(NativeUi.button(host, "Посмотреть", true, () -> {
                        NativeCameraView player = new NativeCameraView(host, api);
                        player.playUrl("/resident/exports/" + q(clip.optString("id")) + "/video");
                        Dialog dialog = new MaterialAlertDialogBuilder(host).setTitle(clip.optString("title")).setView(player).setPositiveButton("Закрыть", null).create();
                        // Runs on every kind of dismissal (button, back, outside tap), so the
                        // player is released however the dialog closes.
                        dialog.setOnDismissListener(value -> player.release());
                        dialog.show();
                        // The player's layout params exist only once the dialog has attached it,
                        // so the height can be set only after show().
                        player.getLayoutParams().height = NativeUi.dp(host, 240.0F);
                    }));
                    NativeUi.space(box, 10);
                }
                // For ZIPs this is the only action, so it gets the primary style.
                box.addView(NativeUi.button(host, bundle ? "Сохранить ZIP" : "Сохранить MP4", bundle, () -> download("/resident/exports/" + q(clip.optString("id")) + "/video?download=1", NativeExports.filename(clip))));
                NativeUi.space(box, 10);
                // The manifest download is offered only to admins; user must be non-null.
                if (user.optBoolean("isAdmin")) box.addView(NativeUi.button(host, bundle ? "Список записей" : "Сведения о файле", false, () -> download("/resident/exports/" + q(clip.optString("id")) + "/manifest?download=1", "manifest-" + clip.optString("id") + ".json")));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = NativeUi.dp(host, 16.0F);
            clipsList.addView(card, params);
        }
    }

    /**
     * Replaces path separators, characters reserved in file names and control characters with "_",
     * then cuts to 100 characters, e.g. "a/b:c" becomes "a_b_c".
     */
    private static String safeName(String value) {
        String cleaned = value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        return cleaned.substring(0, Math.min(100, cleaned.length()));
    }

    private void renderHomeCallSetup() {
        MaterialCardView card = NativeUi.card(host, NativeUi.LILAC);
        LinearLayout box = NativeUi.inside(card);
        box.addView(NativeUi.text(host, "Звонок с домофона", 22, 800, NativeUi.INK));
        NativeUi.space(box, 10);
        box.addView(callStatusLabel = NativeUi.text(host, callStatusText(), 16, 650, NativeUi.INK));
        NativeUi.space(box, 10);
        box.addView(NativeUi.text(host, "Посмотрите, кто пришёл, ответьте или откройте вход. Видео появляется до ответа.", 15, 500, NativeUi.MUTED));
        NativeUi.space(box, 16);
        box.addView(NativeUi.button(host, intercom != null && intercom.isBackgroundEnabled() ? "Проверить настройки звонков" : "Включить звонки на телефоне", true, () -> go("call-settings")));
        NativeUi.space(box, 10);
        box.addView(NativeUi.button(host, "Открыть домофон", false, () -> go("calls")));
        add(card);
    }

    private void enableBackgroundCalls() {
        if (intercom == null) {
            host.showMessage("Сначала подключите подтверждённый дом.");
            return;
        }
        host.requestNotifications(() -> {
            // The permission callback can arrive after the screen was left or torn down; do
            // nothing then.
            if (!dead && foreground) {
                // If notifications stay refused, background calls are not switched on and the user
                // is sent to the system settings instead.
                if (!NativeIntercomService.backgroundNotificationsAllowed(host)) {
                    host.showMessage("Разрешите уведомления о звонках для «Доступ».");
                    host.openCallNotificationSettings();
                    return;
                }
                intercom.setBackgroundEnabled(true);
                // Re-rendering updates the home card's button label, which depends on
                // isBackgroundEnabled().
                render();
            }
        });
    }
}
