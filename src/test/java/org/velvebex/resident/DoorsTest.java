/*
 * Tests opening doors from the home card and the intercom screen, the call history, and the
 * server's one-time, short-lived open commands. Every opening the stub performs is recorded in
 * `server.doors.openings`, whose first element is the door id. The tests use that list to prove
 * refused attempts opened nothing. post() sends requests through the app's own NativeApi client,
 * so calls carry the signed-in session, and returns either the reply or the error. Callers cast
 * the result to the type their expected outcome implies.
 */
package org.velvebex.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.velvebex.stub.Intercom;
import org.velvebex.stub.Store;

public class DoorsTest extends AppScreen {
    @Test public void theHomeCardOpensTheEntranceDoor() throws Exception {
        Store.User anna = home(resident(true));
        Store.Door door = server.store.activeHouse(anna).doors.get(0);
        click("Открыть · Подъезд 1");
        assertShows("Команда открытия передана.");
        assertEquals(door.id, server.doors.openings.get(0)[0]);
    }

    @Test public void theIntercomScreenShowsReadinessAndOpensItsDoors() throws Exception {
        Store.User anna = home(resident(true));
        click("Сервисы");
        click("Домофон");
        // The readiness line updates on its own, so await polls for it rather than asserting once.
        await(() -> shows("● Домофон на связи · пока приложение открыто"));
        assertShows("Настроить фоновые звонки");
        click("Открыть · Подъезд 1");
        assertShows("Дверь открыта");
        assertEquals(1, server.doors.openings.size());

        Intercom.Config config = server.intercom.config(server.store.activeHouse(anna).id);
        // Changing flags on the stub's intercom config without any tap must change the status
        // text: first the panel-offline text, then the not-connected text.
        config.panelReady = false;
        await(() -> shows("Панель не на связи · ждём подключения"));
        config.enabled = false;
        await(() -> shows("Звонки для дома ещё не подключены"));
    }

    @Test public void theHistoryListsTheCallsAndLeadsToTheirRecord() throws Exception {
        Store.User anna = home(resident(true));
        // The ring is sent only after the app holds a registration, so the call reaches the app.
        await(() -> server.intercom.registered(anna) != null);
        Intercom.Call call = server.intercom.ring(server.store.activeHouse(anna).doors.get(0));
        await(() -> shows("Вам звонят"));
        click("Отклонить");
        await(() -> find("Закрыть") != null);
        click("Закрыть");
        click("Сервисы");
        click("Домофон");
        await(() -> shows("История звонков"));
        assertShows("Домофон у подъезда");
        assertShows(" · Завершён");
        assertEquals("ended", call.state);
        click("Посмотреть запись");
        // The record may open the archive player or the no-access notice; either passes. The
        // screen's texts are put in the failure message.
        assertTrue(texts().toString(), shows("Найдите нужный момент") || shows("Нет доступа к архиву"));
    }

    @Test public void aCommandOpensOnceAndOnlyWhileFresh() throws Exception {
        Store.User anna = home(resident(true));
        String door = "/resident/doors/" + server.store.activeHouse(anna).doors.get(0).id;
        JSONObject command = (JSONObject) post(door + "/command", new JSONObject());
        // Builds the body for /open from the command reply; the same body is posted twice below.
        JSONObject fingerprint = NativeIntercom.doorCommand(command);
        assertEquals("acknowledged", ((JSONObject) post(door + "/open", fingerprint)).optString("status"));
        // Replaying an acknowledged command is refused as expired, so one command opens at most
        // once.
        assertEquals("command_expired", ((NativeApi.ApiError) post(door + "/open", fingerprint)).code);

        JSONObject late = NativeIntercom.doorCommand((JSONObject) post(door + "/command", new JSONObject()));
        // Two minutes on the stub clock is enough for an unused command to expire as well.
        server.store.advance(Duration.ofMinutes(2));
        assertEquals("command_expired", ((NativeApi.ApiError) post(door + "/open", late)).code);

        JSONObject forged = NativeIntercom.doorCommand((JSONObject) post(door + "/command", new JSONObject()));
        // A fresh command carrying another command's authorization is refused with its own error
        // code. The single recorded opening shows that only the first request opened the door.
        forged.put("authorization", late.optString("authorization"));
        assertEquals("command_authorization_invalid", ((NativeApi.ApiError) post(door + "/open", forged)).code);
        assertEquals(1, server.doors.openings.size());
    }

    @Test public void aDoorWithoutTheRightIsNotOpened() throws Exception {
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        Store.Membership place = server.places.join(anna, house(), "1", "12");
        server.store.premises.get(place.premiseId).paidUntil = server.store.today().plusDays(30);
        place.openDoor = false;
        launch();
        signIn("anna@example.org", "password-1");
        home(anna);
        assertShows("Администрация ещё не предоставила открытие для этого входа.");
        // Without the door right the button is disabled, and a direct API call is also refused
        // with 403 and "access_denied".
        assertFalse(find("Открыть · Подъезд 1").isEnabled());

        NativeApi.ApiError refused = (NativeApi.ApiError) post("/resident/doors/" + server.store.activeHouse(anna).doors.get(0).id + "/command", new JSONObject());
        assertEquals(403, refused.status);
        assertEquals("access_denied", refused.code);
        assertTrue(server.doors.openings.isEmpty());
    }

    @Test public void aPausedPlaceRefusesTheDoorAndStopsCalls() throws Exception {
        Store.User anna = home(resident(true));
        await(() -> server.intercom.registered(anna) != null);
        // Clearing the paid period mid-session makes the next tap fail, and the app then drops its
        // intercom registration and all leases.
        server.store.premises.get(anna.activePremiseId).paidUntil = null;
        click("Открыть · Подъезд 1");
        assertShows("не поступила");
        assertTrue(server.doors.openings.isEmpty());
        await(() -> server.intercom.registered(anna) == null && server.intercom.leases.isEmpty());
    }

    /** Waits until the user is signed in and home is shown. */
    private Store.User home(Store.User user) throws Exception {
        // Returns its argument so it can wrap resident(...) and still hand the user to the test.
        await(() -> shows("Здравствуйте"));
        return user;
    }

    /** A request through the app's own client and session: the reply or the error. */
    private Object post(String path, JSONObject body) throws Exception {
        // A one-element array, because the anonymous callback can only write into an effectively
        // final local. Either callback fills it, and await polls until one has.
        Object[] result = {null};
        new NativeApi(activity).post(path, body, new NativeApi.Callback() {
            @Override public void success(JSONObject data) { result[0] = data; }
            @Override public void failure(NativeApi.ApiError error) { result[0] = error; }
        });
        await(() -> result[0] != null);
        return result[0];
    }

}
