/*
 * Drives the app's update check end to end against the stub server and reads the outcome off the
 * screen. publish() puts a newer release on the server; each test then signs in and reaches the
 * check in one of two ways. The automatic check runs after a delay on the main looper, and the
 * manual button is on the profile screen. The tests assert which texts appear: the update card,
 * the update page, the error line, or the browser intent the download button fires.
 */
package org.velvebex.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Looper;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import org.junit.Test;
import org.robolectric.Shadows;

public class AppUpdatesTest extends AppScreen {
    /**
     * Makes the server offer a release newer than the installed build (1.4.9). The APK is
     * 3,250,000 zero bytes, so the expected size label 3.1 МБ is 3,250,000 / 1,048,576 ≈ 3.10. The
     * link sits under server.origin, so the stub server itself serves the file.
     */
    private void publish() {
        server.releases.versionCode = 150;
        server.releases.versionName = "1.5.0";
        server.releases.releaseNotes = "Быстрее открывается дверь.";
        server.releases.apk = new byte[3_250_000];
        server.releases.apkUrl = server.origin + "/app/android/dostup-1.5.0.apk";
    }

    /** The automatic check runs 12 s after the cabinet has loaded. */
    private void waitForTheAutomaticCheck() throws Exception {
        // Thirteen seconds is one past the 12 s delay, so the posted check is due. settle() then
        // lets its response reach the screen.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        settle();
    }

    /**
     * The card must not appear before the delay has passed. After "Позже" hides it, the profile
     * still reports the available version, so dismissing hides only the card.
     */
    @Test public void theAutomaticCheckShowsTheCardUntilLater() throws Exception {
        publish();
        signedIn("Борис Орлов", "boris@example.org");
        assertFalse(shows("Новый «Доступ»"));
        waitForTheAutomaticCheck();
        assertShows("Новый «Доступ»");
        assertShows("Установлена 1.4.9");
        assertShows("Доступна 1.5.0 · 3.1 МБ");
        click("Позже");
        assertFalse(shows("Новый «Доступ»"));
        click("Профиль");
        assertShows("Доступна 1.5.0 · 3.1 МБ");
    }

    /**
     * Before publish() the server has nothing newer, which gives the up-to-date message. Once
     * minSdk is raised to 36, the newer release needs a newer Android than the test device runs,
     * so the app reports that and still shows no card.
     */
    @Test public void manualChecksTellUpToDateAndTooOldAndroid() throws Exception {
        signedIn("Борис Орлов", "boris@example.org");
        click("Профиль");
        click("Проверить обновления");
        assertShows("У вас актуальная версия приложения.");
        publish();
        server.releases.minSdk = 36;
        click("Проверить обновления");
        assertShows("Обновлению нужна более новая версия Android.");
        assertFalse(shows("Новый «Доступ»"));
    }

    @Test public void theUpdatePageOpensTheDownloadInTheBrowser() throws Exception {
        publish();
        signedIn("Борис Орлов", "boris@example.org");
        click("Профиль");
        click("Проверить обновления");
        assertShows("Доступ 1.5.0");
        assertShows("3.1 МБ · ");
        assertShows("Что изменилось");
        assertShows("Быстрее открывается дверь.");
        click("Скачать приложение · 3.1 МБ");
        // The download button starts an activity rather than downloading itself; the next started
        // intent is the ACTION_VIEW for the APK link.
        Intent browser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.releases.apkUrl, browser.getDataString());
        // The published checksum is that of the file behind the link.
        try (InputStream file = new URL(browser.getDataString()).openStream()) {
            // HexFormat.of() gives lowercase hex. The screen must show exactly the SHA-256 of the
            // bytes fetched from the link.
            assertShows(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file.readAllBytes())));
        }
    }

    /**
     * The link points to a host other than server.origin. The test expects the silent automatic
     * check to show neither the card nor an error, while the manual check reports failure.
     */
    @Test public void aRefusedDownloadLinkFailsTheCheckShownOnlyWhenAsked() throws Exception {
        publish();
        server.releases.apkUrl = "https://downloads.example/dostup-1.5.0.apk";
        signedIn("Борис Орлов", "boris@example.org");
        waitForTheAutomaticCheck();
        click("Профиль");
        assertFalse(shows("Новый «Доступ»"));
        assertFalse(shows("Не удалось проверить обновления"));
        click("Проверить обновления");
        assertShows("Не удалось проверить обновления. Проверьте интернет и попробуйте ещё раз.");
    }
}
