// Part of the replacement server (see ReplacementServer): the published release of the Android
// app, /app/android/release.json beside the API, and its file. A device build gets its releases
// from the product's site; here the published build is a stand-in file (a test may publish
// another), and its size and SHA-256 are those of the bytes served.
package org.velvebex.stub;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import org.velvebex.stub.ReplacementServer.Failure;
import org.velvebex.stub.ReplacementServer.Json;
import org.velvebex.stub.ReplacementServer.Reply;

public final class Releases {
    /** As installed: a check finds nothing newer until a test publishes it. */
    public volatile int versionCode = 149;
    public volatile String versionName = "1.4.9";
    public volatile String releaseNotes = "Исправления и улучшения.";
    public volatile int minSdk = 26;
    public volatile Instant publishedAt;
    /** The published file, served at apkUrl when that is on this server. */
    public volatile byte[] apk = "Stand-in for the published build of «Доступ».".getBytes(StandardCharsets.UTF_8);
    public volatile String apkUrl;

    Releases(ReplacementServer server) {
        publishedAt = Instant.ofEpochMilli(server.store.now());
        apkUrl = server.origin + "/app/android/dostup.apk";
        server.route("GET", "/app/android/release.json", request -> Reply.ok(Json.object("versionCode", versionCode,
                "versionName", versionName, "publishedAt", publishedAt.toString(), "releaseNotes", releaseNotes,
                "apkUrl", apkUrl, "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)),
                "bytes", apk.length, "minSdk", minSdk)));
        server.route("GET", "/app/android/[A-Za-z0-9_.-]+\\.apk", request -> {
            if (!request.path.equals(URI.create(apkUrl).getPath())) throw new Failure(404, "not_found");
            return new Reply(200, "application/vnd.android.package-archive", apk);
        });
    }
}
