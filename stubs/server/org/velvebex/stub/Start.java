// The launcher (the host's part): starts the replacement server, points the app at it, launches
// MainActivity under Robolectric, lets it run until the screen settles, then prints the visible
// texts and the server's outbox (the letters it would have sent) and writes a PNG of the screen.
// Run: mvn -B -ntp -q test -Dtest=Start
package org.velvebex.stub;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.velvebex.resident.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        ReplacementServer server = Host.server();
        System.out.println("Replacement server: " + server.origin);
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        System.out.println("---- screen ----");
        for (String text : Host.texts(activity)) System.out.println(text);
        System.out.println("---- outbox ----");
        for (Accounts.Mail mail : server.accounts.outbox) System.out.println(mail);
        System.out.println("----------------");
        Host.screenshot(activity.getWindow().getDecorView(), "target/start.png");
        System.out.println("Screenshot: target/start.png");
    }
}
