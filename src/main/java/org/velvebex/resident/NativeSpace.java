/*
 * Sorts a user's premises into two spaces, home and work, and supplies the display text and the
 * per-account memory of the last chosen space and premise. Premise rows arrive as JSON objects,
 * and any space value other than exactly "work" is treated as home. initialSpace picks a space
 * from the active premise or from the remembered one, membershipForSpace then picks one active row
 * in that space, and placeTitle and placeDetails turn that row into text. Memory keeps the choice
 * in private SharedPreferences under a key derived from the account, and copy returns the fixed
 * Russian text set for a space.
 */
package org.velvebex.resident;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and two constant text sets; the private constructor blocks instances.
 */
final class NativeSpace {
    static final String HOME = "home";
    /**
     * Name of the SharedPreferences file that read, write and remember all use, so every account's
     * memory lives in this one file under different key prefixes.
     */
    private static final String MEMORY = "velvebex-native-space";
    static final String WORK = "work";
    /**
     * Fixed order HOME then WORK; Memory.read uses it to drop a stored space that is not exactly
     * one of these two strings.
     */
    static final List<String> SPACES = Collections.unmodifiableList(Arrays.asList(HOME, WORK));

    private NativeSpace() {
    }

    /**
     * The comparison is exact and case-sensitive, so null, "", "home", "Work" and any unknown
     * value all give HOME; only "work" gives WORK.
     */
    static String of(String premiseType) {
        return "work".equals(premiseType) ? WORK : HOME;
    }

    /**
     * Any value other than WORK, null included, gets HOME_COPY; both constants are built when the
     * class loads, before any static method can run.
     */
    static Copy copy(String space) {
        return WORK.equals(space) ? WORK_COPY : HOME_COPY;
    }

    /**
     * Returns a new list in array order, and an empty one for a null array. It skips entries that
     * are not objects or whose status is not exactly "active". A row with no space field counts as
     * home because of() maps "" to HOME.
     */
    static List<JSONObject> inSpace(JSONArray premises, String space) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        if (premises == null) return rows;
        for (int i = 0; i < premises.length(); i += 1) {
            JSONObject premise = premises.optJSONObject(i);
            if (premise == null || !"active".equals(premise.optString("status"))) continue;
            if (of(premise.optString("space")).equals(space)) rows.add(premise);
        }
        return rows;
    }

    /**
     * Prefers the active row whose premise_id equals activePremiseId, otherwise the first active
     * row in the space, and gives null when the space has none. Example: rows A and B with active
     * id B return B; an active id from the other space returns A.
     */
    static JSONObject membershipForSpace(JSONArray premises, String space, String activePremiseId) {
        List<JSONObject> rows = inSpace(premises, space);
        for (JSONObject row : rows) {
            // A null or empty id never matches, so the loop then falls through to the first row.
            if (activePremiseId != null && !activePremiseId.isEmpty() && activePremiseId.equals(row.optString("premise_id"))) return row;
        }
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Looks up lastPremises[space] in the state object; an empty or missing entry falls back to
     * the given id. An empty or null fallback becomes null, never "". The space is used as the key
     * as passed, without passing it through of().
     */
    static String lastAddress(JSONObject state, String space, String fallbackPremiseId) {
        JSONObject remembered = state == null ? null : state.optJSONObject("lastPremises");
        String rememberedId = remembered == null ? "" : remembered.optString(space, "");
        if (!rememberedId.isEmpty()) return rememberedId;
        return fallbackPremiseId == null || fallbackPremiseId.isEmpty() ? null : fallbackPremiseId;
    }

    /**
     * Takes the space of the premise that is active and has the given id. If no such row exists,
     * or its status is not "active", it falls back to the remembered space, which of() turns into
     * HOME when that is null or unknown.
     */
    static String initialSpace(JSONArray premises, String activePremiseId, String rememberedSpace) {
        if (premises != null && activePremiseId != null) {
            for (int i = 0; i < premises.length(); i += 1) {
                JSONObject premise = premises.optJSONObject(i);
                if (premise != null && "active".equals(premise.optString("status"))
                        && activePremiseId.equals(premise.optString("premise_id"))) {
                    return of(premise.optString("space"));
                }
            }
        }
        return of(rememberedSpace);
    }

    /**
     * A home row always shows the building. A work row shows houseName when it is non-empty,
     * otherwise the building. A null row gives "".
     */
    static String placeTitle(JSONObject membership) {
        if (membership == null) return "";
        String building = membership.optString("building");
        if (!WORK.equals(of(membership.optString("space")))) return building;
        String unit = membership.optString("houseName");
        return unit.isEmpty() ? building : unit;
    }

    static String placeDetails(JSONObject membership) {
        if (membership == null) return "";
        // A private premise (homeType "private") shows only the address for work. For home it
        // replaces the entrance and number line.
        boolean privateHome = "private".equals(membership.optString("homeType"));
        // A work row that is not private reads "Офис N · вход E · address". N and E pass through
        // bareUnit, so a stored "оф. 12" shows as "12" and is not labelled twice.
        if (WORK.equals(of(membership.optString("space")))) {
            return privateHome
                    ? workAddress(membership)
                    : "Офис " + bareUnit(membership.optString("number"))
                    + " · вход " + bareUnit(membership.optString("entrance"))
                    + " · " + workAddress(membership);
        }
        if (privateHome) return "Частный дом";
        // Home values are joined raw, without bareUnit, and a missing field leaves an empty slot
        // after its label, since optString gives "" for absent keys.
        return "Подъезд " + membership.optString("entrance") + " · квартира " + membership.optString("number");
    }

    /**
     * Drops a leading "houseName, " from the building so the work line does not repeat the name
     * already shown by placeTitle. Example: houseName "X" and building "X, rest" give "rest". With
     * an empty houseName, or a building that does not start that way, the building is returned
     * unchanged.
     */
    private static String workAddress(JSONObject membership) {
        String unit = membership.optString("houseName");
        String building = membership.optString("building");
        // The offset of length + 2 skips the name plus the comma and the space that follows it.
        return !unit.isEmpty() && building.startsWith(unit + ", ") ? building.substring(unit.length() + 2) : building;
    }

    // Strips leading unit words such as "офис" or "кв." and keeps the original text if nothing is left.
    static String bareUnit(String value) {
        String text = value == null ? "" : value.trim();
        // Case-insensitive, Unicode-aware, anchored at the start, and repeated, so stacked words
        // are all removed: "Офис №5" becomes "5". Each word must be followed by a dot, whitespace,
        // a digit or the end, so "кв. 12" and "оф12" lose their prefix but "Квартет" keeps its
        // text.
        String bare = text.replaceFirst(
                "(?iu)^(?:(?:офис|оф|кабинет|каб|квартира|кв|подъезд|под|вход|помещение|пом|номер|№)"
                        + "(?:\\.|\\s|(?=\\d)|$)\\s*)+",
                "").trim();
        // A value that is only a unit word, such as "офис", comes back trimmed but otherwise
        // whole; a null value gives "".
        return bare.isEmpty() ? text : bare;
    }

    /**
     * Immutable snapshot of one account's stored choice: the last space plus one premise id per
     * space. Each field is null when nothing valid was stored.
     */
    static final class Memory {
        final String space;
        private final String home;
        private final String work;

        private Memory(String space, String home, String work) {
            this.space = space;
            this.home = home;
            this.work = work;
        }

        /**
         * Any space other than WORK, null included, reads the home slot.
         */
        String premise(String space) {
            return WORK.equals(space) ? work : home;
        }

        /**
         * Any RuntimeException, such as a non-string value stored under a key, yields an empty
         * memory instead of an error. A space is kept only when it is exactly "home" or "work",
         * and an id only when it passes premiseOrNull.
         */
        static Memory read(Context context, String account) {
            try {
                SharedPreferences preferences = context.getSharedPreferences(MEMORY, Context.MODE_PRIVATE);
                String key = key(account);
                String space = preferences.getString(key + ".space", null);
                return new Memory(
                        SPACES.contains(space) ? space : null,
                        premiseOrNull(preferences.getString(key + ".home", null)),
                        premiseOrNull(preferences.getString(key + ".work", null)));
            } catch (RuntimeException failure) {
                return new Memory(null, null, null);
            }
        }

        /**
         * Always saves the normalized space, and saves the premise id under that space only when
         * the id is valid. Both edits go through one apply, so they are applied together and
         * written asynchronously. Failures are swallowed.
         */
        static void write(Context context, String account, String space, String premiseId) {
            try {
                SharedPreferences.Editor editor = context.getSharedPreferences(MEMORY, Context.MODE_PRIVATE)
                        .edit()
                        .putString(key(account) + ".space", of(space));
                if (premiseOrNull(premiseId) != null) {
                    editor.putString(key(account) + "." + of(space), premiseId);
                }
                editor.apply();
            } catch (RuntimeException ignored) {
            }
        }

        /**
         * Updates only the premise slot of a space and leaves the saved current space unchanged.
         * An invalid or null id writes nothing at all.
         */
        static void remember(Context context, String account, String space, String premiseId) {
            if (premiseOrNull(premiseId) == null) return;
            try {
                context.getSharedPreferences(MEMORY, Context.MODE_PRIVATE)
                        .edit()
                        .putString(key(account) + "." + of(space), premiseId)
                        .apply();
            } catch (RuntimeException ignored) {
            }
        }

        /**
         * Keeps only ASCII letters, digits and hyphens, so "a.b@c" maps to "u.abc". A null
         * account, an empty one, and one made only of removed characters all share the key "u.".
         */
        private static String key(String account) {
            return "u." + (account == null ? "" : account.replaceAll("[^a-zA-Z0-9-]", ""));
        }

        /**
         * The whole string must be 1 to 80 characters from that set, so an empty id, one with a
         * space or an 81-character id all give null.
         */
        private static String premiseOrNull(String value) {
            return value != null && value.matches("[a-zA-Z0-9-]{1,80}") ? value : null;
        }
    }

    /**
     * Immutable bundle of all user-facing strings for one space; only the two instances below
     * exist. Fields are filled by position, so the argument order in HOME_COPY and WORK_COPY must
     * match the constructor's parameter order exactly.
     */
    static final class Copy {
        final String space;
        final String label;
        final String place;
        final String placeHint;
        final String emptyTitle;
        final String emptyText;
        final String heroText;
        final String addFirst;
        final String addAnother;
        final String addTitle;
        final String editTitle;
        final String addHint;
        final String choose;
        final String homeTitle;
        final String homeTagline;
        final String cameras;
        final String camerasSub;
        final String camerasEmpty;
        final String chat;
        final String chatHint;
        final String chatHere;
        final String chatHereHint;
        final String chatHeading;
        final String chatSub;
        final String market;
        final String marketHint;
        final String marketOffers;
        final String marketHeading;
        final String marketSub;
        final String noticesHere;
        final String news;
        final String noticesHeading;
        final String servicesSub;
        final String bills;
        final String casesEmpty;
        final String callsHeading;
        final String confirmPlace;
        final String profileSub;
        final String profileChoose;
        final String property;
        final String people;
        final String peopleHint;
        final String familyTitle;
        final String documentsTitle;
        final String paymentObject;
        final String loading;
        final String appearance;
        final String invite;
        final String roleResident;
        final String roleInvited;
        final String roleTenant;
        final String roleAdmin;
        final String makeAdmin;
        final String adminHint;
        final String youAdmin;
        final String householdIntro;
        final String inviteTitle;
        final String accept;
        final String termLimit;
        final String registry;
        final String saved;

        /**
         * Every argument is a plain String, so the compiler cannot catch two swapped neighbours.
         * Adding a field means adding it here and at the same position in both instances.
         */
        private Copy(String space, String label, String place, String placeHint, String emptyTitle,
                     String emptyText, String heroText, String addFirst, String addAnother, String addTitle,
                     String editTitle, String addHint, String choose, String homeTitle, String homeTagline,
                     String cameras, String camerasSub, String camerasEmpty, String chat, String chatHint,
                     String chatHere, String chatHereHint, String chatHeading, String chatSub, String market,
                     String marketHint, String marketOffers, String marketHeading, String marketSub,
                     String noticesHere, String news, String noticesHeading, String servicesSub,
                     String bills, String casesEmpty, String callsHeading, String confirmPlace,
                     String profileSub, String profileChoose, String property, String people,
                     String peopleHint, String familyTitle, String documentsTitle, String paymentObject,
                     String loading, String appearance, String invite, String roleResident,
                     String roleInvited, String roleTenant, String roleAdmin, String makeAdmin,
                     String adminHint, String youAdmin, String householdIntro, String inviteTitle,
                     String accept, String termLimit, String registry, String saved) {
            this.space = space;
            this.label = label;
            this.place = place;
            this.placeHint = placeHint;
            this.emptyTitle = emptyTitle;
            this.emptyText = emptyText;
            this.heroText = heroText;
            this.addFirst = addFirst;
            this.addAnother = addAnother;
            this.addTitle = addTitle;
            this.editTitle = editTitle;
            this.addHint = addHint;
            this.choose = choose;
            this.homeTitle = homeTitle;
            this.homeTagline = homeTagline;
            this.cameras = cameras;
            this.camerasSub = camerasSub;
            this.camerasEmpty = camerasEmpty;
            this.chat = chat;
            this.chatHint = chatHint;
            this.chatHere = chatHere;
            this.chatHereHint = chatHereHint;
            this.chatHeading = chatHeading;
            this.chatSub = chatSub;
            this.market = market;
            this.marketHint = marketHint;
            this.marketOffers = marketOffers;
            this.marketHeading = marketHeading;
            this.marketSub = marketSub;
            this.noticesHere = noticesHere;
            this.news = news;
            this.noticesHeading = noticesHeading;
            this.servicesSub = servicesSub;
            this.bills = bills;
            this.casesEmpty = casesEmpty;
            this.callsHeading = callsHeading;
            this.confirmPlace = confirmPlace;
            this.profileSub = profileSub;
            this.profileChoose = profileChoose;
            this.property = property;
            this.people = people;
            this.peopleHint = peopleHint;
            this.familyTitle = familyTitle;
            this.documentsTitle = documentsTitle;
            this.paymentObject = paymentObject;
            this.loading = loading;
            this.appearance = appearance;
            this.invite = invite;
            this.roleResident = roleResident;
            this.roleInvited = roleInvited;
            this.roleTenant = roleTenant;
            this.roleAdmin = roleAdmin;
            this.makeAdmin = makeAdmin;
            this.adminHint = adminHint;
            this.youAdmin = youAdmin;
            this.householdIntro = householdIntro;
            this.inviteTitle = inviteTitle;
            this.accept = accept;
            this.termLimit = termLimit;
            this.registry = registry;
            this.saved = saved;
        }

        /**
         * Builds the label from roleAdmin, so home gives «Доверенное лицо» and work gives
         * «Администратор» inside the quotes.
         */
        String removeAdmin() {
            return "Снять роль «" + roleAdmin + "»";
        }
    }

    /**
     * Home text set, in constructor order. A few values repeat across fields, for example
     * "По-соседски" as both chatHeading and marketHeading.
     */
    static final Copy HOME_COPY = new Copy(
            HOME, "Дом", "Мой дом", "Ваши адреса и доступ к сервисам.",
            "Начнём с вашего адреса",
            "Добавьте квартиру или частный дом. Статус подключения появится здесь.",
            "Квартира или частный дом — подключим ваш адрес.",
            "Добавить дом", "Добавить ещё один адрес", "Добавим ваш дом", "Уточним ваш адрес",
            "Адрес хранится в вашем существующем аккаунте.", "Выбрать этот дом",
            "Всё дома.", "Ваш дом. Ваш ритм. Всё под рукой.",
            "Камеры", "Настоящий эфир вашего дома.",
            "Администратор подключает оборудование и назначает доступ к вашему дому.",
            "Чат дома", "Соседи и администрация",
            "Чат этого дома", "Общение с соседями",
            "По-соседски", "Общий чат вашего дома.",
            "Маркет дома", "Соседи и предложения на Kupi",
            "Предложения соседей",
            "По-соседски", "Вещи, услуги и хорошие предложения рядом.",
            "В вашем доме", "Новости дома", "Уведомления дома",
            "Всё для вашего дома в одном месте.",
            "Счета вашего дома", "Если появится вопрос по дому, напишите здесь.",
            "Ваш дом на связи", "Подтвердите ваш дом", "Ваш аккаунт, близкие и документы.",
            "Выбрать или добавить адрес", "Моя недвижимость", "Люди и доступ",
            "Пригласить близких или принять приглашение",
            "Ваши близкие", "Документы дома", "объекта", "Обновляем ваш дом",
            "Изменить облик дома", "Пригласить близкого или арендатора",
            "Уполномоченный житель", "Член семьи", "Арендатор", "Доверенное лицо",
            "Сделать доверенным лицом", "Смотрит камеры, открывает двери и приглашает людей от вашего имени. Назначать других доверенных не может.",
            "Вы — доверенное лицо ответственного: приглашаете людей и смотрите камеры от его имени.",
            "Приглашения дают доступ к выбранному дому. Контакты близких в профиле сами по себе его не выдают.",
            "Доступ к вашему дому", "Подключиться к дому", "Ограничить срок проживания",
            "Дом в системе", "Адрес сохранён. Статус подключения появится в карточке дома.");

    /**
     * Work text set, in the same positional order as HOME_COPY. Here noticesHeading and news share
     * one value, and property differs from place only in its first word.
     */
    static final Copy WORK_COPY = new Copy(
            WORK, "Работа", "Моя работа", "Места работы и доступ к их сервисам.",
            "Подключите рабочее место",
            "Добавьте организацию, в которой работаете. Статус подключения появится здесь.",
            "Организация или офис — подключим ваше место работы.",
            "Добавить место работы", "Добавить ещё одно место работы", "Добавим место работы",
            "Уточним место работы",
            "Выберите организацию или укажите её название и адрес. Доступ появится после проверки администрацией.",
            "Выбрать это место работы",
            "Всё на месте.", "Ваша работа. Двери и камеры под рукой.",
            "Камеры организации", "Настоящий эфир вашей организации.",
            "Администратор подключает оборудование и назначает доступ к вашей организации.",
            "Чат организации", "Коллеги и администрация",
            "Чат этой организации", "Общение с коллегами",
            "Вместе с коллегами", "Общий чат вашей организации.",
            "Маркет организации", "Коллеги и предложения на Kupi",
            "Предложения коллег",
            "Полезное — среди коллег", "Вещи и услуги коллег по вашей организации.",
            "В вашей организации", "Объявления организации", "Объявления организации",
            "Всё для вашей работы в одном месте.",
            "Счета вашей организации", "Если появится вопрос по работе, напишите здесь.",
            "Ваша работа на связи", "Подтвердите место работы", "Ваш аккаунт, коллеги и документы.",
            "Выбрать или добавить место работы", "Моя работа", "Доступ сотрудников",
            "Пригласить сотрудника или принять приглашение",
            "Контакты для связи", "Документы организации", "организации", "Обновляем место работы",
            "Изменить оформление", "Пригласить сотрудника",
            "Сотрудник", "Приглашённый сотрудник", "Временный доступ", "Администратор",
            "Сделать администратором",
            "Смотрит камеры, открывает двери и приглашает сотрудников от вашего имени. Назначать других администраторов не может.",
            "Вы — администратор организации: приглашаете сотрудников и смотрите камеры от имени ответственного.",
            "Приглашения дают доступ к выбранному месту работы. Контакты в профиле сами по себе его не выдают.",
            "Доступ к вашей организации", "Подключиться к организации",
            "Ограничить срок доступа",
            "Организация в системе", "Заявка отправлена. Статус подключения появится в карточке организации.");
}
