/*
 * Builds a settings guide that walks the user through the system permissions and background-run
 * settings incoming calls need, tailored to a chosen phone brand and Android version. The
 * constructor restores both choices from a private preferences file, builds a fixed selector card
 * with two spinners, and then calls renderSteps to fill a separate steps column. Each spinner
 * listener saves the new choice and calls renderSteps again, which clears and rebuilds that
 * column. The static text and link helpers are keyed by the same family strings as FAMILIES, and
 * view() hands the finished column to the caller.
 */
package org.velvebex.resident;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import java.util.Arrays;
import java.util.List;

final class NativePermissionHelp {
    /**
     * Internal family keys, parallel by index to BRANDS: spinner position i selects
     * FAMILIES.get(i), and BRANDS.get(FAMILIES.indexOf(family)) gives its label, so both lists
     * must keep the same order and the same length of 13.
     */
    static final List<String> FAMILIES = Arrays.asList("vivo", "xiaomi", "samsung", "huawei", "oppo", "realme",
        "oneplus", "google", "motorola", "sony", "asus", "nothing", "android");
    /**
     * Display labels for the brand spinner, one per FAMILIES entry at the same index.
     */
    static final List<String> BRANDS = Arrays.asList("vivo / iQOO", "Xiaomi / Redmi / POCO", "Samsung Galaxy",
        "Huawei / Honor", "OPPO", "realme", "OnePlus", "Google Pixel", "Motorola", "Sony Xperia",
        "ASUS / ROG", "Nothing / CMF", "Другой Android");
    static final String VIVO_SOURCE =
        "https://asia-exstatic-vivofs.vivo.com/PSee2l50xoirPK7y/1727424675246/a2d6a31198407f8dcca15154c49be848.pdf";
    static final String SAMSUNG_SOURCE = "https://developer.samsung.com/mobile/app-management.html";
    static final String HUAWEI_SOURCE = "https://consumer.huawei.com/en/support/content/en-us00428704/";
    static final String XIAOMI_SOURCE = "https://www.mi.com/my/support/faq/details/KA-507611/";
    static final String ANDROID_SOURCE = "https://support.google.com/googleplay/answer/9431959?hl=ru";

    private final MainActivity host;
    private final Runnable enableBackground;
    /**
     * Fixed at construction: when true, step one shows no button and its chip says calls are on;
     * renderSteps does not re-read it, so the card keeps this state until a new helper is built.
     */
    private final boolean background;
    private final SharedPreferences preferences;
    /**
     * Outer column holding the selector card and then the steps column; only steps is rebuilt on
     * each render.
     */
    private final LinearLayout container;
    private final LinearLayout steps;
    private String family;
    /**
     * SDK level the guide is written for, which may differ from the running device; kept within
     * 26..36.
     */
    private int guideSdk;

    NativePermissionHelp(MainActivity host, Runnable enableBackground, boolean background) {
        this.host = host;
        this.enableBackground = enableBackground;
        this.background = background;
        preferences = host.getSharedPreferences("velvebex-permission-guide", Context.MODE_PRIVATE);
        // Defaults to the detected device family when nothing is stored; any stored or detected
        // value not in FAMILIES falls back to the generic key, so indexOf never returns -1 later.
        family = preferences.getString("family", NativeCallDeviceHelp.current().family);
        if (!FAMILIES.contains(family)) {
            family = "android";
        }
        guideSdk = preferences.getInt("sdk", Build.VERSION.SDK_INT);
        // Out-of-range stored or device levels become 36, so a device below 26 or above 36 sees
        // the newest guide.
        if (guideSdk < 26 || guideSdk > 36) {
            guideSdk = 36;
        }
        container = NativeUi.column(host);
        steps = NativeUi.column(host);
        MaterialCardView selectorCard = NativeUi.card(host, NativeUi.LILAC);
        LinearLayout selectorLayout = NativeUi.inside(selectorCard);
        selectorLayout.addView(NativeUi.text(host, "Ваш телефон", 21, 800, NativeUi.INK));
        NativeUi.space(selectorLayout, 8);
        selectorLayout.addView(NativeUi.text(host, Build.MANUFACTURER + " " + Build.MODEL + " · Android "
            + Build.VERSION.RELEASE, 14, 500, NativeUi.MUTED));
        NativeUi.space(selectorLayout, 16);
        Spinner brandSpinner = selector(selectorLayout, "Производитель", BRANDS);
        brandSpinner.setSelection(FAMILIES.indexOf(family));
        List<String> androidVersions = Arrays.asList("Android 8 / 8.1", "Android 9", "Android 10", "Android 11",
            "Android 12 / 12L", "Android 13", "Android 14", "Android 15", "Android 16");
        // Lowest SDK level per entry of androidVersions, index for index; a spinner position maps
        // back to a level through this array.
        int[] representativeSdk = {26, 28, 29, 30, 31, 33, 34, 35, 36};
        Spinner versionSpinner = selector(selectorLayout, "Версия Android для инструкции", androidVersions);
        int selectedVersion = 0;
        // Picks the last entry whose level does not exceed guideSdk, because the array is
        // ascending; for example 32 matches 26, 28, 29, 30 and 31 and lands on index 4, and 27
        // lands on index 0.
        for (int i = 0; i < representativeSdk.length; i++) {
            if (guideSdk >= representativeSdk[i]) selectedVersion = i;
        }
        versionSpinner.setSelection(selectedVersion);
        selectorLayout.addView(NativeUi.text(host,
            "Это выбор инструкции. Названия разделов зависят от оболочки и её обновлений.",
            13, 500, NativeUi.MUTED));
        attach(container, selectorCard);
        container.addView(steps);
        // First render runs before the listeners are attached, so the initial setSelection calls
        // above do not trigger it.
        renderSteps();
        brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = FAMILIES.get(position);
                // Ignores reports of the already current family, so a spinner reporting its
                // initial selection does not cause a redundant save and rebuild.
                if (!selected.equals(family)) {
                    family = selected;
                    preferences.edit().putString("family", family).apply();
                    renderSteps();
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        versionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the representative level rather than the exact one: if the spinner
                // reports its initial position and the stored value was 32, the equality check
                // fails, 31 is saved and the steps are rebuilt once.
                int selected = representativeSdk[position];
                if (selected != guideSdk) {
                    guideSdk = selected;
                    preferences.edit().putInt("sdk", guideSdk).apply();
                    renderSteps();
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    LinearLayout view() {
        return container;
    }

    /**
     * Adds a bold label, then a full-width 56dp spinner with a 14dp bottom gap; the label also
     * becomes the spinner's content description for screen readers.
     */
    private Spinner selector(LinearLayout parent, String label, List<String> values) {
        parent.addView(NativeUi.text(host, label, 14, 650, NativeUi.INK));
        NativeUi.space(parent, 6);
        Spinner spinner = new Spinner(host);
        spinner.setContentDescription(label);
        spinner.setAdapter(new ArrayAdapter<>(host, android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setBackground(NativeUi.background(NativeUi.SURFACE, 14, host));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(host, 56));
        params.bottomMargin = NativeUi.dp(host, 14);
        parent.addView(spinner, params);
        return spinner;
    }

    private void renderSteps() {
        // Clears the previous render first, so switching brand or version replaces the cards
        // instead of appending to them.
        steps.removeAllViews();
        // An official guide card is shown at the top only when NativeOfficialGuide has one for
        // this family; a null result skips it and enables the fallback card further down.
        LinearLayout official = NativeOfficialGuide.create(host, family);
        if (official != null) {
            MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
            LinearLayout layout = NativeUi.inside(card);
            layout.addView(official);
            attach(steps, card);
        }
        // When background calls are already on, a null action makes step() omit the button,
        // leaving only the chip as confirmation.
        step(1, "☎", "Оставьте приём звонков включённым", background
                ? "Включено в «Доступе»" : "Включается в приложении",
            "Включите фоновые звонки один раз. Постоянное уведомление «Звонки включены» "
                + "означает, что приложение поддерживает соединение с домофоном.",
            "Доступ  →  Настройки звонков", background ? "Фоновые звонки включены" : "Включить звонки",
            background ? null : enableBackground, null);
        // The chip reports success only when both notifications are allowed and the call channel
        // is high priority; either failing shows the generic prompt.
        step(2, "♧", "Разрешите входящие уведомления", NativeIntercomService.backgroundNotificationsAllowed(host)
                && NativeIntercomService.callChannelHighPriority(host) ? "Уведомления разрешены"
                : "Проверьте системные настройки",
            notificationInstructions(guideSdk) + " В категории «Входящие звонки» оставьте звук "
                + "и показ на экране блокировки. Не включайте режим «Без звука» для этой категории.",
            "Настройки  →  Приложения  →  Доступ  →  Уведомления", "Открыть уведомления",
            host::openCallNotificationSettings, ANDROID_SOURCE);
        // Numbers after step two depend on guideSdk: with 34 or higher the full-screen step is
        // number 3 and the final step is 6; below 34 the microphone step becomes 3 and the final
        // step 5.
        int step = 3;
        if (guideSdk >= 34) {
            // The chip checks the running device, not guideSdk: it reports permission granted only
            // on an actual 34+ device where the check passes, and otherwise shows the generic
            // label even though this step is in the guide.
            step(step++, "▣", "Показывайте вызов на заблокированном экране", Build.VERSION.SDK_INT >= 34
                    && NativeIntercomService.fullScreenCallsAllowed(host) ? "Полноэкранные вызовы разрешены"
                    : "Специальный доступ Android 14+",
                "В Android 14 и новее для окна вызова есть отдельный доступ. Разрешите полноэкранные "
                    + "уведомления для «Доступ». Когда вы пользуетесь телефоном, Android может показывать "
                    + "компактное уведомление вместо полного экрана.",
                "Специальный доступ  →  Полноэкранные уведомления", "Открыть полноэкранные вызовы",
                host::openFullScreenCallSettings,
                "https://source.android.com/docs/core/permissions/fsi-limits");
        }
        step(step++, "◉", "Микрофон нужен только для ответа", "Не нужен для просмотра и открытия",
            "При первом ответе на звонок Android запросит микрофон. Выберите "
                + "«При использовании приложения». Для просмотра видео, отказа от звонка и команды "
                + "открытия микрофон не требуется. Доступ к камере телефона для домофона не нужен.",
            "Настройки  →  Приложения  →  Доступ  →  Разрешения", "Открыть разрешения приложения",
            host::openAppSettings, ANDROID_SOURCE);
        step(step++, "ϟ", "Проверьте фоновую работу",
            host.callBatteryUnrestricted() ? "Нет ограничения оптимизации Android"
                : "Настройка энергопотребления",
            "Постоянная связь расходует батарею. Если звонки перестают приходить после блокировки, "
                + "найдите «Доступ» в открывшемся списке и разрешите работу без оптимизации. "
                + "Отключите общий режим энергосбережения на время проверки.",
            "Батарея  →  Оптимизация приложений", "Открыть ограничения батареи",
            host::openCallBatterySettings, null);
        // Final step reuses the current counter without incrementing; its title picks the brand
        // label through the family's index in FAMILIES.
        step(step, "⚙", "Дополнительно для " + BRANDS.get(FAMILIES.indexOf(family)),
            "Рекомендация · проверяется вручную", manufacturerInstructions(family),
            "Названия пунктов могут отличаться", "Открыть настройки приложения",
            host::openAppSettings, source(family));

        // Extra explanatory card for one specific family when no official guide card was
        // available, placed after the numbered steps.
        if (official == null && family.equals("vivo")) {
            MaterialCardView card = NativeUi.card(host, NativeUi.LILAC);
            LinearLayout layout = NativeUi.inside(card);
            layout.addView(NativeUi.text(host, "Для вашей версии vivo", 18, 750, NativeUi.INK));
            NativeUi.space(layout, 10);
            layout.addView(NativeUi.text(host, "Актуальный официальный скриншот разрешений OriginOS "
                + "не подтверждён. Поэтому выше показаны схемы шагов и ссылка на руководство vivo; "
                + "точный вид настроек на вашем телефоне может отличаться.", 14, 500, NativeUi.MUTED));
            attach(steps, card);
        }

        // Closing card is always appended last, describing an end-to-end check the user performs
        // by hand.
        MaterialCardView done = NativeUi.card(host, NativeUi.LILAC);
        LinearLayout doneLayout = NativeUi.inside(done);
        doneLayout.addView(NativeUi.text(host, "Проверим на деле", 21, 800, NativeUi.INK));
        NativeUi.space(doneLayout, 10);
        doneLayout.addView(NativeUi.text(host, "Вернитесь в «Доступ», дождитесь подключения и "
            + "заблокируйте телефон. Попросите человека нажать кнопку домофона: должно появиться "
            + "входящее уведомление с видео и действиями. После принудительной остановки откройте "
            + "приложение снова.", 15, 500, NativeUi.INK));
        NativeUi.space(doneLayout, 12);
        doneLayout.addView(NativeUi.text(host, "Карточки со стрелками — схемы шагов. Отдельно "
            + "подписанные скриншоты взяты из официальных инструкций. Состояние автозапуска "
            + "производителя приложение прочитать не может; если вы уже его настроили, повторять "
            + "не нужно.", 13, 500, NativeUi.MUTED));
        attach(steps, done);
    }

    /**
     * Returns one of two texts split at SDK 33, where a separate notification permission request
     * exists; guideSdk 33 or above gets the first, 26 to 32 the second.
     */
    static String notificationInstructions(int sdk) {
        if (sdk >= 33) {
            return "На Android 13 и новее сначала разрешите отправку уведомлений.";
        }
        return "На этой версии Android отдельного запроса разрешения на уведомления нет; "
            + "проверьте, что уведомления приложения включены.";
    }

    /**
     * Four families have their own hand-written text; every other key, including the generic one,
     * uses the steps text from NativeCallDeviceHelp.forDevice plus a shared note about using
     * settings search.
     */
    static String manufacturerInstructions(String family) {
        switch (family) {
            case "xiaomi":
                return "Для HyperOS производитель указывает «Настройки → Приложения → Разрешения → "
                    + "Фоновый автозапуск». Разрешите его для «Доступ», если пункт есть. Проверьте также "
                    + "ограничения батареи самого приложения: они могут задерживать фоновые уведомления. "
                    + "В MIUI расположение может отличаться; используйте поиск настроек.";
            case "huawei":
                return "В поиске настроек найдите «Запуск приложений» (App launch). Для «Доступ» "
                    + "отключите автоматическое управление, если оно есть, и разрешите ручную работу в "
                    + "фоне. На поддерживаемых версиях EMUI здесь же доступны автозапуск и косвенный запуск. "
                    + "На Honor и разных версиях оболочки названия могут отличаться.";
            case "samsung":
                return "Откройте «Обслуживание устройства → Батарея → Ограничения фонового использования». "
                    + "Уберите «Доступ» из спящих и глубоко спящих приложений. При необходимости добавьте "
                    + "его в «Никогда не переходящие в спящий режим» через «+». В новых версиях раздел "
                    + "батареи может находиться прямо в настройках.";
            case "vivo":
                return "В руководстве vivo автозапуск указан в «Настройки → Приложения → Специальный "
                    + "доступ». Если такой раздел есть, найдите «Доступ» и разрешите автозапуск. "
                    + "В разделе батареи найдите управление фоновым энергопотреблением и проверьте "
                    + "«Доступ». В OriginOS и Funtouch OS расположение и названия отличаются: "
                    + "используйте поиск настроек по словам «автозапуск» и «фон». Это настройка оболочки, "
                    + "а не ещё одно разрешение Android.";
            default:
                // Passes the family key as both arguments to forDevice, so the lookup is driven by
                // the key alone.
                return NativeCallDeviceHelp.forDevice(family, family).steps + "\n\n"
                    + "Это рекомендации для соответствующей оболочки. Если пункта нет, используйте "
                    + "поиск настроек; актуальный вид зависит от модели и обновлений.";
        }
    }

    /**
     * Maps a family key to a help link shown under the final step; the generic key and any unknown
     * key get ANDROID_SOURCE, so the result is never null.
     */
    static String source(String family) {
        switch (family) {
            case "vivo": return VIVO_SOURCE;
            case "xiaomi": return XIAOMI_SOURCE;
            case "samsung": return SAMSUNG_SOURCE;
            case "huawei": return HUAWEI_SOURCE;
            case "oppo": return "https://support.oppo.com/co/answer/?aid=neu119";
            case "realme": return "https://www.realme.com/in/support/kw/doc/2068398";
            case "oneplus": return "https://service.oneplus.com/content/dam/support/user-manuals/common/"
                + "OnePlus_9_User_Manual_EN.pdf";
            case "google": return "https://support.google.com/pixelphone/answer/6090599?hl=ru";
            case "motorola": return "https://help.motorola.com/hc/6200/17/global/en-us/CGd0e521.html";
            case "sony": return "https://helpguide.sony.net/mobile/xperia-10m7/v1/en/contents/"
                + "stamina_mode.html";
            case "asus": return "https://www.asus.com/sg/support/faq/1054036/";
            case "nothing": return "https://support.nothing.tech/hc/en-us/articles/26526804870673-Why-"
                + "does-the-App-frequently-disconnect-from-the-Watch";
            default: return ANDROID_SOURCE;
        }
    }

    /**
     * Builds one numbered card: header with badge and title, a chip line, body text, a boxed path
     * prefixed by symbol, an optional button and an optional link, then appends it to steps in
     * call order.
     */
    private void step(int number, String symbol, String title, String chip, String body, String path,
        String buttonText, Runnable action, String source) {
        MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout layout = NativeUi.inside(card);
        LinearLayout header = NativeUi.row(host);
        TextView badge = NativeUi.text(host, String.valueOf(number), 18, 800, NativeUi.ACCENT);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(NativeUi.background(NativeUi.LILAC, 16, host));
        header.addView(badge, new LinearLayout.LayoutParams(NativeUi.dp(host, 42), NativeUi.dp(host, 42)));
        TextView titleView = NativeUi.text(host, title, 19, 750, NativeUi.INK);
        // Zero width with weight 1 lets the title take the space left after the 42dp badge and
        // wrap instead of pushing past the row edge.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = NativeUi.dp(host, 12);
        header.addView(titleView, titleParams);
        layout.addView(header);
        NativeUi.space(layout, 14);
        TextView chipView = NativeUi.text(host, chip, 13, 650, NativeUi.ACCENT);
        chipView.setBackground(NativeUi.background(NativeUi.LILAC, 10, host));
        chipView.setPadding(NativeUi.dp(host, 10), NativeUi.dp(host, 8), NativeUi.dp(host, 10),
            NativeUi.dp(host, 8));
        layout.addView(chipView);
        NativeUi.space(layout, 14);
        layout.addView(NativeUi.text(host, body, 15, 500, NativeUi.INK));
        NativeUi.space(layout, 14);
        LinearLayout pathBox = NativeUi.column(host);
        pathBox.setBackground(NativeUi.background(NativeUi.PAPER, 16, host));
        pathBox.setPadding(NativeUi.dp(host, 14), NativeUi.dp(host, 12), NativeUi.dp(host, 14),
            NativeUi.dp(host, 12));
        pathBox.addView(NativeUi.text(host, symbol + "  " + path, 14, 650, NativeUi.INK));
        layout.addView(pathBox);
        NativeUi.space(layout, 14);
        // A null action omits the button and its spacing, so the card ends at the path box or the
        // link.
        if (action != null) {
            layout.addView(NativeUi.button(host, buttonText, false, action));
            NativeUi.space(layout, 8);
        }
        // A null source omits the link; when present the link gets a 48dp minimum height and focus
        // so it can be tapped and reached by keyboard or accessibility navigation.
        if (source != null) {
            TextView link = NativeUi.text(host, "Официальная инструкция  ↗", 13, 650, NativeUi.ACCENT);
            link.setMinHeight(NativeUi.dp(host, 48));
            link.setGravity(Gravity.CENTER_VERTICAL);
            link.setFocusable(true);
            // The lambda captures this card's own source, so each card opens its own link through
            // the host.
            link.setOnClickListener(ignored -> host.openExternal(source));
            layout.addView(link);
        }
        attach(steps, card);
    }

    /**
     * Shared layout for every card: full width, content height and a 16dp bottom margin that
     * separates stacked cards.
     */
    private void attach(LinearLayout parent, View card) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = NativeUi.dp(host, 16);
        parent.addView(card, params);
    }
}
