/*
 * Launches MainActivity under Robolectric with a MAIN intent after calling Host.server(), then
 * checks the screen's texts for the email and password fields and a «Войти» button, with no
 * sign-in step in the test.
 */
package org.velvebex.resident;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velvebex.stub.Host;

@RunWith(RobolectricTestRunner.class)
public class SignInScreenTest {
    @Test public void signedOutStartShowsTheSignInForm() throws Exception {
        Host.server();
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        List<String> texts = Host.texts(activity);
        // The whole list is the failure message, so a miss prints every text found; the bracketed
        // entries must equal a whole item, while the button only needs the prefix.
        assertTrue(texts.toString(), texts.contains("[Электронная почта]"));
        assertTrue(texts.toString(), texts.contains("[Пароль]"));
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.startsWith("Войти")));
    }
}
