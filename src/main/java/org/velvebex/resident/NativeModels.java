/*
 * Static helpers and small value classes that turn loosely typed org.json data into Java values
 * the resident app can show. The readers object, array, text and objects each absorb a null source
 * or a missing or wrongly typed entry by returning an empty object, array, string or list, so
 * calls can be chained without null checks. Membership, Camera and User read every field through
 * those readers once, at construction, and keep them in final fields. The three switch methods map
 * server codes and states to fixed Russian user-facing text, each with a fallback for unknown or
 * null input. No mutable state is shared: the outer class has only static members, and each model
 * is fixed once built.
 */
package org.velvebex.resident;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeModels {
    /**
     * Public password length bounds; no method in this class reads them, and the password messages
     * below spell the same numbers out as literal text.
     */
    public static final int PASSWORD_MIN_LENGTH = 8;
    public static final int PASSWORD_MAX_LENGTH = 128;

    /**
     * The private constructor blocks instances, because every member of the outer class is static.
     */
    private NativeModels() {}

    /** Builds a JSON object from alternating key/value arguments; null values become JSON null. */
    public static JSONObject json(Object... keyValues) {
        // An odd count is rejected before anything is written. For example, json("a", 1, "b") has
        // length 3 and throws "key_value_pairs" instead of dropping the trailing key. A call with
        // no arguments passes this check and returns an empty object.
        if (keyValues.length % 2 != 0) throw new IllegalArgumentException("key_value_pairs");
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index < keyValues.length; index += 2) {
                Object rawKey = keyValues[index];
                // Each even index must hold a real String. A null key also fails here, because
                // null instanceof String is false, so keys are never converted with toString.
                if (!(rawKey instanceof String)) throw new IllegalArgumentException("string_key_required");
                String key = (String) rawKey;
                Object value = keyValues[index + 1];
                // A null value is swapped for JSONObject.NULL so the key stays in the object with
                // an explicit null. org.json treats put with a plain null value as a removal, so
                // without this swap the key would silently vanish.
                result.put(key, value == null ? JSONObject.NULL : value);
            }
        } catch (JSONException error) {
            // Failures from put, such as a non-finite number like NaN that org.json refuses, are
            // rethrown as IllegalArgumentException with the original as the cause. Every bad input
            // to this method therefore surfaces as the same exception type.
            throw new IllegalArgumentException("invalid_json_value", error);
        }
        return result;
    }

    /**
     * Returns the nested object when the key holds one. A null source, a missing key or a value
     * that is not an object gives a new empty object instead. That fresh object is detached, so
     * writes to it never reach source, while a found object is the instance held inside source.
     */
    public static JSONObject object(JSONObject source, String key) {
        JSONObject value = source == null ? null : source.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    /**
     * Same contract as object, for arrays. The empty array returned on a miss is detached from
     * source.
     */
    public static JSONArray array(JSONObject source, String key) {
        JSONArray value = source == null ? null : source.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so both give "".
     * Together with the null-source check this means the result is never null, which lets the
     * model constructors store it directly.
     */
    public static String text(JSONObject source, String key) {
        if (source == null || source.isNull(key)) return "";
        return source.optString(key, "");
    }

    /**
     * Keeps only the entries that are JSON objects and skips nulls, numbers, strings and nested
     * arrays. For example, [{"a":1}, 5, null, {"b":2}] yields a list of two objects. The list is
     * unmodifiable even when source is null, but the objects in it are the same instances held by
     * the array.
     */
    public static List<JSONObject> objects(JSONArray source) {
        List<JSONObject> result = new ArrayList<>();
        if (source == null) return Collections.unmodifiableList(result);
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item != null) result.add(item);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Builds a comparable identity string for a meter's location from premiseId, address and
     * apartment, serialised as JSON array text. For {"premiseId":7,"address":"A","apartment":"12"}
     * the key is [7,"A","12"]. A null membership gives [null,"",""].
     */
    public static String meterLocationKey(JSONObject membership) {
        JSONArray key = new JSONArray();
        // premiseId keeps its raw JSON type, so the number 7 and the string "7" give different
        // keys. A missing or null premiseId becomes JSON null, while address and apartment fall
        // back to "" through text.
        Object premiseId = membership == null || membership.isNull("premiseId")
                ? JSONObject.NULL
                : membership.opt("premiseId");
        key.put(premiseId);
        key.put(text(membership, "address"));
        key.put(text(membership, "apartment"));
        // JSON array text quotes and escapes each part. A comma or bracket inside an address
        // therefore cannot make two different locations serialise to the same key.
        return key.toString();
    }

    /**
     * Maps a server error code to the Russian message shown to the user. Matching is exact and
     * case-sensitive, and several codes deliberately share one text, either by falling through
     * stacked cases or by repeating the same string. Any code not listed gets the generic retry
     * message at the end.
     */
    public static String errorMessage(String code) {
        // A null code is replaced with "" because switching on a null String throws
        // NullPointerException. The empty string matches no case and reaches the default message.
        switch (code == null ? "" : code) {
            case "physical_actions_disabled":
            case "door_disabled": return "Открытие двери ещё не подключено.";
            case "access_denied":
            case "camera_access_denied": return "Доступ не подтверждён или отозван. Проверьте статус дома.";
            case "household_membership_inactive": return "Доступ уже прекращён. Обновите список.";
            case "household_item_not_found": return "Приглашение истекло, отменено или недоступно этому аккаунту.";
            case "household_invitation_inactive": return "Приглашение истекло, отменено или недоступно этому аккаунту.";
            case "invalid_seal_number": return "Проверьте номер прибора или пломбы: до 60 символов.";
            case "invalid_meter_serial": return "Проверьте номер прибора или пломбы: до 60 символов.";
            case "payment_required": return "Оплата не поступила. Домофон, двери и камеры этого объекта отключены до оплаты.";
            case "storage_unavailable":
            case "export_quota_exceeded": return "Недостаточно места для нового клипа. Обратитесь к администрации.";
            case "export_timeout": return "Не удалось подготовить клип. Исходные записи остаются в архиве.";
            case "export_queue_full": return "Очередь клипов занята. Повторите через несколько минут.";
            case "export_interrupted": return "Подготовка прервалась при перезапуске сервера. Создайте клип заново.";
            case "export_not_ready": return "Клип ещё не готов или срок хранения истёк.";
            case "media_processing_failed": return "Не удалось подготовить клип. Исходные записи остаются в архиве.";
            case "download_incomplete": return "Сохранение прервалось. Повторите скачивание.";
            case "secure_storage_unavailable": return "Не удалось безопасно сохранить вход на устройстве.";
            case "secure_connection_failed": return "Не удалось установить защищённое соединение с сервером.";
            case "own_camera_head_required": return "Подключать свои камеры может только ответственный этого адреса.";
            case "own_camera_limit": return "Подключено максимальное число своих камер. Удалите ненужную, чтобы добавить новую.";
            case "own_camera_link_invalid": return "Проверьте ссылку: нужна ссылка вида rtsp://адрес:порт/путь из настроек камеры.";
            case "own_camera_address_private": return "Ссылка ведёт во внутреннюю сеть. Нужен внешний адрес камеры или проброс порта на роутере — или выберите «Камера сама отправляет видео».";
            case "own_camera_unreachable": return "Камера по этой ссылке не отвечает. Проверьте адрес, порт и что камера доступна из интернета.";
            case "network_unavailable": return "Нет связи с сервером. Проверьте интернет и попробуйте ещё раз.";
            case "account_email_readonly": return "Почта для входа не меняется через профиль.";
            case "gateway_not_connected":
            case "gateway_unavailable": return "Сервер временно недоступен. Повторите позже.";
            case "resident_authentication_required": return "Войдите снова, чтобы продолжить.";
            case "resident_email_unverified": return "Подтвердите почту, чтобы подключить свой дом.";
            case "email_verification_required":
            case "resident_email_verification_required": return "Подтвердите почту, чтобы подключить свой дом.";
            case "resident_membership_required": return "Добавьте дом и дождитесь подтверждения доступа.";
            case "intercom_not_permitted": return "Нет разрешения на приём звонков с домофона.";
            case "intercom_unavailable": return "Домофон сейчас недоступен.";
            case "duplicate_request": return "Заявка на этот адрес уже отправлена.";
            case "housing_request_duplicate": return "Заявка на этот адрес уже отправлена.";
            case "apartment_change_requires_review": return "Для смены адреса документов обратитесь к администрации.";
            case "request_not_editable": return "Запись уже изменилась. Обновите данные и повторите.";
            case "request_limit": return "Достигнут лимит заявок. Дождитесь решения по отправленным.";
            case "invalid_response": return "Сервер вернул неожиданный ответ. Повторите позже.";
            case "redirect_denied": return "Сервер вернул неожиданный ответ. Повторите позже.";
            case "profile_required": return "Сначала сохраните профиль с подтверждённым адресом.";
            case "consent_required":
            case "profile_consent_required": return "Подтвердите согласие на обработку данных.";
            case "invalid_name": return "Укажите имя длиной от 2 до 100 символов.";
            case "file_unavailable": return "Файл недоступен. Выберите его заново.";
            case "unexpected_file_type": return "Формат записи изменился. Обновите список клипов и повторите сохранение.";
            case "download_busy": return "Две записи уже сохраняются. Дождитесь завершения одной из них.";
            case "invalid_email": return "Проверьте адрес электронной почты.";
            case "invalid_phone": return "Проверьте телефон: от 10 до 15 цифр.";
            case "invalid_home_type":
            case "home_type_mismatch": return "Проверьте тип жилья и адрес дома.";
            case "invalid_expiry": return "Проверьте срок: дата должна быть в будущем и в пределах разрешённого периода.";
            case "invalid_or_expired_token": return "Ссылка уже использована или истекла. Запросите новое письмо.";
            case "email_delivery_unavailable": return "Письмо пока не удалось отправить. Повторите позже.";
            case "auth_rate_limited": return "Слишком много попыток. Подождите и повторите.";
            case "invalid_credentials": return "Почта или пароль не подошли. Проверьте данные.";
            case "operator_access_required": return "Нужны права администратора.";
            case "household_authority_ineligible":
            case "household_management_required": return "Администратор должен разрешить управление доступом этого дома.";
            case "household_head_required": return "Это может сделать только руководитель: назначать администраторов и менять их доступ.";
            case "household_rights_ceiling": return "Нельзя передать больше прав, чем разрешено вам.";
            case "household_conflict": return "Доступ уже изменился. Обновите список и повторите действие.";
            case "household_membership_exists": return "У этого аккаунта уже есть запись доступа к дому. Обратитесь к администрации для её изменения.";
            case "residency_exceeds_sponsor":
            case "residency_expiry_required": return "Укажите допустимый срок проживания. Он не может превышать срок вашего доступа.";
            // The text hard-codes 8 and 128 rather than building them from PASSWORD_MIN_LENGTH and
            // PASSWORD_MAX_LENGTH. Changing those constants alone leaves this message unchanged.
            case "password_length":
            case "invalid_password": return "Пароль должен содержать от 8 до 128 символов.";
            case "archive_indexing": return "Архив ещё индексируется. Повторите позже.";
            case "archive_has_gaps": return "В этом интервале есть пропуски записи. Выберите непрерывный участок.";
            case "file_too_large": return "Файл слишком большой. Выберите файл меньшего размера.";
            case "resident_accounts_required": return "Этот раздел доступен для подтверждённых аккаунтов жителей.";
            case "already_member": return "Доступ к этому дому уже подтверждён.";
            case "household_invitation_exists": return "Приглашение на эту почту уже есть. Его можно отменить в списке.";
            case "household_invitation_limit": return "Достигнут лимит ожидающих приглашений. Отзовите ненужные приглашения.";
            case "household_member_limit": return "Достигнут лимит людей с доступом по этому адресу. Обратитесь к администрации.";
            case "invalid_or_expired_invitation": return "Ссылка истекла, отменена или вы вошли с другой почтой. Используйте почту получателя приглашения.";
            case "family_phone_duplicate": return "Этот телефон уже есть в списке близких.";
            case "family_limit": return "Можно добавить до пяти близких.";
            case "reading_duplicate": return "За этот месяц показание уже сохранено. Для исправления создайте обращение.";
            case "reading_retry_conflict": return "Эта отправка уже сохранена с другими данными. Обновите историю.";
            case "reading_decreased": return "Показание не может уменьшаться. Проверьте число.";
            case "invalid_reading": return "Проверьте месяц и число: до трёх знаков после запятой.";
            case "meter_limit": return "Можно добавить до 12 счётчиков.";
            case "meter_location_changed": return "Адрес изменился. Обновите данные перед добавлением счётчика.";
            case "meter_duplicate": return "Счётчик с таким типом и номером уже добавлен.";
            case "request_pending": return "Заявка на этот адрес уже отправлена.";
            case "invalid_interval": return "Выберите корректный интервал длительностью до 15 минут.";
            case "resident_premise_changed":
            case "session_changed": return "Выбранный дом или аккаунт изменился. Обновите данные.";
            case "house_not_found": return "Дом не найден. Обновите список адресов.";
            case "house_not_connected": return "Дом ещё не подключён. Сервисы появятся после настройки.";
            case "invalid_transition":
            case "version_conflict":
            case "chat_version_conflict": return "Запись уже изменилась. Обновите данные и повторите.";
            case "chat_storage_limit": return "Место для фотографий исчерпано. Можно сохранить без фото.";
            case "chat_rate_limit": return "Слишком много попыток. Подождите и повторите.";
            case "chat_retry_conflict": return "Эта отправка уже сохранена с другими данными. Обновите историю.";
            case "chat_message_empty": return "Напишите сообщение или прикрепите фотографию.";
            case "chat_reserved_name": return "Это имя используется администрацией. Выберите другое.";
            case "chat_moderated":
            case "chat_not_author": return "Это действие недоступно для этого сообщения.";
            case "chat_message_deleted":
            case "chat_reply_deleted": return "Сообщение уже удалено. Обновите чат.";
            case "reading_photo_type":
            case "chat_photo_type": return "Нужен обычный JPEG, PNG или WebP.";
            case "reading_photo_too_large":
            case "chat_photo_too_large": return "Файл слишком большой. Выберите файл меньшего размера.";
            case "reading_photo_busy":
            case "chat_upload_busy": return "Дождитесь загрузки предыдущего файла.";
            case "reading_photo_quota": return "Место для фотографий исчерпано. Можно сохранить без фото.";
            case "reading_photo_not_found":
            case "chat_photo_not_found": return "Фотография недоступна. Прикрепите её заново.";
            case "invalid_fields":
            case "chat_invalid_fields": return "Проверьте обязательные поля.";
            case "authentication_required": return "Войдите снова, чтобы продолжить.";
            case "case_limit": return "Достигнут лимит открытых обращений или сообщений.";
            case "document_type": return "Нужен PDF, JPEG или PNG до 5 МБ.";
            case "document_too_large": return "Файл слишком большой. Выберите файл меньшего размера.";
            case "document_upload_busy": return "Дождитесь загрузки предыдущего файла.";
            case "document_limit": return "Можно прикрепить до трёх документов.";
            case "intercom_not_configured": return "Домофон сейчас недоступен.";
            case "door_command_unconfirmed": return "Подтверждение открытия не получено. Проверьте вход, прежде чем повторять команду.";
            case "command_authorization_invalid":
            case "command_expired": return "Команда открытия истекла. Нажмите кнопку ещё раз, когда будете готовы открыть вход.";
            case "door_code_request_conflict":
            case "door_code_invalid_request": return "Запрос кода уже изменился. Обновите состояние перед новой попыткой.";
            case "door_code_verification_required":
            case "door_code_capability_changed": return "Администратору нужно проверить коды на этой панели и назначенный вход.";
            case "door_code_busy": return "Панель выполняет другую операцию. Обновите состояние чуть позже.";
            case "door_code_readback_failed":
            case "door_code_panel_unavailable": return "Панель пока не подтвердила результат. Обновите состояние кода.";
            case "door_code_not_found": return "Код не найден у этого аккаунта.";
            case "door_code_invalid_pin": return "Нужно ровно 5 цифр, первая не ноль.";
            case "door_code_rate_limit": return "Слишком много изменений кодов. Повторите позже.";
            case "door_code_unavailable": return "Этот код использовать нельзя. Выберите другой или обновите состояние панели.";
            case "door_code_already_exists": return "Для этого входа уже есть ваш код. Сначала удалите его и дождитесь подтверждения.";
            case "no_video_stream": return "Камера ответила, но видео не найдено. Проверьте путь потока в ссылке.";
            case "camera_credentials_rejected": return "Камера не приняла логин или пароль.";
            case "camera_unavailable":
            case "camera_unreachable":
            case "camera_timeout": return "Камера сейчас недоступна. Повторите позже.";
            // Reached for unknown codes, for "" and for null, so the method never returns null or
            // an empty message.
            default: return "Не удалось выполнить запрос. Попробуйте ещё раз.";
        }
    }

    /**
     * Translates a record status into a short Russian label. Both "active" and "approved" give the
     * same label, so the label alone cannot tell them apart.
     */
    public static String statusLabel(String status) {
        switch (status == null ? "" : status) {
            case "new": return "Новое";
            case "in_progress": return "В работе";
            case "resolved": return "Решено";
            case "closed": return "Закрыто";
            case "draft": return "Не заполнено";
            case "ready": return "Готово";
            case "queued": return "В очереди";
            case "processing": return "Готовится";
            case "published": return "Опубликовано";
            case "active": return "Подтверждено";
            case "failed": return "Не удалось";
            case "expired": return "Срок истёк";
            case "approved": return "Подтверждено";
            case "rejected": return "Нужно уточнить";
            case "pending": return "На проверке";
            case "archived": return "В архиве";
            // An unknown status is returned unchanged, so a state missing from this table still
            // shows its raw code instead of a blank. Null becomes "" here, because the switch sees
            // "" and the original null is checked again.
            default: return status == null ? "" : status;
        }
    }

    /**
     * Turns a call-end reason into a message for the user. The three network and media failure
     * reasons share one hint about connectivity, and any other reason, including null, gets the
     * neutral ended-call text.
     */
    public static String callEndMessage(String reason) {
        switch (reason == null ? "" : reason) {
            case "cancelled": return "Посетитель завершил вызов.";
            case "declined": return "Вызов отклонён.";
            case "network":
            case "media_network":
            case "media_failed": return "Соединение прервалось. Проверьте интернет и связь с домофоном.";
            case "access": return "Доступ к этому дому изменился.";
            case "remote": return "Посетитель завершил разговор.";
            case "elsewhere": return "Ответили на другом устройстве.";
            case "audio_focus_lost": return "Разговор остановлен: звук используется другим звонком.";
            default: return "Разговор завершён.";
        }
    }

    /**
     * Immutable snapshot of one household membership record. Every field comes from text, so each
     * is a non-null string that is "" when its key is absent or null.
     */
    public static final class Membership {
        public final String id;
        public final String premiseId;
        public final String building;
        public final String homeType;
        public final String entrance;
        public final String apartment;
        public final String status;

        public Membership(JSONObject source) {
            id = text(source, "id");
            // Key spellings differ and must match the server JSON exactly: premise_id is snake
            // case, homeType is camel case, and apartment is read from "number". Renaming any key
            // here silently yields "" instead of an error.
            premiseId = text(source, "premise_id");
            building = text(source, "building");
            homeType = text(source, "homeType");
            entrance = text(source, "entrance");
            apartment = text(source, "number");
            status = text(source, "status");
        }

        /**
         * Only the exact string "private" counts as a private home. Any other value, including "",
         * is treated as an apartment building by subtitle.
         */
        public boolean privateHome() { return "private".equals(homeType); }

        public boolean active() { return "active".equals(status); }

        /**
         * For an apartment, entrance "2" and apartment "15" give "Подъезд 2 · квартира 15".
         * Because the fields are never null, missing parts leave gaps in the text instead of the
         * word null.
         */
        public String subtitle() {
            return privateHome()
                    ? "Частный дом"
                    : "Подъезд " + entrance + " · квартира " + apartment;
        }
    }

    /**
     * Immutable view of one camera entry. It holds text fields for the stream and realtime
     * addresses and three capability flags.
     */
    public static final class Camera {
        public final String id;
        public final String name;
        public final String stream;
        public final String status;
        public final String realtime;
        public final String realtimeWeb;
        public final String realtimeMime;
        public final boolean allowArchive;
        public final boolean allowExport;
        public final boolean recording;

        public Camera(JSONObject source) {
            id = text(source, "id");
            name = text(source, "name");
            stream = text(source, "stream");
            status = text(source, "status");
            realtime = text(source, "realtime");
            realtimeWeb = text(source, "realtimeWeb");
            realtimeMime = text(source, "realtimeMime");
            // Each flag is false unless the source explicitly sets it, so a missing key, a null
            // source or an unreadable value all deny archive access, export and recording. The
            // null check is needed because optBoolean cannot be called on a null source.
            allowArchive = source != null && source.optBoolean("allowArchive", false);
            allowExport = source != null && source.optBoolean("allowExport", false);
            recording = source != null && source.optBoolean("recording", false);
        }
    }

    public static final class User {
        public final String id;
        public final String name;
        public final String email;
        public final boolean emailVerified;
        public final boolean isAdmin;

        /**
         * Builds a user from a JSON object. The string fields fall back to "" through text.
         */
        public User(JSONObject source) {
            id = text(source, "id");
            name = text(source, "name");
            email = text(source, "email");
            // optBoolean without a default returns false for a missing or unreadable key. An
            // account therefore counts as unverified and not an admin unless the JSON explicitly
            // says otherwise.
            emailVerified = source != null && source.optBoolean("emailVerified");
            isAdmin = source != null && source.optBoolean("isAdmin");
        }

        /**
         * Unlike the readers above, this returns null rather than an empty User when the session
         * is null or has no "user" object. Callers must check for null before reading any field.
         */
        public static User fromSession(JSONObject session) {
            JSONObject source = session == null ? null : session.optJSONObject("user");
            return source == null ? null : new User(source);
        }
    }
}
