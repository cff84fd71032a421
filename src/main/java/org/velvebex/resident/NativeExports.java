/*
 * Helpers for exported recordings. They build the file name and MIME type, pick a size cap per
 * download path, and compute clip or interval boundaries from JSON timestamps or from clock times.
 */
package org.velvebex.resident;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Locale;

import org.json.JSONObject;

final class NativeExports {

    /**
     * The caps are 5 GiB for a single clip and 350 GiB for a zip bundle.
     */
    static final long CLIP_MAX_BYTES = 5_368_709_120L;
    static final long BUNDLE_MAX_BYTES = 375_809_638_400L;

    static boolean bundle(JSONObject job) {
        return "archive_bundle".equals(job.optString("format"));
    }

    static String filename(JSONObject job) {
        // Replaces slashes, reserved characters and control characters with underscores. An empty
        // result falls back to the default title, and the name is cut to 100 characters before the
        // extension is added.
        String base = job.optString("title", "Запись")
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (base.isEmpty()) base = "Запись";
        base = base.substring(0, Math.min(base.length(), 100));
        return base + (bundle(job) ? ".zip" : ".mp4");
    }

    static String mime(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".zip")) return "application/zip";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".webp")) return "image/webp";
        return "application/octet-stream";
    }

    static long downloadLimit(String path, String filename) {
        // A path that is not an export video URL with a 36-character hex-and-dash id is capped at
        // 512 MiB. A matching path gets the bundle cap only when the name ends in .zip.
        if (!path.matches("/resident/exports/[a-f0-9-]{36}/video(?:\\?download=1)?")) {
            return 512L * 1024L * 1024L;
        }
        if (filename != null && filename.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            return BUNDLE_MAX_BYTES;
        }
        return CLIP_MAX_BYTES;
    }

    static Instant[] initialClip(JSONObject job) {
        long start = Instant.parse(job.optString("startAt")).toEpochMilli();
        long end = Instant.parse(job.optString("endAt")).toEpochMilli();
        // The start rounds up and the end rounds down to whole seconds, so 12.300s becomes 13s and
        // 14.900s becomes 14s. A span under one second is rejected, and the clip is cut to at most
        // 60 seconds.
        long startSec = Math.floorDiv(start + 999, 1000) * 1000;
        long endSec = Math.floorDiv(end, 1000) * 1000;
        if (endSec - startSec < 1000) throw new IllegalArgumentException("recording_too_short");
        return new Instant[]{
                Instant.ofEpochMilli(startSec),
                Instant.ofEpochMilli(Math.min(endSec, startSec + 60_000))
        };
    }

    static Instant[] interval(LocalDate date, String startClock, String endClock, ZoneId zone) {
        Instant start = date.atTime(LocalTime.parse(startClock)).atZone(zone).toInstant();
        // An end clock that is not after the start clock falls on the next day, so 23:50 to 00:05
        // spans 15 minutes. Equal clocks give 24 hours and fail the check that the span is 1
        // second to 15 minutes.
        LocalDate target = LocalTime.parse(endClock).isAfter(LocalTime.parse(startClock))
                ? date : date.plusDays(1);
        Instant end = target.atTime(LocalTime.parse(endClock)).atZone(zone).toInstant();
        long seconds = Duration.between(start, end).getSeconds();
        if (seconds < 1 || seconds > 15 * 60) throw new IllegalArgumentException("invalid_interval");
        return new Instant[]{start, end};
    }
}
