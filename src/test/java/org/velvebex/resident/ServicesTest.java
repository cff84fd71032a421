package org.velvebex.resident;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.io.ByteArrayOutputStream;
import java.time.YearMonth;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.velvebex.stub.Services;
import org.velvebex.stub.Store;

public class ServicesTest extends AppScreen {
    /**
     * Fixed bytes used as the meter photo; the saved file is compared with them byte for byte.
     */
    private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 2, 3, 4, 5};

    private boolean provided;

    /** Downloads are a process singleton; each test is a new process with its own session. */
    @Before public void freshDownloads() {
        ReflectionHelpers.setStaticField(NativeDownloads.class, "shared", null);
    }

    @Test public void addAMeterSendAReadingWithAPhotoAndSaveThePhoto() throws Exception {
        Store.User anna = anna(house());
        enter();
        click("Сервисы");
        click("Счётчики");
        assertShows("Добавьте первый счётчик");
        click("Добавить счётчик  +");
        // The third meter type is electricity, so its readings are shown in kWh.
        choose(0, 2);
        type(field("Название"), "Свет");
        type(field("Заводской номер"), "E-4471");
        click("Добавить");
        await(() -> shows("Счётчик добавлен"));
        assertShows("№ E-4471 · кВт·ч");
        Services.Meter meter = server.services.meters.values().iterator().next();
        assertEquals(anna.activePremiseId, meter.premiseId);
        assertEquals("electricity", meter.type);

        click("Передать показание");
        // A comma decimal is accepted and shown back with a point, as 1520.5.
        type(field("Показание · кВт·ч"), "1520,5");
        click("Приложить фото счётчика");
        pick("meter.jpg", JPEG);
        await(() -> shows("Фотография добавлена"));
        click("Передать показание");
        await(() -> shows("Показание сохранено"));
        assertShows("История показаний");
        assertShows("1520.5 кВт·ч");
        // A reading is filed under the current month in year-month form, followed by the meter's
        // serial.
        assertShows(YearMonth.now() + " · № E-4471");
        Services.Reading reading = server.services.readings.get(0);
        assertEquals("meter.jpg", server.services.photos.get(reading.photoId).name);

        click("Сохранить фото");
        // The returned stream collects what the app writes to the chosen file.
        ByteArrayOutputStream saved = save("saved.jpg");
        await(() -> shows("Файл сохранён: meter.jpg"));
        assertArrayEquals(JPEG, saved.toByteArray());
    }

    @Test public void aMonthOutsideTheFormatIsRefusedBeforeSending() throws Exception {
        meter(anna(house()));
        enter();
        click("Передать показания");
        click("Передать показание");
        // Month 13 is out of range, so the form refuses before sending and no reading reaches the
        // server.
        type(field("Месяц · ГГГГ-ММ"), "2024-13");
        type(field("Показание · м³"), "12");
        click("Передать показание");
        assertShows("Укажите месяц и показание.");
        assertTrue(server.services.readings.isEmpty());
    }

    @Test public void aDecreasedReadingIsRefusedAndTheCorrectedRetryIsSaved() throws Exception {
        Store.User anna = anna(house());
        Services.Meter meter = meter(anna);
        Services.Reading last = new Services.Reading();
        last.userId = anna.id;
        last.meterId = meter.id;
        last.period = YearMonth.now().minusMonths(1).toString();
        // Last month's reading of 100 sets the floor: 90 is refused as a decrease, while 104 is
        // accepted and appended after it at index 1.
        last.value = "100";
        last.clientId = "earlier";
        last.submittedAt = "2024-01-25T10:00:00Z";
        server.services.readings.add(last);
        enter();
        click("Передать показания");
        click("Передать показание");
        type(field("Показание · м³"), "90");
        click("Передать показание");
        await(() -> shows("Показание не может уменьшаться. Проверьте число."));
        assertEquals(1, server.services.readings.size());

        type(field("Показание · м³"), "104");
        click("Передать показание");
        await(() -> shows("Показание сохранено"));
        assertEquals("104", server.services.readings.get(1).value);
    }

    @Test public void marketListsOffersAndClosesOwnByVersion() throws Exception {
        Store.House house = house();
        Store.User boris = server.accounts.add("Борис Орлов", "boris@example.org", "password-1");
        server.places.join(boris, house, "1", "14");
        // Only the approved listing is shown to other residents; the bicycle stays hidden until
        // moderated.
        server.services.moderate(listing(boris, house, "Детская коляска"), true);
        listing(boris, house, "Велосипед");
        anna(house);
        enter();
        click("Сервисы");
        click("Маркет дома");
        await(() -> shows("Детская коляска"));
        assertShows("Отдам бесплатно");
        assertFalse(shows("Велосипед"));
        // Offers from other residents have no close button.
        assertFalse(shows("Закрыть объявление"));

        click("Предложить соседям  +");
        type(field("Название"), "Книжная полка");
        type(field("Цена · ₽"), "1500");
        type(field("Контакт для связи"), "+7 900 123-45-67");
        click("Отправить на модерацию");
        assertShows("Нужно согласие на публикацию контакта.");
        // Without consent to publish the contact, nothing is sent and the two seeded listings stay
        // the only ones.
        assertEquals(2, server.services.listings.size());
        click("Разрешаю показать контакт");
        click("Отправить на модерацию");
        await(() -> shows("Отправлено на модерацию"));
        assertShows("На проверке");
        Services.Listing own = null;
        for (Services.Listing item : server.services.listings.values()) if (item.title.equals("Книжная полка")) own = item;
        assertEquals("1500", own.price);

        // Approved meanwhile: the version on the screen is stale.
        server.services.moderate(own, true);
        click("Закрыть объявление");
        click("Подтвердить");
        await(() -> shows("Запись уже изменилась"));
        // The stale close is refused and the offer stays active; reopening the market loads the
        // current version, so the second close succeeds.
        assertEquals("active", own.status);
        click("Сервисы");
        click("Маркет дома");
        click("Закрыть объявление");
        click("Подтвердить");
        await(() -> shows("Закрыто"));
        assertEquals("closed", own.status);
    }

    @Test public void aCaseIsOpenedAnsweredAndRepliedTo() throws Exception {
        anna(house());
        enter();
        click("Сервисы");
        click("Обращения");
        await(() -> shows("Пока без обращений"));
        click("Новое обращение  +");
        type(field("Кратко о вопросе"), "Не горит свет в подъезде");
        type(field("Что произошло"), "Третий этаж, с понедельника.");
        click("Отправить обращение");
        // A new case is listed with the "Новое · " status prefix.
        await(() -> shows("Новое · "));
        Services.Case item = server.services.cases.values().iterator().next();
        assertEquals("service", item.type);

        // An administration answer moves the case to "В работе", which the list shows after the
        // reply is sent.
        server.services.answer(item, "Электрик придёт завтра.");
        click("Не горит свет в подъезде");
        assertShows("Третий этаж, с понедельника.");
        type(field("Ваш ответ"), "Спасибо, буду дома.");
        click("Отправить ответ");
        await(() -> shows("Ответ отправлен"));
        await(() -> shows("В работе · "));
        click("Не горит свет в подъезде");
        assertShows("Администрация");
        assertShows("Электрик придёт завтра.");
        assertShows("Вы");
        assertShows("Спасибо, буду дома.");
    }

    @Test public void noticesOnHomeAndUnderTheBellAreMarkedRead() throws Exception {
        Store.House house = house();
        server.services.notice(house, "Отключение воды", "Во вторник с 10 до 14.");
        server.services.notice(house, "Уборка двора", "В субботу субботник.");
        // Of the three notices, the two added last count as newest and show on home; all three
        // start unread.
        Services.Notice lift = server.services.notice(house, "Ремонт лифта", "Лифт не работает до пятницы.");
        Store.User anna = anna(house);
        enter();
        // Home shows the two newest.
        await(() -> shows("Ремонт лифта"));
        assertShows("Уборка двора");
        assertFalse(shows("Отключение воды"));
        bell("Непрочитанных: 3");

        click("Ремонт лифта");
        assertShows("Лифт не работает до пятницы.");
        click("Понятно");
        bell("Непрочитанных: 2");
        // Marking a notice read records the reader's id on the server.
        assertTrue(lift.readBy.contains(anna.id));

        bell("Уведомления дома").performClick();
        await(() -> shows("Отключение воды"));
        // Unread entries in the list end with " · новое"; two are left after the lift notice was
        // read.
        assertEquals(2, texts().stream().filter(text -> text.endsWith(" · новое")).count());
        click("Отключение воды");
        click("Понятно");
        bell("Непрочитанных: 1");
        assertEquals(1, texts().stream().filter(text -> text.endsWith(" · новое")).count());
    }

    @Test public void servicesTabLeadsToBillsAndOnToMeters() throws Exception {
        anna(house());
        enter();
        click("Сервисы");
        for (String tile : new String[] {"Домофон", "Камеры", "Счётчики", "Видеоархив", "Мои клипы", "Обращения"}) assertShows(tile);
        click("Квитанции");
        assertShows("Поставщики пока не подключены");
        click("Передать показания");
        assertShows("Показания без забот");
        assertShows("Добавить счётчик  +");
    }

    /** Anna of flat 12, not signed in yet, so that what is made for her shows at her sign-in. */
    private Store.User anna(Store.House house) {
        // Not signed in here, so whatever a test seeds for her appears at her first sign-in.
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        server.places.join(anna, house, "1", "12");
        return anna;
    }

    private void enter() throws Exception {
        launch();
        signIn("anna@example.org", "password-1");
        await(() -> shows("Здравствуйте"));
    }

    private Services.Meter meter(Store.User user) {
        Services.Meter meter = new Services.Meter();
        meter.userId = user.id;
        // The meter takes the user's active premise at call time, so the user must already have
        // joined a place.
        meter.premiseId = user.activePremiseId;
        meter.type = "cold_water";
        meter.label = "Кухня";
        meter.serial = "W-100";
        meter.sealNumber = "";
        meter.unit = "м³";
        server.services.meters.put(meter.id, meter);
        return meter;
    }

    private Services.Listing listing(Store.User user, Store.House house, String title) {
        Services.Listing listing = new Services.Listing();
        listing.userId = user.id;
        listing.houseId = house.id;
        // A "give" listing priced "0" is shown as given away for free; it is not moderated here,
        // so it stays hidden until moderate() approves it.
        listing.category = "give";
        listing.title = title;
        listing.description = "";
        listing.price = "0";
        listing.contact = "+7 900 000-00-14";
        server.services.listings.put(listing.id, listing);
        return listing;
    }

    /** The header's notices button, once its spoken label says this. */
    private View bell(String label) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        // The label may change only after background loads, so the search settles and retries up
        // to 20 rounds before failing.
        for (int round = 0; round < 20 && found.isEmpty(); round++) {
            settle();
            // The bell has no visible text, so it is found by its content description instead.
            activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        }
        assertFalse("no bell «" + label + "»", found.isEmpty());
        return found.get(0);
    }

}
