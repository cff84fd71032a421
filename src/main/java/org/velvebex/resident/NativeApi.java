/*
 * Validates API routes against one fixed HTTPS origin, runs JSON, upload and download requests on
 * a four-thread pool, and posts their results to the main thread. Each request gets a Call that
 * records the session revision it started under. sessionLock guards the cookie, user id, expiry
 * and revision, and a change to them bumps the revision, so older calls fail with session_changed
 * or have their callbacks dropped. The session and per-user JSON caches live in private
 * preferences, encrypted with an AES-GCM key held in the Android keystore. retire() drains queued
 * work before closing, while close() cancels everything at once; after either, newCall refuses new
 * work.
 */
package org.velvebex.resident;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/** Private HTTPS client with encrypted cookie storage and lifecycle-aware request cancellation. */
public class NativeApi implements AutoCloseable {
    /** The API origin, read in this one place; the JVM property velvebex.origin points it elsewhere. */
    public static final String ORIGIN = System.getProperty("velvebex.origin", "https://homeportal.example");
    /**
     * Parsed once, so sameOrigin and the cookie domain check compare against the same host and
     * port that apiUrl prefixes onto every route.
     */
    private static final URI ORIGIN_URI = URI.create(ORIGIN);
    /**
     * Keystore alias of the AES key that encrypts both the stored session and the cache entries.
     */
    private static final String KEY_ALIAS = "org.velvebex.resident.session.v2";
    private static final String ACCOUNT_COOKIE = "velvebex_account";
    /**
     * Seven days in milliseconds (7 × 24 × 60 × 60 × 1000 = 604,800,000); it caps the cookie
     * lifetime and bounds restored expiry times.
     */
    private static final long SESSION_LIMIT_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Largest JSON response body read into memory, 4 MiB (4,194,304 bytes); a larger body fails
     * with file_too_large.
     */
    private static final int JSON_LIMIT = 4 * 1024 * 1024;
    /**
     * Largest serialized cache entry, 2 MiB counted in UTF-8 bytes; bigger values are quietly not
     * cached.
     */
    private static final int CACHE_LIMIT = 2 * 1024 * 1024;

    /**
     * Callbacks run on the main thread through deliver, and each task posts one of them; nothing
     * runs if the call was cancelled, the session changed or the client closed first.
     */
    public interface Callback { void success(JSONObject data); void failure(ApiError error); }
    public interface BytesCallback { void success(byte[] data, String contentType); void failure(ApiError error); }
    public interface DownloadCallback { void success(long bytes); void failure(ApiError error); }

    /** Cancellation check invoked while stream bytes move and once after the stream ends. */
    interface StreamCheck { void check() throws Exception; }

    /** Handler invoked on the main thread for payment-required request failures. */
    public interface PaymentListener { void paymentRequired(ApiError error); }

    /**
     * Carries the server's or a local error code, the HTTP status, and a message looked up from
     * the code; most client-side failures use status 0.
     */
    public static final class ApiError extends Exception {
        public final String code;
        public final int status;
        public final int retryAfterSeconds;
        public final String message;
        public final String objectId;

        public ApiError(String code, int status, int retryAfterSeconds) {
            this(code, status, retryAfterSeconds, "");
        }

        public ApiError(String code, int status, int retryAfterSeconds, String objectId) {
            super(NativeModels.errorMessage(code));
            this.code = code;
            this.status = status;
            // A negative Retry-After value is clamped to 0.
            this.retryAfterSeconds = Math.max(0, retryAfterSeconds);
            this.message = NativeModels.errorMessage(code);
            // A null objectId is stored as an empty string, so readers never see null.
            this.objectId = objectId == null ? "" : objectId;
        }

        /**
         * Both the 402 status and the exact code are required; a 402 with any other code is not
         * treated as payment-required.
         */
        public boolean paymentRequired() {
            return status == 402 && "payment_required".equals(code);
        }
    }

    /** Targeted cancellation token for suspended HTTPS work. */
    public static final class Call {
        /**
         * These three fields are volatile because the worker sets them while cancel may read them
         * from another thread; each is copied into a local before use.
         */
        private volatile Future<?> future;
        private volatile HttpsURLConnection connection;
        private volatile Runnable cancellationCleanup;
        private final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Session revision the call belongs to. acceptCookies and recordIdentity advance it when
         * this call itself changes the session, so its own result is still delivered while other
         * calls are dropped.
         */
        private volatile long sessionRevision;

        private Call(long sessionRevision) {
            this.sessionRevision = sessionRevision;
        }

        public Call() {
            this(0);
        }

        /**
         * The flag is set first so worker checks see it; then any document cleanup runs, the open
         * connection is dropped to unblock reads, and the worker thread is interrupted through the
         * future.
         */
        public void cancel() {
            cancelled.set(true);
            Runnable cleanup = cancellationCleanup;
            if (cleanup != null) cleanup.run();
            HttpsURLConnection current = connection;
            if (current != null) current.disconnect();
            Future<?> task = future;
            if (task != null) task.cancel(true);
        }

        public boolean isCancelled() {
            return cancelled.get();
        }

        /**
         * False until the task has been submitted and has finished.
         */
        public boolean isDone() {
            Future<?> task = future;
            return task != null && task.isDone();
        }

        /**
         * Thrown as IOException so the usual network error path unwinds the worker; for a
         * cancelled call, deliver then drops the resulting failure.
         */
        private void check() throws IOException {
            if (isCancelled() || Thread.currentThread().isInterrupted()) {
                throw new IOException("cancelled");
            }
        }
    }

    /**
     * The application context, so the client does not keep an activity alive.
     */
    private final Context context;
    private final SharedPreferences preferences;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Four daemon threads run every request, upload, download and cache write; being daemons, they
     * do not keep the process alive.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "VelveBex-HTTPS");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guards accountCookie, userId, expiresAt, sessionRevision, closed and retiring, plus the
     * session and cache preference writes made with them.
     */
    private final Object sessionLock = new Object();
    /**
     * Calls that are queued or running; close cancels each one, and each task removes its own
     * entry when it ends.
     */
    private final Set<Call> activeCalls = ConcurrentHashMap.newKeySet();
    private String accountCookie = "";
    private String userId = "";
    private long expiresAt;
    /**
     * Incremented on each cookie change, identity reset, clearSession, retire and close; connect
     * refuses a Call holding an older value, and deliver drops its result.
     */
    private long sessionRevision;
    private boolean closed;
    /**
     * Set by retire or close; it blocks new calls, cookie and identity updates, and session
     * persistence.
     */
    private boolean retiring;
    private volatile PaymentListener paymentListener;

    /**
     * Restores the stored session synchronously, so hasStoredSession is already accurate when the
     * constructor returns; this does keystore decryption on the calling thread.
     */
    public NativeApi(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("velvebex_native_private_v2", Context.MODE_PRIVATE);
        restoreSession();
    }

    /**
     * Accepts an https URL or a path under /api/local, /auth, /resident or /operator and returns a
     * canonical URL on ORIGIN; anything else throws invalid_route. Backslashes, control characters
     * and inputs over 8192 characters are rejected before parsing.
     */
    public static String apiUrl(String rawPath) {
        if (rawPath == null || rawPath.length() > 8192 || rawPath.indexOf('\\') >= 0 || rawPath.chars().anyMatch(character -> character < 32 || character == 127)) {
            throw new IllegalArgumentException("invalid_route");
        }
        // /auth/, /resident/ and /operator/ paths get /api/local inserted, so /resident/home?x=1
        // becomes ORIGIN + /api/local/resident/home?x=1. Any other shape becomes an empty string,
        // which has no scheme and fails the https check.
        String candidate = rawPath.startsWith("https://") ? rawPath
            : rawPath.startsWith("/api/local/") ? ORIGIN + rawPath
            : rawPath.startsWith("/auth/") || rawPath.startsWith("/resident/") || rawPath.startsWith("/operator/") ? ORIGIN + "/api/local" + rawPath
            : "";
        try {
            URI uri = new URI(candidate);
            String path = uri.getRawPath();
            // The path must lie under one of the three route families and use only letters, digits
            // and _ . / : -. Percent escapes, empty segments and dot segments are refused, so the
            // request path is exactly the validated one; user info and fragments are refused too.
            if (!"https".equals(uri.getScheme()) || !sameOrigin(uri.getHost(), uri.getPort())
                || uri.getRawUserInfo() != null || uri.getRawFragment() != null || path == null || !path.matches("/api/local/(auth|resident|operator)/[A-Za-z0-9_./:-]+")
                || path.contains("//") || path.contains("%") || path.contains("/./") || path.contains("/../") || path.endsWith("/.") || path.endsWith("/..")) {
                throw new IllegalArgumentException("invalid_route");
            }
            // The URL is rebuilt from ORIGIN with the raw path and query, so an absolute URL comes
            // back in the same form as a relative one.
            return ORIGIN + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("invalid_route");
        }
    }

    /** Host and port (-1 meaning 443) of the API origin. */
    static boolean sameOrigin(String host, int port) {
        return ORIGIN_URI.getHost().equals(host)
                && (port == -1 ? 443 : port) == (ORIGIN_URI.getPort() == -1 ? 443 : ORIGIN_URI.getPort());
    }

    /** Form-encodes one query component as UTF-8. */
    public static String query(String value) {
        try {
            // Form encoding turns a space into + and / into %2F; null encodes as an empty string.
            // UTF-8 support is mandatory in Java, so the AssertionError path does not occur.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            throw new AssertionError(error);
        }
    }

    /** Returns the cookie header only for valid account routes and an unexpired session. */
    public String peekCookieHeader(String rawPath) {
        // Called only for its validation, so an invalid route throws instead of returning a
        // cookie.
        apiUrl(rawPath);
        synchronized (sessionLock) {
            // An expired session yields an empty header; the stored values are left as they are.
            return accountCookie.isEmpty() || expiresAt <= System.currentTimeMillis() ? "" : ACCOUNT_COOKIE + "=" + accountCookie;
        }
    }

    /** Alias for {@link #peekCookieHeader(String)}. */
    public String cookies(String rawPath) {
        return peekCookieHeader(rawPath);
    }

    /**
     * Expiry is checked against the wall clock on every call, so this becomes false once expiresAt
     * passes, even though nothing is cleared.
     */
    public boolean hasStoredSession() {
        synchronized (sessionLock) {
            return !accountCookie.isEmpty() && expiresAt > System.currentTimeMillis();
        }
    }

    public void setPaymentListener(PaymentListener listener) {
        paymentListener = listener;
    }

    /**
     * Called on the main thread from deliverFailure, just before the request's own failure
     * callback; only errors that pass paymentRequired reach the listener.
     */
    protected void notifyPayment(ApiError error) {
        PaymentListener listener = paymentListener;
        if (listener != null && error.paymentRequired()) {
            listener.paymentRequired(error);
        }
    }

    public Call get(String path, Callback callback) { return request("GET", path, null, callback); }
    public Call post(String path, JSONObject body, Callback callback) { return request("POST", path, body, callback); }
    public Call patch(String path, JSONObject body, Callback callback) { return request("PATCH", path, body, callback); }
    public Call delete(String path, JSONObject body, Callback callback) { return request("DELETE", path, body, callback); }

    /**
     * Argument errors throw IllegalArgumentException on the caller's thread; network and server
     * errors arrive later through callback.failure.
     */
    public Call request(String method, String rawPath, JSONObject body, Callback callback) {
        // The method is upper-cased with Locale.ROOT, so "get" is accepted; null becomes empty and
        // is rejected.
        String normalizedMethod = method == null ? "" : method.toUpperCase(Locale.ROOT);
        if (!Arrays.asList("GET", "HEAD", "POST", "PATCH", "DELETE", "PUT").contains(normalizedMethod)) {
            throw new IllegalArgumentException("invalid_method");
        }
        final String url = apiUrl(rawPath);
        // GET and HEAD may not carry a body.
        if (Arrays.asList("GET", "HEAD").contains(normalizedMethod) && body != null) {
            throw new IllegalArgumentException("read_body");
        }
        // Serialized now, so later changes to body do not affect what is sent.
        final byte[] payload = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        // Registers the call, or throws client_closed once the client is retiring or closed.
        Call call = newCall();
        // On the worker: execute, let auth routes update the identity, then post success.
        // recordIdentity can still throw invalid_response, which turns a 2xx into a failure.
        call.future = worker.submit(() -> {
            try {
                JSONObject response = executeJson(call, normalizedMethod, url, payload, "application/json");
                recordIdentity(call, url, response);
                deliver(call, () -> callback.success(response));
            } catch (Exception error) {
                deliverFailure(call, callback, error);
            } finally {
                activeCalls.remove(call);
            }
        });
        return call;
    }

    /**
     * Reads a content URI fully into memory and POSTs it once to one of three fixed upload routes,
     * sending the MIME type as Content-Type.
     */
    public Call uploadRaw(String rawPath, Uri source, String mime, int maximumBytes, Callback callback) {
        String url = apiUrl(rawPath);
        String path = URI.create(url).getPath();
        boolean allowed = path.equals("/api/local/resident/documents")
            || path.equals("/api/local/resident/reading-photos")
            || path.equals("/api/local/resident/chat/attachments");
        if (!allowed || source == null || !"content".equals(source.getScheme())) {
            throw new IllegalArgumentException("invalid_upload_route");
        }
        // A null MIME is sent as application/octet-stream, which the documents route accepts and
        // the image routes reject.
        String safeMime = mime == null ? "application/octet-stream" : mime.toLowerCase(Locale.ROOT);
        // Documents allow octet-stream, PDF, JPEG and PNG; reading photos and chat attachments
        // allow only JPEG, PNG and WebP.
        if (path.endsWith("/documents") ? !Arrays.asList("application/octet-stream", "application/pdf", "image/jpeg", "image/png").contains(safeMime) : !Arrays.asList("image/jpeg", "image/png", "image/webp").contains(safeMime)) {
            throw new IllegalArgumentException("invalid_upload_type");
        }
        // The caller's limit is clamped to 3 MiB for chat attachments and 5 MiB otherwise; asking
        // for 10 MiB on reading-photos gives 5,242,880 bytes.
        final int limit = Math.min(maximumBytes, (path.endsWith("/chat/attachments") ? 3 : 5) * 1024 * 1024);
        // Rejects zero, negative and tiny limits before any work is queued.
        if (limit < 16) {
            throw new IllegalArgumentException("invalid_upload_limit");
        }
        Call call = newCall();
        call.future = worker.submit(() -> {
            // try-with-resources tolerates a null stream, so the check below can report
            // file_unavailable.
            try (InputStream input = context.getContentResolver().openInputStream(source)) {
                if (input == null) {
                    throw new ApiError("file_unavailable", 0, 0);
                }
                // The whole file is read before connecting, so the fixed-length POST knows its
                // size; an oversize file fails with file_too_large without contacting the server.
                byte[] file = readBounded(call, input, limit);
                // Not a GET or HEAD, so there is one attempt and no retry.
                JSONObject response = executeJson(call, "POST", url, file, safeMime);
                deliver(call, () -> callback.success(response));
            } catch (Exception error) {
                deliverFailure(call, callback, error);
            } finally {
                activeCalls.remove(call);
            }
        });
        return call;
    }

    /**
     * Streams a GET from a download route into destination, which the caller opens and closes;
     * bytes already written stay there if the transfer fails.
     */
    public Call download(String rawPath, OutputStream destination, long maximumBytes, DownloadCallback callback) {
        String url = downloadUrl(rawPath);
        if (destination == null || maximumBytes < 1L) {
            throw new IllegalArgumentException("invalid_destination");
        }
        Call call = newCall();
        call.future = worker.submit(() -> {
            try {
                // Unlike request, this path applies no cookies, does no identity update and sends
                // no payment notification on failure.
                long bytes = transfer(call, url, destination, maximumBytes);
                deliver(call, () -> callback.success(bytes));
            } catch (Exception error) {
                ApiError failure = apiError(error);
                deliver(call, () -> callback.failure(failure));
            } finally {
                activeCalls.remove(call);
            }
        });
        return call;
    }

    /** Convenience overload using a one-gigabyte size ceiling. */
    public Call download(String rawPath, OutputStream destination, DownloadCallback callback) {
        return download(rawPath, destination, 1073741824L, callback);
    }

    /**
     * Streams a media object directly into a provider-owned document without exposing a file
     * path and removes the incomplete document if the transfer fails or is cancelled.
     */
    public Call downloadToDocument(String rawPath, Uri destination, String expectedMime, long maximumBytes, DownloadCallback callback) {
        String url = downloadUrl(rawPath);
        // The destination must be a DocumentsContract document URI, and the limit must be between
        // 1 byte and 350 GiB (375,809,638,400 bytes).
        if (destination == null || !"content".equals(destination.getScheme())
                || !DocumentsContract.isDocumentUri(context, destination)
                || maximumBytes < 1L || maximumBytes > 375809638400L) {
            throw new IllegalArgumentException("invalid_destination");
        }
        Call call = newCall();
        // 0 means not started, 1 running, 2 completed, 3 cancelled before starting; the
        // compareAndSet calls decide whether the cancel path or the worker handles the document.
        AtomicInteger state = new AtomicInteger();
        // Deletes the partial document; this cleanup is shared by the cancel path and the worker's
        // finally block.
        Runnable cleanup = () -> {
            try {
                DocumentsContract.deleteDocument(context.getContentResolver(), destination);
            } catch (Exception ignored) {
                // The provider may have already removed the incomplete document.
            }
        };
        // If cancel comes before the task starts, state moves from 0 to 3 and the document is
        // deleted on a new daemon thread, so cancel, possibly on the main thread, does not wait
        // for the provider. Once the task runs, this swap fails and the worker's finally deletes
        // the document instead.
        call.cancellationCleanup = () -> {
            if (state.compareAndSet(0, 3)) {
                activeCalls.remove(call);
                Thread thread = new Thread(cleanup, "VelveBex-partial-download-cleanup");
                thread.setDaemon(true);
                thread.start();
            }
        };
        // If the pool rejects the task, cancel runs the cleanup above, so the empty document is
        // deleted before the exception reaches the caller.
        try {
            call.future = worker.submit(() -> {
                // A task that starts after cancellation finds state 3 and leaves without touching
                // the document.
                if (!state.compareAndSet(0, 1)) {
                    activeCalls.remove(call);
                    return;
                }
                try {
                    long bytes;
                    // The output is closed before the success check, so the provider has received
                    // every byte before the document is kept.
                    try (OutputStream output = context.getContentResolver().openOutputStream(destination, "w")) {
                        if (output == null) {
                            throw new ApiError("file_unavailable", 0, 0);
                        }
                        bytes = transfer(call, url, output, maximumBytes, expectedMime);
                    }
                    // Catches a cancel that arrived while the output was closing; without it, a
                    // cancelled transfer could be marked complete.
                    call.check();
                    // Set before posting success, so the finally block keeps the finished
                    // document.
                    state.set(2);
                    deliver(call, () -> callback.success(bytes));
                } catch (Exception error) {
                    ApiError failure = apiError(error);
                    deliver(call, () -> callback.failure(failure));
                } finally {
                    // A failure or cancellation after the task started leaves state at 1, so the
                    // partial document is deleted here.
                    if (state.get() != 2) cleanup.run();
                    call.cancellationCleanup = null;
                    activeCalls.remove(call);
                }
            });
            return call;
        } catch (RuntimeException rejected) {
            call.cancel();
            throw rejected;
        }
    }

    /**
     * Fetches a download route fully into memory and returns it with the raw Content-Type header,
     * which may carry parameters or be null.
     */
    public Call binary(String rawPath, int maximumBytes, BytesCallback callback) {
        String url = downloadUrl(rawPath);
        // Limits run from 1 byte to 16 MiB (16,777,216 bytes).
        if (maximumBytes < 1 || maximumBytes > 16_777_216) {
            throw new IllegalArgumentException("invalid_binary_limit");
        }
        Call call = newCall();
        call.future = worker.submit(() -> {
            HttpsURLConnection connection = null;
            try {
                connection = connect(call, "GET", url, null, null);
                ensureSuccess(connection);
                String mime = connection.getContentType();
                byte[] bytes;
                try (InputStream input = connection.getInputStream()) {
                    bytes = readBounded(call, input, maximumBytes);
                }
                deliver(call, () -> callback.success(bytes, mime));
            } catch (Exception error) {
                ApiError failure = apiError(error);
                deliver(call, () -> callback.failure(failure));
            } finally {
                if (connection != null) connection.disconnect();
                call.connection = null;
                activeCalls.remove(call);
            }
        });
        return call;
    }

    /**
     * Narrows apiUrl to media routes. Document, reading-photo, chat-attachment and export ids are
     * 36 lowercase hex-or-hyphen characters, and camera ids are 16 hex characters. Live streams
     * allow index.m3u8 or digits-sixdigits .ts segments, archives digits-sixdigits .mp4 files, and
     * a query string passes through.
     */
    public static String downloadUrl(String rawPath) {
        String url = apiUrl(rawPath);
        String pathOnly = URI.create(url).getRawPath();
        if (!pathOnly.matches("/api/local/resident/(documents/[a-f0-9-]{36}|reading-photos/[a-f0-9-]{36}|chat/attachments/[a-f0-9-]{36}|exports/[a-f0-9-]{36}/(video|manifest)|cameras/[a-f0-9]{16}/(live/(index\\.m3u8|[0-9]+-[0-9]{6}\\.ts)|archive/[0-9]+-[0-9]{6}\\.mp4))")) {
            throw new IllegalArgumentException("invalid_download_route");
        }
        return url;
    }

    /**
     * Runs under sessionLock, so the closed check and the captured revision come from the same
     * state.
     */
    private Call newCall() {
        synchronized (sessionLock) {
            if (closed || retiring) {
                throw new IllegalStateException("client_closed");
            }
            Call call = new Call(sessionRevision);
            activeCalls.add(call);
            return call;
        }
    }


    /**
     * GET and HEAD get two attempts and other methods one. The retry follows a 502, 503 or 504, or
     * an I/O error that is not SSL, after a 350 ms pause. Response cookies are applied before the
     * status is judged, so an error response can still clear the session.
     */
    private JSONObject executeJson(Call call, String method, String url, byte[] body, String contentType) throws Exception {
        int attempts = Arrays.asList("GET", "HEAD").contains(method) ? 2 : 1;
        for (int attempt = 0; attempt < attempts; attempt++) {
            HttpsURLConnection connection = null;
            try {
                connection = connect(call, method, url, body, contentType);
                int status = connection.getResponseCode();
                // Gateway errors are retried only while an attempt remains; on the last attempt
                // they are reported from the body like any other error.
                if (attempt + 1 < attempts && Arrays.asList(502, 503, 504).contains(status)) {
                    connection.disconnect();
                    connection = null;
                    call.check();
                    Thread.sleep(350L);
                    continue;
                }
                // connect disables redirects, so a 3xx is reported as redirect_denied with its
                // status.
                if (status >= 300 && status < 400) {
                    throw new ApiError("redirect_denied", status, 0);
                }
                JSONObject value;
                // A status of 400 or more reads the error stream, which may be null; a null stream
                // becomes invalid_response.
                try (InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                    // A successful HEAD has no body and returns an empty object.
                    if ("HEAD".equals(method) && status < 400) {
                        value = new JSONObject();
                    } else if (stream == null) {
                        throw new ApiError("invalid_response", status, 0);
                    } else {
                        // A body over JSON_LIMIT fails with file_too_large; one that is not a JSON
                        // object fails with invalid_response and the HTTP status.
                        byte[] bytes = readBounded(call, stream, JSON_LIMIT);
                        try {
                            value = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                        } catch (JSONException error) {
                            throw new ApiError("invalid_response", status, 0);
                        }
                    }
                }
                acceptCookies(call, connection);
                // For a non-2xx status, the code comes from the body's error field (default
                // request_failed) and the delay from Retry-After; objectId is read only for 402
                // responses.
                if (status < 200 || status >= 300) {
                    int retry = retryAfter(connection.getHeaderField("Retry-After"));
                    throw new ApiError(
                        value.optString("error", "request_failed"),
                        status,
                        retry,
                        status == 402 ? value.optString("objectId", "") : ""
                    );
                }
                return value;
            } catch (IOException error) {
                call.check();
                // ApiError is not an IOException, so server errors never reach this retry. A
                // cancelled call rethrows from check, and SSL failures and the last attempt
                // rethrow the error itself.
                if (error instanceof SSLException || attempt + 1 == attempts) throw error;
                Thread.sleep(350L);
            } finally {
                // Each attempt's connection is dropped here, including after the body has been
                // read into memory.
                if (connection != null) connection.disconnect();
                call.connection = null;
            }
        }
        throw new IOException("request_failed");
    }

    /**
     * Opens the connection and writes any body; the caller reads the response. The route is
     * validated again and the revision compared under sessionLock, so a call begun before a login
     * or logout fails with session_changed 409 instead of sending the new cookie.
     */
    private HttpsURLConnection connect(Call call, String method, String url, byte[] body, String contentType) throws Exception {
        call.check();
        url = apiUrl(url);
        synchronized (sessionLock) {
            if (call.sessionRevision != sessionRevision) throw new ApiError("session_changed", 409, 0);
        }
        HttpsURLConnection connection = (HttpsURLConnection) URI.create(url).toURL().openConnection();
        // Stored before any I/O so cancel can disconnect a blocked connect, write or read.
        call.connection = connection;
        // Redirects are off, timeouts are 15 s to connect and 20 s to read, and the HTTP cache is
        // bypassed.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-store");
        connection.setRequestProperty("User-Agent", "VelveBex-Native-Android/2");
        connection.setRequestProperty("Origin", ORIGIN);
        // The cookie is attached only while the session is unexpired.
        String cookie = peekCookieHeader(url);
        if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        // Every method except GET and HEAD sends a body, so a DELETE with no body sends the two
        // bytes {} as application/json.
        if (body != null || !Arrays.asList("GET", "HEAD").contains(method)) {
            byte[] payload = body == null ? "{}".getBytes(StandardCharsets.UTF_8) : body;
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType == null ? "application/json" : contentType);
            // Fixed-length mode sends Content-Length and streams the payload without the
            // connection buffering it.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                call.check();
                output.write(payload);
            }
        }
        // A last cancellation check before the caller waits for the response.
        call.check();
        return connection;
    }

    /**
     * Returns on 2xx. Otherwise it throws an ApiError whose code is the body's error field when
     * the error body is JSON, or else redirect_denied for 3xx and request_failed for other
     * statuses.
     */
    private void ensureSuccess(HttpsURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        if (status >= 200 && status < 300) return;
        String code = status >= 300 && status < 400 ? "redirect_denied" : "request_failed";
        try (InputStream stream = connection.getErrorStream();
             ByteArrayOutputStream bytes = stream == null ? null : new ByteArrayOutputStream()) {
            if (stream != null) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) != -1 && bytes.size() + read <= 65_536) bytes.write(buffer, 0, read);
                code = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).optString("error", code);
            }
        } catch (JSONException ignored) {
            // Keep the status-level code for non-JSON error bodies.
        }
        // Retry-After is passed on; no objectId is read on this path.
        throw new ApiError(code, status, retryAfter(connection.getHeaderField("Retry-After")));
    }

    private long transfer(Call call, String url, OutputStream destination, long maximumBytes) throws Exception {
        return transfer(call, url, destination, maximumBytes, null);
    }

    /**
     * GETs a download route into destination. The declared Content-Length is checked before any
     * byte is read. When expectedMime is given and is not application/octet-stream, the response's
     * base MIME type must match it, with application/x-zip-compressed accepted for
     * application/zip.
     */
    private long transfer(Call call, String url, OutputStream destination, long maximumBytes, String expectedMime) throws Exception {
        HttpsURLConnection connection = null;
        try {
            connection = connect(call, "GET", url, null, null);
            ensureSuccess(connection);
            long declared = connection.getContentLengthLong();
            if (declared > maximumBytes) throw new ApiError("file_too_large", 413, 0);
            if (expectedMime != null && !"application/octet-stream".equals(expectedMime)) {
                String actual = connection.getContentType();
                // Parameters and case are dropped, so "Video/MP4; codecs=x" becomes video/mp4; a
                // missing header becomes empty and fails the match.
                String mime = actual == null ? "" : actual.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
                if (!expectedMime.equals(mime) && !("application/zip".equals(expectedMime)
                        && "application/x-zip-compressed".equals(mime))) {
                    throw new ApiError("unexpected_file_type", 0, 0);
                }
            }
            try (InputStream input = connection.getInputStream()) {
                // The per-chunk check also stops with session_changed if the session changes
                // during the download.
                return transferBytes(input, destination, declared, maximumBytes, () -> {
                    call.check();
                    synchronized (sessionLock) {
                        if (call.sessionRevision != sessionRevision) {
                            throw new ApiError("session_changed", 409, 0);
                        }
                    }
                });
            }
        } finally {
            if (connection != null) connection.disconnect();
            call.connection = null;
        }
    }

    /**
     * Copies input to output in 64 KiB chunks, running check before each write and once at the
     * end; declared is -1 when unknown. With maximumBytes 100, no declared length and reads of 64
     * then 40 bytes, the total of 104 fails before the second write, leaving 64 bytes in output.
     */
    static long transferBytes(InputStream input, OutputStream output, long declared, long maximumBytes, StreamCheck check) throws Exception {
        if (declared > maximumBytes) throw new ApiError("file_too_large", 413, 0);
        long total = 0;
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) != -1) {
            check.check();
            total += read;
            if (total > maximumBytes) throw new ApiError("file_too_large", 413, 0);
            output.write(buffer, 0, read);
        }
        check.check();
        // A known length that differs from the bytes received fails as download_incomplete; output
        // is flushed only when the transfer succeeds.
        if (declared >= 0 && total != declared) throw new ApiError("download_incomplete", 0, 0);
        output.flush();
        return total;
    }

    /**
     * Buffers a stream in memory up to maximumBytes and checks for cancellation on each chunk; the
     * long addition cannot overflow the way an int sum near Integer.MAX_VALUE could.
     */
    private static byte[] readBounded(Call call, InputStream input, int maximumBytes) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = input.read(buffer)) != -1) {
            call.check();
            if ((long) output.size() + read > maximumBytes) throw new ApiError("file_too_large", 413, 0);
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Applies Set-Cookie headers under sessionLock. Only a Secure, HttpOnly account cookie with
     * path /api/local that is host-only or scoped to the origin host counts; others are skipped.
     * Nothing is applied for a retiring client, a cancelled call or a call from an older session.
     */
    private void acceptCookies(Call call, HttpsURLConnection connection) throws Exception {
        synchronized (sessionLock) {
            if (retiring || call.sessionRevision != sessionRevision || call.isCancelled()) return;
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() == null || !entry.getKey().equalsIgnoreCase("Set-Cookie")) continue;
                for (String header : entry.getValue()) {
                    List<HttpCookie> cookies;
                    try {
                        // A malformed header is skipped instead of failing the request.
                        cookies = HttpCookie.parse(header);
                    } catch (IllegalArgumentException ignored) {
                        continue;
                    }
                    for (HttpCookie cookie : cookies) {
                        if (!ACCOUNT_COOKIE.equals(cookie.getName()) || !cookie.getSecure() || !cookie.isHttpOnly()
                            || cookie.getDomain() != null && !Arrays.asList(ORIGIN_URI.getHost(), "." + ORIGIN_URI.getHost()).contains(cookie.getDomain().toLowerCase(Locale.ROOT))
                            || !"/api/local".equals(cookie.getPath())) continue;
                        // An empty value, Max-Age=0 or an expired cookie means logout: the session
                        // and every cache entry are cleared.
                        if (cookie.getValue().isEmpty() || cookie.getMaxAge() == 0 || cookie.hasExpired()) {
                            accountCookie = "";
                            expiresAt = 0;
                            userId = "";
                            clearCachesLocked();
                        } else if (cookie.getValue().matches("[a-f0-9]{64}")) {
                            accountCookie = cookie.getValue();
                            // With no Max-Age (-1), the lifetime is 7 days; otherwise Max-Age is
                            // capped at 604,800 s. Max-Age=3600 sets expiry to now + 3,600,000 ms.
                            long lifetime = cookie.getMaxAge() < 0 ? SESSION_LIMIT_MS : Math.min(cookie.getMaxAge(), 604800L) * 1000L;
                            expiresAt = System.currentTimeMillis() + lifetime;
                        } else {
                            continue;
                        }
                        // Bumping the revision invalidates other in-flight calls, while this call
                        // takes the new revision so its own response is still delivered.
                        sessionRevision += 1;
                        call.sessionRevision = sessionRevision;
                        // On a storage failure this throws secure_storage_unavailable, which fails
                        // the request after the in-memory session has already changed.
                        persistSession();
                    }
                }
            }
        }
    }

    /**
     * For the four auth routes, updates userId from the response's user object after a successful
     * request. A missing user clears the session and caches and bumps the revision; a present user
     * must have a 36-character id.
     */
    private void recordIdentity(Call call, String url, JSONObject response) throws Exception {
        String path = URI.create(url).getPath();
        if (!Arrays.asList("/api/local/auth/session", "/api/local/auth/login", "/api/local/auth/logout", "/api/local/auth/password/reset").contains(path)) {
            return;
        }
        synchronized (sessionLock) {
            if (retiring || call.sessionRevision != sessionRevision || call.isCancelled()) return;
            JSONObject user = response.optJSONObject("user");
            if (user == null) {
                accountCookie = "";
                expiresAt = 0;
                userId = "";
                clearCachesLocked();
                sessionRevision += 1;
                call.sessionRevision = sessionRevision;
            } else {
                String id = user.optString("id", "");
                // A malformed id fails the request with invalid_response and status 200; any
                // cookie already taken by acceptCookies stays.
                if (!id.matches("[a-f0-9-]{36}")) throw new ApiError("invalid_response", 200, 0);
                // Cache entries are wiped when a different user id replaces a known one; the first
                // id after an empty one keeps existing entries, which are already keyed per user.
                if (!userId.isEmpty() && !userId.equals(id)) clearCachesLocked();
                userId = id;
            }
            persistSession();
        }
    }

    /**
     * Local logout: bumps the revision so in-flight calls are refused or dropped, and removes the
     * stored session and all caches. It neither contacts the server nor cancels calls.
     */
    public void clearSession() {
        synchronized (sessionLock) {
            sessionRevision += 1;
            accountCookie = "";
            expiresAt = 0;
            userId = "";
            clearCachesLocked();
            preferences.edit().remove("session").commit();
        }
    }

    /**
     * Returns null when signed out or expired, for a disallowed key, or when the entry is missing
     * or fails to decrypt or parse; decryption runs while sessionLock is held.
     */
    public JSONObject readCache(String key) {
        synchronized (sessionLock) {
            if (userId.isEmpty() || !hasStoredSession() || !cacheKeyAllowed(key)) return null;
            try {
                String stored = preferences.getString(cachePreference(key), null);
                return stored == null ? null : new JSONObject(decrypt(stored));
            } catch (Exception error) {
                return null;
            }
        }
    }

    /**
     * Snapshots the owner and revision, then encrypts and stores on a worker thread. The snapshot
     * is checked again before and after encryption, so a write that races a logout, user switch,
     * retire or close is dropped.
     */
    public void writeCache(String key, JSONObject value) {
        final String serialized;
        final String ownerId;
        final long revision;
        synchronized (sessionLock) {
            if (closed || retiring || userId.isEmpty() || !hasStoredSession()
                    || value == null || !cacheKeyAllowed(key)) return;
            serialized = value.toString();
            // The size limit applies to the serialized UTF-8 form, not to the object.
            if (serialized.getBytes(StandardCharsets.UTF_8).length > CACHE_LIMIT) return;
            ownerId = userId;
            revision = sessionRevision;
        }
        // Rejection by a shut-down pool only means the entry is not cached.
        try {
            worker.submit(() -> {
                try {
                    synchronized (sessionLock) {
                        if (closed || retiring || revision != sessionRevision
                                || !ownerId.equals(userId) || !hasStoredSession()) return;
                    }
                    String encrypted = encrypt(serialized);
                    synchronized (sessionLock) {
                        if (closed || retiring || revision != sessionRevision
                                || !ownerId.equals(userId) || !hasStoredSession()) return;
                        preferences.edit().putString(cachePreference(key), encrypted).commit();
                    }
                } catch (Exception ignored) {
                    // A best-effort preview cache must never block the live request.
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The lifecycle shutdown path may reject a background cache write.
        }
    }

    /**
     * Allows housing, state, account, workspace, market, or chat- or chat_ followed by 1 to 80
     * letters, digits, _ or -.
     */
    private static boolean cacheKeyAllowed(String key) {
        return key != null && key.matches("(housing|state|account|workspace|market|chat[-_][A-Za-z0-9_-]{1,80})");
    }

    /**
     * The preference name is "cache." plus URL-safe Base64 of SHA-256 over userId:key, so entries
     * are per user and clearCachesLocked can find them by prefix.
     */
    private String cachePreference(String key) throws Exception {
        return "cache." + Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(
            (userId + ":" + key).getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public void clearCaches() {
        synchronized (sessionLock) {
            clearCachesLocked();
        }
    }

    /**
     * The caller must hold sessionLock. Removes every cache entry for every user and commits
     * synchronously.
     */
    private void clearCachesLocked() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String name : preferences.getAll().keySet()) {
            if (name.startsWith("cache.")) editor.remove(name);
        }
        editor.commit();
    }

    /**
     * The stored value must decrypt, hold a 64-hex cookie, expire in the future but at most 7 days
     * ahead, and have an empty or 36-character user id. Any failure, including a keystore error,
     * clears every preference, caches included.
     */
    private void restoreSession() {
        synchronized (sessionLock) {
            try {
                String stored = preferences.getString("session", null);
                if (stored == null) return;
                JSONObject value = new JSONObject(decrypt(stored));
                String cookie = value.optString("cookie", "");
                long expires = value.optLong("expiresAt", 0);
                String storedUserId = value.optString("userId", "");
                if (!cookie.matches("[a-f0-9]{64}") || expires <= System.currentTimeMillis() || expires > System.currentTimeMillis() + SESSION_LIMIT_MS
                    || !storedUserId.isEmpty() && !storedUserId.matches("[a-f0-9-]{36}")) throw new IOException("invalid_session");
                accountCookie = cookie;
                expiresAt = expires;
                userId = storedUserId;
            } catch (Exception ignored) {
                preferences.edit().clear().commit();
                accountCookie = "";
                expiresAt = 0;
                userId = "";
            }
        }
    }

    /**
     * The caller holds sessionLock. Does nothing while retiring. An empty cookie removes the
     * entry; otherwise the encrypted JSON is committed, and a failed commit or encryption throws
     * secure_storage_unavailable.
     */
    private void persistSession() throws Exception {
        if (retiring) return;
        if (accountCookie.isEmpty()) {
            preferences.edit().remove("session").commit();
            return;
        }
        JSONObject value = NativeModels.json("cookie", accountCookie, "expiresAt", expiresAt, "userId", userId);
        try {
            if (!preferences.edit().putString("session", encrypt(value.toString())).commit()) {
                throw new ApiError("secure_storage_unavailable", 0, 0);
            }
        } catch (ApiError error) {
            throw error;
        } catch (Exception error) {
            throw new ApiError("secure_storage_unavailable", 0, 0);
        }
    }

    /**
     * Loads or creates an AES key for GCM without padding. A key that can no longer be recovered
     * is deleted and replaced; older ciphertext then fails to decrypt, and restoreSession and
     * readCache treat it as absent.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey existing = null;
        try {
            existing = (SecretKey) store.getKey(KEY_ALIAS, null);
        } catch (UnrecoverableKeyException revoked) {
            store.deleteEntry(KEY_ALIAS);
        }
        if (existing != null) return existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Randomized encryption makes the keystore pick a new IV for each encryption, which is why
        // encrypt reads the IV back from the cipher.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    /**
     * Produces Base64(IV) + ":" + Base64(ciphertext with tag), bound to a fixed associated-data
     * string that decrypt must supply again.
     */
    private String encrypt(String plainText) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD("velvebex-native-private-v2".getBytes(StandardCharsets.UTF_8));
        String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return iv + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * split with -1 keeps empty parts, so exactly one colon is required; a wrong key, IV, tag or
     * associated data makes doFinal throw. The tag length is 128 bits.
     */
    private String decrypt(String value) throws Exception {
        String[] parts = value.split(":", -1);
        if (parts.length != 2) throw new IOException("invalid_storage");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        cipher.updateAAD("velvebex-native-private-v2".getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /**
     * Posts to the main thread and checks closed, cancellation and revision again there, so a
     * result that finished just before a cancel, logout or close is dropped. The callback runs
     * outside the lock, so it may call back into this client.
     */
    private void deliver(Call call, Runnable callback) {
        main.post(() -> {
            synchronized (sessionLock) {
                if (closed || call.isCancelled() || call.sessionRevision != sessionRevision) return;
            }
            callback.run();
        });
    }

    /**
     * The payment listener runs before the failure callback, and both are skipped together if the
     * delivery is dropped.
     */
    private void deliverFailure(Call call, Callback callback, Exception error) {
        ApiError failure = apiError(error);
        deliver(call, () -> {
            notifyPayment(failure);
            callback.failure(failure);
        });
    }

    /**
     * SSLException is tested before IOException because it is a subclass of it; interrupts map to
     * network_unavailable like other I/O errors.
     */
    private static ApiError apiError(Exception error) {
        if (error instanceof ApiError) return (ApiError) error;
        if (error instanceof SSLException) return new ApiError("secure_connection_failed", 0, 0);
        if (error instanceof IOException || error instanceof InterruptedException) return new ApiError("network_unavailable", 0, 0);
        return new ApiError("request_failed", 0, 0);
    }

    /**
     * Only whole seconds are understood, clamped to 0 through 86400; an HTTP-date or a missing
     * header (parseInt(null) throws NumberFormatException) gives 0.
     */
    private static int retryAfter(String value) {
        try { return Math.max(0, Math.min(86400, Integer.parseInt(value))); } catch (NumberFormatException ignored) { return 0; }
    }

    /** Stops accepting work, waits up to two minutes for queued work to finish, then closes. */
    public void retire() {
        synchronized (sessionLock) {
            // Only the first retire or close gets past this point.
            if (closed || retiring) return;
            retiring = true;
        }
        // shutdown lets queued tasks, including cache writes, finish while newCall refuses new
        // work; their results are still delivered because deliver checks closed, not retiring.
        worker.shutdown();
        Thread watcher = new Thread(() -> {
            try {
                // If work takes longer than 120 seconds or the watcher is interrupted, close
                // cancels whatever remains.
                if (!worker.awaitTermination(120, TimeUnit.SECONDS)) {
                    close();
                    return;
                }
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                close();
                return;
            }
            // After a clean drain, marks the client closed and clears the in-memory session on the
            // main thread, after the results already posted there; the stored session preference
            // is left in place.
            main.post(() -> {
                synchronized (sessionLock) {
                    closed = true;
                    sessionRevision += 1;
                    accountCookie = "";
                    userId = "";
                    expiresAt = 0;
                }
                activeCalls.clear();
            });
        }, "VelveBex-HTTPS-retire");
        watcher.setDaemon(true);
        watcher.start();
    }

    public void closeWhenIdle() { retire(); }

    @Override
    public void close() {
        // Shuts down at once: clears the in-memory session, keeping the stored preference, cancels
        // each tracked call, interrupts the workers and removes every pending post on this
        // handler, so no further callbacks are delivered.
        synchronized (sessionLock) {
            closed = true;
            retiring = true;
            sessionRevision += 1;
            accountCookie = "";
            userId = "";
            expiresAt = 0;
        }
        for (Call call : activeCalls) {
            call.cancel();
        }
        activeCalls.clear();
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }
}
