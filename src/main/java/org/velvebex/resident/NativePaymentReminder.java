/*
 * Posts at most one payment reminder notification per billing object per day. install registers a
 * background check on NativeIntercom that fetches billing from the server, parses it, and calls
 * maybeNotify unless billing is blocked. maybeNotify stops early if the reminder text is empty, if
 * today is already recorded for the object in private preferences, or if notifications are off at
 * the permission, app or channel level. The day is recorded only after notify succeeds, so a
 * failed post is tried again on a later check.
 */
package org.velvebex.resident;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;

final class NativePaymentReminder {
    static final String CHANNEL = "velvebex_payment_v1";
    static final int NOTIFICATION_ID = 7301;
    private static final String PREFS = "velvebex-payment-reminders";

    private NativePaymentReminder() {}

    /**
     * A missing stored day (null) counts as due; a null or empty today is never due.
     */
    static boolean due(String reminded, String today) {
        return today != null && !today.isEmpty() && !today.equals(reminded);
    }

    static boolean maybeNotify(Context context, NativeBilling billing, long now) {
        if (context == null || billing == null || billing.objectId.isEmpty()) return false;
        String text = billing.reminderText();
        if (text.isEmpty()) return false;
        String today = NativeBilling.objectDay(now);
        // Characters other than letters, digits and hyphens are stripped, so an id of "a/b_1"
        // gives the key "day.ab1".
        String key = "day." + billing.objectId.replaceAll("[^a-zA-Z0-9-]", "");
        SharedPreferences memory = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!due(memory.getString(key, null), today)) return false;
        // From API 33, posting needs the runtime notification permission.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        // The channel is created before its importance is read; creating an existing channel again
        // keeps the importance the user chose, so the check below sees the user's setting.
        channel(manager);
        NotificationChannel target = manager.getNotificationChannel(CHANNEL);
        if (target != null && target.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION_ID + 1,
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_velvebex_brand_white)
                .setContentTitle("Скоро нужна оплата")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        // The object id is used as the tag, so each object has its own notification slot and a
        // later reminder for the same object replaces the earlier one.
        try { manager.notify(billing.objectId, NOTIFICATION_ID, notification); }
        catch (SecurityException denied) { return false; }
        memory.edit().putString(key, today).apply();
        return true;
    }

    static void channel(NotificationManager manager) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Оплата", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Напоминание за несколько дней до конца оплаченного срока, чтобы домофон и камеры не отключились.");
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }

    public static void install() {
        NativeIntercom.backgroundCheck = (context, api) -> api.get("/resident/billing", new NativeApi.Callback() {
            @Override public void success(JSONObject json) {
                NativeBilling billing = NativeBilling.parse(json);
                if (!billing.blocked) maybeNotify(context, billing, System.currentTimeMillis());
            }
            @Override public void failure(NativeApi.ApiError error) {}
        });
    }
}
