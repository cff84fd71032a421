/*
 * Tests live video from the house cameras and from cameras residents add themselves. It follows
 * the home card and camera screen until they leave their loading texts, and the refusal shown when
 * the viewing right is withdrawn. It also walks through adding a push camera and an RTSP camera,
 * deleting one, and the connect form's validation. Results are checked both on screen and in the
 * stub server's server.cameras.own map.
 */
package org.velvebex.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.velvebex.stub.Cameras;
import org.velvebex.stub.Store;

public class CamerasTest extends AppScreen {
    @Test public void theHomeCardAndTheCameraScreenPlayTheLiveStream() throws Exception {
        resident(true);
        home();
        assertShows("Домофон у подъезда");
        // Loading has ended once none of the three texts checked by connecting() is on screen.
        assertTrue("home card: " + texts(), waitFor(() -> !connecting(), 30));

        click("Камеры");
        assertShows("Двор");
        assertShows("Камера у дома");
        assertShows("●  Прямой эфир");
        click("Посмотреть");
        assertShows("Камера домофона · прямой эфир");
        assertTrue("camera screen: " + texts(), waitFor(() -> !connecting() && shows("Ⅱ  Пауза"), 30));
        assertShows("●  Прямой эфир");
    }

    @Test public void aStreamRefusedForWithdrawnRightsSaysSo() throws Exception {
        Store.User anna = resident(true);
        home();
        // The right is withdrawn on the server after the home screen has loaded, so only the next
        // stream request meets the refusal.
        server.store.activeMembership(anna).live = false;
        click("Камеры");
        click("Посмотреть");
        assertTrue(texts().toString(), waitFor(() -> shows("Доступ к камере ограничен. Обновите данные дома."), 30));
        assertShows("Нет видео");
    }

    @Test public void ownCamerasConnectByPushAndByLinkThenOneIsRemoved() throws Exception {
        // A private house with no cameras of its own.
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        // An empty entrance and flat "1" join a private house whose address has no cameras, so the
        // camera list starts empty.
        Store.Membership place = server.places.join(anna, server.places.house("Тула", "Садовая улица", "15"), "", "1");
        server.store.premises.get(place.premiseId).paidUntil = server.store.today().plusDays(30);
        launch();
        signIn("anna@example.org", "password-1");
        home();
        click("Камеры");
        click("Подключить камеру");
        type("own-camera-name", "Балкон");
        click("own-camera-submit");
        assertShows("Камера добавлена");
        Cameras.OwnCamera balcony = server.cameras.own.values().iterator().next();
        // A push camera is given a key; the screen shows it on its own and inside the RTMP address
        // on the local server.
        assertShows(balcony.key);
        assertShows("rtmp://127.0.0.1/live/" + balcony.key);
        click("Готово");
        assertTrue(waitFor(() -> shows("Отправляет сама · Ждём видео от камеры") && shows("Нет видеопотока"), 20));
        // Own cameras join the place's cameras; one that sends nothing has no video.
        click("Посмотреть");
        assertShows("Камера временно недоступна. Переподключимся автоматически.");
        assertShows("Нет видео");
        click("Камеры");

        click("Подключить камеру");
        click("own-camera-pull");
        type("own-camera-name", "Гараж");
        type("own-camera-link", "rtsp://garage.example.org:554/stream1");
        type("own-camera-login", "admin");
        type("own-camera-password", "secret 1");
        click("own-camera-submit");
        assertTrue(waitFor(() -> shows("По ссылке RTSP · Камера пока не отвечает"), 20));
        // Takes the second key in the map's iteration order as the camera just added.
        Cameras.OwnCamera garage = server.cameras.own.get(server.cameras.own.keySet().toArray()[1]);
        assertEquals("rtsp://garage.example.org:554/stream1", garage.link);
        assertEquals("secret 1", garage.password);
        // With two own cameras connected, the form reports the limit of 2.
        assertShows("Подключено максимальное число своих камер: 2.");

        // The first delete button belongs to the push camera, and the confirmation dialog must be
        // accepted. Afterwards only the RTSP camera remains, keyed by its camera id.
        click("Удалить");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !shows("Балкон") && shows("Подключить камеру"), 20));
        assertEquals(1, server.cameras.own.size());
        assertTrue(server.cameras.own.containsKey(garage.camera.id));
    }

    /**
     * Each error is reported by the form in turn: a one-character name is under the 2–60 limit,
     * then a missing link, then a non-rtsp scheme, then a private 192.168 address. The server
     * never receives a camera.
     */
    @Test public void theConnectFormChecksNameLinkAndAddress() throws Exception {
        resident(true);
        home();
        click("Камеры");
        click("Подключить камеру");
        type("own-camera-name", "Б");
        click("own-camera-submit");
        assertShows("Название камеры — от 2 до 60 символов.");

        click("own-camera-pull");
        type("own-camera-name", "Гараж");
        click("own-camera-submit");
        assertShows("Укажите ссылку RTSP из настроек камеры.");
        type("own-camera-link", "http://garage.example.org/stream");
        click("own-camera-submit");
        assertShows("Проверьте ссылку: нужна ссылка вида rtsp://");
        type("own-camera-link", "rtsp://192.168.1.20:554/stream1");
        click("own-camera-submit");
        assertShows("Ссылка ведёт во внутреннюю сеть.");
        assertTrue(server.cameras.own.isEmpty());
    }

    private void home() throws Exception {
        assertTrue("not home: " + texts(), waitFor(() -> shows("Здравствуйте"), 30));
    }

    private boolean connecting() {
        // True while any of the three loading or reconnecting texts is visible.
        return shows("Подключаем камеру") || shows("Получаем изображение") || shows("Переподключаем камеру");
    }
}
