/*
 * Runs at most two document downloads at once, each through its own NativeApi instance, and sends
 * each outcome to a single attached listener. Outcomes that finish while no listener is attached
 * are buffered, up to five, and replayed on the next attach. Every entry point that changes state
 * is synchronized on the instance, and shared() returns one process-wide instance. If a download
 * cannot start, the target document is deleted on a background daemon thread.
 */
package org.velvebex.resident;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

final class NativeDownloads {

    interface Listener {
        void finished(String message, NativeApi.ApiError error);
    }

    private static NativeDownloads shared;

    private static final class Result {
        final String message;
        final NativeApi.ApiError error;

        Result(String message, NativeApi.ApiError error) {
            this.message = message;
            this.error = error;
        }
    }

    /**
     * finished stops complete from running twice for one job, for example after cancelAll has
     * closed it or after the catch path has completed it.
     */
    private static final class Job {
        NativeApi api;
        boolean finished;
    }

    private final Context context;
    private final Function<Context, NativeApi> factory;
    private final List<Job> jobs = new ArrayList<>();
    private final ArrayDeque<Result> results = new ArrayDeque<>();
    private Listener listener;

    static synchronized NativeDownloads shared(Context context) {
        if (shared == null) shared = new NativeDownloads(context, NativeApi::new);
        return shared;
    }

    NativeDownloads(Context context, Function<Context, NativeApi> factory) {
        // Keeps the application context, not the caller's context, because the shared instance
        // outlives any single screen.
        this.context = context.getApplicationContext();
        this.factory = factory;
    }

    synchronized void attach(Listener listener) {
        this.listener = listener;
        // Buffered results are delivered oldest first. The listener is checked again on each pass
        // because a delivered callback may detach it.
        while (this.listener != null && !results.isEmpty()) {
            Result result = results.removeFirst();
            this.listener.finished(result.message, result.error);
        }
    }

    synchronized void detach(Listener listener) {
        if (this.listener == listener) this.listener = null;
    }

    synchronized boolean canStart() {
        return jobs.size() < 2;
    }

    synchronized void start(String path, Uri uri, String name) {
        // With two jobs running, a new download is refused with a download_busy 429 error and its
        // target document is deleted.
        if (!canStart()) {
            removeEmpty(uri);
            publish("", new NativeApi.ApiError("download_busy", 429, 0));
            return;
        }
        final Job job = new Job();
        try {
            job.api = factory.apply(context);
            // The job is added before the transfer starts, so a callback that arrives immediately
            // can still find it and remove it.
            jobs.add(job);
            job.api.downloadToDocument(
                    path,
                    uri,
                    NativeExports.mime(name),
                    NativeExports.downloadLimit(path, name),
                    new NativeApi.DownloadCallback() {
                        @Override
                        public void success(long bytes) {
                            complete(job, "Файл сохранён: " + name, null);
                        }

                        @Override
                        public void failure(NativeApi.ApiError error) {
                            complete(job, "", error);
                        }
                    }
            );
        } catch (Exception ignored) {
            // Either creating the api or starting the transfer may throw. job.api can still be
            // null here, and complete allows for that.
            removeEmpty(uri);
            complete(job, "", new NativeApi.ApiError("file_unavailable", 0, 0));
        }
    }

    private synchronized void complete(Job job, String message, NativeApi.ApiError error) {
        if (job.finished) return;
        job.finished = true;
        jobs.remove(job);
        if (job.api != null) job.api.close();
        publish(message, error);
    }

    /**
     * Always called with the monitor held, from start or from complete.
     */
    private void publish(String message, NativeApi.ApiError error) {
        if (listener != null) {
            listener.finished(message, error);
            return;
        }
        // Keeps only the five newest undelivered results and drops the oldest first.
        if (results.size() == 5) results.removeFirst();
        results.addLast(new Result(message, error));
    }

    private void removeEmpty(Uri uri) {
        Thread worker = new Thread(() -> {
            try {
                if (uri != null && DocumentsContract.isDocumentUri(context, uri)) {
                    DocumentsContract.deleteDocument(context.getContentResolver(), uri);
                }
            } catch (Exception ignored) {
            }
        }, "VelveBex-download-cleanup");
        worker.setDaemon(true);
        worker.start();
    }

    synchronized void cancelAll() {
        // Marks each job finished before closing it, so any late callback is ignored. Buffered
        // results are thrown away as well.
        for (Job job : new ArrayList<>(jobs)) {
            job.finished = true;
            job.api.close();
        }
        jobs.clear();
        results.clear();
    }
}
