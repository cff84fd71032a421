package org.velvebex.resident;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.velvebex.stub.Profiles;
import org.velvebex.stub.Store;

public class ProfileTest extends AppScreen {
    /**
     * ISO-8859-1 keeps one byte per character, so these bytes serve both as the uploaded file and
     * as the exact content expected back.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj <<>> endobj\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1);

    @Test public void savesTheProfileOnlyWithConsentAndTheLatestVersion() throws Exception {
        Store.User anna = resident(false);
        click("Профиль");
        click("Сохранить профиль");
        assertShows("Подтвердите согласие на обработку данных.");
        Profiles.Profile profile = server.profiles.profile(anna);
        // The refused save leaves the server profile untouched at version 0.
        assertEquals(0, profile.version);

        type(field("Телефон"), "+7 916 123-45-67");
        click("Разрешаю использовать данные");
        click("Сохранить профиль");
        assertShows("Профиль сохранён");
        assertEquals("+7 916 123-45-67", profile.phone);
        assertEquals("Москва, Лесная улица, 5", profile.address);
        assertEquals("12", profile.apartment);
        // One accepted save moves the version from 0 to 1; the address and apartment come from the
        // active place, not from typing.
        assertEquals(1, profile.version);
        assertEquals("+7 916 123-45-67", field("Телефон").getText().toString());

        // Saved meanwhile on another device: this screen's version is stale.
        profile.version++;
        click("Сохранить профиль");
        assertShows("Запись уже изменилась");
        // The conflicting save is refused and does not move the version past the one set by the
        // test.
        assertEquals(2, profile.version);
    }

    @Test public void familyContactIsAddedCalledAndDeleted() throws Exception {
        Store.User anna = resident(false);
        click("Профиль");
        click("Добавить близкого");
        type(field("Имя"), "Мария Иванова");
        // "12-34" has only 4 digits; the number typed next has 11, inside the allowed 10 to 15.
        type(field("Телефон"), "12-34");
        type(field("Кем приходится"), "Мама");
        click("Сохранить");
        assertShows("Проверьте телефон: от 10 до 15 цифр.");
        assertTrue(server.profiles.profile(anna).family.isEmpty());

        type(field("Телефон"), "+7 916 765-43-21");
        click("Сохранить");
        assertShows("Мама · +7 916 765-43-21");
        click("Позвонить");
        Intent dial = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the number as typed, spaces and dashes included, as the
        // scheme-specific part of its data.
        assertEquals("+7 916 765-43-21", dial.getData().getSchemeSpecificPart());

        click("Удалить контакт");
        // Deletion needs a confirmation step before the contact goes from both the screen and the
        // server.
        click("Подтвердить");
        assertFalse(shows("Мария Иванова"));
        assertTrue(server.profiles.profile(anna).family.isEmpty());
    }

    @Test public void documentIsAddedSavedToAFileAndDeleted() throws Exception {
        Store.User anna = resident(false);
        click("Профиль");
        click("Добавить PDF или фото");
        // The returned intent is the picker the app started, which is checked to be an
        // open-document request.
        Intent picker = pick("Договор.pdf", PDF);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertShows("Документ добавлен");
        assertShows("Договор.pdf");
        Profiles.Document document = server.profiles.profile(anna).documents.get(0);
        assertEquals("application/pdf", document.contentType);
        assertArrayEquals(PDF, document.bytes);

        click("Сохранить документ");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri target = document("saved.pdf");
        // The output stream is registered for the target before answering the save dialog, so the
        // bytes the app writes land in saved.
        Shadows.shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
        Intent save = answer(target);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("application/pdf", save.getType());
        assertEquals("Договор.pdf", save.getStringExtra(Intent.EXTRA_TITLE));
        assertShows("Файл сохранён: Договор.pdf");
        assertArrayEquals(PDF, saved.toByteArray());

        click("Удалить");
        click("Подтвердить");
        // Once the document is gone, its save button is no longer found.
        assertNull(find("Сохранить документ"));
        assertTrue(server.profiles.profile(anna).documents.isEmpty());
    }

    @Test public void aFileOver5MiBIsRefusedAndAFourthDocumentIsNotOffered() throws Exception {
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        server.places.join(anna, house(), "1", "12");
        // Two documents are already on file, so one more reaches the limit of three.
        server.profiles.add(anna, "Скан 1.pdf", "application/pdf", PDF);
        server.profiles.add(anna, "Скан 2.pdf", "application/pdf", PDF);
        launch();
        signIn("anna@example.org", "password-1");
        click("Профиль");
        click("Добавить PDF или фото");
        // One byte over 5 MiB is 5 × 1024 × 1024 + 1 = 5,242,881 bytes; the PDF header is copied
        // in so that only the size can cause the refusal.
        byte[] large = new byte[5 * 1024 * 1024 + 1];
        System.arraycopy(PDF, 0, large, 0, PDF.length);
        pick("Большой.pdf", large);
        assertShows("Файл слишком большой");
        assertEquals(2, server.profiles.profile(anna).documents.size());

        click("Добавить PDF или фото");
        pick("Скан 3.pdf", PDF);
        assertShows("Скан 3.pdf");
        // With the third document added, the add button is no longer offered.
        assertNull(find("Добавить PDF или фото"));
    }

    @Test public void conciergeIsDialledFromHome() throws Exception {
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        Store.House house = house();
        server.places.join(anna, house, "1", "12");
        // The concierge number is kept per house, under the house id.
        server.profiles.concierge.put(house.id, "+74951234567");
        launch();
        signIn("anna@example.org", "password-1");
        click("Консьерж");
        Intent dial = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+74951234567", dial.getData().getSchemeSpecificPart());
    }

    @Test public void conciergeNumberIsSetAndClearedOnlyByWhoMayManageIt() throws Exception {
        Store.User anna = resident(false);
        click("Профиль");
        click("Контакт дома");
        assertShows("Номер консьержа для вашего дома ещё не указан.");

        // Granting the flag and then leaving and reopening the profile shows the screen again with
        // the new right.
        anna.isAdmin = true;
        click("Главная");
        click("Профиль");
        click("Контакт дома");
        type(field("Телефон главного по дому"), "12345");
        click("Сохранить номер");
        // "12345" is too short, so the save is refused on the field and nothing is stored.
        assertNotNull(field("Телефон главного по дому").getError());
        assertTrue(server.profiles.concierge.isEmpty());

        type(field("Телефон главного по дому"), "8 (916) 123-45-67");
        click("Сохранить номер");
        assertShows("Главный по дому · звонок по телефону");
        String houseId = server.store.activeHouse(anna).id;
        // "8 (916) 123-45-67" is stored as "+79161234567": the leading 8 becomes +7 and the
        // punctuation is dropped.
        assertEquals("+79161234567", server.profiles.concierge.get(houseId));

        click("Консьерж");
        click("Убрать номер");
        assertShows("Указать номер главного по дому");
        assertNull(server.profiles.concierge.get(houseId));
    }

    @Test public void homeArtIsChosen() throws Exception {
        Store.User anna = resident(false);
        click("Профиль");
        click("Выбрать оформление");
        assertShows("Дом у воды");
        assertFalse(shows("Дом с садом"));
        click("Городской ритм");
        assertShows("Выбор сохраняется автоматически.");
        Profiles.Customization choice = server.profiles.customization(anna, server.store.activeHouse(anna));
        // "Городской ритм" is stored as the id apartment-city, and this first save gives version
        // 1.
        assertEquals("apartment-city", choice.homeArtId);
        assertEquals(1, choice.version);
    }

    @Test public void aCustomizationConflictIsReReadAndRetriedOnce() throws Exception {
        Store.User anna = resident(false);
        click("Профиль");
        click("Выбрать оформление");
        // Chosen meanwhile on another device.
        Profiles.Customization choice = server.profiles.customization(anna, server.store.activeHouse(anna));
        choice.homeArtId = "apartment-sunrise";
        // The server now holds a newer choice at version 4 than the screen loaded, so the next
        // save conflicts.
        choice.version = 4;
        click("Тихий двор");
        assertEquals("apartment-courtyard", choice.homeArtId);
        // After the conflict the app re-reads, retries once at version 4, and the retry leaves the
        // new art at version 5 with no error shown.
        assertEquals(5, choice.version);
        assertFalse(shows("Не удалось сохранить"));
    }

    @Test public void supportContactsSiteReleaseNotesAndMapTerms() throws Exception {
        resident(false);
        click("Профиль");
        ShadowActivity shadow = Shadows.shadowOf(activity);
        click("support-phone");
        // Each support link starts an activity, and only the data of its intent is checked.
        assertEquals("+79000000000", shadow.getNextStartedActivity().getData().getSchemeSpecificPart());
        click("support-email");
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        click("Выйти на сайт");
        assertEquals("https://service.example/", shadow.getNextStartedActivity().getData().toString());
        click("Условия использования сервиса Яндекс.Карты");
        assertEquals("https://yandex.ru/legal/maps_termsofuse", shadow.getNextStartedActivity().getData().toString());
        click("Что нового в 1.4.9");
        assertShows("Новое правило оплаты");
        click("Понятно");
        // The release notes open both from the what's-new row and from the version label, and the
        // dialog closes with "Понятно".
        click("Доступ · 1.4.9");
        assertShows("Новое правило оплаты");
    }

}
