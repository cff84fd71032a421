package org.velvebex.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.velvebex.stub.Places;
import org.velvebex.stub.Store;

public class PlacesTest extends AppScreen {
    @Test public void homeShowsTheChosenPlace() throws Exception {
        resident(true);
        assertShows("Здравствуйте, Анна");
        assertShows("Всё дома.");
        assertShows("Москва, Лесная улица, 5");
        assertShows("Домофон у подъезда");
        assertShows("Передать показания");
        assertShows("Чат дома");
    }

    @Test public void choosingAnotherPlaceMakesItActive() throws Exception {
        // Anna joins this second house first, yet the home screen still opens on the Moscow
        // address, as the assertion after sign-in shows.
        Store.House second = server.places.house("Казань", "улица Баумана", "20");
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        Store.Membership there = server.places.join(anna, second, "2", "40");
        Store.Membership here = server.places.join(anna, house(), "1", "12");
        second.door("Подъезд 2", null);
        // Both premises are paid 30 days ahead, so neither place falls into the unpaid pause that
        // would block the intercom.
        for (Store.Membership paid : new Store.Membership[] {there, here}) server.store.premises.get(paid.premiseId).paidUntil = server.store.today().plusDays(30);
        launch();
        signIn("anna@example.org", "password-1");
        assertShows("Москва, Лесная улица, 5");
        await(() -> server.intercom.registered(anna) != null);
        // The clientId of the first registration is kept so that a new lease can be told apart
        // from the old one after the switch.
        String lease = server.intercom.registered(anna).clientId;

        click("Мой дом");
        assertShows("Сейчас выбран");
        assertShows("Подъезд 2 · квартира 40 · Подтверждено");
        click("Выбрать этот дом");
        // Choosing a place updates activePremiseId on the server's user object itself, which is
        // why the check can read it directly.
        assertEquals(there.premiseId, anna.activePremiseId);
        assertShows("Казань, улица Баумана, 20");
        // The registration of the place before is dropped and a new one is leased.
        await(() -> server.intercom.registered(anna) != null && !lease.equals(server.intercom.registered(anna).clientId));
        // The new registration is bound to the premise just chosen.
        assertEquals(there.premiseId, server.intercom.registered(anna).premiseId);
    }

    @Test public void addAHomeFromASuggestionThenEditThePendingRequest() throws Exception {
        signedIn("Борис Орлов", "boris@example.org");
        // The button text has two spaces before the arrow and must match exactly.
        click("Добавить дом  →");
        type("house-search", "Садовая 12");
        click("Садовая улица, 12");
        // Picking the suggestion fills the city and house number fields without any typing.
        assertEquals("Москва", ((android.widget.TextView) find("house-city")).getText().toString());
        assertEquals("12", ((android.widget.TextView) find("house-number")).getText().toString());
        type(field("Подъезд"), "3");
        type(field("Квартира"), "7");
        click("Сохранить адрес");
        assertShows("На проверке");
        assertShows("Подъезд 3 · квартира 7");
        // The only request on the server so far; it is kept to check that the later edit changes
        // this same object.
        Places.HousingRequest sent = server.places.requests.values().iterator().next();
        assertEquals("Садовая улица", sent.street);
        assertEquals("7", sent.apartment);

        click("Изменить адрес");
        type(field("Квартира"), "8");
        click("Сохранить адрес");
        // Editing a pending request rewrites it in place: the count stays 1 and the apartment on
        // the same object becomes 8.
        assertEquals(1, server.places.requests.size());
        assertEquals("8", sent.apartment);
        assertShows("квартира 8");
    }

    @Test public void missingStreetOrNumberIsRefusedBeforeSending() throws Exception {
        signedIn("Борис Орлов", "boris@example.org");
        click("Добавить дом  →");
        // The street is left empty on purpose; the form refuses before sending, so the server gets
        // no request.
        type("house-city", "Москва");
        type("house-number", "5");
        click("Сохранить адрес");
        assertShows("Укажите город, улицу и номер дома.");
        assertTrue(server.places.requests.isEmpty());
    }

    @Test public void aWorkplaceAlreadyHeldIsAnsweredAlreadyMember() throws Exception {
        Store.House office = server.places.house("Москва", "Тверская улица", "8");
        // A "work" space with an organisation name, which Anna already holds through office 204.
        office.space = "work";
        office.name = "Альфа";
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        server.places.join(anna, house(), "1", "12");
        server.places.join(anna, office, "1", "204");
        launch();
        signIn("anna@example.org", "password-1");
        click("space-work");
        assertShows("Моя работа");
        click("Моя работа");
        click("Добавить ещё");
        type(field("Название организации"), "Альфа");
        type("house-city", "Москва");
        type("house-street", "Тверская улица");
        type("house-number", "8");
        // Asking for the whole organisation at an address where she already has a room is answered
        // as an existing membership, not filed as a new request.
        click("Вся организация");
        click("Сохранить адрес");
        assertShows("Доступ к этому месту работы у вас уже есть");
    }

    @Test public void homeAndWorkSwitchChangesThePlace() throws Exception {
        Store.House office = server.places.house("Москва", "Тверская улица", "8");
        office.space = "work";
        office.name = "Альфа";
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        // Although the work membership is joined first, the app opens on the home space.
        Store.Membership work = server.places.join(anna, office, "1", "204");
        server.places.join(anna, house(), "1", "12");
        launch();
        signIn("anna@example.org", "password-1");
        assertShows("Всё дома.");
        click("space-work");
        // The space switch changes the server's active premise, not just the screen.
        assertEquals(work.premiseId, anna.activePremiseId);
        assertShows("Моя работа");
        assertFalse(shows("Всё дома."));
        click("space-home");
        assertShows("Всё дома.");
    }

    @Test public void operatorAddsAndEditsHousesAndRenamesCameras() throws Exception {
        Store.House house = house();
        Store.User admin = server.accounts.add("Олег Смирнов", "oleg@example.org", "password-1");
        // Only with this flag does the operator's houses-and-requests screen appear under
        // Services.
        admin.isAdmin = true;
        launch();
        signIn("oleg@example.org", "password-1");
        click("Сервисы");
        click("Дома и заявки");
        assertShows("Москва, Лесная улица, 5");
        assertShows("Все заявки рассмотрены");

        click("Добавить дом в реестр");
        type("operator-house-city", "Тула");
        type("operator-house-street", "Советская улица");
        type("operator-house-number", "44");
        // As the later status checks show, option 1 of this chooser gives "connected" and option 0
        // gives "planned".
        choose(0, 1);
        click("Сохранить");
        assertShows("Тула, Советская улица, 44");
        Store.House added = null;
        // The house created by the operator is found by its city; Тула is unique among the seeded
        // houses.
        for (Store.House item : server.store.houses.values()) if (item.city.equals("Тула")) added = item;
        assertNotNull(added);
        assertEquals("connected", added.status);

        click("Тула, Советская улица, 44");
        type(field("Название · необязательно"), "Дом у парка");
        choose(0, 0);
        click("Сохранить");
        assertEquals("Дом у парка", added.name);
        assertEquals("planned", added.status);

        click("Двор");
        type(field("Название камеры"), "Детская площадка");
        click("Сохранить");
        assertShows("Название камеры сохранено");
        // The yard camera is the second camera of the house, at index 1.
        assertEquals("Детская площадка", house.cameras.get(1).displayName);

        // Somebody renamed it meanwhile: the version sent is stale.
        click("Домофон у подъезда");
        // Bumping the version makes the version held by the form stale, so the save below is
        // refused.
        house.cameras.get(0).version++;
        type(field("Название камеры"), "Главный вход");
        click("Сохранить");
        assertShows("Название уже изменено");
        // The refused rename leaves the camera's empty name as it was.
        assertEquals("", house.cameras.get(0).displayName);
    }

    @Test public void operatorApprovesWithRightsAndRejectsOnlyWithAReason() throws Exception {
        Store.House house = house();
        Store.User boris = server.accounts.add("Борис Орлов", "boris@example.org", "password-1");
        Store.User vera = server.accounts.add("Вера Павлова", "vera@example.org", "password-1");
        // Two pending requests, for flats 12 and 14 of the seeded house, are put straight into the
        // stub.
        request(boris, "12");
        request(vera, "14");
        Store.User admin = server.accounts.add("Олег Смирнов", "oleg@example.org", "password-1");
        admin.isAdmin = true;
        launch();
        signIn("oleg@example.org", "password-1");
        click("Сервисы");
        click("Дома и заявки");

        click("Борис Орлов");
        choose(0, 1);
        type(field("Основание решения"), "Договор аренды проверен");
        click("Право на доступ проверено");
        click("Архив");
        click("Подтвердить доступ");
        assertShows("Доступ подтверждён");
        Store.Membership approved = server.store.activeMembership(boris);
        assertNotNull(approved);
        assertEquals(house.id, server.store.premises.get(approved.premiseId).houseId);
        // After approval the membership has live and archive on, and export and door opening off.
        assertTrue(approved.live && approved.archive);
        assertFalse(approved.export || approved.openDoor);

        click("Вера Павлова");
        click("Отклонить с причиной");
        // Rejecting with an empty reason is refused on the field itself; the reason typed next has
        // 18 characters, well over the minimum of 8.
        assertEquals("Укажите причину минимум из 8 символов", String.valueOf(field("Основание решения").getError()));
        type(field("Основание решения"), "Нет такой квартиры");
        click("Отклонить с причиной");
        assertShows("Все заявки рассмотрены");
        Places.HousingRequest rejected = null;
        for (Places.HousingRequest item : server.places.requests.values()) if (item.userId.equals(vera.id)) rejected = item;
        assertEquals("rejected", rejected.status);
        assertEquals("Нет такой квартиры", rejected.reason);
    }

    /**
     * Builds a pending request for a flat in the seeded Moscow house, entrance 1, and stores it
     * under its own id as if the user had sent it.
     */
    private void request(Store.User user, String apartment) {
        Places.HousingRequest request = new Places.HousingRequest();
        request.userId = user.id;
        request.space = "home";
        request.homeType = "apartment";
        request.city = "Москва";
        request.street = "Лесная улица";
        request.number = "5";
        request.entrance = "1";
        request.apartment = apartment;
        server.places.requests.put(request.id, request);
    }
}
