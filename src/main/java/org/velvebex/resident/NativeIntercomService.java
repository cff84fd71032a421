/*
 * Runs the intercom's foreground service and builds its notifications. onCreate stores the
 * instance in the static running field that requestIdleStop reads, and onDestroy clears it. Each
 * onStartCommand promotes the service to the foreground. For ACTION_ANSWER it adds the microphone
 * type and hands the answer to the engine's work handler. For other starts it uses the phone-call
 * type alone, then restores the engine for ACTION_RESTORE or stops at once when no engine exists.
 * Static helpers report what notification access the system grants, and showCall posts or cancels
 * the call notification.
 */
package org.velvebex.resident;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

import org.json.JSONObject;

/**
 * Foreground service of the intercom: keeps the registration alive in the background, answers a
 * call with the microphone from a foreground service, restores the engine after a reboot, and owns
 * the incoming-call notification.
 */
public class NativeIntercomService extends Service {
    /**
     * Actions that onStartCommand tells apart; any other action takes the plain foreground path.
     */
    static final String ACTION_ANSWER = "org.velvebex.resident.INTERCOM_ANSWER";
    static final String ACTION_RESTORE = "org.velvebex.resident.INTERCOM_RESTORE";
    /**
     * Channel ids; channels creates both before any notification is built on them.
     */
    private static final String CALL_CHANNEL = "velvebex_calls_v1";
    private static final String SERVICE_CHANNEL = "velvebex_call_service_v1";
    /**
     * Separate ids let showCall cancel the call notification while the service's ongoing one
     * stays.
     */
    private static final int SERVICE_NOTIFICATION = 7401;
    private static final int CALL_NOTIFICATION = 7402;
    /**
     * Set in onCreate; onDestroy clears it only while it still holds that instance.
     */
    private static NativeIntercomService running;

    static String callChannel() { return CALL_CHANNEL; }

    /** Notifications may be posted: permission on Android 13+, app notifications and the call channel on. */
    static boolean backgroundNotificationsAllowed(Context context) {
        // The runtime permission exists only from API 33; below it this check is skipped.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        // channels creates the channels first, so the call channel is always found.
        // IMPORTANCE_NONE means the user turned the channel off.
        return channels(manager).getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static boolean fullScreenCallsAllowed(Context context) {
        // Before API 34 no special access is needed for full-screen intents.
        if (Build.VERSION.SDK_INT < 34) return true;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.canUseFullScreenIntent();
    }

    static boolean callChannelHighPriority(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // False once the user lowers the call channel below IMPORTANCE_HIGH.
        return manager != null && channels(manager).getImportance() >= NotificationManager.IMPORTANCE_HIGH;
    }

    /**
     * Posts, updates or removes the call notification from a call snapshot. It never throws: the
     * engine calls it from its own thread while ending a call.
     */
    static void showCall(Context context, JSONObject call) {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager == null) return;
            // A null snapshot counts as ended, so the later reads of call never see null.
            String state = call == null ? "ended" : call.optString("state");
            // Cancelling when posting is not allowed also removes a notification posted while it
            // still was.
            if ("ended".equals(state) || !backgroundNotificationsAllowed(context)) {
                manager.cancel(CALL_NOTIFICATION);
                return;
            }
            String key = call.optString("key");
            // Only a ringing call gets the full-screen intent and the answer action, and alerts
            // again on each update. Other states alert once.
            boolean ringing = "ringing".equals(state);
            PendingIntent open = callIntent(context, key, false);
            Notification.Builder builder = new Notification.Builder(context, CALL_CHANNEL)
                    .setSmallIcon(R.drawable.ic_velvebex_monochrome)
                    .setContentTitle(ringing ? "Вам звонят" : "Звонок домофона")
                    .setContentText(call.optString("title", "Домофон"))
                    .setCategory(Notification.CATEGORY_CALL)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setOnlyAlertOnce(!ringing)
                    .setContentIntent(open);
            if (ringing) {
                builder.setFullScreenIntent(open, true).addAction(new Notification.Action.Builder(
                        Icon.createWithResource(context, R.drawable.ic_velvebex_call_answer), "Ответить",
                        callIntent(context, key, true)).build());
            }
            manager.notify(CALL_NOTIFICATION, builder.build());
        } catch (RuntimeException failure) {
            NativeIntercom.callDetailedFailure(context, "notificationFailure", "notification.call_failed", failure);
        }
    }

    /** Stops the service once the engine needs it no more; nothing happens when it isn't running. */
    static void requestIdleStop() {
        // Reads running once, so the null check and both calls use the same instance even if
        // onDestroy clears the field meanwhile.
        NativeIntercomService service = running;
        if (service == null) return;
        // Removes the ongoing notification before the service stops.
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
        service.stopSelf();
    }

    private static PendingIntent callIntent(Context context, String key, boolean answer) {
        // FLAG_ACTIVITY_SINGLE_TOP hands the intent to a MainActivity already on top instead of
        // stacking a new one.
        Intent intent = new Intent(context, MainActivity.class).setAction(NativeIntercom.ACTION_CALL)
                .putExtra("callKey", key).putExtra("answer", answer)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 7403 and 7404 keep open and answer as distinct PendingIntents. With one
        // code the intents would match, since extras don't count, and FLAG_UPDATE_CURRENT would
        // overwrite the first one's answer extra.
        return PendingIntent.getActivity(context, answer ? 7404 : 7403, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Creating an existing channel keeps the user's settings; the call channel is returned. */
    private static NotificationChannel channels(NotificationManager manager) {
        NotificationChannel calls = new NotificationChannel(CALL_CHANNEL, "Входящие звонки", NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Звонки домофона на весь экран.");
        manager.createNotificationChannel(calls);
        NotificationChannel service = new NotificationChannel(SERVICE_CHANNEL, "Фоновые звонки", NotificationManager.IMPORTANCE_LOW);
        service.setDescription("Постоянное уведомление, пока звонки домофона включены.");
        manager.createNotificationChannel(service);
        return manager.getNotificationChannel(CALL_CHANNEL);
    }

    @Override public void onCreate() {
        super.onCreate();
        // After a reboot the process starts here, without the activity.
        NativeIntercom.installCallCrashDiagnostics(this);
        // Lets requestIdleStop reach this instance.
        running = this;
        // The background payment check runs only with background calls on, and every process
        // that has them starts here (the app's own start and the boot restore alike).
        NativePaymentReminder.install();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, gives an empty action. A null action becomes the
        // string "null". Both take the plain path below.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        NativeIntercom.Engine engine = NativeIntercom.existing();
        if (ACTION_ANSWER.equals(action)) {
            String key = intent.getStringExtra("callKey");
            // The microphone may be used only from a foreground service of that type.
            boolean started = foreground(ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            if (engine != null) {
                // Whether startForeground succeeded decides, on the engine's thread, between
                // answering and reporting the answer as unavailable.
                engine.work.post(() -> { if (started) engine.answerFromService(key); else engine.answerUnavailable(key); });
            }
            // START_NOT_STICKY: the system doesn't restart the service after killing it.
            return START_NOT_STICKY;
        }
        // Restore and plain starts need no microphone, only the phone-call type.
        foreground(ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        if (ACTION_RESTORE.equals(action)) {
            // After a reboot no engine exists yet, so one is obtained with a fresh NativeApi for
            // this context.
            NativeIntercom.Engine restored = NativeIntercom.obtainForRestore(this, new NativeApi(this));
            restored.work.post(restored::startFromRestoredService);
        } else if (engine == null) {
            // Nothing to keep alive: the service stops right after entering the foreground.
            requestIdleStop();
        }
        return START_NOT_STICKY;
    }

    private boolean foreground(int type) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Ensures SERVICE_CHANNEL exists before the notification that names it is posted.
        if (manager != null) channels(manager);
        Notification notification = new Notification.Builder(this, SERVICE_CHANNEL)
                .setSmallIcon(R.drawable.ic_velvebex_monochrome)
                .setContentTitle("Звонки включены")
                .setContentText("«Доступ» на связи с домофоном, чтобы принять звонок.")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 7405, new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE))
                .build();
        try {
            // startForeground can throw when the system refuses the promotion. The failure is
            // logged, and false is returned instead of rethrown.
            ServiceCompat.startForeground(this, SERVICE_NOTIFICATION, notification, type);
            return true;
        } catch (RuntimeException refused) {
            NativeIntercom.callDetailedFailure(this, "notificationFailure", "service.foreground_refused", refused);
            return false;
        }
    }

    @Override public void onDestroy() {
        if (running == this) running = null;
        super.onDestroy();
    }

    /**
     * Started only; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
