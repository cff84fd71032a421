/*
 * Plays camera video through a Media3 ExoPlayer inside a FrameLayout that stacks the player
 * surface, a text status overlay and a bottom control panel. Live camera snapshots arrive through
 * play and updateCamera, which pick either a fragmented-MP4 realtime route or an HLS stream route
 * and open it with startMedia, while playUrl opens an archive recording that can be scrubbed and
 * skipped. Every network read goes through AuthorizedSource, which checks the request URL and each
 * redirect against fixed path rules before attaching a cookie. Delayed Runnables on the main
 * Handler watch for stalls, missing frames and backlog, reconnect along a delay ladder, and switch
 * from realtime to HLS after repeated failures. The playbackGeneration counter and checks against
 * the current player stop tasks from an older source from acting on a newer one.
 */
package org.velvebex.resident;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Camera surface that plays live camera streams and archive recordings, with its own playback
 * controls, status overlay and automatic reconnection.
 */
public final class NativeCameraView extends FrameLayout {
    /**
     * Delay before a compact restoring notice appears over the last picture when buffering
     * continues after a frame was already rendered.
     */
    static final long BUFFER_NOTICE_MS = 1_500;
    /**
     * Time a live source may stay in buffering before the stall watchdog seeks HLS to the live
     * edge or hands a realtime source to realtimeFailure.
     */
    static final long STALL_RECOVERY_MS = 12_000;
    /**
     * Delay before a sustained non-live camera status adds an overlay to a player that keeps
     * running; a status that becomes live again within this time shows nothing.
     */
    static final long STATUS_GRACE_MS = 5_000;

    /**
     * Creates the player for a given data source factory; the public constructor supplies an
     * ExoPlayer with short buffers, and package code can pass its own factory.
     */
    interface PlayerFactory {
        ExoPlayer create(Context context, DataSource.Factory mediaSources);
    }

    private final NativeApi api;
    private final PlayerFactory playerFactory;
    private final DataSource.Factory sources;
    private final PlayerView surface;
    private final TextView status;
    private final LinearLayout controlPanel;
    private final SeekBar archiveProgress;
    private final LinearLayout controlRow;
    private final TextView backControl;
    private final TextView playControl;
    private final TextView forwardControl;
    private final TextView playbackLabel;
    /**
     * Ticks refreshControls once per second; kept apart from main so cancelPlaybackTasks, which
     * clears every message on main, does not stop this tick.
     */
    private final Handler controlClock = new Handler(Looper.getMainLooper());
    private final Runnable updateControls = new Runnable() {
        @Override
        public void run() {
            refreshControls();
            // The tick reschedules itself only while a player exists, controls are shown and the
            // window is visible; scheduleControlClock restarts it later.
            if (player != null && controls && !windowSuppressed) controlClock.postDelayed(this, 1_000);
        }
    };
    /**
     * Owns every playback task (notices, watchdogs, recovery, health, retry), so
     * removeCallbacksAndMessages(null) on it drops them all at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private boolean controls = true;
    /**
     * True for live camera playback opened through play, updateCamera or a reconnect; false for
     * archive playback from playUrl, which changes the control layout, disables recovery and keeps
     * audio enabled.
     */
    private boolean followsCamera;
    /**
     * Set only from user play/pause requests on live playback, and cleared whenever a new source
     * is opened.
     */
    private boolean userPaused;
    /**
     * Raised around player calls this class makes itself, so onPlayWhenReadyChanged does not
     * mistake them for user pauses or resumes.
     */
    private boolean internalPlayerChange;
    /**
     * Allows at most one scheduled recovery; the realtime health clock also stops rescheduling
     * while it is set.
     */
    private boolean recoveryPending;
    /**
     * Survives startMedia and is cleared only in releasePlayer, so a reconnect keeps showing
     * compact notices over the picture kept on the surface.
     */
    private boolean renderedFrame;
    private boolean realtimeMode;
    /**
     * Per-source flag reset in startMedia; the health check fails a realtime source that produced
     * no frame within 10 seconds of sourceEpoch.
     */
    private boolean sourceHasFrame;
    /**
     * Marks a source halted with player.stop() for a pause or a hidden window, so a resume reopens
     * it instead of only setting play-when-ready.
     */
    private boolean sourceStopped;
    private boolean windowSuppressed;
    /**
     * While true and the camera has a stream route, liveRoute picks HLS instead of the realtime
     * route, and a timed retry tries realtime again.
     */
    private boolean hlsFallback;
    private boolean archiveScrubbing;
    /**
     * Incremented by every startMedia and releasePlayer; delayed tasks and the frame listener
     * capture it and do nothing once it has moved on.
     */
    private volatile int playbackGeneration;
    /**
     * Index into recoveryDelayMs; it grows with each scheduled recovery and returns to zero after
     * stable playback, a new route selection or a new source opened without keepRecoveryAttempt.
     */
    private int recoveryAttempt;
    /**
     * Count of realtime reconnects for the current camera and route; at three, with a stream route
     * present, playback falls back to HLS.
     */
    private int realtimeFailures;
    private long sourceEpoch;
    /**
     * Uptime at which the HLS fallback retries the realtime route, set from realtimeRetryDelayMs
     * when the fallback starts.
     */
    private long realtimeRetryAt;
    /**
     * Uptime when frames started arriving fresh; ten healthy seconds reset the failure count and
     * the delay ladder.
     */
    private long healthySince;
    /**
     * Uptime when the realtime backlog first exceeded 4.5 seconds; zero while the backlog stays
     * below that.
     */
    private long lastBacklogAt;
    /**
     * Uptime of the last realtime rejoin, which limits backlog-driven rejoins to one per minute.
     */
    private long lastRejoinAt;
    /**
     * Only incremented and only reported in diagnostics.
     */
    private int rejoins;
    private int lastTransportError;
    private long lastDiagnosticAt;
    /**
     * Route last passed to startMedia, compared with liveRoute to decide whether a snapshot needs
     * a new source.
     */
    private String requestedRoute = "";
    private String cameraIdentity = "";
    private String realtimeSelection = "";
    /**
     * Uptime of the last frame that carried a new presentation time; written by the frame metadata
     * listener and onRenderedFirstFrame, read by the health check.
     */
    private volatile long lastFrameAt;
    /**
     * Long.MIN_VALUE means no frame has been seen since the current source opened.
     */
    private volatile long lastFramePts = Long.MIN_VALUE;
    /**
     * Limits the stall watchdog to one action per buffering spell; READY clears it.
     */
    private boolean stallSeekDone;
    /**
     * Zero means no non-live spell is in progress; otherwise the spell start, with one added so it
     * is never zero.
     */
    private long unavailableSince;
    private JSONObject latestCamera;
    /**
     * The task fields keep references so each task can be cancelled on its own;
     * cancelPlaybackTasks nulls them all together.
     */
    private Runnable bufferingNotice;
    private Runnable recoveryNotice;
    private Runnable stallWatchdog;
    private Runnable stablePlayback;
    private Runnable unavailableNotice;
    private Runnable recovery;
    private Runnable realtimeHealth;
    private Runnable realtimeRetry;
    private Runnable onEnded;

    public NativeCameraView(Context context, NativeApi api) {
        this(context, api, (playerContext, mediaSources) -> {
            // Minimum buffer 800 ms, maximum 4 s, playback starts after 250 ms buffered and
            // restarts after 500 ms following a rebuffer, which keeps live latency low.
            LoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(800, 4_000, 250, 500).build();
            return new ExoPlayer.Builder(playerContext)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(mediaSources))
                    .setLoadControl(loadControl).build();
        });
    }

    NativeCameraView(Context context, NativeApi api, PlayerFactory playerFactory) {
        super(context);
        this.api = api;
        this.playerFactory = playerFactory;
        // Each DataSource the player creates is a fresh AuthorizedSource sharing the same api for
        // cookies.
        this.sources = () -> new AuthorizedSource(api);
        setBackgroundColor(Color.rgb(12, 19, 31));
        surface = new PlayerView(context);
        surface.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        surface.setUseController(false);
        // Keeps the last picture on the surface when the player is reset, so reconnects do not
        // flash black.
        surface.setKeepContentOnPlayerReset(true);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        status = new TextView(context);
        status.setTextColor(Color.rgb(222, 230, 243));
        status.setTextSize(15);
        status.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        status.setGravity(Gravity.CENTER);
        // 22 dp converted to pixels for the full-size overlay padding.
        int pad = Math.round(22 * getResources().getDisplayMetrics().density);
        status.setPadding(pad, pad, pad, pad);
        addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        controlPanel = new LinearLayout(context);
        controlPanel.setOrientation(LinearLayout.VERTICAL);
        // Tags identify the control views for lookups by tag.
        controlPanel.setTag("camera-controls");
        controlPanel.setBackgroundColor(NativeUi.SURFACE);
        int panelPadding = NativeUi.dp(context, 8);
        controlPanel.setPadding(
                panelPadding, NativeUi.dp(context, 4), panelPadding, NativeUi.dp(context, 4));

        archiveProgress = new SeekBar(context);
        archiveProgress.setTag("camera-archive-progress");
        // Progress is kept in thousandths of the duration, independent of the recording length.
        archiveProgress.setMax(1_000);
        archiveProgress.setProgressTintList(ColorStateList.valueOf(NativeUi.BLUE));
        archiveProgress.setThumbTintList(ColorStateList.valueOf(NativeUi.BLUE));
        archiveProgress.setContentDescription("Позиция в видеозаписи");
        controlPanel.addView(archiveProgress,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 48)));

        controlRow = new LinearLayout(context);
        controlRow.setGravity(Gravity.CENTER_VERTICAL);
        backControl = controlButton("−10", "Назад на 10 секунд",
                () -> skipArchive(-10_000));
        playControl = controlButton("Ⅱ  Пауза", "Приостановить видео",
                this::togglePlayback);
        forwardControl = controlButton("+10", "Вперёд на 10 секунд",
                () -> skipArchive(10_000));
        backControl.setTag("camera-skip-back");
        playControl.setTag("camera-play-pause");
        forwardControl.setTag("camera-skip-forward");
        controlRow.addView(backControl, new LinearLayout.LayoutParams(
                NativeUi.dp(context, 48), NativeUi.dp(context, 48)));
        controlRow.addView(playControl,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, NativeUi.dp(context, 48)));
        controlRow.addView(forwardControl, new LinearLayout.LayoutParams(
                NativeUi.dp(context, 48), NativeUi.dp(context, 48)));
        // Live mode shows the playback state here, archive mode shows position over duration.
        playbackLabel = NativeUi.text(context, "Прямой эфир", 13, 600, NativeUi.MUTED);
        playbackLabel.setTag("camera-playback-label");
        playbackLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        playbackLabel.setSingleLine(true);
        playbackLabel.setEllipsize(TextUtils.TruncateAt.END);
        controlRow.addView(playbackLabel, new LinearLayout.LayoutParams(
                0, NativeUi.dp(context, 48), 1));
        controlPanel.addView(controlRow,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 48)));
        addView(controlPanel, new LayoutParams(
                LayoutParams.MATCH_PARENT, NativeUi.dp(context, 56), Gravity.BOTTOM));

        archiveProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // While dragging, refreshControls leaves the thumb and label alone so the tick does
            // not pull them back.
            @Override public void onStartTrackingTouch(SeekBar seekBar) { archiveScrubbing = true; }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags in archive mode preview a time; live playback has no seekable
                // range.
                if (!fromUser || followsCamera || player == null) return;
                long duration = player.getDuration();
                if (duration <= 0) return;
                // For a 120000 ms recording at progress 250 the preview is 120000 × 250 / 1000 =
                // 30000 ms, shown as 00:30 / 02:00.
                playbackLabel.setText(formatTime(duration * progress / 1_000) + " / "
                        + formatTime(duration));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                archiveScrubbing = false;
                if (!followsCamera && player != null && player.isCurrentMediaItemSeekable()) {
                    long duration = player.getDuration();
                    // The actual seek happens once, on release, rather than on every progress
                    // step.
                    if (duration > 0) seekTo(duration * seekBar.getProgress() / 1_000);
                }
                refreshControls();
            }
        });
        // Sizes the panel for the initial live layout before any player exists.
        refreshControlLayout();
        refreshControls();

        showStatus("Подключаем камеру…");
        setContentDescription("Прямой эфир камеры дома");
    }

    /**
     * Changing visibility also resizes the surface and overlay margins and restarts or stops the
     * once-per-second tick.
     */
    public void setControls(boolean show) { controls = show; refreshControlLayout(); refreshControls(); scheduleControlClock(); }
    /**
     * Ignored in realtime mode, where the source cannot be seeked; negative positions clamp to
     * zero.
     */
    public void seekTo(long positionMs) { if (player != null && !realtimeMode) player.seekTo(Math.max(0, positionMs)); }
    public void setOnEnded(Runnable onEnded) { this.onEnded = onEnded; }

    /**
     * Switching from archive to live releases the archive player so the live source starts on a
     * fresh player.
     */
    public void play(JSONObject camera) {
        if (!followsCamera && player != null) releasePlayer();
        userPaused = false;
        followsCamera = true;
        refreshControlLayout();
        refreshControls();
        updateCamera(camera);
    }
    /** Apply a fresh snapshot without replacing a video that is already playing, or merely offline. */
    public void updateCamera(JSONObject camera) {
        // Stored first so delayed tasks and later resumes always read the newest snapshot, even
        // when this call returns early.
        latestCamera = camera;
        if (camera == null) {
            releasePlayer();
            showStatus("Камера недоступна. Обновите доступ к дому.");
            return;
        }
        // Uses the camera name as the accessibility description, falling back to a generic label.
        setContentDescription(camera.optString("name", "Камера дома"));
        String identity = camera.optString("id");
        // A different camera starts with no realtime failures, no HLS fallback and no pending
        // retry time.
        if (!identity.equals(cameraIdentity)) { cameraIdentity = identity; realtimeFailures = 0; hlsFallback = false; realtimeRetryAt = 0; }
        String selection = realtimeRoute(camera);
        // A changed realtime route also resets the delay ladder, since failures of the old route
        // say nothing about the new one.
        if (!selection.equals(realtimeSelection)) { realtimeSelection = selection; realtimeFailures = 0; hlsFallback = false; realtimeRetryAt = 0; recoveryAttempt = 0; }
        String route = liveRoute(camera);
        String cameraStatus = camera.optString("status");
        // Disabled, revoked, forbidden, denied or unpaired cameras stop playback entirely instead
        // of waiting.
        if (hardUnavailable(cameraStatus)) {
            releasePlayer();
            showStatus(unavailableMessage(cameraStatus));
            return;
        }
        // Without a playable route or status, a running player is left alone and only gets a
        // delayed explanation.
        if (!canStartLive(camera, route)) {
            // With nothing playing there is no picture to protect, so the message appears at once.
            if (player == null) {
                showStatus(unavailableMessage(cameraStatus));
                return;
            }
            // Keep the decoder output untouched. The overlay is only an explanation after a
            // sustained non-live signal, never a priority over the picture.
            if (unavailableSince == 0) {
                // Example: a status of offline arrives at uptime 40000, so unavailableSince
                // becomes 40001 and the notice runs at 45000 unless the camera recovers first.
                unavailableSince = SystemClock.uptimeMillis() + 1;
                ExoPlayer current = player;
                // The notice does nothing if the player was replaced or the latest snapshot can
                // start live again by the time it runs.
                Runnable notice = () -> {
                    if (player != current || latestCamera == null
                            || canStartLive(latestCamera, liveRoute(latestCamera))) return;
                    String latestStatus = latestCamera.optString("status");
                    showStatus(unavailableMessage(latestStatus), renderedFrame);
                };
                unavailableNotice = notice;
                main.postDelayed(notice, STATUS_GRACE_MS);
            }
            return;
        }
        // A playable snapshot ends any non-live spell and cancels its pending notice.
        unavailableSince = 0;
        if (unavailableNotice != null) main.removeCallbacks(unavailableNotice);
        unavailableNotice = null;
        // While the window is hidden no source is opened; onWindowVisibilityChanged reopens it
        // when shown.
        if (windowSuppressed) {
            return;
        }
        // A paused player with an error does not reconnect here; requiresReconnect ignores errors
        // and route changes while the user has paused.
        boolean hadError = player != null && player.getPlayerError() != null;
        if (requiresReconnect(player != null, userPaused, hadError, requestedRoute, route)) {
            // The same route only needs the current player recovered; a new route opens a fresh source.
            if (player != null && requestedRoute.equals(route)) scheduleRecovery(player, player.getPlayerError());
            else startMedia(route, true);
            return;
        }
        // A healthy ready player needs no overlay, which hides any leftover notice after a status
        // change.
        if (player != null && player.getPlaybackState() == Player.STATE_READY
                && player.getPlayerError() == null) status.setVisibility(GONE);
    }
    /**
     * Clearing latestCamera turns off every live recovery path; startMedia opens the path in
     * archive mode.
     */
    public void playUrl(String streamPath) { latestCamera = null; startMedia(streamPath, false); }

    private void startMedia(String streamPath, boolean live) { startMedia(streamPath, live, false); }

    /**
     * keepRecoveryAttempt is true for reconnects and resumes, so repeated failures keep climbing
     * the delay ladder instead of restarting at 250 ms.
     */
    private void startMedia(String streamPath, boolean live, boolean keepRecoveryAttempt) {
        String mediaUrl;
        try {
            // A path that fails validation releases the current player and shows an
            // unavailable-stream message instead of opening anything.
            mediaUrl = trustedMediaUrl(streamPath);
        } catch (IllegalArgumentException ignored) {
            releasePlayer();
            showStatus("Этот видеопоток недоступен");
            return;
        }
        // Tasks are cancelled and the generation bumped before new state is set, so nothing
        // scheduled for the old source can touch the new one.
        cancelPlaybackTasks();
        playbackGeneration++;
        followsCamera = live;
        userPaused = false;
        if (!keepRecoveryAttempt) recoveryAttempt = 0;
        unavailableSince = 0;
        stallSeekDone = false;
        requestedRoute = streamPath;
        // HLS is recognised by a playlist extension anywhere in the URL and gets a MIME type and
        // live offsets below.
        boolean hls = mediaUrl.contains(".m3u8");
        // Realtime mode needs a live request and a URL that passes trustedRealtimeUrl; other live
        // URLs play as ordinary media items.
        realtimeMode = live && isRealtimeUrl(mediaUrl);
        // Per-source frame and health state starts empty; sourceEpoch anchors the no-first-frame
        // timeout.
        sourceHasFrame = false; sourceStopped = false; sourceEpoch = SystemClock.uptimeMillis(); healthySince = 0; lastBacklogAt = 0; lastFrameAt = 0; lastFramePts = Long.MIN_VALUE;
        // The player is created once and reused across sources, muted, and bound to the surface
        // with one listener for its whole life.
        if (player == null) {
            player = playerFactory.create(getContext(), sources);
            player.setVolume(0);
            surface.setKeepContentOnPlayerReset(true);
            surface.setPlayer(player);
            attachPlayerListener(player);
        }
        // Audio tracks are disabled for live camera playback and enabled for archive recordings.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, live).build());
        surface.setUseController(false);
        refreshControlLayout();
        MediaItem.Builder item = new MediaItem.Builder().setUri(mediaUrl);
        if (hls) {
            // HLS live playback targets 1.2 s behind the live edge, within 0.7 to 3 s, and may
            // speed up to 1.06× to catch up but never slows below normal.
            item.setMimeType(MimeTypes.APPLICATION_M3U8).setLiveConfiguration(
                    new MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(1_200)
                            .setMinOffsetMs(700).setMaxOffsetMs(3_000)
                            .setMinPlaybackSpeed(1f).setMaxPlaybackSpeed(1.06f).build());
        }
        internalPlayerChange = true;
        try {
            // Realtime playback may have been sped up by the health check, so every new source
            // starts at normal speed.
            player.setPlaybackSpeed(1f);
            if (realtimeMode) {
                int generation = playbackGeneration;
                // Track when a new frame was last presented, for the realtime health check.
                player.setVideoFrameMetadataListener((pts, releaseNs, format, mediaFormat) -> {
                    // Only frames whose presentation time differs from the previous one count as
                    // progress, so a repeated frame does not look like a live stream.
                    if (playbackGeneration == generation && pts != lastFramePts) { lastFramePts = pts; lastFrameAt = SystemClock.uptimeMillis(); }
                });
                // Realtime routes bypass the MediaItem and use a media source from
                // NativeRealtimeSource built over the same authorized data sources.
                player.setMediaSource(NativeRealtimeSource.create(mediaUrl, sources));
            } else {
                player.setMediaItem(item.build());
            }
            // The full-size waiting message is shown only before any picture exists; later
            // reconnects keep the old frame visible.
            if (!renderedFrame) showStatus("Получаем изображение…");
            player.prepare();
            player.setPlayWhenReady(true);
        } finally {
            internalPlayerChange = false;
        }
        recordVideoDiagnostic("open");
        refreshControls();
        scheduleControlClock();
        // Realtime sources get the frame health check; an HLS source opened as a fallback gets the
        // timer that retries realtime.
        if (realtimeMode) scheduleRealtimeHealth();
        else if (live && hlsFallback) scheduleRealtimeRetry();
    }

    /**
     * The listener captures its own player, and each callback returns early once player has been
     * replaced, so events from a released player cannot change the new one.
     */
    private void attachPlayerListener(ExoPlayer current) {
        current.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Drops a stale callback whose reported state no longer matches the player, for
                // example a quick READY then BUFFERING.
                if (player != current || current.getPlaybackState() != state) return;
                refreshControls();
                // Cancel the old tasks before scheduling their replacements; a stale task whose
                // state merely matched the new state must never survive as an accidental show/seek.
                cancelBufferingTasks();
                if (state == Player.STATE_READY) {
                    clearRecoveryNotice();
                    status.setVisibility(GONE);
                    stallSeekDone = false;
                    // After ten seconds of error-free READY the delay ladder returns to its first
                    // step; a state change before then cancels this.
                    stablePlayback = () -> {
                        if (player == current && current.getPlaybackState() == Player.STATE_READY
                                && current.getPlayerError() == null) recoveryAttempt = 0;
                    };
                    main.postDelayed(stablePlayback, 10_000);
                } else if (state == Player.STATE_BUFFERING) {
                    // The last frame remains visible while buffering; a compact notice only
                    // appears when buffering lasts.
                    if (!renderedFrame) showStatus("Получаем изображение…");
                    else {
                        bufferingNotice = () -> {
                            if (player == current && current.getPlaybackState() == Player.STATE_BUFFERING) {
                                showStatus("Восстанавливаем видео…", true);
                            }
                        };
                        main.postDelayed(bufferingNotice, BUFFER_NOTICE_MS);
                    }
                    // One watchdog per buffering spell for unpaused live playback; the task
                    // rechecks visibility, state and errors when it runs.
                    if (followsCamera && !userPaused && !stallSeekDone) {
                        stallWatchdog = () -> {
                            if (player == current && followsCamera && !userPaused && !windowSuppressed
                                    && current.getPlaybackState() == Player.STATE_BUFFERING && current.getPlayerError() == null) {
                                stallSeekDone = true;
                                // Realtime sources cannot seek, so a long stall goes to
                                // realtimeFailure; HLS jumps to the live edge instead.
                                if (realtimeMode) realtimeFailure(current);
                                else current.seekToDefaultPosition();
                            }
                        };
                        main.postDelayed(stallWatchdog, STALL_RECOVERY_MS);
                    }
                } else if (state == Player.STATE_ENDED && realtimeMode && !userPaused && !windowSuppressed) realtimeFailure(current);
                else if (state == Player.STATE_ENDED && onEnded != null) onEnded.run();
            }

            @Override public void onRenderedFirstFrame() {
                if (player != current) return;
                // The first frame marks both the view and this source as having a picture and
                // starts the frame clock.
                renderedFrame = true; sourceHasFrame = true; lastFrameAt = SystemClock.uptimeMillis();
                clearRecoveryNotice();
                status.setVisibility(GONE);
            }

            @Override public void onPlayerError(PlaybackException error) {
                if (player != current) return;
                // Kept only for the diagnostic record.
                lastTransportError = error.errorCode;
                recordVideoDiagnostic("error");
                // A delayed "still buffering" notice or catch-up seek from the failing attempt
                // must not become a duplicate overlay or synthetic transition beside the recovery.
                cancelBufferingTasks();
                // A 401 or 403 anywhere in the cause chain stops playback for good, since retrying
                // would hit the same response.
                if (permissionFailure(error)) {
                    // Authorization failures stop playback instead of retrying.
                    releasePlayer();
                    showStatus(playbackErrorMessage(error, followsCamera));
                } else if (realtimeMode && followsCamera && !userPaused && !windowSuppressed) {
                    realtimeFailure(current);
                } else if (followsCamera && !userPaused && recoverable(error)) {
                    scheduleRecovery(current, error);
                } else {
                    // Report the failure; keep the last frame visible when one was rendered.
                    showStatus(playbackErrorMessage(error, followsCamera), renderedFrame);
                }
            }

            @Override public void onPlayWhenReadyChanged(boolean ready, int reason) {
                // Controls refresh for every change, including internal ones, so the play button
                // label matches the player.
                if (player == current) refreshControls();
                if (player != current || internalPlayerChange || !followsCamera) return;
                // Only explicit user play/pause requests on live playback change userPaused;
                // changes from audio focus or the end of media are ignored.
                if (reason != Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) return;
                // True only on the transition from paused to playing.
                boolean userResume = userPaused && ready;
                userPaused = !ready;
                if (userPaused) {
                    cancelPlaybackTasks();
                    // A paused realtime source is stopped rather than left holding a connection
                    // that cannot be seeked back later.
                    if (realtimeMode) {
                        sourceStopped = true;
                        internalPlayerChange = true;
                        try { current.stop(); } finally { internalPlayerChange = false; }
                    }
                }
                // A stopped source cannot simply continue, so resuming opens the current live
                // route again, keeping the ladder position.
                if (userResume && (realtimeMode || sourceStopped)) {
                    // A stopped live source is reopened from the latest camera route.
                    if (!windowSuppressed && latestCamera != null) startMedia(liveRoute(latestCamera), true, true);
                } else if (ready && latestCamera != null) {
                    // When the player failed or the route changed, defer to the latest camera
                    // snapshot instead of resuming the old source.
                    boolean recoveryRequired = requiresReconnect(true, false,
                            current.getPlayerError() != null, requestedRoute, liveRoute(latestCamera));
                    // Posted so updateCamera runs after this callback returns; it rechecks that
                    // the same player still follows the camera and is not paused.
                    if (recoveryRequired) main.post(() -> { if (player == current && followsCamera && !userPaused) updateCamera(latestCamera); });
                    else if (userResume) {
                        // Resuming HLS jumps to the live edge rather than playing from the pause
                        // point, and restarts the realtime retry that the pause cancelled.
                        current.seekToDefaultPosition();
                        if (hlsFallback) scheduleRealtimeRetry();
                    }
                } else if (userResume) {
                    current.seekToDefaultPosition();
                    if (hlsFallback) scheduleRealtimeRetry();
                }
            }
        });
    }

    /**
     * Realtime players always use realtimeFailure; other players need live, unpaused playback, no
     * pending recovery and a recoverable error.
     */
    private void scheduleRecovery(ExoPlayer current, PlaybackException error) {
        if (realtimeMode) { realtimeFailure(current); return; }
        if (recoveryPending || userPaused || !followsCamera || !recoverable(error)) return;
        recoveryPending = true;
        // A behind-live-window error retries at once; others wait along the ladder, e.g. the third
        // attempt waits 1500 ms.
        long delay = error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                ? 0 : recoveryDelayMs(recoveryAttempt++);
        // Keep the last rendered frame visible. The notice is delayed so a short gap is not
        // shown as blinking UI, while a persistent failure is still reported.
        if (!renderedFrame) showStatus(playbackErrorMessage(error, true));
        else if (recoveryNotice == null) {
            recoveryNotice = () -> {
                recoveryNotice = null;
                if (player == current && followsCamera && !userPaused
                        && (recoveryPending || current.getPlayerError() != null || current.getPlaybackState() == Player.STATE_BUFFERING)) {
                    showStatus("Восстанавливаем видео…", true);
                }
            };
            main.postDelayed(recoveryNotice, 1_500);
        }
        // The recovery rechecks player, mode, pause and camera status when it fires, and
        // re-prepares only a player that is still failed or idle.
        recovery = () -> {
            recoveryPending = false;
            recovery = null;
            if (player != current || !followsCamera || userPaused || latestCamera == null) return;
            if (hardUnavailable(latestCamera.optString("status"))) return;
            if (current.getPlayerError() != null || current.getPlaybackState() == Player.STATE_IDLE) {
                current.seekToDefaultPosition();
                current.prepare();
                current.setPlayWhenReady(true);
            }
        };
        main.postDelayed(recovery, delay);
    }

    /**
     * Example: with a realtime route R and stream S, the result is R normally, S while hlsFallback
     * is set, and R again if S is empty; without R it is always S.
     */
    private String liveRoute(JSONObject camera) {
        String realtime = realtimeRoute(camera);
        String fallback = camera == null ? "" : camera.optString("stream");
        return !realtime.isEmpty() && (!hlsFallback || fallback.isEmpty()) ? realtime : fallback;
    }

    /**
     * Returns a realtime route only for a camera whose realtime MIME type is video/mp4, ignoring
     * parameters after a semicolon and letter case; otherwise the empty string.
     */
    static String realtimeRoute(JSONObject camera) {
        if (camera == null) return "";
        if (!"video/mp4".equals(camera.optString("realtimeMime").toLowerCase(Locale.US)
                .split(";", 2)[0].trim())) return "";
        String cameraId = NativeModels.text(camera, "id");
        String preferred = NativeModels.text(camera, "realtimeWeb");
        try {
            String trusted = trustedRealtimeUrl(preferred);
            Uri uri = Uri.parse(trusted);
            // The web-profile route is accepted only for a 16-hex-digit camera id whose exact
            // stream path it names, with profile=web as the whole query.
            if (cameraId.matches("[a-f0-9]{16}")
                    && uri.getPath().equals("/api/local/resident/cameras/" + cameraId + "/live/stream.mp4")
                    && "profile=web".equals(uri.getEncodedQuery())) return trusted;
        } catch (IllegalArgumentException ignored) {
            // Fall back to the plain realtime route below.
        }
        try {
            String trusted = trustedRealtimeUrl(NativeModels.text(camera, "realtime"));
            Uri uri = Uri.parse(trusted);
            // The plain realtime route must have no query at all, and must name this camera's path
            // whenever an id is present.
            if (uri.getEncodedQuery() != null) return "";
            if (!cameraId.isEmpty()
                    && !uri.getPath().equals("/api/local/resident/cameras/" + cameraId + "/live/stream.mp4")) return "";
            return trusted;
        } catch (IllegalArgumentException ignored) { return ""; }
    }

    /**
     * HLS routes need a live status; the realtime route may also start while connecting, in error,
     * unknown or without status, since a frame check follows.
     */
    private static boolean canStartLive(JSONObject camera, String route) {
        if (camera == null || route.isEmpty()) return false;
        String status = camera.optString("status");
        // A realtime route may also start while the camera is still connecting or reports no status.
        return "live".equals(status)
                || (route.equals(realtimeRoute(camera))
                && ("connecting".equals(status) || "error".equals(status)
                || "unknown".equals(status) || status.isEmpty()));
    }

    /**
     * True exactly when trustedRealtimeUrl accepts the URL.
     */
    static boolean isRealtimeUrl(String streamUrl) {
        try {
            trustedRealtimeUrl(streamUrl);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Matches only the encoded path, so a query or host does not affect the result.
     */
    private static boolean isRealtimePath(String streamUrl) {
        String path = Uri.parse(streamUrl).getEncodedPath();
        return path != null && path.matches(
                "/api/local/resident/cameras/[a-f0-9]{16}/live/stream\\.mp4");
    }

    /**
     * The URL goes through NativeApi.apiUrl first; it must then have the camera stream path and
     * either no query or exactly profile=web.
     */
    static String trustedRealtimeUrl(String streamUrl) {
        String url = NativeApi.apiUrl(streamUrl);
        String query = Uri.parse(url).getEncodedQuery();
        if (!isRealtimePath(url) || query != null && !"profile=web".equals(query)) {
            throw new IllegalArgumentException("invalid_realtime_url");
        }
        return url;
    }

    /**
     * Both URLs are normalized the same way, and the redirect target must equal the original
     * exactly, otherwise the open fails.
     */
    static String trustedRealtimeRedirect(String original, String resolved) {
        // A realtime route may only redirect to the same trusted URL.
        String expected = trustedRealtimeUrl(original);
        String actual = trustedRealtimeUrl(resolved);
        if (!expected.equals(actual)) throw new IllegalArgumentException("invalid_realtime_redirect");
        return actual;
    }

    private void realtimeFailure(ExoPlayer current) { realtimeFailure(current, false); }
    /**
     * hardLive marks a backlog rejoin: frames are still arriving, but a buffer ahead of playback
     * above 4.5 s still forces a reconnect.
     */
    private void realtimeFailure(ExoPlayer current, boolean hardLive) {
        // Only one realtime recovery at a time, and none while paused, hidden, in archive mode or
        // without a camera snapshot.
        if (recoveryPending || userPaused || windowSuppressed || !followsCamera || latestCamera == null) return;
        recoveryPending = true;
        int generation = playbackGeneration;
        long failureAt = SystemClock.uptimeMillis();
        if (!renderedFrame) showStatus("Переподключаем камеру…");
        recovery = () -> {
            recoveryPending = false; recovery = null;
            if (player != current || playbackGeneration != generation || userPaused || windowSuppressed || !followsCamera || latestCamera == null || hardUnavailable(latestCamera.optString("status"))) return;
            // The source counts as stale if it errored, is not ready, or has shown no new frame
            // since the failure was detected.
            boolean stale = current.getPlayerError() != null || current.getPlaybackState() != Player.STATE_READY || lastFrameAt <= failureAt;
            // A source that recovered by itself in the meantime keeps playing and gets its health
            // clock back instead of a reconnect.
            if (!stale && (!hardLive || current.getBufferedPosition() - current.getCurrentPosition() <= 4_500)) { scheduleRealtimeHealth(); return; }
            realtimeFailures++; rejoins++; lastRejoinAt = SystemClock.uptimeMillis();
            String fallbackStream = latestCamera.optString("stream");
            // Example: the third failure with a stream route switches to HLS and schedules a
            // realtime retry 30 s later; later failures double that wait.
            if (realtimeFailures >= 3 && !fallbackStream.isEmpty()) { hlsFallback = true; realtimeRetryAt = SystemClock.uptimeMillis() + realtimeRetryDelayMs(realtimeFailures); }
            String route = liveRoute(latestCamera);
            // The route comes from the latest snapshot, so it is the HLS stream when fallback was
            // just set.
            if (!route.isEmpty()) startMedia(route, true, true);
        };
        main.postDelayed(recovery, recoveryDelayMs(recoveryAttempt++));
    }
    /**
     * Failures 3, 4, 5 and 6 give 30, 60, 120 and 240 s; from 7 on the shift stops at 4 and the
     * 480 s result is capped to 300 s.
     */
    static long realtimeRetryDelayMs(int failures) { return Math.min(300_000L, 30_000L << Math.min(4, Math.max(0, failures - 3))); }
    /**
     * Any earlier retry is cancelled first, so at most one is pending; nothing is scheduled unless
     * the fallback is active and a realtime route exists.
     */
    private void scheduleRealtimeRetry() {
        if (realtimeRetry != null) main.removeCallbacks(realtimeRetry);
        if (!hlsFallback || userPaused || windowSuppressed || latestCamera == null || realtimeRoute(latestCamera).isEmpty()) return;
        int generation = playbackGeneration;
        realtimeRetry = () -> {
            realtimeRetry = null;
            if (playbackGeneration != generation || player == null || !followsCamera || userPaused || windowSuppressed || latestCamera == null || hardUnavailable(latestCamera.optString("status"))) return;
            String route = realtimeRoute(latestCamera); if (route.isEmpty()) return;
            // Clearing hlsFallback makes the retried realtime source count as the normal route
            // again.
            hlsFallback = false; startMedia(route, true, true);
        };
        // The delay is measured to the fixed realtimeRetryAt, so a pause and resume does not push
        // the retry further out.
        main.postDelayed(realtimeRetry, Math.max(0, realtimeRetryAt - SystemClock.uptimeMillis()));
    }
    /**
     * Runs every second for the current realtime source and generation, checking frame age,
     * backlog and speed.
     */
    private void scheduleRealtimeHealth() {
        ExoPlayer current = player; int generation = playbackGeneration;
        realtimeHealth = new Runnable() { @Override public void run() {
            if (player != current || playbackGeneration != generation || !realtimeMode || !followsCamera || userPaused || windowSuppressed) return;
            long now = SystemClock.uptimeMillis();
            long frameAge = now - lastFrameAt;
            if (now - lastDiagnosticAt >= 5_000) recordVideoDiagnostic("progress");
            // A source that never produced a frame fails ten seconds after it was opened.
            if (!sourceHasFrame && now - sourceEpoch >= 10_000) realtimeFailure(current);
            else if (sourceHasFrame && current.getPlaybackState() == Player.STATE_READY) {
                // While ready, a frame age of eight seconds or more is a freeze and triggers a
                // reconnect.
                if (frameAge >= 8_000) realtimeFailure(current);
                else if (frameAge <= 2_000) {
                    // Fresh frames for ten seconds in a row clear the failure count and the delay
                    // ladder.
                    if (healthySince == 0) healthySince = now; else if (now - healthySince >= 10_000) { realtimeFailures = 0; recoveryAttempt = 0; }
                    long backlog = Math.max(0, current.getBufferedPosition() - current.getCurrentPosition());
                    // Example: 1 s buffered ahead plays at 1.04×; the speed is changed only when
                    // it differs by more than 0.005.
                    float speed = realtimePlaybackSpeed(backlog);
                    if (Math.abs(current.getPlaybackParameters().speed - speed) > 0.005f) current.setPlaybackSpeed(speed);
                    // A backlog above 4.5 s for ten seconds forces a hard rejoin, but at most once
                    // per minute after the last rejoin.
                    if (backlog > 4_500) { if (lastBacklogAt == 0) lastBacklogAt = now; else if (now - lastBacklogAt >= 10_000 && now - lastRejoinAt >= 60_000) realtimeFailure(current, true); }
                    else lastBacklogAt = 0;
                } else healthySince = 0;
            }
            // Keep the health clock alive; a pending recovery restarts it or opens a new source.
            if (!recoveryPending) main.postDelayed(this, 1_000);
        }};
        main.postDelayed(realtimeHealth, 1_000);
    }
    /**
     * Appends a one-line record of transport, profile, event, counters, error code and backlog to
     * private preferences; profile is web when the route query is profile=web, native for other
     * realtime routes, none otherwise.
     */
    private void recordVideoDiagnostic(String event) {
        lastDiagnosticAt = SystemClock.uptimeMillis();
        try {
            long backlog = player == null ? 0 : Math.max(0, player.getBufferedPosition() - player.getCurrentPosition());
            String profile = !realtimeMode ? "none"
                    : "profile=web".equals(Uri.parse(requestedRoute).getEncodedQuery()) ? "web" : "native";
            String record = "1.4.9 " + System.currentTimeMillis() + " transport=" + (realtimeMode ? "fmp4" : followsCamera ? "hls" : "archive")
                    + " profile=" + profile
                    + " event=" + event + " rejoins=" + rejoins + " failures=" + realtimeFailures
                    + " errorCode=" + lastTransportError + " bufferedMs=" + Math.min(backlog, 600_000L) + " paused=" + userPaused;
            // Only the last few entries are kept.
            SharedPreferences preferences = getContext().getSharedPreferences(
                    "velvebex-camera-diagnostics", Context.MODE_PRIVATE);
            // A missing entry yields one empty string, which the loop below skips.
            String[] existing = preferences.getString("last", "").split("\n");
            StringBuilder retained = new StringBuilder();
            // Up to three previous non-empty records are kept, so the stored value holds at most
            // four records including this one.
            for (int index = Math.max(0, existing.length - 3); index < existing.length; index++) if (!existing[index].isEmpty()) retained.append(existing[index]).append('\n');
            retained.append(record);
            preferences.edit().putString("last", retained.toString()).apply();
        } catch (RuntimeException ignored) { /* Storage must never influence recovery. */ }
    }

    /** Fixed reconnect delay ladder. */
    static long recoveryDelayMs(int attempt) {
        long[] schedule = {250, 750, 1_500, 3_000, 6_000, 8_000};
        return schedule[Math.max(0, Math.min(schedule.length - 1, attempt))];
    }

    /** Statuses under which the camera cannot be played at all. */
    static boolean hardUnavailable(String status) {
        return "disabled".equals(status) || "revoked".equals(status)
                || "forbidden".equals(status) || "access_denied".equals(status) || "unpaired".equals(status);
    }

    /** Looks through the whole cause chain for an HTTP 401/403 media response. */
    static boolean permissionFailure(Throwable failure) {
        while (failure != null) {
            if (failure instanceof MediaHttpException) {
                MediaHttpException http = (MediaHttpException) failure;
                if (http.status == 401 || http.status == 403) return true;
            }
            failure = failure.getCause();
        }
        return false;
    }
    /** Only live-window, timeout and I/O errors are retried; auth failures never are. */
    static boolean recoverable(PlaybackException error) {
        if (error == null || permissionFailure(error)) return false;
        int code = error.errorCode;
        // The I/O branch accepts codes from ERROR_CODE_IO_UNSPECIFIED up to 2999, which Media3
        // groups as input/output errors.
        return code == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                || code == PlaybackException.ERROR_CODE_TIMEOUT
                || (code >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                && code < 3000);
    }

    /**
     * Covers only the buffering-related tasks, leaving recovery, health and retry tasks in place.
     */
    private void cancelBufferingTasks() {
        if (bufferingNotice != null) main.removeCallbacks(bufferingNotice);
        if (stallWatchdog != null) main.removeCallbacks(stallWatchdog);
        if (stablePlayback != null) main.removeCallbacks(stablePlayback);
        bufferingNotice = null; stallWatchdog = null; stablePlayback = null;
    }

    private void clearRecoveryNotice() {
        if (recoveryNotice != null) main.removeCallbacks(recoveryNotice);
        recoveryNotice = null;
    }

    /**
     * Also clears recoveryPending and the non-live spell, so a new recovery or unavailability
     * notice can be scheduled after the old one was dropped.
     */
    private void cancelPlaybackTasks() {
        main.removeCallbacksAndMessages(null);
        bufferingNotice = null;
        recoveryNotice = null;
        stallWatchdog = null;
        stablePlayback = null;
        unavailableNotice = null;
        unavailableSince = 0;
        recovery = null;
        realtimeHealth = null;
        realtimeRetry = null;
        recoveryPending = false;
    }

    /**
     * Also forgets the camera identity and route selection, so the next snapshot starts realtime
     * attempts from scratch.
     */
    public void release() { latestCamera = null; followsCamera = false; userPaused = false; hlsFallback = false; realtimeFailures = 0; realtimeRetryAt = 0; cameraIdentity = ""; realtimeSelection = ""; releasePlayer(); }

    /**
     * Releases the player and stops all timers; the generation bump invalidates frame listener
     * callbacks still in flight.
     */
    private void releasePlayer() {
        controlClock.removeCallbacks(updateControls);
        cancelPlaybackTasks();
        playbackGeneration++;
        if (player != null) {
            // Turned off before detaching so the surface clears instead of keeping the last frame
            // of a camera that is gone.
            surface.setKeepContentOnPlayerReset(false);
            surface.setPlayer(null);
            player.release();
            player = null;
        }
        requestedRoute = ""; renderedFrame = false; unavailableSince = 0; recoveryAttempt = 0; stallSeekDone = false; realtimeMode = false; sourceHasFrame = false; sourceStopped = false;
        refreshControls();
    }

    /**
     * Leaving the window releases the player and all camera state.
     */
    @Override protected void onDetachedFromWindow() { release(); super.onDetachedFromWindow(); }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // May be called from the superclass constructor before fields are initialized.
        if (main == null) return;
        boolean wasSuppressed = windowSuppressed;
        boolean suppressed = visibility != View.VISIBLE;
        windowSuppressed = suppressed;
        // Visibility is recorded even with no live player, so later updateCamera calls can see
        // that the window is hidden.
        if (player == null || !followsCamera) return;
        if (suppressed) {
            // Stop the live source while the window is hidden; it is reopened when shown again.
            controlClock.removeCallbacks(updateControls);
            // Hiding cancels every task and stops the source under internalPlayerChange, so the
            // stop is not taken for a user pause.
            cancelPlaybackTasks(); sourceStopped = true;
            internalPlayerChange = true;
            try { player.stop(); } finally { internalPlayerChange = false; }
        } else if (wasSuppressed && !userPaused && latestCamera != null && !hardUnavailable(latestCamera.optString("status"))) {
            String route = liveRoute(latestCamera);
            if (!route.isEmpty()) startMedia(route, true, true);
        }
    }

    private void showStatus(String message) { showStatus(message, false); }
    /**
     * Compact notices sit as a rounded badge at the top over the picture; full notices fill the
     * view above the control panel and have no background.
     */
    private void showStatus(String message, boolean compact) {
        status.setText(message); status.setVisibility(VISIBLE);
        int pad = Math.round((compact ? 12 : 22) * getResources().getDisplayMetrics().density);
        status.setPadding(pad, pad, pad, pad);
        LayoutParams params = new LayoutParams(
                compact ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT,
                compact ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT,
                compact ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.CENTER);
        if (compact) {
            params.topMargin = pad;
            params.leftMargin = pad;
            params.rightMargin = pad;
            status.setBackground(NativeUi.background(0xDD101A2B, 14, getContext()));
        } else {
            // The full overlay stops above the panel: 56 dp in live mode, 104 dp in archive mode,
            // nothing when controls are hidden.
            params.bottomMargin = controls ? NativeUi.dp(getContext(), followsCamera ? 56 : 104) : 0;
            status.setBackgroundColor(Color.TRANSPARENT);
        }
        status.setLayoutParams(params);
    }

    /**
     * Builds a text view that behaves as a button: rippled background, 48 dp minimum width, click
     * runs the command.
     */
    private TextView controlButton(String label, String description, Runnable command) {
        TextView button = NativeUi.text(getContext(), label, 14, 650, NativeUi.BLUE);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        int horizontal = NativeUi.dp(getContext(), 12);
        button.setPadding(horizontal, 0, horizontal, 0);
        button.setMinWidth(NativeUi.dp(getContext(), 48));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22395BFF),
                NativeUi.background(NativeUi.LILAC, 12, getContext()), null));
        button.setContentDescription(description);
        button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Reported to accessibility services as a button, though it is a text view.
                info.setClassName("android.widget.Button");
            }
        });
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(view -> command.run());
        return button;
    }

    /**
     * Live mode shows a 56 dp panel with the play control only; archive mode shows 104 dp with the
     * seek bar and skip buttons, and the surface margin follows the panel height.
     */
    private void refreshControlLayout() {
        if (controlPanel == null) return;
        boolean live = followsCamera;
        int panelHeight = controls ? NativeUi.dp(getContext(), live ? 56 : 104) : 0;
        controlPanel.setVisibility(controls ? VISIBLE : GONE);
        LayoutParams panelParams = (LayoutParams) controlPanel.getLayoutParams();
        panelParams.height = panelHeight;
        controlPanel.setLayoutParams(panelParams);
        LayoutParams surfaceParams = (LayoutParams) surface.getLayoutParams();
        surfaceParams.bottomMargin = panelHeight;
        surface.setLayoutParams(surfaceParams);
        archiveProgress.setVisibility(live ? GONE : VISIBLE);
        backControl.setVisibility(live ? GONE : VISIBLE);
        forwardControl.setVisibility(live ? GONE : VISIBLE);
        if (status != null) {
            ViewGroup.LayoutParams statusRaw = status.getLayoutParams();
            if (statusRaw instanceof LayoutParams) {
                LayoutParams statusParams = (LayoutParams) statusRaw;
                // Only a full-size overlay gets the panel margin; a compact badge keeps its own
                // top layout.
                if (statusParams.height == LayoutParams.MATCH_PARENT) {
                    statusParams.bottomMargin = panelHeight;
                    status.setLayoutParams(statusParams);
                }
            }
        }
    }

    /**
     * The play button is enabled whenever a player exists; seek controls need archive mode, a
     * known positive duration and a seekable item.
     */
    private void refreshControls() {
        if (playControl == null) return;
        boolean hasPlayer = player != null;
        // An ended archive counts as not playing, so the button offers play, which togglePlayback
        // turns into a restart.
        boolean playing = hasPlayer && player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_ENDED;
        boolean live = followsCamera;
        playControl.setEnabled(hasPlayer);
        playControl.setAlpha(hasPlayer ? 1f : 0.45f);
        playControl.setText(live
                ? (playing ? "Ⅱ  Пауза" : "▶  Продолжить")
                : (playing ? "Ⅱ" : "▶"));
        playControl.setContentDescription(playing ? "Приостановить видео" : "Продолжить видео");

        long duration = hasPlayer ? player.getDuration() : C.TIME_UNSET;
        long position = hasPlayer ? Math.max(0, player.getCurrentPosition()) : 0;
        boolean seekable = !live && hasPlayer && duration > 0 && player.isCurrentMediaItemSeekable();
        archiveProgress.setEnabled(seekable);
        backControl.setEnabled(seekable);
        forwardControl.setEnabled(seekable);
        backControl.setAlpha(seekable ? 1f : 0.45f);
        forwardControl.setAlpha(seekable ? 1f : 0.45f);
        if (!archiveScrubbing) {
            // Example: position 45000 ms of a 90000 ms recording gives progress 500; an unknown
            // duration leaves the bar at zero.
            archiveProgress.setProgress(duration <= 0 ? 0
                    : (int) Math.min(1_000, position * 1_000 / duration));
            playbackLabel.setText(live
                    ? (!hasPlayer ? "Нет видео" : playing ? "●  Прямой эфир" : "На паузе")
                    : formatTime(position) + " / " + (duration > 0 ? formatTime(duration) : "—"));
        }
    }

    /**
     * Always cancels first, so repeated calls never run two ticks at once.
     */
    private void scheduleControlClock() {
        controlClock.removeCallbacks(updateControls);
        if (player != null && controls && !windowSuppressed) controlClock.postDelayed(updateControls, 1_000);
    }

    private void togglePlayback() {
        if (player == null) return;
        // Pressing play on an ended archive starts it again from the beginning.
        if (!followsCamera && player.getPlaybackState() == Player.STATE_ENDED) {
            player.seekTo(0);
            player.setPlayWhenReady(true);
        } else {
            player.setPlayWhenReady(!player.getPlayWhenReady());
        }
        refreshControls();
    }

    /**
     * Example: at 5000 ms, skipping back 10000 ms seeks to 0; skipping forward past the end stops
     * at the duration.
     */
    private void skipArchive(long deltaMs) {
        if (player == null || followsCamera || !player.isCurrentMediaItemSeekable()) return;
        long duration = player.getDuration();
        if (duration > 0) seekTo(Math.min(duration, Math.max(0, player.getCurrentPosition() + deltaMs)));
        refreshControls();
    }

    /**
     * Example: 3725000 ms gives 1:02:05, 65000 ms gives 01:05; negative values show as 00:00.
     */
    private static String formatTime(long milliseconds) {
        long totalSeconds = Math.max(0, milliseconds) / 1_000;
        long hours = totalSeconds / 3_600;
        long minutes = totalSeconds / 60 % 60;
        long seconds = totalSeconds % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Example: no player gives true; a paused player gives false even with an error or a new
     * route; otherwise an error or a route differing from requestedRoute gives true.
     */
    static boolean requiresReconnect(boolean hasPlayer, boolean userPaused,
            boolean hasError, String requestedRoute, String liveRoute) {
        // Unless the user paused, a failed player or a changed route needs a reconnect.
        return !hasPlayer || (!userPaused && (hasError || !liveRoute.equals(requestedRoute)));
    }

    /**
     * Connecting and disabled statuses get specific messages; every other status gets the generic
     * will-reconnect message.
     */
    static String unavailableMessage(String status) {
        if ("connecting".equals(status)) return "Камера подключается… Проверяем эфир.";
        if ("disabled".equals(status)) return "Камера отключена в настройках дома.";
        return "Камера временно недоступна. Переподключимся автоматически.";
    }

    /**
     * The first 401 or 403 in the cause chain picks a session or access message, and a 404 picks a
     * missing-recording message only for archive playback; otherwise a generic live or archive
     * message.
     */
    static String playbackErrorMessage(Throwable error, boolean live) {
        while (error != null) {
            if (error instanceof MediaHttpException) {
                MediaHttpException http = (MediaHttpException) error;
                if (http.status == 401) {
                    return "Сессия завершилась. Обновите кабинет и войдите снова.";
                }
                if (http.status == 403) {
                    return "Доступ к камере ограничен. Обновите данные дома.";
                }
                if (!live && http.status == 404) {
                    return "Запись больше недоступна. Обновите архив.";
                }
            }
            error = error.getCause();
        }
        return live ? "Связь с камерой прервалась. Переподключаемся…"
                : "Не удалось получить запись. Проверьте соединение.";
    }

    /**
     * Throws IllegalArgumentException for null, backslashes or line breaks; paths starting with a
     * slash go through NativeApi.apiUrl, full URLs are checked as they stand.
     */
    static String trustedMediaUrl(String streamPath) {
        if (streamPath == null || streamPath.contains("\\")
                || streamPath.contains("\r") || streamPath.contains("\n")) {
            throw new IllegalArgumentException("invalid_media_url");
        }
        String configured = streamPath.startsWith("/") ? NativeApi.apiUrl(streamPath)
                : streamPath;
        Uri uri = Uri.parse(configured);
        String encodedPath = uri.getEncodedPath();
        // The result must be https with a host and port that NativeApi.sameOrigin accepts, no user
        // info, and an encoded path under the resident API prefix without percent escapes, dot-dot
        // or double slashes.
        if (!"https".equals(uri.getScheme()) || !NativeApi.sameOrigin(uri.getHost(), uri.getPort())
                || uri.getUserInfo() != null
                || encodedPath == null
                || !encodedPath.startsWith("/api/local/resident/") || encodedPath.contains("%")
                || encodedPath.contains("..") || encodedPath.contains("//")) {
            throw new IllegalArgumentException("invalid_media_url");
        }
        return configured;
    }

    /**
     * Example: 2000 ms of backlog plays at 1.08×, 1000 ms at 1.04×, and 900 ms or less at normal
     * speed.
     */
    static float realtimePlaybackSpeed(long backlogMs) {
        // Play slightly faster to drain a growing backlog.
        if (backlogMs > 1_500) return 1.08f;
        if (backlogMs > 900) return 1.04f;
        return 1f;
    }

    /** Data source that validates every request and redirect before attaching the session cookie. */
    private static final class AuthorizedSource extends BaseDataSource {
        private final NativeApi api;
        /**
         * Connection and stream of the response currently open; close clears both.
         */
        private HttpURLConnection connection;
        private InputStream input;
        private Uri uri;
        /**
         * Bytes still expected, or LENGTH_UNSET for an unbounded realtime or unknown-length
         * response.
         */
        private long remaining = C.LENGTH_UNSET;
        private boolean opened;
        private boolean realtime;

        /**
         * The superclass flag marks this source as a network source.
         */
        AuthorizedSource(NativeApi api) { super(true); this.api = api; }

        @Override public long open(DataSpec dataSpec) throws IOException {
            transferInitializing(dataSpec);
            String requestedUrl;
            try {
                // Authorize the exact request URL and every redirect before attaching a route-scoped
                // cookie. A malformed redirect is a transport failure, not a reason to crash a player.
                requestedUrl = trustedMediaUrl(dataSpec.uri.toString());
                // A realtime path must also pass the realtime query rule, or the open fails before
                // any connection.
                if (isRealtimePath(requestedUrl)) requestedUrl = trustedRealtimeUrl(requestedUrl);
            } catch (IllegalArgumentException ignored) {
                throw new IOException("Untrusted media route");
            }
            String url = requestedUrl;
            // Whether the original request is realtime fixes the timeouts, the redirect rule and
            // the range handling for the whole open.
            realtime = isRealtimeUrl(url);
            String signedRealtimeUrl = realtime ? url : null;
            // A realtime request at an offset or with a length fails rather than being served from
            // the stream start.
            if (realtime && (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET)) {
                // A live stream cannot be opened at an offset or for a fixed length.
                throw new IOException("Live camera requires a fresh connection");
            }
            try {
                // The loop makes at most six requests; a redirect received on the sixth fails, so
                // no more than five redirects are followed.
                for (int redirect = 0; redirect <= 5; redirect++) {
                    String mediaUrl;
                    try {
                        mediaUrl = trustedMediaUrl(url);
                        // Every realtime hop must equal the original realtime URL, and an archive
                        // request may not be redirected onto a realtime path.
                        if (realtime) mediaUrl = trustedRealtimeRedirect(signedRealtimeUrl, mediaUrl);
                        else if (isRealtimePath(mediaUrl)) throw new IllegalArgumentException("invalid_media_redirect");
                    } catch (IllegalArgumentException ignored) {
                        throw new IOException("Untrusted media redirect");
                    }
                    connection = (HttpURLConnection) new URL(mediaUrl).openConnection();
                    // Redirects are followed by hand so that each Location passes the same checks
                    // before the cookie is sent.
                    connection.setInstanceFollowRedirects(false);
                    // Live streams use shorter timeouts than archive downloads.
                    connection.setConnectTimeout(realtime ? 6_000 : 10_000);
                    connection.setReadTimeout(realtime ? 6_000 : 15_000);
                    // An uncompressed body keeps a byte Range equal to the bytes the player reads.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("User-Agent", "VelveBexNative/2.0");
                    // The cookie is looked up for each hop's URL, and the header is left out when
                    // there is none.
                    String cookie = api.peekCookieHeader(mediaUrl);
                    if (cookie != null && !cookie.isEmpty()) {
                        connection.setRequestProperty("Cookie", cookie);
                    }
                    // Example: position 1000 with length 500 sends bytes=1000-1499; an unbounded
                    // read from 1000 sends bytes=1000-.
                    if (!realtime && (dataSpec.position > 0 || dataSpec.length != C.LENGTH_UNSET)) {
                        connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-"
                                + (dataSpec.length == C.LENGTH_UNSET ? ""
                                : dataSpec.position + dataSpec.length - 1));
                    }
                    int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_MOVED_PERM
                            || code == HttpURLConnection.HTTP_MOVED_TEMP
                            || code == HttpURLConnection.HTTP_SEE_OTHER
                            || code == 307 || code == 308) {
                        String location = connection.getHeaderField("Location");
                        if (location == null || redirect == 5) {
                            throw new IOException("Invalid media redirect");
                        }
                        // A relative Location resolves against the URL that returned it.
                        url = new URL(new URL(mediaUrl), location).toString();
                        connection.disconnect();
                        connection = null;
                        continue;
                    }
                    // Any status other than 200 or 206 becomes a MediaHttpException so error
                    // handling can read the code.
                    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                        throw new MediaHttpException(code);
                    }
                    // A realtime response must be a full 200 stream; a partial response fails the
                    // open.
                    if (realtime && code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Live camera cannot resume a byte range");
                    }
                    uri = Uri.parse(mediaUrl);
                    input = connection.getInputStream();
                    // A full response to a ranged request is skipped up to the requested position.
                    long skip = code == HttpURLConnection.HTTP_OK ? dataSpec.position : 0;
                    byte[] scratch = new byte[8_192];
                    while (skip > 0) {
                        int read = input.read(scratch, 0, (int) Math.min(skip, scratch.length));
                        if (read < 0) throw new IOException("Media range unavailable");
                        skip -= read;
                    }
                    long contentLength = connection.getContentLengthLong();
                    // Example: a 200 with Content-Length 10000 for position 4000 and no length
                    // leaves 6000 bytes; a set length is used as is.
                    remaining = realtime ? C.LENGTH_UNSET : dataSpec.length != C.LENGTH_UNSET
                            ? dataSpec.length
                            : contentLength >= 0 ? Math.max(0, contentLength - (code == HttpURLConnection.HTTP_OK
                            ? dataSpec.position : 0)) : C.LENGTH_UNSET;
                    opened = true;
                    transferStarted(dataSpec);
                    return remaining;
                }
                throw new IOException("Media redirect limit");
            } catch (IOException | RuntimeException error) {
                // Release the transfer and report every failure as an I/O error.
                close();
                // Runtime failures become a plain IOException, while MediaHttpException passes
                // through unchanged for permissionFailure and playbackErrorMessage.
                throw error instanceof IOException ? (IOException) error : new IOException("Media request failed");
            }
        }

        /**
         * Reads never go past the expected length; a zero-length request returns 0 without
         * touching the stream.
         */
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            if (remaining == 0) return C.RESULT_END_OF_INPUT;
            int requested = remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining);
            int read = input.read(buffer, offset, requested);
            if (read < 0) {
                // An early end fails when bytes were still expected or the stream is realtime;
                // only an unknown-length archive ends normally here.
                if (realtime || remaining > 0) throw new EOFException("Incomplete media response");
                return C.RESULT_END_OF_INPUT;
            }
            if (remaining != C.LENGTH_UNSET) remaining -= read;
            bytesTransferred(read);
            return read;
        }

        @Override public Uri getUri() { return uri; }

        @Override public Map<String, List<String>> getResponseHeaders() {
            return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
        }

        /**
         * Also runs from a failed open; transferEnded is reported only after transferStarted,
         * tracked by opened.
         */
        @Override public void close() throws IOException {
            try {
                if (input != null) input.close();
            } finally {
                input = null;
                if (connection != null) connection.disconnect();
                connection = null;
                uri = null;
                if (opened) {
                    opened = false;
                    transferEnded();
                }
            }
        }
    }

    /**
     * Carries the HTTP status of a rejected media response so that permission and error messages
     * can be chosen from it.
     */
    static final class MediaHttpException extends IOException {
        final int status;

        MediaHttpException(int status) {
            super("Media unavailable");
            this.status = status;
        }
    }
}
