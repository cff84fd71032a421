/*
 * Chooses Russian-language, manufacturer-specific instructions for keeping the app working in the
 * background and alerting on incoming calls, and wraps them in a fixed explanation. current reads
 * the device's manufacturer and brand from Build and hands them to forDevice. forDevice lowercases
 * them and tests substrings in a fixed order, returning a new instance for the first match or a
 * generic Android fallback. Callers then show title, steps or the full text from explanation; no
 * state is shared between calls.
 */
package org.velvebex.resident;

import android.os.Build;

import java.util.Locale;

/**
 * Value holder for one set of instructions; all fields are final and set once by the private
 * constructor, so an instance can't change after forDevice builds it.
 */
final class NativeCallDeviceHelp {
    /**
     * Short lowercase key naming the matched branch, or "android" for the fallback; unlike the
     * other fields it is not user-facing text.
     */
    final String family;
    /**
     * Display name shown to the user and inserted into the first sentence of explanation.
     */
    final String title;
    /**
     * Three numbered steps in Russian, separated by blank lines made of two newline characters;
     * explanation places this text unchanged between its fixed opening and closing paragraphs.
     */
    final String steps;

    /**
     * Private so that forDevice is the only way to create instances; it stores the strings without
     * checking them.
     */
    private NativeCallDeviceHelp(String family, String title, String steps) {
        this.family = family;
        this.title = title;
        this.steps = steps;
    }

    /**
     * Reads the running device's values from android.os.Build; tests can call forDevice directly
     * with chosen strings instead.
     */
    static NativeCallDeviceHelp current() {
        return forDevice(Build.MANUFACTURER, Build.BRAND);
    }

    /**
     * Never returns null: every input either hits one of the keyword branches or falls through to
     * the generic instance at the end.
     */
    static NativeCallDeviceHelp forDevice(String manufacturer, String brand) {
        String value = ((manufacturer == null ? "" : manufacturer) + " " + (brand == null ? "" : brand)).toLowerCase(Locale.ROOT);
        // Branches are tested top to bottom with plain substring checks, so the first keyword
        // found wins. If the joined text contains keywords from two branches, the earlier branch
        // is returned, and moving a branch changes which instructions such devices get.
        if (value.contains("vivo") || value.contains("iqoo")) {
            return new NativeCallDeviceHelp(
                    "vivo",
                    "vivo / iQOO",
                    "1. В настройках телефона найдите «Автозапуск» (Autostart) и разрешите его для «Доступ», если такой пункт есть. На некоторых версиях он находится в «Приложения → Специальный доступ».\n\n"
                            + "2. Откройте «Батарея → Управление фоновым энергопотреблением» (Background power consumption management) и разрешите «Доступ» работать в фоне.\n\n"
                            + "3. В настройках уведомлений приложения оставьте включёнными звук и показ на экране блокировки."
            );
        }
        // Several keywords share one branch because they map to the same instruction set; any one
        // of them is enough.
        if (value.contains("xiaomi") || value.contains("redmi") || value.contains("poco")) {
            return new NativeCallDeviceHelp(
                    "xiaomi",
                    "Xiaomi / Redmi / POCO",
                    "1. В HyperOS / MIUI откройте «Приложения → Разрешения → Фоновый автозапуск» и включите «Доступ».\n\n"
                            + "2. В информации о приложении откройте раздел батареи и разрешите работу без ограничений, если этот режим доступен.\n\n"
                            + "3. В уведомлениях «Доступ» разрешите звук, всплывающие уведомления и показ на экране блокировки."
            );
        }
        // A single-keyword branch; like every branch it builds a new instance on each call rather
        // than caching one.
        if (value.contains("samsung")) {
            return new NativeCallDeviceHelp(
                    "samsung",
                    "Samsung Galaxy",
                    "1. Откройте «Батарея → Ограничения фонового использования». На некоторых версиях этот раздел находится в «Обслуживание устройства → Батарея».\n\n"
                            + "2. Добавьте «Доступ» в список приложений, которые не переходят в спящий режим (Never sleeping apps). Уберите его из спящих и глубоко спящих приложений.\n\n"
                            + "3. В уведомлениях приложения разрешите категорию входящих звонков и показ на экране блокировки."
            );
        }
        if (value.contains("huawei") || value.contains("honor")) {
            return new NativeCallDeviceHelp(
                    "huawei",
                    "Huawei / Honor",
                    "1. В поиске настроек найдите «Запуск приложений» (App launch) и выберите «Доступ».\n\n"
                            + "2. Если доступно ручное управление, разрешите автозапуск, косвенный запуск и работу в фоне.\n\n"
                            + "3. В разделе оптимизации батареи разрешите исключение для «Доступ». Проверьте уведомления и их показ на экране блокировки."
            );
        }
        if (value.contains("realme")) {
            return new NativeCallDeviceHelp(
                    "realme",
                    "realme",
                    "1. Откройте «Батарея → Настройки энергосбережения → Управление батареей приложений» и разрешите фоновую активность «Доступ». В старых версиях ищите «Дополнительные настройки → Оптимизация батареи».\n\n"
                            + "2. Если в настройках приложений или диспетчере телефона есть «Автозапуск», разрешите его для «Доступ».\n\n"
                            + "3. При необходимости закрепите карточку «Доступ» в недавних приложениях через её меню → «Заблокировать»."
            );
        }
        // Matching is by substring anywhere in the joined text, so a longer manufacturer or brand
        // name that merely contains a keyword also lands here; keywords need to be specific enough
        // to avoid that.
        if (value.contains("oneplus")) {
            return new NativeCallDeviceHelp(
                    "oneplus",
                    "OnePlus",
                    "1. В руководстве OnePlus 9 раздел «Настройки → Батарея → Оптимизация батареи» управляет фоновым поведением приложений. Найдите «Доступ» и проверьте ограничения.\n\n"
                            + "2. В новых версиях OxygenOS расположение может отличаться: используйте поиск настроек по словам «батарея» и «фоновая активность». Если отдельного автозапуска нет, искать ещё одно разрешение Android не нужно.\n\n"
                            + "3. Разрешите звук входящих уведомлений и их показ на экране блокировки."
            );
        }
        if (value.contains("oppo")) {
            return new NativeCallDeviceHelp(
                    "oppo",
                    "OPPO",
                    "1. В ColorOS откройте «Приложения → Автозапуск» и разрешите «Доступ». В старых версиях пункт находится в «Диспетчер телефона → Разрешения → Управление запуском».\n\n"
                            + "2. В разделе батареи приложения разрешите фоновую активность, если такой переключатель доступен.\n\n"
                            + "3. Разрешите звук уведомлений и показ на экране блокировки. Режим энергосбережения может ограничить фоновое соединение."
            );
        }
        if (value.contains("asus")) {
            return new NativeCallDeviceHelp(
                    "asus",
                    "ASUS / ROG Phone",
                    "1. Откройте «Батарея → Диспетчер автозапуска» (Auto-start Manager) и разрешите автозапуск «Доступ», если этот раздел есть на вашем телефоне.\n\n"
                            + "2. В информации о приложении проверьте ограничения батареи и разрешите фоновую работу.\n\n"
                            + "3. В уведомлениях разрешите входящие звонки со звуком и показом на экране блокировки."
            );
        }
        if (value.contains("motorola")) {
            return new NativeCallDeviceHelp(
                    "motorola",
                    "Motorola",
                    "1. Откройте «Батарея → Управление фоновыми приложениями» (Manage background apps), выберите «Доступ» и установите «Разрешать всегда» (Always allow), если этот раздел доступен.\n\n"
                            + "2. На других версиях откройте информацию о «Доступ» → «Батарея» и разрешите использование в фоне.\n\n"
                            + "3. Разрешите входящие уведомления со звуком и на экране блокировки."
            );
        }
        if (value.contains("sony")) {
            return new NativeCallDeviceHelp(
                    "sony",
                    "Sony Xperia",
                    "1. Откройте «Приложения → Доступ → Батарея» и проверьте, что фоновая работа не ограничена. На старых версиях раздел называется «Дополнительно → Батарея → Ограничения фоновой работы».\n\n"
                            + "2. Если используется оптимизация батареи, добавьте исключение для «Доступ» через кнопку «Ограничения батареи» на предыдущем экране.\n\n"
                            + "3. Разрешите уведомления входящих звонков со звуком и на экране блокировки."
            );
        }
        if (value.contains("nothing") || value.contains("cmf")) {
            return new NativeCallDeviceHelp(
                    "nothing",
                    "Nothing / CMF",
                    "1. Удерживайте значок «Доступ» → «О приложении → Батарея → Управление использованием батареи». Разрешите работу в фоне; не выбирайте «Ограничено».\n\n"
                            + "2. Если доступен режим «Без ограничений», выберите его для стабильного приёма звонков.\n\n"
                            + "3. Разрешите уведомления входящих звонков со звуком и показом на экране блокировки."
            );
        }
        // Last brand check; any input that gets past it receives the generic text below.
        if (value.contains("google")) {
            return new NativeCallDeviceHelp(
                    "google",
                    "Google Pixel",
                    "1. На Google Pixel откройте «Настройки → Приложения → Использование батареи приложениями», выберите «Доступ» и проверьте «Разрешить использование в фоне» (Allow background usage).\n\n"
                            + "2. Другой путь: «Настройки → Батарея → Использование батареи → Доступ». Общую адаптивную батарею выключать не требуется; при задержке звонков проверьте режим оптимизации именно приложения.\n\n"
                            + "3. Разрешите входящие уведомления, звук и показ на экране блокировки."
            );
        }
        // Fallback for any manufacturer and brand that match no keyword, including both being
        // null: the joined text is then a single space and contains none of them. Its steps stay
        // generic instead of naming vendor-specific menu paths.
        return new NativeCallDeviceHelp(
                "android",
                "Android",
                "1. Удерживайте значок «Доступ» → «О приложении → Использование батареи». Разрешите фоновое использование; если есть выбор режима, используйте «Без ограничений».\n\n"
                        + "2. В уведомлениях приложения разрешите входящие звонки, звук и показ на экране блокировки.\n\n"
                        + "3. Если у телефона есть отдельные настройки автозапуска или фоновой работы, разрешите их только для «Доступ»."
        );
    }

    /**
     * Builds the full message on each call from title and steps. The opening says these are
     * optional hints rather than another Android permission and that the app can't check vendor
     * autostart settings. The closing notes that menu names vary and that the app should be
     * reopened after a force stop. Paragraphs are split by blank lines to match the spacing inside
     * steps.
     */
    String explanation() {
        return "Это дополнительные рекомендации для " + title + ", а не ещё одно разрешение Android. "
                + "Приложение не может проверить настройки автозапуска производителя. "
                + "Если вы уже всё настроили, повторять не нужно.\n\n"
                + steps
                + "\n\nНазвания меню зависят от модели и версии системы. Если пункта нет, используйте поиск в настройках. "
                + "После принудительной остановки откройте «Доступ» снова.";
    }

}
