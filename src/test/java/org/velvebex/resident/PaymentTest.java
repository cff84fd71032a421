/*
 * Robolectric tests of how billing state drives the resident app: a signed-in resident's flat is
 * made unpaid, paid, or near the end of its period, and the tests check the pause screens, the
 * reminder banner and the posted notifications. Each test calls anna() first, which stores her
 * premise in flat. The test then changes flat.paidUntil on the stub server and makes the app read
 * billing again, by a check button, a return to the foreground, a camera poll or a background
 * check. Notifications are read back through the shadow NotificationManager, so the permission
 * grant made before each test must come first.
 */
package org.velvebex.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.velvebex.stub.Store;

public class PaymentTest extends AppScreen {
    /**
     * Matches the period end shown in the reminder text, so day 7 of month 3 appears as "07.03."
     * followed by the four-digit year.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * Set by anna(), and changed in place by tests to make payment arrive or lapse while the app
     * runs.
     */
    private Store.Premise flat;

    @Before public void allowNotifications() {
        // The reminder tests count posted notifications, and this grant of POST_NOTIFICATIONS lets
        // the app post them on the shadow application.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test public void unpaidPlaceIsPausedOnEveryPaidScreen() throws Exception {
        // A null paidUntil leaves the flat unpaid, so the app opens straight into the paused
        // state.
        anna(null);
        assertTrue(activity.paymentBlockedVisible());
        assertShows("Домофон и камеры отключены до оплаты");
        assertShows("Оплата «Москва, Лесная улица, 5, кв. 12» не поступила.");
        assertShows("Домофон и камеры на паузе");
        // While paused, the entrance door button is not offered at all.
        assertFalse(shows("Открыть · Подъезд 1"));
        click("Камеры");
        assertShows("Камеры на паузе до оплаты");
        assertShows("Проверить оплату");
        // An unpaid flat shows the pause but posts no reminder; reminders only come for a period
        // that is about to end.
        assertTrue(posted().isEmpty());
    }

    @Test public void paymentArrivingLiftsThePauseOnCheck() throws Exception {
        anna(null);
        // No settle after the click: a snackbar lasts only seconds of the app's clock.
        find("payment-check").performClick();
        // The in-progress text first appears and then goes away, which proves that a check ran and
        // finished while the flat was still unpaid.
        await(() -> shows("Проверяем оплату…"));
        await(() -> !shows("Проверяем оплату…"));
        assertShows("Домофон и камеры на паузе");

        // Paid meanwhile: the next check (here on return to the app) lifts the pause.
        flat.paidUntil = server.store.today().plusDays(30);
        controller.pause().resume();
        await(() -> shows("Оплата поступила. Домофон, двери и камеры снова работают."));
        assertFalse(activity.paymentBannerVisible());
        await(() -> shows("Открыть · Подъезд 1"));
        assertFalse(shows("Домофон и камеры на паузе"));
    }

    @Test public void paymentRequiredFromAnyCallPausesTheService() throws Exception {
        // Thirty days ahead is outside the reminder window, so neither banner is shown at the
        // start.
        anna(server.store.today().plusDays(30));
        assertFalse(activity.paymentBannerVisible());
        // The paid period ends; the next poll of the cameras is answered 402.
        flat.paidUntil = server.store.today().minusDays(1);
        // Nothing is clicked here; the condition is polled until the app's own next call gets the
        // payment-required answer.
        await(activity::paymentBlockedVisible);
        assertShows("Оплата «Москва, Лесная улица, 5, кв. 12» не поступила.");
        assertShows("Домофон и камеры на паузе");
    }

    @Test public void reminderBannerAndNotificationBeforeThePeriodEnds() throws Exception {
        // Five days ahead falls inside the reminder window, while the 30 days used elsewhere does
        // not.
        LocalDate end = LocalDate.now().plusDays(5);
        anna(end);
        assertTrue(activity.paymentReminderVisible());
        assertShows("Скоро нужна оплата");
        assertShows("заканчивается " + end.format(DAY));
        // The first posted notification is the reminder, on the app's reminder channel and with
        // the same title as the banner.
        Notification reminder = posted().get(0);
        assertEquals(NativePaymentReminder.CHANNEL, reminder.getChannelId());
        assertEquals("Скоро нужна оплата", reminder.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void reminderNotifiesOnceADay() throws Exception {
        anna(LocalDate.now().plusDays(5));
        assertEquals(1, posted().size());
        // Clearing the posted list lets the final assertion prove that no second notification was
        // posted on the same day.
        manager().cancelAll();
        // Coming back to the app reads billing again: the banner follows it, the notification
        // waits for the next day.
        LocalDate sooner = LocalDate.now().plusDays(4);
        // Moving the end one day sooner changes the banner text, so the await below can only pass
        // once billing has really been read again.
        flat.paidUntil = sooner;
        controller.pause().resume();
        await(() -> shows("заканчивается " + sooner.format(DAY)));
        assertTrue(posted().isEmpty());
    }

    @Test public void backgroundCheckNotifiesTheReminder() throws Exception {
        anna(LocalDate.now().plusDays(30));
        assertTrue(posted().isEmpty());
        flat.paidUntil = LocalDate.now().plusDays(3);
        // Pausing and stopping the activity puts the app in the background, so the foreground
        // reminder path plays no part in what follows.
        controller.pause().stop();
        // The background-calls service, as the intercom engine or a boot restore starts it,
        // joins the check.
        NativeIntercom.backgroundCheck = null;
        Robolectric.buildService(NativeIntercomService.class).create().destroy();
        try (NativeApi api = new NativeApi(RuntimeEnvironment.getApplication())) {
            NativeIntercom.backgroundCheck.run(RuntimeEnvironment.getApplication(), api);
            // The await sits inside the try block, so the api stays open until the check has
            // posted its notification.
            await(() -> !posted().isEmpty());
        }
        assertEquals(1, posted().size());
        // The notification text carries the same "ends on" wording as the banner.
        assertTrue(posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("заканчивается"));
    }

    /** Anna of flat 12 in house(), signed in; her place paid up to this day, or unpaid. */
    private void anna(LocalDate paidUntil) throws Exception {
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        // The membership from join() only names the premise, so the premise object is looked up by
        // its id to keep a handle on its paidUntil.
        flat = server.store.premises.get(server.places.join(anna, house(), "1", "12").premiseId);
        flat.paidUntil = paidUntil;
        launch();
        signIn("anna@example.org", "password-1");
        // Waiting for the greeting means every test starts on the signed-in home screen.
        await(() -> shows("Здравствуйте, Анна"));
    }

    private static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static List<Notification> posted() {
        return shadowOf(manager()).getAllNotifications();
    }
}
