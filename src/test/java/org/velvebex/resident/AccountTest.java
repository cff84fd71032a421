/*
 * Screen tests of registration, email confirmation, sign-in, password reset and sign-out, driven
 * through AppScreen's helpers against the replacement server's accounts. Tests read mail links
 * from server.accounts and open them either as a cold-start launch or through controller.newIntent
 * on the running activity. Then they check the visible texts and the server's outbox.
 * controller.recreate, followed by reassigning activity and settle, builds a new activity instance
 * to show what survives it.
 */
package org.velvebex.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import org.junit.Test;
import org.velvebex.stub.Accounts;

public class AccountTest extends AppScreen {
    /**
     * Always registers the name "Анна Иванова", whatever the email, so each greeting after
     * register reads "Здравствуйте, Анна". It asserts nothing; callers check the outcome.
     */
    private void register(String email) throws Exception {
        launch();
        click("Создать аккаунт");
        type("auth-name", "Анна Иванова");
        type("auth-email", email);
        type("auth-password", "first-password");
        click("auth-consent");
        click("auth-submit");
    }

    @Test public void registerThenConfirmByLinkAtColdStartThenSignIn() throws Exception {
        register("anna@example.org");
        assertShows("Проверьте почту");
        Accounts.Mail mail = server.accounts.lastMail("anna@example.org");
        assertTrue(mail.link, mail.link.startsWith(Accounts.PORTAL + "?verify="));
        // Destroys the activity, so the next launch starts cold from the link.
        closeApp();

        launch(link(mail.link));
        assertShows("Почта подтверждена. Можно войти.");
        signIn("anna@example.org", "first-password");
        // The cabinet of a resident without a place: the first-address card.
        assertShows("Здравствуйте, Анна");
        assertShows("Добавить дом  →");
    }

    @Test public void confirmByLinkWhileRunningAndByTheButton() throws Exception {
        register("boris@example.org");
        click("Перейти ко входу");
        signIn("boris@example.org", "first-password");
        // Signed in but unconfirmed, the user sees the confirmation screen instead of the cabinet.
        assertShows("Подтвердите boris@example.org");
        // «Я подтвердил почту» re-reads the session: still unconfirmed, the screen stays.
        click("Я подтвердил почту");
        assertShows("Подтвердите boris@example.org");

        // The link reaches the running activity as a new intent. The greeting is Анна because
        // register set that name for boris too.
        controller.newIntent(link(server.accounts.lastMail("boris@example.org").link));
        settle();
        assertShows("Здравствуйте, Анна");
    }

    @Test public void resendHasACooldownHereAndOnTheServer() throws Exception {
        register("vera@example.org");
        click("Перейти ко входу");
        signIn("vera@example.org", "first-password");
        click("verification-resend");
        assertShows("Письмо отправлено. Откройте ссылку в вашей почте.");
        assertShows("Повторить через");
        assertFalse(find("verification-resend").isEnabled());
        // Two letters: the registration one and one resend.
        assertEquals(2, server.accounts.outbox.size());

        // A new screen forgets the local cooldown; the server's Retry-After brings it back.
        controller.recreate();
        activity = controller.get();
        settle();
        click("verification-resend");
        // The server refuses, and the outbox stays at two letters.
        assertShows("Слишком много попыток");
        assertShows("Повторить через");
        assertEquals(2, server.accounts.outbox.size());
    }

    @Test public void wrongPasswordIsShownAndTheSessionOutlivesTheActivity() throws Exception {
        server.accounts.add("Глеб Петров", "gleb@example.org", "right-password");
        launch();
        signIn("gleb@example.org", "wrong-password");
        assertShows("Почта или пароль не подошли");
        signIn("gleb@example.org", "right-password");
        assertShows("Здравствуйте, Глеб");

        controller.recreate();
        activity = controller.get();
        settle();
        assertShows("Здравствуйте, Глеб");
        // The sign-in form's email field is gone, so the recreated screen kept the session.
        assertFalse(shows("Электронная почта"));
    }

    @Test public void repeatedWrongPasswordsWaitForRetryAfter() throws Exception {
        server.accounts.add("Глеб Петров", "gleb@example.org", "right-password");
        launch();
        // Five wrong attempts. The sixth is refused even with the right password until Retry-After
        // passes.
        for (int attempt = 0; attempt < 5; attempt++) signIn("gleb@example.org", "wrong-password");
        signIn("gleb@example.org", "right-password");
        assertShows("Слишком много попыток. Подождите и повторите. Повторите через");
    }

    @Test public void forgotPasswordThenResetLinkThenSignInWithTheNewOne() throws Exception {
        server.accounts.add("Дина Орлова", "dina@example.org", "old-password");
        launch();
        click("Не помню пароль");
        type("auth-email", "dina@example.org");
        click("auth-submit");
        assertShows("Проверьте почту");
        String reset = server.accounts.lastMail("dina@example.org").link;
        assertTrue(reset, reset.startsWith(Accounts.PORTAL + "?reset="));
        closeApp();

        launch(link(reset));
        assertShows("Новый пароль");
        type("auth-password", "new-password");
        click("auth-submit");
        assertShows("Пароль обновлён. Войдите с новым паролем.");
        // After the reset the old password fails, and only the new one signs in.
        signIn("dina@example.org", "old-password");
        assertShows("Почта или пароль не подошли");
        signIn("dina@example.org", "new-password");
        assertShows("Здравствуйте, Дина");
    }

    @Test public void usedOrExpiredResetLinksAreRefused() throws Exception {
        server.accounts.add("Дина Орлова", "dina@example.org", "old-password");
        launch();
        click("Не помню пароль");
        type("auth-email", "dina@example.org");
        click("auth-submit");
        String first = server.accounts.lastMail("dina@example.org").link;
        // A second request makes a second, still unused reset link.
        click("Восстановить доступ");
        type("auth-email", "dina@example.org");
        click("auth-submit");
        String second = server.accounts.lastMail("dina@example.org").link;

        controller.newIntent(link(first));
        settle();
        type("auth-password", "new-password");
        click("auth-submit");
        assertShows("Пароль обновлён");
        // Reusing the first link is refused once it has set a password.
        controller.newIntent(link(first));
        settle();
        type("auth-password", "other-password");
        click("auth-submit");
        assertShows("Ссылка уже использована или истекла");

        // After the server's clock moves two hours on, the unused second link is refused too.
        server.store.advance(Duration.ofHours(2));
        controller.newIntent(link(second));
        settle();
        type("auth-password", "other-password");
        click("auth-submit");
        assertShows("Ссылка уже использована или истекла");
    }

    @Test public void profileSendsAResetLetterAndSignOutReturnsToTheForm() throws Exception {
        // Creates a confirmed user and signs in through the form.
        signedIn("Елена Смирнова", "elena@example.org");
        click("Профиль");
        click("Сменить пароль по почте");
        assertShows("Письмо отправлено на вашу почту");
        Accounts.Mail mail = server.accounts.lastMail("elena@example.org");
        assertNotNull(mail);
        assertTrue(mail.link.contains("?reset="));

        click("Выйти из аккаунта");
        click("Подтвердить");
        // Sign-out shows the sign-in form again.
        assertShows("Вы дома.");
        assertShows("[Электронная почта]");
        // The recreated screen stays signed out.
        controller.recreate();
        activity = controller.get();
        settle();
        assertShows("[Электронная почта]");
    }
}
