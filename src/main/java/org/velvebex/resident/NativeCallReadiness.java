/*
 * Turns the call service state and a status JSON object into one label for the user. Conditions
 * are checked in a fixed priority order, and the first one that matches supplies the text.
 */
package org.velvebex.resident;

import org.json.JSONObject;

final class NativeCallReadiness {

    /**
     * status is read without a null check, so it must not be null. A false ready flag outranks
     * every other condition, including payment and the service flags.
     */
    static String label(String state, boolean backgroundReady, boolean ready, JSONObject status,
                        long leaseSeenAt, long now) {
        if (!ready) return "Дом ещё не подтверждён";
        if ("payment_required".equals(state)) return "Звонки отключены до оплаты";
        if (status.has("enabled") && !status.optBoolean("enabled")) return "Звонки для дома ещё не подключены";
        if (status.has("available") && !status.optBoolean("available")) return "Сервис звонков временно недоступен";
        if (status.optJSONArray("routes") != null && status.optJSONArray("routes").length() == 0)
            return "Домофон ещё не подключён к этому дому";
        if ("not_permitted".equals(state)) return "Нет разрешения на звонки этого дома";
        if ("notifications_disabled".equals(state)) return "Разрешите уведомления о звонках";
        // A lease counts as fresh for 30 seconds: leaseSeenAt 1000 and now 31000 differ by 30000
        // and still pass. An explicit false panelReady then wins even over state ready.
        if (leaseSeenAt > 0 && now - leaseSeenAt <= 30_000L
                && !status.isNull("panelReady") && !status.optBoolean("panelReady"))
            return "Панель не на связи · ждём подключения";
        if ("ready".equals(state)) {
            // With a fresh lease, a panelReady value that is present here is not false, because
            // the earlier check already returned for false. A missing or null value falls through
            // to the checking label.
            if (leaseSeenAt != 0 && now - leaseSeenAt <= 30_000L && !status.isNull("panelReady")) {
                if (backgroundReady) return "● Домофон на связи · фоновые звонки включены";
                return "● Домофон на связи · пока приложение открыто";
            }
            return "Приложение подключено · проверяем домофон";
        }
        if ("unavailable".equals(state)) return "Нет связи с сервером звонков · переподключаемся";
        return "Подключаем звонки домофона…";
    }
}
