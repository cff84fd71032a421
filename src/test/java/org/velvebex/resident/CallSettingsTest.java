/*
 * Tests background call handling: the setting that keeps a foreground service running, and
 * restoring that service after device boot. It also covers the phone-specific permission help and
 * the diagnostics log of a call and a crash. The call preferences are read directly from the app's
 * SharedPreferences. Incoming calls are driven through the stub intercom, which records the app's
 * registration and answers. Host.service() reports whether the service is running at a given
 * moment.
 */
package org.velvebex.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.velvebex.stub.Host;
import org.velvebex.stub.Intercom;
import org.velvebex.stub.Store;

public class CallSettingsTest extends AppScreen {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Grants microphone and notification permissions before every test, so neither the service nor
     * the call flow stops to ask for them.
     */
    @Before public void allow() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Turning calls on must both store background = true and start the service with its "calls on"
     * notification. Turning them off must clear the flag and stop the service.
     */
    @Test public void backgroundCallsRunTheServiceUntilTurnedOff() throws Exception {
        Store.User anna = resident(true);
        await(() -> shows("Здравствуйте"));
        click("Профиль");
        click("Настройки звонков");
        assertShows("Рекомендации для " + NativeCallDeviceHelp.current().title);
        click("Включить звонки");
        assertShows("✓ Приём звонков в фоне включён");
        assertTrue(calls().getBoolean("background", false));
        NativeIntercomService service = Host.service(NativeIntercomService.class);
        assertNotNull(service);
        assertEquals("Звонки включены", Shadows.shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        click("Отключить фоновые звонки");
        assertFalse(calls().getBoolean("background", true));
        assertNull(Host.service(NativeIntercomService.class));

        click("Включить звонки");
        // With the activity paused and stopped, the ring can only be answered through the running
        // service and its registration with the intercom.
        controller.pause().stop();
        settle();
        await(() -> server.intercom.registered(anna) != null);
        Intercom.Call call = server.intercom.ring(server.store.activeHouse(anna).doors.get(0));
        await(() -> call.answers.contains(180));
    }

    /**
     * The boot broadcast first arrives with the flag set but nobody signed in: no service starts
     * and no lease is taken. After a sign-in and a destroyed activity, the same broadcast must
     * restore the service and registration on its own.
     */
    @Test public void bootRestoresCallsOnlyWithAStoredSession() throws Exception {
        launch();
        // commit() writes synchronously, so the flag is stored before the boot broadcast is
        // handled.
        calls().edit().putBoolean("background", true).commit();
        boot();
        assertNull(Host.service(NativeIntercomService.class));
        assertTrue(server.intercom.leases.isEmpty());

        Store.User anna = resident(true);
        await(() -> server.intercom.registered(anna) != null);
        controller.pause().stop().destroy();
        Host.freshProcess();
        boot();
        await(() -> Host.service(NativeIntercomService.class) != null && server.intercom.registered(anna) != null);
        Intercom.Call call = server.intercom.ring(server.store.activeHouse(anna).doors.get(0));
        await(() -> call.answers.contains(180));
        // Picks the posted notification with the call category. Its first action's intent is
        // launched as the user tapping answer would, and the call must then reach "connected" on
        // screen.
        Notification ringing = Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(item -> Notification.CATEGORY_CALL.equals(item.category)).findFirst().orElseThrow();
        launch(Shadows.shadowOf(ringing.actions[0].actionIntent).getSavedIntent());
        await(() -> "connected".equals(call.state) && shows("Вы на связи"));
    }

    /**
     * The phone chosen in the help screen's two selectors must survive leaving and reopening it.
     * The family-specific section stays shown and the generic lock-screen advice stays hidden.
     */
    @Test public void permissionHelpKeepsTheChosenPhone() throws Exception {
        signedIn("Борис Орлов", "boris@example.org");
        await(() -> shows("Здравствуйте"));
        click("Профиль");
        click("Помощь с разрешениями");
        assertShows("Ваш телефон");
        // The first selector takes the index of "samsung" in NativePermissionHelp.FAMILIES; the
        // second is set to position 5.
        choose(0, NativePermissionHelp.FAMILIES.indexOf("samsung"));
        choose(1, 5);
        assertShows("Дополнительно для Samsung Galaxy");
        assertFalse(shows("Показывайте вызов на заблокированном экране"));

        click("Главная");
        click("Профиль");
        click("Помощь с разрешениями");
        assertShows("Дополнительно для Samsung Galaxy");
        assertFalse(shows("Показывайте вызов на заблокированном экране"));
        assertTrue(texts().contains("Android 13"));
    }

    @Test public void diagnosticsHoldTheStagesOfACallAndACrash() throws Exception {
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        anna.isAdmin = true;
        // The admin's place is paid for 30 days, so the call and the diagnostics screen are both
        // reachable.
        server.store.premises.get(server.places.join(anna, house(), "1", "12").premiseId).paidUntil = server.store.today().plusDays(30);
        launch();
        signIn("anna@example.org", "password-1");
        await(() -> server.intercom.registered(anna) != null && shows("Здравствуйте"));
        Intercom.Call call = server.intercom.ring(server.store.activeHouse(anna).doors.get(0));
        await(() -> shows("Вам звонят"));
        click("Ответить");
        await(() -> shows("Вы на связи"));
        click("Завершить");
        await(() -> find("Закрыть") != null);
        click("Закрыть");
        // Calling the default handler directly records a crash without throwing on the test
        // thread, so the test carries on to the diagnostics screen.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("call broke"));

        click("Сервисы");
        click("Дома и заявки");
        click("Диагностика звонков");
        // The log must hold the call's stages, its media counters and the recorded exception.
        // Copying it must put that same text on the clipboard.
        assertShows("rtc.answer_ready");
        assertShows("rtc.pc_connected");
        assertShows("Media counters");
        assertShows("Exception: java.lang.IllegalStateException");
        click("Скопировать");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("rtc.answer_ready"));
    }

    private SharedPreferences calls() {
        // The preference file the app keeps its call settings in; "background" is the flag the
        // tests read and set.
        return app.getSharedPreferences("velvebex-native-calls", Context.MODE_PRIVATE);
    }

    private void boot() throws Exception {
        // setPackage limits the broadcast to this app's receivers. settle() lets the receiver and
        // anything it starts run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        settle();
    }

}
