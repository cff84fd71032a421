/*
 * Exercises the video archive screen for yesterday's records against the stub server's archive and
 * clock. The tests cover playback across consecutive segments, the clip form's validation, and a
 * clip's progress from queued to ready to a saved MP4. They also cover how missing or revoked
 * export rights change the result, and an admin saving a bundle ZIP and its manifest. archive()
 * opens the day list, and saved() answers the save dialog and waits for the write. The stub clock
 * is advanced with store.advance() to move exports through their states.
 */
package org.velvebex.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.velvebex.stub.Archive;
import org.velvebex.stub.Store;

public class ArchiveTest extends AppScreen {
    /**
     * Fixed when the test instance is built from the system clock. Both the date picked in
     * archive() and the expected segment label are derived from it.
     */
    private final LocalDate yesterday = LocalDate.now().minusDays(1);

    @Test public void aDayOfTheArchivePlaysSegmentAfterSegment() throws Exception {
        resident(true);
        archive();
        assertShows("Быстрый переход");
        assertShows("Показать ещё");
        assertShows("Время записей сверено с часами сервера.");
        // The first entry of the day is yesterday at 00:00, formatted with Russian month
        // abbreviations, plus its 60-second length.
        click(DateTimeFormatter.ofPattern("d MMM, HH:mm", new Locale("ru")).format(yesterday.atStartOfDay()) + " · 60 с");
        // Passing texts() as the message puts the screen's text into the failure. Playback counts
        // as started once the 01:00 duration shows and the loading text is gone.
        assertTrue(texts().toString(), waitFor(() -> shows("/ 01:00") && !shows("Получаем изображение"), 30));

        ((NativeCameraView) find("camera-controls").getParent()).seekTo(59_000);
        assertTrue(texts().toString(), waitFor(() -> shows("00:59 / 01:00"), 30));
        // At its end the next segment, which follows without a gap, plays from its start.
        assertTrue(texts().toString(), waitFor(() -> shows("00:0") && shows("/ 01:00"), 30));
    }

    @Test public void aClipIsQueuedPreparedPreviewedAndSavedAsMp4() throws Exception {
        resident(true);
        archive();
        click("Сохранить фрагмент");
        assertEquals("23:59:00", field("С · ЧЧ:ММ:СС").getText().toString());
        assertEquals("00:00:00", field("До · ЧЧ:ММ:СС").getText().toString());
        // From 23:59:00 to 00:16:00 across midnight is 17 minutes, over the 15-minute limit, so
        // the form refuses it and creates nothing.
        type(field("До · ЧЧ:ММ:СС"), "00:16:00");
        click("Создать клип");
        assertShows("Проверьте время, название и интервал до 15 минут.");
        type(field("До · ЧЧ:ММ:СС"), "00:00:00");
        type(field("Название"), "Курьер");
        click("Создать клип");
        assertTrue(texts().toString(), waitFor(() -> shows("В очереди · "), 30));
        Archive.Export clip = server.archive.exports.values().iterator().next();
        assertEquals(60, clip.to.getEpochSecond() - clip.from.getEpochSecond());

        // The server's export moves on only with its own clock: two minutes takes it from queued
        // to preparing, and two more to ready.
        server.store.advance(Duration.ofMinutes(2));
        assertTrue(waitFor(() -> shows("Готовится · "), 30));
        server.store.advance(Duration.ofMinutes(2));
        assertTrue(waitFor(() -> shows("Готово · "), 30));
        assertShows("60 сек.");
        click("Посмотреть");
        assertTrue(texts().toString(), waitFor(() -> shows("00:00 / 01:00") && !shows("Получаем изображение"), 30));
        click("Закрыть");

        click("Сохранить MP4");
        byte[] saved = saved("Курьер.mp4");
        // An MP4 file begins with a 4-byte box size followed by the type "ftyp", so bytes 4 to 7
        // identify the format.
        assertEquals("ftyp", new String(saved, 4, 4, "US-ASCII"));
    }

    /**
     * export = false removes the right to make clips, and paidUntil 30 days ahead keeps the place
     * paid. The same button then opens a video request instead, and the server holds no export.
     */
    @Test public void withoutExportRightsTheClipBecomesAVideoRequest() throws Exception {
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        Store.Membership place = server.places.join(anna, house(), "1", "12");
        place.export = false;
        server.store.premises.get(place.premiseId).paidUntil = server.store.today().plusDays(30);
        launch();
        signIn("anna@example.org", "password-1");
        archive();
        click("Сохранить фрагмент");
        click("Создать клип");
        assertShows("Новое обращение");
        assertShows("Запрос видео");
        assertTrue(server.archive.exports.isEmpty());
    }

    /**
     * The bundle is created on the server before launch: 180 s from yesterday's local midnight on
     * the house's second camera. At the 60-second segments seen above that is the three source
     * files its card reports. The clip is queued while the right exists, and the right is then
     * withdrawn before the clock moves on, so preparing it fails.
     */
    @Test public void aClipFailsWhenTheRightGoesAndAnAdminSavesABundleAndItsList() throws Exception {
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        anna.isAdmin = true;
        Store.House house = house();
        Store.Membership place = server.places.join(anna, house, "1", "12");
        server.store.premises.get(place.premiseId).paidUntil = server.store.today().plusDays(30);
        java.time.Instant from = yesterday.atStartOfDay(ZoneId.systemDefault()).toInstant();
        Archive.Export bundle = server.archive.bundle(anna, house.cameras.get(1), from, from.plusSeconds(180), "Двор за ночь");
        launch();
        signIn("anna@example.org", "password-1");
        archive();
        click("Сохранить фрагмент");
        click("Создать клип");
        assertTrue(waitFor(() -> shows("В очереди · "), 30));
        place.export = false;
        server.store.advance(Duration.ofMinutes(4));
        assertTrue(texts().toString(), waitFor(() -> shows("Не удалось · "), 30));
        assertShows("Доступ не подтверждён или отозван.");
        assertShows("ZIP · 3 исходных файлов");

        click("Сохранить ZIP");
        byte[] zip = saved("Двор за ночь.zip");
        // A ZIP archive begins with the "PK" signature.
        assertEquals("PK", new String(zip, 0, 2, "US-ASCII"));
        click("Список записей");
        // The manifest file is named after the bundle's id. Its JSON is checked only for a
        // non-empty files list and the bundle format.
        String manifest = new String(saved("manifest-" + bundle.id + ".json"), "UTF-8");
        assertTrue(manifest, manifest.contains("\"files\":[{\"name\":\"") && manifest.contains("\"format\":\"archive_bundle\""));
    }

    /** Services → Видеоархив, yesterday: a whole day of records. */
    private void archive() throws Exception {
        // Waits for the home screen, then goes to Services, then to the video archive.
        assertTrue("not home: " + texts(), waitFor(() -> shows("Здравствуйте"), 30));
        click("Сервисы");
        click("Видеоархив");
        click("Дата · ");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, hence the minus one.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A full day is 24 × 60 = 1440 minutes of records.
        assertTrue(texts().toString(), waitFor(() -> shows("Записи за день · 1440 мин."), 30));
    }


    /** Answers the save dialog and waits until the app has written the file. */
    private byte[] saved(String name) throws Exception {
        // The stream returned by save() receives what the app writes. Its bytes are read only
        // after the app confirms the file was saved, so the data is complete.
        ByteArrayOutputStream written = save(name);
        await(() -> shows("Файл сохранён: " + name));
        return written.toByteArray();
    }
}
