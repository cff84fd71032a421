package org.velvebex.resident;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;

/**
 * Payment state of the active place, read from GET /resident/billing:
 * {"objectId", "name", "space": "home"|"work", "blocked": bool, "paidUntil": "yyyy-MM-dd"}.
 */
final class NativeBilling {
    /** The reminder shows from this many days before the paid period ends. */
    static final int REMINDER_DAYS = 10;

    final boolean blocked;
    final String objectId;
    final String name;
    final String space;
    /** Last paid day; null when the server gave none. */
    final LocalDate paidUntil;

    private NativeBilling(boolean blocked, String objectId, String name, String space, LocalDate paidUntil) {
        this.blocked = blocked;
        this.objectId = objectId == null ? "" : objectId;
        this.name = name == null ? "" : name;
        this.space = NativeSpace.of(space);
        this.paidUntil = paidUntil;
    }

    /** Nothing known yet: not blocked and no reminder. */
    static NativeBilling unknown() { return new NativeBilling(false, "", "", "home", null); }

    /** The server has no billing: not blocked and no reminder. */
    static NativeBilling unsupported() { return new NativeBilling(false, "", "", "home", null); }

    /** Never throws: missing or malformed keys give an unblocked state without a reminder. */
    static NativeBilling parse(JSONObject reply) {
        if (reply == null) return unknown();
        LocalDate paidUntil;
        try {
            paidUntil = LocalDate.parse(NativeModels.text(reply, "paidUntil"));
        } catch (RuntimeException malformed) {
            paidUntil = null;
        }
        return new NativeBilling(reply.optBoolean("blocked"), NativeModels.text(reply, "objectId"),
                NativeModels.text(reply, "name"), NativeModels.text(reply, "space"), paidUntil);
    }

    static boolean paymentRequired(NativeApi.ApiError error) {
        return error != null && error.paymentRequired();
    }

    /**
     * The state after a 402 for objectId. The name and paid day are kept only for the same object;
     * an empty name tells the caller to read billing again.
     */
    NativeBilling paymentRequired(String blockedObjectId, String blockedSpace) {
        boolean same = objectId.equals(blockedObjectId == null ? "" : blockedObjectId);
        return new NativeBilling(true, blockedObjectId, same ? name : "", blockedSpace, same ? paidUntil : null);
    }

    /** Day key for the once-a-day reminder, in the device's time zone. */
    static String objectDay(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    String bannerText() {
        String subject = name.isEmpty() ? "Оплата " + NativeSpace.copy(space).paymentObject : "Оплата «" + name + "»";
        return subject + " не поступила. Чат, заявки, объявления, счётчики, приглашения и профиль работают.";
    }

    /** Empty unless the paid period ends within REMINDER_DAYS days, or ended without a block yet. */
    String reminderText() {
        if (blocked || paidUntil == null) return "";
        long left = ChronoUnit.DAYS.between(LocalDate.now(), paidUntil);
        if (left > REMINDER_DAYS) return "";
        String day = paidUntil.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        String subject = name.isEmpty() ? "Оплаченный срок" : "Оплаченный срок «" + name + "»";
        return (left < 0 ? subject + " закончился " + day : subject + " заканчивается " + day)
                + ". Оплатите заранее, чтобы домофон и камеры не отключились.";
    }
}
