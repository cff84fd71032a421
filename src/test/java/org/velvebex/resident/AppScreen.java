package org.velvebex.resident;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.android.material.textfield.TextInputLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.velvebex.stub.Host;
import org.velvebex.stub.ReplacementServer;
import org.velvebex.stub.Store;

/** Base of the screen tests: the app against a fresh replacement server, driven like a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppScreen {
    protected ReplacementServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private static final String DOCUMENTS = "org.velvebex.resident.test.documents";
    private boolean documents;
    /**
     * Messages shown while the screen last settled, as one lasts only seconds of the app's clock;
     * they count until the clock moves on.
     */
    private final List<String> messages = new ArrayList<>();
    private boolean settling;

    @Before public void startServer() throws Exception {
        server = Host.server();
        Host.onStep = () -> {
            if (!settling) messages.clear();
            else if (activity != null) messages(activity.getWindow().getDecorView());
        };
    }

    @After public void closeApp() {
        if (controller != null) controller.pause().stop().destroy();
    }

    protected MainActivity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Starts the app as the launcher or a link does, and lets it settle. */
    protected MainActivity launch(Intent intent) throws Exception {
        controller = Host.launch(intent);
        activity = controller.get();
        return activity;
    }

    /**
     * Lets the app run until this holds, or fails the test after 30 s of the app's time; then the
     * screen settles on what followed.
     */
    protected void await(BooleanSupplier done) throws Exception {
        assertTrue("timed out in " + texts(), waitFor(done, 30));
        settle();
    }

    /** Presses the positive button of the dialog in front. */
    protected void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** A document of the test's documents provider, as the system's picker and save dialog hand out. */
    protected Uri document(String name) {
        if (!documents) {
            documents = true;
            ProviderInfo info = new ProviderInfo();
            info.authority = DOCUMENTS;
            info.packageName = activity.getPackageName();
            info.name = Documents.class.getName();
            Robolectric.buildContentProvider(Documents.class).create(info);
            Shadows.shadowOf(activity.getPackageManager()).addOrUpdateProvider(info);
            Shadows.shadowOf(activity.getPackageManager()).addIntentFilterForProvider(
                    new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }
        return DocumentsContract.buildDocumentUri(DOCUMENTS, name);
    }

    /** Answers the picker the app opened with a document of these bytes; returns the picker's intent. */
    protected Intent pick(String name, byte[] bytes) throws Exception {
        Uri document = document(name);
        Shadows.shadowOf(activity.getContentResolver()).registerInputStreamSupplier(document, () -> new ByteArrayInputStream(bytes));
        return answer(document);
    }

    /** Answers the save dialog the app opened with a new document; the app writes into the stream. */
    protected ByteArrayOutputStream save(String name) throws Exception {
        Uri document = document(name);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Shadows.shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        answer(document);
        return written;
    }

    /** Answers the picker or save dialog that the app opened last with this document. */
    protected Intent answer(Uri document) throws Exception {
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no picker open", asked);
        Shadows.shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(document));
        settle();
        return asked.intent;
    }

    /** The provider's part of a document: its display name and, by its extension, its type. */
    public static final class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {DocumentsContract.getDocumentId(uri)});
            return cursor;
        }

        @Override public String getType(Uri uri) { return NativeExports.mime(DocumentsContract.getDocumentId(uri)); }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }

    protected static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    protected void settle() throws Exception {
        messages.clear();
        settling = true;
        try { Host.settle(activity); } finally { settling = false; }
    }

    private void messages(View view) {
        if (view instanceof SnackbarContentLayout) {
            String text = ((SnackbarContentLayout) view).getMessageView().getText().toString().trim();
            if (!messages.contains(text)) messages.add(text);
        } else if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) messages(((ViewGroup) view).getChildAt(index));
        }
    }

    /**
     * Lets the app run, its clock moving on, until the condition holds or that much of the app's
     * time has passed (polls and players run on that clock; replies and media come in real time).
     */
    protected boolean waitFor(BooleanSupplier condition, int seconds) throws Exception {
        for (int step = 0; step < seconds * 50 && !condition.getAsBoolean(); step++) {
            Host.step();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** A confirmed resident, signed in through the sign-in form. */
    protected Store.User signedIn(String name, String email) throws Exception {
        Store.User user = server.accounts.add(name, email, "password-1");
        if (activity == null) launch();
        signIn(email, "password-1");
        return user;
    }

    /** A connected house: an intercom camera over its entrance door, and a yard camera. */
    protected Store.House house() {
        Store.House house = server.places.house("Москва", "Лесная улица", "5");
        Store.Camera entry = house.camera("Домофон у подъезда", "intercom");
        house.camera("Двор", "surveillance");
        house.door("Подъезд 1", entry);
        return house;
    }

    /** Anna, a confirmed resident of flat 12 in house(), signed in; her place paid when asked. */
    protected Store.User resident(boolean paid) throws Exception {
        Store.User user = server.accounts.add("Анна Иванова", "anna@example.org", "password-1");
        Store.Membership place = server.places.join(user, house(), "1", "12");
        if (paid) server.store.premises.get(place.premiseId).paidUntil = server.store.today().plusDays(30);
        if (activity == null) launch();
        signIn("anna@example.org", "password-1");
        return user;
    }

    protected void signIn(String email, String password) throws Exception {
        type("auth-email", email);
        type("auth-password", password);
        click("auth-submit");
        // A busy machine may answer after the screen has looked settled.
        for (long deadline = System.currentTimeMillis() + 30000; shows("Подключаемся…") && System.currentTimeMillis() < deadline; ) settle();
    }

    /** The texts on the screen, and the messages it showed while it last settled. */
    protected List<String> texts() {
        List<String> texts = Host.texts(activity);
        for (String message : messages) if (!texts.contains(message)) texts.add(message);
        return texts;
    }

    /** Some visible text contains this. */
    protected boolean shows(String part) {
        for (String text : texts()) if (text.contains(part)) return true;
        return false;
    }

    protected void assertShows(String part) {
        assertTrue("«" + part + "» not in " + texts(), shows(part));
    }

    protected void type(String tag, String value) throws Exception {
        TextView field = (TextView) find(tag);
        assertNotNull("no field " + tag + " in " + texts(), field);
        type((EditText) field, value);
    }

    protected void type(EditText field, String value) throws Exception {
        field.setText(value);
        settle();
    }

    /** The text field under this hint, in a dialog first. */
    protected EditText field(String hint) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText found = dialog != null && dialog.isShowing() ? field(dialog.getWindow().getDecorView(), hint) : null;
        found = found != null ? found : field(activity.getWindow().getDecorView(), hint);
        assertNotNull("no field «" + hint + "» in " + texts(), found);
        return found;
    }

    private static EditText field(View view, String hint) {
        if (!view.isShown()) return null;
        if (view instanceof TextInputLayout && hint.equals(String.valueOf(((TextInputLayout) view).getHint()))) {
            return ((TextInputLayout) view).getEditText();
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                EditText found = field(((ViewGroup) view).getChildAt(index), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view with this tag, or else the visible view whose text starts with this. */
    protected void click(String tagOrText) throws Exception {
        View view = find(tagOrText);
        assertNotNull("nothing to click: «" + tagOrText + "» in " + texts(), view);
        assertTrue("«" + tagOrText + "» is disabled", view.isEnabled());
        view.performClick();
        settle();
    }

    /** Chooses an option of the n-th drop-down list on the screen (a dialog's first). */
    protected void choose(int spinner, int option) throws Exception {
        List<Spinner> spinners = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        spinners(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), spinners);
        spinners.get(spinner).setSelection(option);
        settle();
    }

    private static void spinners(View view, List<Spinner> found) {
        if (view instanceof Spinner && view.isShown()) found.add((Spinner) view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) spinners(((ViewGroup) view).getChildAt(index), found);
        }
    }

    protected View find(String tagOrText) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), tagOrText) : null;
        return found != null ? found : find(activity.getWindow().getDecorView(), tagOrText);
    }

    private static View find(View view, String tagOrText) {
        if (!view.isShown()) return null;
        if (tagOrText.equals(view.getTag())) return view;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().startsWith(tagOrText)) {
            // A label inside a clickable row stands for the row.
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            return target.isClickable() ? target : view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = find(group.getChildAt(index), tagOrText);
                if (found != null) return found;
            }
        }
        return null;
    }
}
