/*
 * Tests the in-app intercom: registering a lease, ringing through both the call window and a call
 * notification, answering, muting, hanging up, declining, the visitor leaving, opening the door
 * from a call, a busy second call and an unknown panel. registered() creates the resident and
 * stores the user and their active house in the fields. It then waits for the home screen and a
 * lease. ringing() builds on it by ringing the first door and waiting until the stub has recorded
 * 180 and the ringing text shows. Each Call object collects the statuses the app returned in
 * `answers`, and tests wait on those and on `state` because the app answers asynchronously.
 */
package org.velvebex.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.velvebex.stub.Intercom;
import org.velvebex.stub.Store;

public class IntercomTest extends AppScreen {
    private Store.User anna;
    private Store.House house;

    @Before public void allow() {
        // Microphone and notification permissions are granted before each test so the call flow
        // runs without permission prompts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test public void theAppRegistersWithTheDigestOfItsLeaseAndReleasesItOnSignOut() throws Exception {
        registered();
        Intercom.Lease lease = server.intercom.registered(anna);
        assertEquals(anna.activePremiseId, lease.premiseId);
        // The lease found for the user is the same object stored under its client id; signing out
        // must remove both.
        assertEquals(lease, server.intercom.leases.get(lease.clientId));

        click("Профиль");
        click("Выйти из аккаунта");
        click("Подтвердить");
        await(() -> server.intercom.registered(anna) == null && server.intercom.leases.isEmpty());
    }

    @Test public void aRingingCallShowsTheWindowAndTheNotificationWhoseAnswerConnects() throws Exception {
        Intercom.Call call = ringing();
        // The app's replies arrive in this order before any user action: 100 and then 180.
        assertEquals(Arrays.asList(100, 180), call.answers);
        assertShows("ВХОДЯЩИЙ ВЫЗОВ");
        assertShows("Домофон у подъезда");
        assertNotNull(find("Ответить"));
        assertNotNull(find("Открыть"));
        assertNotNull(find("Отклонить"));

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Picks the call-category notification among all posted ones.
        Notification shown = Shadows.shadowOf(manager).getAllNotifications().stream()
                .filter(item -> Notification.CATEGORY_CALL.equals(item.category)).findFirst().orElse(null);
        assertNotNull(shown);
        Intent screen = Shadows.shadowOf(shown.fullScreenIntent).getSavedIntent();
        assertEquals(NativeIntercom.ACTION_CALL, screen.getAction());
        // Reading with default true makes the check fail if the extra is missing: the full-screen
        // intent must explicitly not answer.
        assertFalse(screen.getBooleanExtra("answer", true));
        Intent answer = Shadows.shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        // The first action of the notification is the answer action, tied to the same call as the
        // full-screen intent by its "callKey".
        assertEquals(screen.getStringExtra("callKey"), answer.getStringExtra("callKey"));

        // Delivering the answer intent to the activity stands in for tapping the notification
        // action.
        controller.newIntent(answer);
        await(() -> "connected".equals(call.state));
        // The app's SDP answer must carry an audio media line and a host candidate.
        assertTrue(call.answerSdp.contains("m=audio") && call.answerSdp.contains("typ host"));
        await(() -> shows("Вы на связи"));
    }

    @Test public void answeringConnectsThenMuteAndHangUp() throws Exception {
        Intercom.Call call = ringing();
        click("Ответить");
        await(() -> shows("Вы на связи"));
        assertEquals("connected", call.state);
        assertShows("РАЗГОВОР");

        click("Микрофон");
        await(() -> find("Вкл. микрофон") != null);
        click("Завершить");
        await(() -> "ended".equals(call.state));
        // Ending from the app records "hangup" as the reason.
        assertEquals("hangup", call.endReason);
        assertShows("Звонок завершён");
    }

    @Test public void decliningAnswersBusy() throws Exception {
        Intercom.Call call = ringing();
        click("Отклонить");
        await(() -> "ended".equals(call.state));
        // Declining records 486 as the end reason.
        assertEquals("486", call.endReason);
        assertShows("Вызов отклонён.");
    }

    @Test public void theVisitorLeavingEndsTheCallRingingOrAnswered() throws Exception {
        Intercom.Call first = ringing();
        first.hangUp();
        await(() -> shows("Посетитель завершил вызов."));
        // A visitor leaving while it still rings makes the app answer 487; after answering, the
        // farewell text differs.
        assertTrue(first.answers.contains(487));
        click("Закрыть");

        Intercom.Call second = server.intercom.ring(house.doors.get(0));
        await(() -> second.answers.contains(180));
        click("Ответить");
        await(() -> "connected".equals(second.state));
        second.hangUp();
        await(() -> shows("Посетитель завершил разговор."));
    }

    @Test public void openingTheDoorFromARingingCallEndsIt() throws Exception {
        Intercom.Call call = ringing();
        click("Открыть");
        // Opening from a ringing call both ends it with reason "door" and replies 486. The
        // recorded opening's second element is the call id, linking the opening to the call.
        await(() -> "ended".equals(call.state) && call.answers.contains(486));
        assertEquals("door", call.endReason);
        assertEquals(call.id, server.doors.openings.get(0)[1]);
        assertShows("Дверь открыта");
    }

    @Test public void anUnknownRouteIsForbiddenAndASecondCallIsBusy() throws Exception {
        Intercom.Call call = ringing();
        Intercom.Call second = server.intercom.ring(house.doors.get(0));
        // A second call while one rings gets 486 and leaves the first call ringing.
        await(() -> second.answers.contains(486));
        assertEquals("ringing", call.state);
        call.hangUp();
        await(() -> shows("Посетитель завершил вызов."));

        // A panel added after the app's lease is not one of its routes.
        Store.Door gate = house.door("Калитка", null);
        Intercom.Call unknown = server.intercom.ring(gate);
        // The app refuses a call from that gate with 403 and never sends 180 for it.
        await(() -> unknown.answers.contains(403));
        assertFalse(unknown.answers.contains(180));
    }

    @Test public void aPausedAccountGetsNoLease() throws Exception {
        anna = resident(false);
        await(() -> shows("не поступила"));
        // settle gives the app time to register if it were going to; with this resident no lease
        // appears.
        settle();
        assertNull(server.intercom.registered(anna));
        assertTrue(server.intercom.leases.isEmpty());
    }

    /** Anna's app, registered on the intercom. */
    private void registered() throws Exception {
        anna = resident(true);
        house = server.store.activeHouse(anna);
        await(() -> shows("Здравствуйте"));
        // Waiting for both the greeting and the registration means later rings reach a ready app.
        await(() -> server.intercom.registered(anna) != null);
    }

    /** A call from the panel at the entrance door, ringing in Anna's app. */
    private Intercom.Call ringing() throws Exception {
        registered();
        Intercom.Call call = server.intercom.ring(house.doors.get(0));
        // Waits for both the app's 180 and the ringing text, so the call window is up before the
        // test acts.
        await(() -> call.answers.contains(180) && shows("Вам звонят"));
        return call;
    }

}
