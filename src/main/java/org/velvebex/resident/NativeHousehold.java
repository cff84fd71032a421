/*
 * Builds and drives a household-access screen: it fetches a snapshot from the server, renders
 * members and invitations from it, and opens dialogs to accept an invitation, create one and share
 * its link, revoke access or toggle an admin role. load() fetches the snapshot and hands it to
 * render(), which rebuilds root from scratch each time. Each mutating action checks and sets the
 * shared busy flag before posting, then on success calls load() again or runs the accepted
 * callback. Every request is kept in requests so close() can cancel it, and alive() gates every
 * callback so late results are dropped.
 */
package org.velvebex.resident;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PersistableBundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AutoCloseable so the owner can tear the screen down; after close() the instance stays inert
 * because alive() is false for good.
 */
final class NativeHousehold implements AutoCloseable {
    /**
     * operator only selects the operator endpoints when premiseId is non-empty (see base());
     * otherwise the resident endpoints are used.
     */
    private final MainActivity host; private final NativeApi api; private final String premiseId; private final boolean operator;
    private final Runnable accepted; private final Consumer<NativeApi.ApiError> failure;
    private final Runnable contactAdministrator;
    private final NativeSpace.Copy copy;
    /**
     * requests grows with every call issued and is only emptied by close(); current is the owner's
     * signal that this screen is still the visible one.
     */
    private final BooleanSupplier current; private final LinearLayout root; private final List<NativeApi.Call> requests = new ArrayList<>();
    /**
     * snapshot starts as an empty object so render() and showInvite() read defaults before the
     * first load; offered makes the construction-time invitation open the accept dialog at most
     * once; dialog holds the most recently created dialog so close() can dismiss it.
     */
    private JSONObject snapshot = new JSONObject(); private String invitation; private boolean closed, busy, offered; private Dialog dialog;

    NativeHousehold(MainActivity host, NativeApi api, String premiseId, boolean operator, String invitation,
                    BooleanSupplier current, Runnable accepted, Consumer<NativeApi.ApiError> failure) {
        // Passes no contactAdministrator, so the card shown to users who cannot manage access gets
        // no contact button.
        this(host, api, premiseId, operator, invitation, current, accepted, failure, null);
    }

    NativeHousehold(MainActivity host, NativeApi api, String premiseId, boolean operator, String invitation,
                    BooleanSupplier current, Runnable accepted, Consumer<NativeApi.ApiError> failure,
                    Runnable contactAdministrator) {
        // Defaults the space to "home", which picks the wording set returned by NativeSpace.copy.
        this(host, api, premiseId, operator, invitation, current, accepted, failure, contactAdministrator, "home");
    }

    NativeHousehold(MainActivity host, NativeApi api, String premiseId, boolean operator, String invitation,
                    BooleanSupplier current, Runnable accepted, Consumer<NativeApi.ApiError> failure,
                    Runnable contactAdministrator, String space) {
        // Null premiseId and invitation are normalised to "" so later code can rely on isEmpty()
        // without null checks.
        this.host = host; this.api = api; this.premiseId = premiseId == null ? "" : premiseId; this.operator = operator;
        this.invitation = invitation == null ? "" : invitation; this.current = current;
        this.accepted = accepted; this.failure = failure; this.contactAdministrator = contactAdministrator;
        this.copy = NativeSpace.copy(space);
        root = NativeUi.column(host);
    }
    /**
     * alive() needs both conditions: not closed here and still current according to the owner's
     * supplier.
     */
    View view() { return root; } boolean alive() { return !closed && current.getAsBoolean(); }
    /**
     * Example: operator true with premiseId "p1" gives "/operator/household"; operator true with
     * an empty premiseId falls back to "/resident/household".
     */
    String base() { return operator && !premiseId.isEmpty() ? "/operator/household" : "/resident/household"; }

    void load() {
        if (!alive()) return;
        // The placeholder text stays until either callback replaces the whole content of root.
        root.removeAllViews(); root.addView(NativeUi.text(host, "Обновляем доступ…", 15, 500, NativeUi.MUTED));
        // The operator request names the premise in an encoded query parameter; the resident
        // request sends no query at all.
        requests.add(api.get(base() + (operator && !premiseId.isEmpty() ? "?premiseId=" + Uri.encode(premiseId) : ""), new NativeApi.Callback() {
            // An invitation passed in at construction opens the accept dialog once, after the first
            // snapshot has loaded; later reloads leave it to the accept button.
            @Override public void success(JSONObject value) { if (alive()) { snapshot = value; render(); if (!invitation.isEmpty() && !offered) { offered = true; showAccept(); } } }
            // A 404 gets a fixed notice instead of the server message, and every failure shows a
            // retry button that calls load() again; only a 401 is also forwarded to the owner's
            // failure consumer.
            @Override public void failure(NativeApi.ApiError error) {
                if (alive()) { root.removeAllViews(); root.addView(NativeUi.text(host, error.status == 404
                        ? "Этот раздел появится после обновления сервера." : error.message, 15, 500, NativeUi.MUTED));
                    NativeUi.space(root, 14); root.addView(NativeUi.button(host, "Попробовать снова", false, NativeHousehold.this::load));
                    if (error.status == 401) NativeHousehold.this.failure.accept(error); }
            }
        }));
    }

    /**
     * Rebuilds the screen in order: the accept button always, then an early stop when there is no
     * premise, an optional delegation note, an explanatory card with an early stop when canManage
     * is false, and otherwise the full management list.
     */
    private void render() {
        root.removeAllViews();
        root.addView(NativeUi.text(host, copy.people, 26, 800, NativeUi.INK));
        NativeUi.space(root, 10);
        root.addView(NativeUi.text(host, copy.householdIntro,
                15, 500, NativeUi.MUTED));
        NativeUi.space(root, 20); root.addView(NativeUi.button(host, "Принять приглашение", false, this::showAccept));
        NativeUi.space(root, 20);
        // Without a premise there is nothing to manage, so only the hint about accepting with the
        // invited address is shown.
        if (premiseId.isEmpty()) {
            root.addView(NativeUi.text(host,
                    "Можно принять приглашение до подключения своего адреса. Войдите с той почтой, на которую вас пригласили.",
                    14, 500, NativeUi.MUTED));
            return;
        }
        if (snapshot.optBoolean("delegated")) {
            LinearLayout note = NativeUi.inside(NativeUi.card(host, NativeUi.LILAC));
            TextView text = NativeUi.text(host, copy.youAdmin, 15, 600, NativeUi.INK);
            text.setTag("household-delegated");
            // NativeUi.inside returns the card's content layout, so the card itself is recovered
            // through getParent() before it is added to root.
            note.addView(text); root.addView((View) note.getParent());
            NativeUi.space(root, 16);
        }
        // Users who may not grant access see how to obtain that permission, and the member and
        // invitation lists are never built for them.
        if (!snapshot.optBoolean("canManage")) {
            LinearLayout body = NativeUi.inside(NativeUi.card(
                    host, NativeUi.LILAC));
            body.addView(NativeUi.text(host,
                    "work".equals(copy.space) ? "Как пригласить сотрудников"
                            : "Как пригласить близких",
                    19, 750, NativeUi.INK));
            NativeUi.space(body, 10);
            body.addView(NativeUi.text(host, "Сейчас ваш аккаунт может пользоваться этим адресом, но пока не может выдавать доступ другим людям. Попросите администратора назначить вас управляющим доступом для этого адреса. После назначения здесь появится кнопка «"
                            + copy.invite + "».", 15, 500, NativeUi.MUTED));
            NativeUi.space(body, 12);
            body.addView(NativeUi.text(host, "Это отдельное разрешение. Оно не назначается первому зарегистрированному человеку автоматически. Приглашённые люди не могут приглашать других.",
                    14, 500, NativeUi.MUTED));
            // The contact button appears only when the owner supplied a callback through the
            // longer constructors.
            if (contactAdministrator != null) {
                NativeUi.space(body, 16);
                body.addView(NativeUi.button(host, "Написать администрации",
                        true, contactAdministrator));
            }
            root.addView((View) body.getParent());
            return;
        }

        JSONArray members = NativeModels.array(snapshot, "members"); JSONArray invites = NativeModels.array(snapshot, "invitations");
        // Missing limits default to 0, which this code treats as no limit in both checks below.
        JSONObject limits = NativeModels.object(snapshot, "limits");
        int memberLimit = limits.optInt("members", 0);
        int pendingLimit = limits.optInt("pending", 0);
        int pendingCount = 0;
        // Counts pending invitations, preferring effectiveStatus over status. Example: pending
        // limit 3 with two pending and one expired entry gives a count of 2, so inviting stays
        // enabled.
        for (int i = 0; i < invites.length(); i++) {
            JSONObject pending = invites.optJSONObject(i);
            if (pending != null && "pending".equals(pending.optString("effectiveStatus", pending.optString("status")))) {
                pendingCount++;
            }
        }
        // A pendingLimit of 0 never disables inviting, whatever the count.
        boolean inviteLimited = pendingLimit > 0 && pendingCount >= pendingLimit;
        MaterialButton invite = NativeUi.button(host, copy.invite, true, this::showInvite);
        // At the limit the invite button stays visible but disabled, with the limit message added
        // in red below it.
        invite.setTag("household-invite"); invite.setEnabled(!inviteLimited); root.addView(invite); NativeUi.space(root, 10);
        if (inviteLimited) {
            root.addView(NativeUi.text(host, NativeModels.errorMessage("household_invitation_limit"), 14, 600, NativeUi.RED));
            NativeUi.space(root, 8);
        }
        // limitsText is called only when at least one limit is positive, which its final branch
        // relies on.
        if (memberLimit > 0 || pendingLimit > 0) {
            TextView summary = NativeUi.text(host, limitsText(memberLimit, pendingLimit), 13, 500, NativeUi.MUTED);
            summary.setTag("household-limits"); root.addView(summary); NativeUi.space(root, 10);
        }
        // The admin hint appears only when the viewer may appoint admins and at least one listed
        // member is editable.
        boolean ownerManage = snapshot.optBoolean("canAppoint");
        boolean delegated = snapshot.optBoolean("delegated");
        boolean manageableAdmin = false;
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member != null && member.optBoolean("canEdit")) {
                manageableAdmin = true;
            }
        }
        if (ownerManage && manageableAdmin) {
            root.addView(NativeUi.text(host, adminHintLine(copy), 14, 500, NativeUi.MUTED));
            NativeUi.space(root, 10);
        }
        NativeUi.space(root, 12);
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i); if (member == null) continue;
            LinearLayout body = NativeUi.inside(NativeUi.card(host, NativeUi.SURFACE));
            String status = member.optString("effectiveStatus", member.optString("status"));
            boolean isAdmin = member.optBoolean("admin");
            // The heading falls back from name to email to a default resident label.
            body.addView(NativeUi.text(host, member.optString("name", member.optString("email", "Житель")), 18, 750, NativeUi.INK));
            NativeUi.space(body, 6); body.addView(NativeUi.text(host, member.optString("email"), 14, 500, NativeUi.MUTED));
            NativeUi.space(body, 6);
            body.addView(NativeUi.text(host, memberLine(copy,
                    member.optString("role"), isAdmin, state(status)), 14, 600, NativeUi.INK));
            String expiresAt = member.optString("authorizationExpiresAt", "");
            // The "null" check catches a JSON null, which optString renders as the text "null".
            if (!expiresAt.isEmpty() && !expiresAt.equals("null")) {
                NativeUi.space(body, 6);
                body.addView(NativeUi.text(host, "Доступ до " + date(expiresAt), 13, 500, NativeUi.MUTED));
            }
            // The admin toggle is offered only to a viewer who may appoint, for an editable member
            // whose status is active; its label, style and action all flip on the member's current
            // admin flag.
            if (ownerManage && member.optBoolean("canEdit") && "active".equals(status)) {
                NativeUi.space(body, 14);
                MaterialButton admin = NativeUi.button(host,
                        isAdmin ? copy.removeAdmin() : copy.makeAdmin,
                        !isAdmin, () -> appoint(member, !isAdmin));
                admin.setTag("household-admin-toggle"); body.addView(admin);
            }
            // A delegated viewer never gets a revoke button for an admin member, even when
            // canRevoke is true.
            if (member.optBoolean("canRevoke") && (!delegated || !isAdmin)) {
                NativeUi.space(body, 14);
                body.addView(NativeUi.button(host, "Отозвать доступ", false, () -> confirmRevoke(member, true)));
            }
            root.addView((View) body.getParent()); NativeUi.space(root, 12);
        }
        // Re-reads the same invitations array counted above to build one card per entry; null
        // entries are skipped.
        JSONArray list = NativeModels.array(snapshot, "invitations");
        if (list.length() > 0) { NativeUi.space(root, 10);
            root.addView(NativeUi.text(host, "Приглашения", 20, 750, NativeUi.INK));
            NativeUi.space(root, 12);
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i); if (entry == null) continue;
            LinearLayout body = NativeUi.inside(NativeUi.card(host, NativeUi.SURFACE));
            body.addView(NativeUi.text(host, entry.optString("email"), 17, 700, NativeUi.INK));
            NativeUi.space(body, 6); body.addView(NativeUi.text(host, role(entry.optString("role")) + " · " + state(entry.optString("effectiveStatus", entry.optString("status"))), 14, 500, NativeUi.MUTED));
            // An expiry that is missing or not an ISO instant shows as a dash through date().
            NativeUi.space(body, 6); body.addView(NativeUi.text(host, "Принять до " + date(entry.optString("expiresAt")), 13, 500, NativeUi.MUTED));
            if (entry.optBoolean("canRevoke")) {
                NativeUi.space(body, 12); body.addView(NativeUi.button(host, "Отменить приглашение", false, () -> confirmRevoke(entry, false)));
            }
            root.addView((View) body.getParent()); NativeUi.space(root, 12);
        }
    }

    /**
     * Shared padded column used as the body of every dialog built here.
     */
    private LinearLayout form() { LinearLayout content = NativeUi.column(host); content.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 12), NativeUi.dp(host, 20), NativeUi.dp(host, 16)); return content; }
    /**
     * Shows the accept dialog prefilled with the stored invitation; the token is parsed only when
     * submit is pressed, so pasted links and raw codes both work.
     */
    private void showAccept() {
        if (!alive() || busy) return;
        LinearLayout form = form();
        form.addView(NativeUi.text(host, "Войдите с приглашённой почтой. Подтверждение почты обязательно.", 14, 500, NativeUi.MUTED));
        NativeUi.space(form, 14);
        TextInputEditText input = NativeUi.field(host, form, "Ссылка или код приглашения", invitation, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // Keeps the token out of saved view state and out of autofill.
        input.setSaveEnabled(false); input.setAutofillHints(null); input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        TextView error = NativeUi.text(host, "", 14, 600, NativeUi.RED); form.addView(error); NativeUi.space(form, 12);
        // The click listener is attached only after the dialog exists, because the success path
        // has to dismiss it.
        MaterialButton submit = NativeUi.button(host, copy.accept, true, () -> {});
        form.addView(submit);
        dialog = new MaterialAlertDialogBuilder(host).setTitle("Принять приглашение").setView(form)
                .setNegativeButton("Позже", null).create();
        submit.setOnClickListener(v -> {
            String token = parseInvitation(input.getText() == null ? "" : input.getText().toString());
            // Input is validated before the busy check, so an invalid paste gets a message even
            // while another request is running.
            if (token.isEmpty()) {
                error.setText("Вставьте полную ссылку или код из приглашения.");
                return;
            }
            if (busy || !alive()) return;
            busy = true;
            submit.setEnabled(false);
            error.setText("");
            // Accepting always posts to the resident path, including for operators.
            requests.add(api.post("/resident/household/accept",
                    NativeModels.json("token", token), new NativeApi.Callback() {
                @Override
                public void success(JSONObject value) {
                    busy = false;
                    if (!alive()) return;
                    // Clearing both the field and the stored invitation keeps a later dialog from
                    // being prefilled with the used code; the accepted callback lets the owner
                    // refresh its own state.
                    input.setText(""); invitation = "";
                    dialog.dismiss();
                    host.showMessage("Приглашение принято. Обновляем ваш дом.");
                    accepted.run();
                }

                @Override
                public void failure(NativeApi.ApiError problem) {
                    // busy is cleared before the alive() check so a dropped result still frees the
                    // flag.
                    busy = false;
                    if (!alive()) return;
                    submit.setEnabled(true);
                    error.setText(problem.message);
                    if (problem.status == 401) {
                        NativeHousehold.this.failure.accept(problem);
                    }
                }
            }));
        });
        dialog.show();
    }

    /**
     * Builds the invite form; the chosen role, rights, email and optional end date are read only
     * when "create" is pressed.
     */
    private void showInvite() {
        if (!alive() || busy) return;
        LinearLayout form = form();
        TextInputEditText email = NativeUi.field(host, form, "Почта приглашённого", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Position 0 is the invited role and position 1 the tenant role; the click handler relies
        // on this order.
        Spinner role = new Spinner(host); role.setAdapter(new ArrayAdapter<>(host, android.R.layout.simple_spinner_dropdown_item, new String[]{copy.roleInvited, copy.roleTenant}));
        role.setContentDescription("Кого приглашаете");
        form.addView(role); NativeUi.space(form, 12);

        // Each right is enabled only when the snapshot's rightsCeiling allows it; live and
        // openDoor start checked when allowed, archive always starts unchecked, and a missing
        // ceiling leaves all three disabled and unchecked.
        JSONObject ceiling = NativeModels.object(snapshot, "rightsCeiling"); MaterialCheckBox live = check(form, "Смотреть камеры", ceiling.optBoolean("live"), ceiling.optBoolean("live")), archive = check(form, "Смотреть архив", false, ceiling.optBoolean("archive"));
        MaterialCheckBox open = check(form, "Открывать дверь", ceiling.optBoolean("openDoor"), ceiling.optBoolean("openDoor"));
        // Archive implies live: checking archive checks live, and unchecking live clears archive.
        archive.setOnCheckedChangeListener((button, checked) -> { if (checked) live.setChecked(true); });
        live.setOnCheckedChangeListener((button, checked) -> { if (!checked) archive.setChecked(false); });
        form.addView(NativeUi.text(host, "Выгрузка записей и выдача доступа другим людям не передаются.", 13, 500, NativeUi.MUTED));
        NativeUi.space(form, 12); MaterialCheckBox dated = check(form, copy.termLimit, false, true);

        // A one-element array lets the date picker lambda replace the value; the default end date
        // is 30 days from today.
        LocalDate[] expiry = {LocalDate.now().plusDays(30)};
        MaterialButton date = NativeUi.button(host, "Доступ до " + expiry[0].format(
                DateTimeFormatter.ofPattern("dd.MM.yyyy")), false, () -> new DatePickerDialog(host,
                        (view, year, month, day) -> { expiry[0] = LocalDate.of(year, month + 1, day); dateLabel(form, expiry[0]); },
                        expiry[0].getYear(), expiry[0].getMonthValue() - 1, expiry[0].getDayOfMonth()).show());
        date.setTag("household-date"); form.addView(date);
        TextView error = NativeUi.text(host, "", 14, 600, NativeUi.RED); NativeUi.space(form, 12); form.addView(error); NativeUi.space(form, 12);
        MaterialButton create = NativeUi.button(host, "Создать приглашение", true, () -> {});
        form.addView(create);
        ScrollView scroller = new ScrollView(host); scroller.addView(form);
        dialog = new MaterialAlertDialogBuilder(host).setTitle(copy.inviteTitle).setView(scroller)
                .setNegativeButton("Отмена", null).create();
        create.setOnClickListener(v -> {
            String address = email.getText() == null ? "" : email.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) { error.setText("Проверьте электронную почту."); return; }
            // A tenant is always time-limited; an invited person is time-limited only when the
            // term box is ticked.
            boolean tenant = role.getSelectedItemPosition() == 1; boolean timed = tenant || dated.isChecked();
            // Accepts any day from today through today plus 365 days inclusive.
            if (timed && (expiry[0].isBefore(LocalDate.now()) || expiry[0].isAfter(LocalDate.now().plusDays(365))))
                { error.setText("Выберите срок в пределах следующего года."); return; }
            if (!alive() || busy) return;
            busy = true; create.setEnabled(false); error.setText("");
            // The end time is the last millisecond of the chosen day in the device zone: the start
            // of the next day minus 1 ms, printed as a UTC instant; untimed invitations send null.
            String until = timed ? expiry[0].plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().minusMillis(1).toString() : null;
            // Export is always sent as false, matching the note in the form that it cannot be
            // passed on.
            requests.add(api.post(base() + "/invitations", NativeModels.json("premiseId", premiseId,
                    "email", address, "role", tenant ? "tenant" : "invited", "rights", NativeModels.json(
                            "live", live.isChecked(), "archive", archive.isChecked(), "export", false, "openDoor", open.isChecked()), "residencyExpiresAt", until),
                    new NativeApi.Callback() {
                        @Override public void success(JSONObject value) { busy = false; if (!alive()) return; dialog.dismiss();
                            // A token that is not 64 lowercase hex characters is not shown; the
                            // list is reloaded instead so the new invitation still appears.
                            String token = value.optString("token"); if (!token.matches("[a-f0-9]{64}")) { host.showMessage("Приглашение создано. Обновите список; ссылка не была получена."); load(); return; }
                            // Hands the address, the token and the invitation's own expiry to the
                            // share dialog.
                            share(address, token, NativeModels.object(value, "invitation").optString("expiresAt")); }
                        @Override public void failure(NativeApi.ApiError problem) { busy = false; if (alive()) { create.setEnabled(true); error.setText(problem.message); if (problem.status == 401) NativeHousehold.this.failure.accept(problem); } }
                    }));
        });
        dialog.show();
    }

    /**
     * Creates a checkbox with the given initial and enabled state and appends it to the parent.
     */
    private MaterialCheckBox check(LinearLayout parent, String text, boolean checked, boolean enabled) { MaterialCheckBox box = new MaterialCheckBox(host); box.setText(text); box.setTextColor(NativeUi.INK); box.setChecked(checked); box.setEnabled(enabled); parent.addView(box); return box; }
    /**
     * Finds the date button by its tag inside the form, so only that dialog's button is
     * relabelled.
     */
    private void dateLabel(LinearLayout form, LocalDate date) { MaterialButton button = form.findViewWithTag("household-date"); if (button != null) button.setText("Доступ до " + date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))); }
    /**
     * Shows the one-time link for a new invitation; the link carries the token in its fragment,
     * the shape that parseInvitation accepts back.
     */
    private void share(String recipient, String token, String expires) {
        if (!alive()) return; String url = "https://resident-portal.example/resident#invite=" + token;
        LinearLayout form = form(); form.addView(NativeUi.text(host, "Приглашение для " + recipient, 17, 700, NativeUi.INK));
        NativeUi.space(form, 10); form.addView(NativeUi.text(host, "Принять до " + date(expires) + ". Ссылка сработает только для указанной подтверждённой почты. Сохраните её сейчас: повторно она не показывается.", 14, 500, NativeUi.MUTED));
        NativeUi.space(form, 16);
        // Sends the link as plain text through the system chooser.
        form.addView(NativeUi.button(host, "Поделиться приглашением", true, () -> { Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Приглашение в «Доступ» для " + recipient + "\n" + url); host.startActivity(Intent.createChooser(share, "Передать приглашение")); }));
        NativeUi.space(form, 10);
        form.addView(NativeUi.button(host, "Скопировать ссылку", false, () -> {
            ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Приглашение «Доступ»", url);
            // Marks the copied link as sensitive through the clip description extras before it is
            // placed on the clipboard.
            PersistableBundle sensitive = new PersistableBundle();
            sensitive.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(sensitive);
            clipboard.setPrimaryClip(clip);
            host.showMessage("Ссылка скопирована");
        }));
        dialog = new MaterialAlertDialogBuilder(host).setTitle("Приглашение готово").setView(form)
                .setPositiveButton("Готово", (value, which) -> load()).create();
        dialog.show();
    }

    /**
     * Confirms and posts a revoke for either a membership or an invitation, chosen by membership,
     * which also sets the wording and the endpoint segment.
     */
    private void confirmRevoke(JSONObject entry, boolean membership) {
        if (!alive() || busy) return;
        new MaterialAlertDialogBuilder(host).setTitle(membership ? "Отозвать доступ?" : "Отменить приглашение?")
                .setMessage(entry.optString("email") + (membership ? " больше не сможет пользоваться разрешениями этого дома. Если у него был код панели, его удаление подтверждается отдельно." : " не сможет принять эту ссылку."))
                .setNegativeButton("Оставить", null).setPositiveButton("Отозвать", (value, which) -> {
                    // busy is checked again at confirmation time because another action may have
                    // started while the dialog was open.
                    if (!alive() || busy) return; busy = true;
                    // The id falls back to membershipId, and the entry's version is sent as
                    // expectedVersion.
                    requests.add(api.post(base() + "/" + (membership ? "memberships/" : "invitations/") + Uri.encode(entry.optString("id", entry.optString("membershipId"))) + "/revoke",
                            NativeModels.json("expectedVersion", entry.optLong("version")), new NativeApi.Callback() {
                                // A "pending" physicalRevocation gets a message saying app access
                                // is gone while removal of the panel code still waits.
                                @Override public void success(JSONObject response) { busy = false; if (!alive()) return; host.showMessage("pending".equals(response.optString("physicalRevocation")) ? "Доступ в приложении отозван. Удаление кода ожидает связи с панелью." : "Доступ отозван"); load(); }
                                // Unlike the other actions, every revoke error goes to the owner's
                                // failure consumer and the list is not reloaded.
                                @Override public void failure(NativeApi.ApiError error) { busy = false; if (alive()) failure.accept(error); }
                            }));
                }).show();
    }

    /** Extracts the invitation token from a raw token or an invitation link; returns an empty string otherwise. */
    static String parseInvitation(String value) {
        // Input is trimmed first, and a bare 64-character lowercase hex code is returned as it is.
        String text = value == null ? "" : value.trim();
        if (text.matches("[a-f0-9]{64}")) return text;
        try {
            Uri uri = Uri.parse(text);
            // Exact scheme/host/path checks keep unrelated sites out.
            if ("https".equals(uri.getScheme()) && "resident-portal.example".equals(uri.getHost())
                    && "/resident".equals(uri.getPath())
                    && uri.getUserInfo() == null && uri.getPort() == -1) {
                String fragment = uri.getFragment();
                if (fragment == null) return "";
                // The fragment is parsed as a query string so getQueryParameter can read invite; a
                // fragment "invite=" followed by 64 hex characters yields that code.
                String token = Uri.parse("https://resident-portal.example/resident?" + fragment).getQueryParameter("invite");
                return token != null && token.matches("[a-f0-9]{64}") ? token : "";
            }
        } catch (Exception ignored) { }
        return "";
    }

    /**
     * Posts an admin grant or removal to the resident admins path; the id lookup prefers
     * membershipId here, the reverse of the revoke lookup.
     */
    private void appoint(JSONObject member, boolean admin) {
        if (!alive() || busy) return; busy = true;
        requests.add(api.post("/resident/household/admins", NativeModels.json("membershipId",
                member.optString("membershipId", member.optString("id")), "enabled", admin),
                new NativeApi.Callback() {
                    @Override public void success(JSONObject response) {
                        busy = false; if (!alive()) return;
                        host.showMessage(admin ? "Роль «" + copy.roleAdmin + "» назначена"
                                : "Роль «" + copy.roleAdmin + "» снята");
                        load();
                    }
                    @Override public void failure(NativeApi.ApiError error) {
                        // On failure the list is reloaded first so the toggle reflects server
                        // state, and then the error is forwarded.
                        busy = false; if (!alive()) return; load();
                        NativeHousehold.this.failure.accept(error);
                    }
                }));
    }

    /**
     * Example: role "tenant", admin true and a status text S give roleTenant, then roleAdmin, then
     * S, joined by " · ".
     */
    static String memberLine(NativeSpace.Copy copy, String role, boolean admin, String status) {
        return role(copy, role) + (admin ? " · " + copy.roleAdmin : "") + " · " + status;
    }

    /**
     * Lowercases only the first character of adminHint with a Russian locale so it reads on after
     * the colon; adminHint must have at least one character.
     */
    static String adminHintLine(NativeSpace.Copy copy) {
        return copy.roleAdmin + ": "
                + copy.adminHint.substring(0, 1).toLowerCase(new Locale("ru"))
                + copy.adminHint.substring(1);
    }

    /**
     * Example: 5 and 3 give the combined sentence; 5 and 0 give the member-only one; 0 and 3 fall
     * through to the pending-only one.
     */
    static String limitsText(int members, int pending) {
        if (members > 0 && pending > 0) {
            return "На один адрес — до " + members + " человек с доступом и до "
                    + pending + " ожидающих приглашений.";
        }
        if (members > 0) {
            return "На один адрес — до " + members + " человек с доступом.";
        }
        return "На один адрес — до " + pending + " ожидающих приглашений.";
    }

    private String role(String value) {
        return role(copy, value);
    }

    /**
     * Any role other than tenant or invited, including an empty one, shows as the resident role.
     */
    private static String role(NativeSpace.Copy copy, String value) {
        return value.equals("tenant") ? copy.roleTenant
                : value.equals("invited") ? copy.roleInvited : copy.roleResident;
    }

    /**
     * Maps known status codes to Russian labels; anything else, including an empty status, gets a
     * generic unavailable label.
     */
    private static String state(String value) {
        switch (value) {
            case "pending": return "Ожидает принятия";
            case "active": return "Доступ действует";
            case "expired": return "Срок истёк";
            case "accepted": return "Принято";
            case "revoked": return "Отозвано";
            default: return "Недоступно";
        }
    }

    private static String date(String value) {
        // Parses an ISO instant and formats it in the device zone; an empty or invalid value shows
        // a dash.
        try { return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value)); }
        catch (Exception error) { return "—"; }
    }

    /** Clears any pasted code, cancels pending requests and dismisses the open dialog. */
    @Override public void close() {
        // Setting closed first makes alive() false, so any callback that still arrives does
        // nothing beyond clearing busy.
        closed = true;
        invitation = "";
        for (NativeApi.Call call : requests) call.cancel();
        requests.clear();
        if (dialog != null) dialog.dismiss();
        root.removeAllViews();
    }
}
