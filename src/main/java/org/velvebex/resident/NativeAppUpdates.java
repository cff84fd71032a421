/*
 * Fetches the published release JSON over HTTPS on a single daemon worker thread, checks that it
 * is usable, and reports the outcome to a Listener on the main thread. check starts a run and
 * raises generation. deliver posts back to the main looper and drops the result if close ran or
 * generation changed since that run began, so onStop and close cancel a pending result without
 * waiting for the request. The checking flag refuses a second check until a result is accepted or
 * onStop clears it.
 */
package org.velvebex.resident;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Checks the published release data of the app on its own HTTPS request, without the session.
 * Work runs on one background thread and results reach the listener on the main thread.
 */
final class NativeAppUpdates {
    /** The published release data, next to the API on the same origin. */
    static final String RELEASE_URL = NativeApi.ORIGIN + "/app/android/release.json";
    /**
     * A release counts as newer only when its versionCode is above this: 150 is offered, 149 is
     * not.
     */
    static final int INSTALLED_VERSION = 149;
    /**
     * 64 KiB; the size is checked after each chunk, so at most one 8192-byte buffer beyond the
     * limit is read before fetch throws.
     */
    private static final int RELEASE_LIMIT = 64 * 1024;

    /**
     * Both methods run on the main thread through deliver; manual is handed back as check received
     * it.
     */
    interface Listener {
        /**
         * available is true only when compatible is true as well.
         */
        void onResult(Release release, boolean available, boolean compatible, boolean manual);
        void onFailure(String message, boolean manual);
    }

    static final class Release {
        final int versionCode;
        final String versionName;
        final String publishedAt;
        final String releaseNotes;
        final String apkUrl;
        final String sha256;
        final long bytes;
        final int minSdk;

        /**
         * Missing keys give 0 for versionCode and bytes through optInt and optLong, and 26 for
         * minSdk.
         */
        Release(JSONObject data) {
            versionCode = data.optInt("versionCode");
            versionName = NativeModels.text(data, "versionName");
            publishedAt = NativeModels.text(data, "publishedAt");
            releaseNotes = NativeModels.text(data, "releaseNotes");
            apkUrl = NativeModels.text(data, "apkUrl");
            sha256 = NativeModels.text(data, "sha256");
            bytes = data.optLong("bytes");
            minSdk = data.optInt("minSdk", 26);
        }

        boolean isNewerThan(int installedVersionCode) { return versionCode > installedVersionCode; }

        /**
         * Divides by 1,048,576 and keeps one decimal: 15,728,640 bytes gives "15.0 МБ". Locale.US
         * keeps the dot as the separator.
         */
        String sizeLabel() { return String.format(Locale.US, "%.1f МБ", bytes / 1_048_576d); }
    }

    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "VelveBex-updates");
        thread.setDaemon(true);
        return thread;
    });
    /** Raised by onStop and close, so a result of an earlier check is dropped. */
    private int generation;
    /**
     * Set by check; cleared by deliver when a result is accepted, or by onStop.
     */
    private boolean checking;
    private boolean closed;

    NativeAppUpdates(Listener listener) { this.listener = listener; }

    void check(boolean manual) {
        // A call while a check runs, or after close, returns with no callback at all.
        if (closed || checking) return;
        checking = true;
        // The run keeps its own number. check gives 1, onStop raises it to 2, and the run's later
        // result for 1 is dropped.
        int current = ++generation;
        worker.execute(() -> {
            Release release;
            try {
                release = fetch();
            } catch (Exception failure) {
                deliver(current, () -> listener.onFailure(
                        "Не удалось проверить обновления. Проверьте интернет и попробуйте ещё раз.", manual));
                return;
            }
            // With minSdk 26 on SDK 25 the release is incompatible, so it is not available even
            // when newer.
            boolean compatible = Build.VERSION.SDK_INT >= release.minSdk;
            boolean available = compatible && release.isNewerThan(INSTALLED_VERSION);
            deliver(current, () -> listener.onResult(release, available, compatible, manual));
        });
    }

    boolean isChecking() { return checking; }

    /** A running check is dropped; the next check starts afresh. */
    void onStop() {
        generation++;
        checking = false;
    }

    void close() {
        closed = true;
        onStop();
        // Interrupts the worker; any result it still posts is dropped, because closed is already
        // set.
        worker.shutdownNow();
    }

    /** Only an https link to an .apk on the release origin is opened; anything else gives null. */
    static String validatedApkUrl(String apkUrl) {
        try {
            URI uri = new URI(apkUrl);
            URI origin = URI.create(NativeApi.ORIGIN);
            // Requires the https scheme, the same host and port as ORIGIN (getPort is -1 when
            // neither gives one), no user info and no fragment. The path must be segments of
            // letters, digits, '_', '.' or '-' ending in ".apk".
            if (!"https".equals(uri.getScheme()) || !origin.getHost().equals(uri.getHost())
                    || uri.getPort() != origin.getPort() || uri.getRawUserInfo() != null
                    || uri.getRawFragment() != null || uri.getRawPath() == null
                    || !uri.getRawPath().matches("(/[A-Za-z0-9_.-]+)+\\.apk")) return null;
            return uri.toString();
        } catch (Exception invalid) {
            return null;
        }
    }

    private void deliver(int current, Runnable result) {
        main.post(() -> {
            // A dropped result leaves checking as onStop or close set it.
            if (closed || current != generation) return;
            checking = false;
            result.run();
        });
    }

    private static Release fetch() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) URI.create(RELEASE_URL).toURL().openConnection();
        try {
            // With redirects not followed, a 3xx reply fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "VelveBex-Native-Android/2");
            if (connection.getResponseCode() != 200) throw new IllegalStateException("release_unavailable");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                    if (body.size() > RELEASE_LIMIT) throw new IllegalStateException("release_too_large");
                }
            }
            // A body that isn't a JSON object makes the constructor throw, which check reports as
            // a failure.
            Release release = new Release(new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8)));
            // A release the page could not show or link to counts as a failed check.
            if (release.versionCode <= 0 || release.versionName.isEmpty()
                    || validatedApkUrl(release.apkUrl) == null || !release.sha256.matches("[a-f0-9]{64}")) {
                throw new IllegalStateException("invalid_release");
            }
            return release;
        } finally {
            // Runs on success and on every exception alike.
            connection.disconnect();
        }
    }
}
