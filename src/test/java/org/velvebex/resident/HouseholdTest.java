/*
 * Tests the "people and access" screen of a home: what its head, a member and an operator see and
 * may do. It also covers creating and sharing invitations, accepting them by link or pasted code,
 * revoking access, and the trusted-person role. boris() joins a second user to the same flat as a
 * plain invited member. invitation() puts a live pending invitation straight into the stub,
 * expiring one day after the store clock. Tests then change these stub objects directly to set up
 * terms, version conflicts, expiry or limits before opening the screen.
 */
package org.velvebex.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Intent;
import org.junit.Test;
import org.robolectric.Shadows;
import org.velvebex.stub.DoorCodes;
import org.velvebex.stub.Household;
import org.velvebex.stub.Store;

public class HouseholdTest extends AppScreen {
    /**
     * Invitation links are this prefix plus the token; the share text must end with it and the
     * clipboard must equal it exactly.
     */
    private static final String LINK = "https://resident-portal.example/resident#invite=";

    private void people() throws Exception {
        click("Профиль");
        click("Люди и доступ");
    }

    /** A member of Anna's flat, invited by her, who may not give access himself. */
    private Store.Membership boris(Store.User anna) {
        Store.User boris = server.accounts.add("Борис Орлов", "boris@example.org", "password-1");
        Store.Membership member = server.places.join(boris, server.store.activeHouse(anna), "1", "12");
        // The role is set after joining, and `admin` is left false, so this member cannot invite
        // until a test grants the role.
        member.role = "invited";
        return member;
    }

    private Household.Invitation invitation(String premiseId, String email) {
        Household.Invitation invitation = new Household.Invitation();
        invitation.premiseId = premiseId;
        invitation.email = email;
        invitation.role = "invited";
        invitation.live = true;
        // 86,400,000 ms is one day, so the invitation is valid unless a test moves `expiresAt`.
        invitation.expiresAt = server.store.now() + 86_400_000L;
        server.household.invitations.put(invitation.id, invitation);
        return invitation;
    }

    @Test public void theHeadSeesMembersTermsInvitationsAndLimits() throws Exception {
        Store.User anna = resident(false);
        Store.Membership boris = boris(anna);
        // A term ten days ahead (10 × 86,400,000 ms) is what makes the screen show the "access
        // until" line.
        server.household.terms.put(boris.id, server.store.now() + 10L * 86_400_000L);
        invitation(anna.activePremiseId, "vera@example.org");
        people();
        assertShows("Борис Орлов");
        assertShows("Член семьи · Доступ действует");
        assertShows("Доступ до ");
        assertShows("Сделать доверенным лицом");
        assertShows("vera@example.org");
        assertShows("Член семьи · Ожидает принятия");
        // The limits text: 10 people with access and 5 pending invitations per address. The last
        // test fills the pending limit with five invitations.
        assertShows("На один адрес — до 10 человек с доступом и до 5 ожидающих приглашений.");
        assertTrue(find("household-invite").isEnabled());
    }

    @Test public void aMemberMayNotInviteUntilMadeATrustedPerson() throws Exception {
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        server.places.join(anna, house(), "1", "12");
        Store.Membership boris = boris(anna);
        launch();
        signIn("boris@example.org", "password-1");
        people();
        assertShows("Как пригласить близких");
        // As a plain member the invite button is absent, not just disabled, so find returns null.
        assertNull(find("household-invite"));

        // Setting the flag on the stub and reloading is enough to show the trusted-person text and
        // an enabled invite button.
        boris.admin = true;
        people();
        assertShows("Вы — доверенное лицо ответственного");
        assertShows("Анна Иванова");
        assertTrue(find("household-invite").isEnabled());
    }

    @Test public void inviteThenShareAndCopyTheLink() throws Exception {
        resident(false);
        people();
        click("household-invite");
        type(field("Почта приглашённого"), "vera@example.org");
        click("Создать приглашение");
        assertShows("Приглашение готово");
        Household.Invitation sent = server.household.invitations.values().iterator().next();
        assertEquals("vera@example.org", sent.email);
        // The defaults the screen sends: a live invitation with the door right, no archive access
        // and no residency expiry.
        assertTrue(sent.live && sent.openDoor && !sent.archive);
        assertNull(sent.residencyExpiresAt);

        click("Поделиться приглашением");
        // Sharing starts a chooser; the actual share intent with the link text is wrapped in its
        // EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(LINK + sent.token));
        click("Скопировать ссылку");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(LINK + sent.token, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void acceptByTheLinkAtColdStart() throws Exception {
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        Store.Membership flat = server.places.join(anna, house(), "1", "12");
        Store.User vera = server.accounts.add("Вера Лосева", "vera@example.org", "password-1");
        Household.Invitation invitation = invitation(flat.premiseId, "vera@example.org");
        // The link is the launch intent, given before sign-in; the token survives signing in and
        // prefills the acceptance field.
        launch(link(LINK + invitation.token));
        signIn("vera@example.org", "password-1");
        assertEquals(invitation.token, field("Ссылка или код приглашения").getText().toString());
        click("Подключиться к дому");
        // Accepting switches the new user's active premise to the invited flat and marks the
        // invitation "accepted".
        assertEquals(flat.premiseId, vera.activePremiseId);
        assertEquals("accepted", invitation.status);
        assertShows("Москва, Лесная улица, 5");
    }

    @Test public void anExpiredInvitationOpenedWhileRunningIsRefused() throws Exception {
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        Store.Membership flat = server.places.join(anna, house(), "1", "12");
        Store.User vera = signedIn("Вера Лосева", "vera@example.org");
        Household.Invitation invitation = invitation(flat.premiseId, "vera@example.org");
        // One millisecond before the store clock, so the invitation is already expired when the
        // link arrives.
        invitation.expiresAt = server.store.now() - 1;
        // Delivers the link to the running activity, as a tap would while the app is open; settle
        // lets the screen handle it before the click.
        controller.newIntent(link(LINK + invitation.token));
        settle();
        click("Подключиться к дому");
        assertShows("Ссылка истекла, отменена или вы вошли с другой почтой.");
        // The refusal leaves the user with no membership at that premise.
        assertNull(server.store.membership(vera, flat.premiseId));
    }

    @Test public void acceptAPastedCodeAfterAWrongOne() throws Exception {
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        Store.Membership flat = server.places.join(anna, house(), "1", "12");
        Store.User vera = signedIn("Вера Лосева", "vera@example.org");
        Household.Invitation invitation = invitation(flat.premiseId, "vera@example.org");
        people();
        click("Принять приглашение");
        type(field("Ссылка или код приглашения"), "invite-12");
        click("Подключиться к дому");
        assertShows("Вставьте полную ссылку или код из приглашения.");
        // The short value gets the format message, while this 64-character value reaches the
        // refusal message, so the format check and the server check are told apart.
        type(field("Ссылка или код приглашения"), "0".repeat(64));
        click("Подключиться к дому");
        assertShows("Ссылка истекла, отменена или вы вошли с другой почтой.");

        type(field("Ссылка или код приглашения"), invitation.token);
        click("Подключиться к дому");
        assertEquals(flat.premiseId, vera.activePremiseId);
        assertShows("Москва, Лесная улица, 5");
    }

    @Test public void revokeAMemberAndAStaleInvitationAsTheOperator() throws Exception {
        Store.User anna = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        anna.isAdmin = true;
        server.places.join(anna, house(), "1", "12");
        launch();
        signIn("anna@example.org", "password-1");
        Store.Membership boris = boris(anna);
        Household.Invitation invitation = invitation(anna.activePremiseId, "vera@example.org");
        people();
        // Someone else changed the invitation since the list was read.
        invitation.version++;
        click("Отменить приглашение");
        confirm();
        assertShows("Доступ уже изменился. Обновите список и повторите действие.");
        assertEquals("pending", invitation.status);
        people();
        click("Отменить приглашение");
        confirm();
        assertShows("Доступ отозван");
        assertEquals("revoked", invitation.status);

        // Boris's door code is on a panel that does not answer now.
        DoorCodes.Code code = new DoorCodes.Code();
        code.userId = boris.userId;
        code.membershipId = boris.id;
        code.premiseId = boris.premiseId;
        code.doorId = server.store.activeHouse(anna).doors.get(0).id;
        code.status = "active";
        server.doorCodes.codes.put(code.id, code);
        // The member's code sits on a panel that does not answer. Revoking still removes the
        // membership at once; the screen reports that the code's removal waits for the panel, and
        // the member leaves the list.
        server.doorCodes.offline.add(code.doorId);
        click("Отозвать доступ");
        confirm();
        assertShows("Удаление кода ожидает связи с панелью");
        assertEquals("revoked", boris.status);
        assertFalse(shows("Борис Орлов"));
    }

    @Test public void makeAMemberATrustedPersonAndTakeItBack() throws Exception {
        Store.User anna = resident(false);
        Store.Membership boris = boris(anna);
        people();
        click("Сделать доверенным лицом");
        assertShows("Роль «Доверенное лицо» назначена");
        // The role is stored as the membership's `admin` flag; the member's line gains "trusted
        // person" until the role is taken back.
        assertTrue(boris.admin);
        assertShows("Член семьи · Доверенное лицо · Доступ действует");
        click("Снять роль «Доверенное лицо»");
        assertShows("Роль «Доверенное лицо» снята");
        assertFalse(boris.admin);
    }

    @Test public void theInviteLimitDisablesInviting() throws Exception {
        Store.User anna = resident(false);
        // Five pending invitations reach the pending limit, which disables the invite button and
        // shows the limit notice.
        for (int index = 0; index < 5; index++) invitation(anna.activePremiseId, "guest" + index + "@example.org");
        people();
        assertFalse(find("household-invite").isEnabled());
        assertShows("Достигнут лимит ожидающих приглашений.");
    }
}
