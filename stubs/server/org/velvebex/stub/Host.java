// The host's part (stand-in for a device running the app): fills what Robolectric and the JVM
// lack, starts the replacement server once per JVM and points the app at it with the settings
// NativeApi reads. Used by the launcher (Start) and the tests alike.
package org.velvebex.stub;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import org.velvebex.resident.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class Host {
    private static ReplacementServer server;
    /** The running services, one instance per class as on a device. */
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static int startId;

    private Host() {}

    /**
     * The one replacement server of this JVM, started with the app pointed at it; its state and
     * the device's keys are fresh.
     */
    public static synchronized ReplacementServer server() throws Exception {
        if (server == null) {
            server = new ReplacementServer();
            System.setProperty("velvebex.origin", server.origin);
            System.setProperty("velvebex.intercom", server.intercom.url);
            // HttpsURLConnection (the app's REST client) and OkHttp (its WebSocket) trust the
            // server's self-signed certificate, and nothing else.
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
            System.setProperty("javax.net.ssl.trustStore", ReplacementServer.certificate().getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", ReplacementServer.PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            allowPatch();
        } else {
            server.reset();
        }
        DeviceKeyStore.install();
        videoDecoder();
        freshProcess();
        return server;
    }

    /**
     * The JVM has no video decoders: an H.264 decoder run by Robolectric's MediaCodec shadow, which
     * passes each sample through, lets the player reach its playing state.
     */
    private static void videoDecoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level}).build()).build());
        ShadowMediaCodec.addDecoder("host.avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (input, output) -> output.put(input)));
    }

    /**
     * A new process of the app, as after a start or a reboot: Robolectric keeps the app's
     * process-wide state (the one intercom engine, the crash handler, the downloads, the queue of
     * messages) from one run to the next, so the old engine is ended with its socket, and the
     * runtime's default handler is back.
     */
    public static void freshProcess() throws Exception {
        Class<?> intercom = Class.forName("org.velvebex.resident.NativeIntercom");
        Object engine = field(intercom, null, "instance");
        if (engine != null) {
            ((android.os.Handler) field(engine.getClass(), engine, "work")).getLooper().quit();
            ((okhttp3.OkHttpClient) field(engine.getClass(), engine, "client")).dispatcher().cancelAll();
        }
        clear(intercom, "instance");
        clear(intercom, "crashHandler");
        // The process's one downloads runner holds that process's application.
        clear(Class.forName("org.velvebex.resident.NativeDownloads"), "shared");
        clear(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager");
        // Android's runtime always has a default handler that reports an uncaught exception; on
        // the JVM the host's prints it.
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> failure.printStackTrace());
        services.clear();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The running service of this class, or null. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /**
     * Robolectric only records started services: the host creates each (once while it runs) and
     * delivers the start to its onStartCommand, and destroys one that stopped itself.
     */
    static void runServices() throws Exception {
        services.values().removeIf(controller -> {
            if (!Shadows.shadowOf(controller.get()).isStoppedBySelf()) return false;
            controller.destroy();
            return true;
        });
        ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) services.put(name, controller = build(Class.forName(name).asSubclass(Service.class), intent).create());
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private static <T extends Service> ServiceController<T> build(Class<T> type, Intent intent) {
        return Robolectric.buildService(type, intent);
    }

    /**
     * Android's HttpURLConnection sends PATCH, the JVM's refuses it: TRACE, which the app never
     * uses, gives its place to PATCH (needs --add-opens java.base/java.net=ALL-UNNAMED).
     */
    private static void allowPatch() throws Exception {
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        field.setAccessible(true);
        String[] methods = (String[]) field.get(null);
        for (int index = 0; index < methods.length; index++) if (methods[index].equals("TRACE")) methods[index] = "PATCH";
    }

    /** Starts MainActivity with this intent, past its launch scene, and lets it settle. */
    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        intent.setClassName("org.velvebex.resident", MainActivity.class.getName());
        // A device gives the resumed activity's window focus; setup() does not.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle(controller.get());
        return controller;
    }

    /**
     * Runs the main looper, moving the clock on in small steps, until the screen's texts have not
     * changed for a while and the server has nothing in hand: replies arrive on the app's own
     * threads and are posted back to it.
     */
    public static void settle(Activity activity) throws Exception {
        String last = "";
        long stableSince = System.currentTimeMillis(), deadline = stableSince + 15000;
        while (System.currentTimeMillis() < deadline) {
            step();
            String now = String.join("\n", texts(activity));
            if (!now.equals(last) || server != null && server.busy(300) || appWorking() || messageWaiting()) {
                last = now;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 400) {
                return;
            }
            Thread.sleep(25);
        }
    }

    /** Runs after each step of the app's clock, so that a test can see what the step showed. */
    public static Runnable onStep = () -> {};

    /** Moves the app's clock on by 20 ms, running what falls due and the services it started. */
    public static void step() throws Exception {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        runServices();
        onStep.run();
    }

    /** Whether a message waits for the one in front of it to go (material's one queue of snackbars). */
    private static boolean messageWaiting() throws Exception {
        Class<?> manager = Class.forName("com.google.android.material.snackbar.SnackbarManager");
        Object instance = field(manager, null, "snackbarManager");
        return instance != null && field(manager, instance, "nextSnackbar") != null;
    }

    /** Whether one of the app's request threads is at work (idle ones wait for their next task). */
    private static boolean appWorking() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().matches("VelveBex-(HTTPS|updates|chat-photo)")) {
                if (thread.getState() != Thread.State.WAITING) return true;
            }
        }
        return false;
    }

    /** The texts a user sees: the window's, then those of a dialog in front of it. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextInputLayout && ((TextInputLayout) view).getHint() != null) {
            texts.add("[" + ((TextInputLayout) view).getHint() + "]");
        }
        if (view instanceof TextView && !(view instanceof EditText)) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), texts);
        }
    }

    /** Draws a window into a PNG (needs @GraphicsMode(NATIVE)). */
    public static void screenshot(View window, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
