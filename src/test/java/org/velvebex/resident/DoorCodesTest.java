/*
 * Tests the resident's personal door-code screen against the stub server. Each test seeds the
 * store, opens the screen through the profile with open(), and fills the two PIN fields with
 * pin(). Assertions check both the text on screen and the stub's codes map with its statuses
 * ("active", "revoked", "not_installed"). They also use two door sets: `commissioned` decides
 * whether a door offers codes, and `offline` keeps the stub panel from answering. code(user,
 * member, door) plants a code made elsewhere, while code() reads back the one code present.
 */
package org.velvebex.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import org.junit.Test;
import org.velvebex.stub.DoorCodes;
import org.velvebex.stub.Store;

public class DoorCodesTest extends AppScreen {
    /** Anna, paid, whose entrance door an operator has already checked on site. */
    private Store.Door annasDoor() throws Exception {
        // Adding the first door to `commissioned` is what makes the screen offer code creation for
        // it. An uncommissioned door is shown with the "personal codes not yet connected" notice
        // instead, as the first test checks.
        Store.User anna = resident(true);
        Store.Door door = server.store.activeHouse(anna).doors.get(0);
        server.doorCodes.commissioned.add(door.id);
        return door;
    }

    /** A live code made elsewhere (another phone, another time). */
    private DoorCodes.Code code(Store.User user, Store.Membership member, String doorId) {
        DoorCodes.Code code = new DoorCodes.Code();
        code.userId = user.id;
        code.membershipId = member.id;
        code.premiseId = member.premiseId;
        code.doorId = doorId;
        // A request id the app never used, so the app treats this code as made on another device
        // rather than as its own pending write.
        code.requestId = "other-phone";
        // The first test checks that this PIN never appears on screen, so the screen lists foreign
        // codes without their digits.
        code.pin = "24680";
        code.status = "active";
        // Stored straight into the stub's map under the code's id, bypassing the app, so each call
        // adds one entry that the app only sees on its next load.
        server.doorCodes.codes.put(code.id, code);
        return code;
    }

    /**
     * Also serves as a refresh: calling it again re-reads the server state, which is how later
     * tests observe status changes made behind the screen.
     */
    private void open() throws Exception {
        click("Профиль");
        click("Мой код входа");
    }

    /**
     * Both fields are filled before submitting, so the screen can check the format and that the
     * entries match, without the server.
     */
    private void pin(String first, String second) throws Exception {
        type(field("Ваши 5 цифр"), first);
        type(field("Повторите код"), second);
        click("door-code-form-submit");
    }

    /**
     * Takes the first value of the map, so it only names a definite code when the map holds
     * exactly one, as in the tests that call it.
     */
    private DoorCodes.Code code() {
        return server.doorCodes.codes.values().iterator().next();
    }

    @Test public void screenShowsEachDoorAndACodeOfAnotherHome() throws Exception {
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        Store.House other = server.places.house("Казань", "улица Баумана", "20");
        Store.Membership there = server.places.join(anna, other, "2", "40");
        // The old code sits on a gate of a different house through a membership there, so the
        // screen groups it under "code of another or former home".
        DoorCodes.Code old = code(anna, there, other.door("Калитка", null).id);
        Store.House house = house();
        Store.Membership place = server.places.join(anna, house, "1", "12");
        // Only the entrance door is commissioned; the gate added next stays uncommissioned, so one
        // screen shows both the create button and the not-connected notice.
        server.doorCodes.commissioned.add(house.doors.get(0).id);
        house.door("Калитка во двор", null);
        launch();
        signIn("anna@example.org", "password-1");
        open();
        assertShows("Подъезд 1");
        assertShows("Придумать код");
        assertShows("Калитка во двор");
        assertShows("Личные коды ещё не подключены");
        assertShows("Код другого или прежнего дома");
        assertFalse(shows("24680"));

        click("Удалить этот код");
        confirm();
        assertShows("Код удалён из панели");
        // Deleting from the screen changes the stub object itself to "revoked", and the
        // foreign-code section disappears after that.
        assertEquals("revoked", old.status);
        assertFalse(shows("Код другого или прежнего дома"));

        // Withdrawing the membership's door right and reloading replaces the create button with
        // the "permission needed" notice.
        place.openDoor = false;
        open();
        assertShows("Нужно разрешение на открытие");
        assertFalse(shows("Придумать код"));
    }

    @Test public void residentCreatesACode() throws Exception {
        Store.Door door = annasDoor();
        open();
        click("Придумать код");
        pin("13579", "13579");
        assertShows("Код записан в панели");
        assertShows("Удалить мой код");
        assertFalse(shows("Придумать код"));
        // The created code is bound to the commissioned door and stored with the typed PIN as
        // active.
        assertEquals(door.id, code().doorId);
        assertEquals("13579", code().pin);
        assertEquals("active", code().status);
    }

    @Test public void pinStartingWithZeroOrTypedDifferentlyIsNotSent() throws Exception {
        annasDoor();
        open();
        click("Придумать код");
        // A leading zero fails the five-digit rule; a mismatched repeat fails next, and the empty
        // map proves neither attempt reached the server.
        pin("01234", "01234");
        assertShows("Нужно ровно 5 цифр, первая не ноль.");
        pin("13579", "13578");
        assertShows("Коды не совпадают.");
        assertTrue(server.doorCodes.codes.isEmpty());
    }

    @Test public void aSecondCodeForTheSameDoorIsRefused() throws Exception {
        Store.Door door = annasDoor();
        open();
        click("Придумать код");
        // Another of Anna's phones makes a code meanwhile.
        Store.User anna = server.store.userByEmail("anna@example.org");
        // Planted after the form is open, so the screen still offers creation and the refusal can
        // only come from the server. The single remaining entry shows the app's code was not
        // added.
        code(anna, server.store.activeMembership(anna), door.id);
        pin("13579", "13579");
        assertShows("Для этого входа уже есть ваш код");
        assertShows("Обновить состояние");
        assertEquals(1, server.doorCodes.codes.size());
    }

    @Test public void newCodesWaitForPayment() throws Exception {
        annasDoor();
        open();
        click("Придумать код");
        // The paid period ends while the form is open.
        for (Store.Premise premise : server.store.premises.values()) premise.paidUntil = server.store.today().minusDays(1);
        pin("13579", "13579");
        assertShows("Новые коды — после оплаты");
        assertFalse(shows("Придумать код"));
        assertTrue(server.doorCodes.codes.isEmpty());
    }

    @Test public void deletingWaitsForThePanelThenRemoves() throws Exception {
        Store.Door door = annasDoor();
        open();
        click("Придумать код");
        pin("13579", "13579");
        // With the panel not answering, deletion stays pending. Clearing `offline` and retrying
        // completes it and offers creation again.
        server.doorCodes.offline.add(door.id);
        click("Удалить мой код");
        confirm();
        assertShows("Удаление ожидает подтверждения панели");
        assertShows("Удаление пока не подтверждено");

        server.doorCodes.offline.clear();
        click("Повторно проверить удаление");
        confirm();
        assertShows("Код удалён из панели");
        assertShows("Придумать код");
        assertEquals("revoked", code().status);
    }

    @Test public void aWriteThePanelDoesNotAnswerTurnsUncertainThenNotInstalled() throws Exception {
        Store.Door door = annasDoor();
        // The door is offline before the write, so the first result is "being checked". Advancing
        // the stub clock two minutes moves it to "result being clarified". Once the panel answers,
        // a reload settles the code as "not_installed" and allows a new one.
        server.doorCodes.offline.add(door.id);
        open();
        click("Придумать код");
        pin("13579", "13579");
        assertShows("Запись кода проверяется");

        server.store.advance(Duration.ofMinutes(2));
        open();
        assertShows("Результат записи уточняется");
        server.doorCodes.offline.clear();
        open();
        assertEquals("not_installed", code().status);
        assertShows("Придумать код");
    }

    @Test public void operatorCommissionsOnSiteThenConfirms() throws Exception {
        Store.User oleg = server.accounts.add("Олег Смирнов", "oleg@example.org", "password-1");
        oleg.isAdmin = true;
        // The house is not commissioned here, so the operator sees the on-site setup button
        // instead of plain creation.
        Store.Membership place = server.places.join(oleg, house(), "1", "1");
        server.store.premises.get(place.premiseId).paidUntil = server.store.today().plusDays(30);
        launch();
        signIn("oleg@example.org", "password-1");
        open();
        click("Настроить и проверить на месте");
        type(field("Номер квартиры в панели"), "12");
        click("Я нахожусь у калитки");
        pin("13579", "13579");
        assertShows("Код записан — нужна проверка на калитке");
        // The flat number typed into the panel field is stored as the code's numeric panelCode, 12
        // here.
        assertEquals(12, code().panelCode);

        click("Проверил: код открыл эту калитку");
        click("Код действительно открыл");
        click("Коды этой панели выдаются");
        // A two-letter note is rejected with the "at least 8" message; the longer note is
        // accepted. Only then does the door join `commissioned` and the code show as written.
        type(field("Как проверили"), "ок");
        click("door-code-form-submit");
        assertShows("не менее 8");
        type(field("Как проверили"), "Открылся подъезд 1, проверил сам");
        click("door-code-form-submit");
        assertShows("Личный код подтверждён");
        assertShows("Код записан в панели");
        assertTrue(server.doorCodes.commissioned.contains(code().doorId));
    }
}
