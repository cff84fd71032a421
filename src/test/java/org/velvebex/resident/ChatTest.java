/*
 * Tests the house chat against the stub server's chat room. It covers loading and polling,
 * resending after an interrupted send, replies, edits with version checks, delete and restore,
 * reactions, reports, display names, typing and read marks, photos, paging and search, and
 * blocking when the chosen house changes. Most tests sign in a resident with resident(false), open
 * the chat and act through its long-press menu. Server state is then inspected through room() and
 * last(). Mutations made from the test thread are wrapped in synchronized (server.store), the same
 * lock the server is assumed to hold.
 */
package org.velvebex.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.card.MaterialCardView;
import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayList;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.velvebex.stub.Chat;
import org.velvebex.stub.Store;

public class ChatTest extends AppScreen {
    /**
     * The second member added here joins the room, so it counts two participants. A message
     * written after the screen is open only appears after five seconds of idle app time, when the
     * next poll runs.
     */
    @Test public void roomAndMessagesLoadWhileUnpaidAndANeighbourArrivesByPoll() throws Exception {
        resident(false);
        Store.User boris = neighbour();
        server.chat.write(boris, "Доброе утро, соседи");
        click("Чат дома");
        assertShows("Участников: 2 · ваше имя: Анна Иванова");
        assertShows("Борис Орлов");
        assertShows("Доброе утро, соседи");
        server.chat.write(boris, "Лифт снова работает");
        idle(5000);
        assertShows("Лифт снова работает");
    }

    @Test public void aSendCutOffIsRetriedWithTheSameClientId() throws Exception {
        resident(false);
        click("Чат дома");
        type(field("Сообщение соседям"), "Кто нашёл ключи?");
        // Holding the store's lock keeps the server from completing the send until the activity
        // has been paused and stopped.
        synchronized (server.store) {
            // The server holds the send while the app leaves, which drops the send on its side.
            click("Отправить");
            controller.pause().stop();
        }
        controller.restart().resume();
        settle();
        // The second send must not create a second message: one stored message means the retry was
        // recognised, and the input is cleared.
        click("Отправить");
        assertEquals(1, room().messages.size());
        assertEquals("", field("Сообщение соседям").getText().toString());
        assertShows("Кто нашёл ключи?");
    }

    /**
     * The reply's replyId must point at the quoted message. After sending, the quote shows inside
     * the new message as "name\ntext" and the reply banner disappears.
     */
    @Test public void replyQuotesTheMessage() throws Exception {
        resident(false);
        Chat.Message asked = server.chat.write(neighbour(), "Кто оставил велосипед?");
        click("Чат дома");
        hold("Кто оставил велосипед?");
        item("Ответить");
        assertShows("Ответ: Борис Орлов");
        type(field("Сообщение соседям"), "Это мой, уберу");
        click("Отправить");
        Chat.Message answer = last();
        assertEquals(asked.id, answer.replyId);
        assertShows("Борис Орлов\nКто оставил велосипед?");
        assertFalse(shows("Ответ: Борис Орлов"));
    }

    @Test public void editOwnMessageAndAStaleVersionIsRefused() throws Exception {
        resident(false);
        click("Чат дома");
        send("Собрание в среду");
        hold("Собрание в среду");
        item("Изменить");
        // A single space counts as empty, so the dialog shows an error and nothing is sent.
        type(field("Текст сообщения"), " ");
        click("Сохранить");
        assertEquals("Напишите текст сообщения", String.valueOf(field("Текст сообщения").getError()));
        type(field("Текст сообщения"), "Собрание в четверг");
        click("Сохранить");
        assertShows("Собрание в четверг");
        // The first edit moves the version from 1 to 2.
        assertEquals(2, last().version);

        // Changed meanwhile on another device: the version the screen holds is stale.
        synchronized (server.store) { last().version++; }
        hold("Собрание в четверг");
        item("Изменить");
        type(field("Текст сообщения"), "Собрание в пятницу");
        click("Сохранить");
        assertEquals("Запись уже изменилась. Обновите данные и повторите.", String.valueOf(field("Текст сообщения").getError()));
        assertEquals("Собрание в четверг", last().text);
    }

    @Test public void deleteThenRestoreOwnMessage() throws Exception {
        resident(false);
        click("Чат дома");
        send("Продаю коляску");
        hold("Продаю коляску");
        item("Удалить");
        confirm();
        assertShows("Сообщение удалено");
        assertFalse(shows("Продаю коляску"));
        // Deletion marks the message rather than removing it, which lets "Восстановить" bring back
        // the same text.
        assertTrue(last().deleted);
        hold("Сообщение удалено");
        item("Восстановить");
        assertShows("Продаю коляску");
        assertFalse(last().deleted);
    }

    @Test public void reactionIsAddedAndTakenBack() throws Exception {
        Store.User anna = resident(false);
        Chat.Message news = server.chat.write(neighbour(), "Во дворе посадили клёны");
        click("Чат дома");
        click("☺");
        item("🎉");
        assertShows("🎉 1");
        // Reactions are kept per emoji as the set of user ids. Taking the last one back removes
        // the emoji key altogether, not just the user.
        assertTrue(news.reactions.get("🎉").contains(anna.id));
        click("🎉 1");
        assertFalse(shows("🎉 1"));
        assertFalse(news.reactions.containsKey("🎉"));
    }

    @Test public void reportNeedsAReasonThenReachesTheAdministration() throws Exception {
        Store.User anna = resident(false);
        Chat.Message spam = server.chat.write(neighbour(), "Дешёвые окна, звоните");
        click("Чат дома");
        hold("Дешёвые окна");
        item("Пожаловаться");
        // Two characters fall short of the three-character minimum, so the dialog reports it and
        // the server gets no report.
        type(field("Что не так с сообщением?"), "ой");
        click("Отправить жалобу");
        assertEquals("Опишите причину хотя бы в трёх символах", String.valueOf(field("Что не так с сообщением?").getError()));
        assertTrue(room().reports.isEmpty());
        type(field("Что не так с сообщением?"), "Реклама в чате дома");
        click("Отправить жалобу");
        assertShows("Жалоба передана администрации");
        Chat.Report report = room().reports.get(0);
        assertEquals(spam.id, report.messageId);
        assertEquals(anna.id, report.userId);
        assertEquals("Реклама в чате дома", report.reason);
    }

    @Test public void displayNameChangesAndTheAdministrationsNameIsRefused() throws Exception {
        Store.User anna = resident(false);
        click("Чат дома");
        send("Всем привет");
        click("Моё имя");
        // A name used by the administration is refused. A valid one is stored in the room's names
        // map under the user's id.
        type(field("Имя в чате"), "Администрация");
        click("Сохранить имя");
        assertShows("Это имя используется администрацией. Выберите другое.");
        type(field("Имя в чате"), "Аня из 12-й");
        click("Сохранить имя");
        assertShows("ваше имя: Аня из 12-й");
        assertEquals("Аня из 12-й", room().names.get(anna.id));
    }

    @Test public void typingAndTheReadMarkReachTheServerAndNeighboursTypingShows() throws Exception {
        Store.User anna = resident(false);
        Store.User boris = neighbour();
        Chat.Message hello = server.chat.write(boris, "Привет");
        click("Чат дома");
        // Presence goes out at most every 3.5 s while typing.
        idle(4000);
        // A poll may have sent presence just before: the next keystrokes report typing.
        for (int key = 0; key < 8 && !room().typing.containsKey(anna.id); key++) {
            type(field("Сообщение соседям"), "Сейчас на" + "п".repeat(key));
            idle(500);
        }
        assertTrue(room().typing.containsKey(anna.id));
        // Opening the chat marks everything as read up to the neighbour's message sequence.
        assertEquals(hello.seq, (long) room().read.get(anna.id));
        // The neighbour's typing stamp is set on the server; the next poll, within 5 s, shows it.
        synchronized (server.store) { room().typing.put(boris.id, server.store.now()); }
        idle(5000);
        assertShows("Борис Орлов печатает…");
    }

    @Test public void photoIsPickedUploadedSentAndShown() throws Exception {
        resident(false);
        click("Чат дома");
        click("Фото  +");
        // A text file is refused by the picker check before any upload.
        pick("notes.txt", "просто текст".getBytes("UTF-8"));
        assertShows("Выберите JPEG, PNG или WebP до 3 МБ.");
        click("Фото  +");
        pick("двор.png", png());
        assertShows("Фото: двор.png");
        click("Отправить");
        Chat.Message sent = last();
        assertNotNull(sent.attachmentId);
        // The attachment is stored with the PNG's content type. The photo is then located by its
        // content description and must have a loaded image; tapping it opens the viewer.
        assertEquals("image/png", room().attachments.get(sent.attachmentId).type);
        ArrayList<View> photos = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(photos, "Фотография в чате дома", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertNotNull(((ImageView) photos.get(0)).getDrawable());
        photos.get(0).performClick();
        settle();
        assertShows("Фото из чата");
    }

    @Test public void olderPagesAndSearch() throws Exception {
        resident(false);
        Store.User boris = neighbour();
        // 35 messages are more than the first page holds: it shows the newest but not number 5.
        for (int index = 1; index <= 35; index++) server.chat.write(boris, "Объявление " + index);
        click("Чат дома");
        assertShows("Объявление 35");
        assertFalse(shows("Объявление 5"));
        click("Раньше в переписке");
        assertShows("Объявление 5");
        // Loading the earlier page brings in number 5 and removes the button, so no older page
        // remains.
        assertNull(find("Раньше в переписке"));

        click("Найти");
        // The uppercase query still finds "Объявление 7" but not "Объявление 17". idle(500) lets
        // the delayed search run.
        type(field("Поиск в переписке"), "ОБЪЯВЛЕНИЕ 7");
        idle(500);
        assertShows("Объявление 7");
        assertFalse(shows("Объявление 17"));
        type(field("Поиск в переписке"), "кошка");
        idle(500);
        assertShows("Ничего не найдено");
    }

    @Test public void anotherChosenHouseBlocksTheScreen() throws Exception {
        Store.User anna = resident(false);
        click("Чат дома");
        // Joining a second house changes which house is chosen. After the next poll the chat
        // blocks itself, disables sending and offers no reconnect.
        server.places.join(anna, server.places.house("Казань", "улица Баумана", "20"), "1", "3");
        idle(5000);
        assertShows("Выбранный дом изменился.");
        assertFalse(find("Отправить").isEnabled());
        assertFalse(shows("Повторить подключение"));
    }

    /** On a busy machine a reply may outlast the host's quiet spell: wait out the app's busy texts. */
    /** Boris, flat 20 of Anna's house. */
    private Store.User neighbour() {
        // Joins the first house in the store's iteration order, which is the signed-in resident's
        // own house in these tests.
        Store.User boris = server.accounts.add("Борис Орлов", "boris@example.org", "password-1");
        server.places.join(boris, server.store.houses.values().iterator().next(), "1", "20");
        return boris;
    }

    private Chat.Room room() {
        // The first room in the server's map; each test here has a single house, so it is that
        // house's room.
        return server.chat.rooms.values().iterator().next();
    }

    private Chat.Message last() {
        Chat.Message last = null;
        // Keeps the last value in the map's iteration order, or returns null when the room has no
        // messages.
        for (Chat.Message message : room().messages.values()) last = message;
        return last;
    }

    private void send(String text) throws Exception {
        type(field("Сообщение соседям"), text);
        click("Отправить");
    }

    /** Lets app time pass (polls, delayed searches), then settles. */
    private void idle(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** A long press on the card of the message with this text opens its menu. */
    private void hold(String text) throws Exception {
        View view = find(text);
        while (!(view instanceof MaterialCardView)) view = (View) view.getParent();
        view.performLongClick();
        settle();
    }

    /** Chooses an entry of the list in the dialog in front. */
    private void item(String label) throws Exception {
        // Matches entries by their string form. The first equal one is clicked with no item view;
        // if none matches, the AssertionError names the label.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int index = 0; index < list.getCount(); index++) {
            if (label.equals(String.valueOf(list.getItemAtPosition(index)))) {
                list.performItemClick(null, index, index);
                settle();
                return;
            }
        }
        throw new AssertionError("no «" + label + "» in the list");
    }


    private static byte[] png() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A 40 × 30 black RGB image encoded as PNG in memory, a valid image well under the 3 MB
        // limit.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return bytes.toByteArray();
    }
}
